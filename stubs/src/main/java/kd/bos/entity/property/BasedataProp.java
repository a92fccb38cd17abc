// Stand-in for the platform class kd.bos.entity.property.BasedataProp: a reference to a base data entity; column getAlias() holds its id, kept also in the id property <name>_id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MetadataFiles;

public class BasedataProp extends DynamicComplexProperty implements IFieldHandle {
	private static final long serialVersionUID = 1L;
	protected String baseEntityId;
	protected DynamicSimpleProperty refIdProp;
	protected String refIdPropName;
	protected String displayProp;
	protected String numberProp = "number";
	protected boolean multiFillable = true;

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	/** The referenced entity type, loaded on first use (so entities can refer to each other). */
	@Override
	public DynamicObjectType getComplexType() {
		if (complexType == null && baseEntityId != null && MetadataFiles.get(baseEntityId) != null)
			complexType = EntityMetadataCache.getDataEntityType(baseEntityId);
		return complexType;
	}

	public DynamicSimpleProperty getRefIdProp() {
		return refIdProp;
	}

	public void setRefIdProp(DynamicSimpleProperty refIdProp) {
		this.refIdProp = refIdProp;
	}

	public String getRefIdPropName() {
		return refIdPropName != null ? refIdPropName : refIdProp != null ? refIdProp.getName() : null;
	}

	public void setRefIdPropName(String refIdPropName) {
		this.refIdPropName = refIdPropName;
	}

	public void setDisplayProp(String displayProp) {
		this.displayProp = displayProp;
	}

	public String getNumberProp() {
		return numberProp;
	}

	public void setNumberProp(String numberProp) {
		this.numberProp = numberProp;
	}

	public boolean isMultiFillable() {
		return multiFillable;
	}

	/** The id property of this field in the entity's type (or the one set here). */
	private DynamicProperty idProp(DynamicObject entity) {
		String name = getRefIdPropName();
		DynamicProperty p = name == null ? null : entity.getDynamicObjectType().getProperty(name);
		return p != null ? p : refIdProp;
	}

	/** The referenced entity; when only its id is known, an entity holding just that id. */
	@Override
	public Object getValue(Object dataEntity) {
		DynamicObject entity = (DynamicObject) dataEntity;
		DynamicObject ref = (DynamicObject) entity.getDataStorage().get(this);
		DynamicProperty idProp = idProp(entity);
		if (idProp == null || !entity.getDataStorage().containsKey(idProp))
			return ref;
		Object id = entity.getDataStorage().get(idProp);
		if (isEmptyId(id))
			return ref != null && isEmptyId(ref.getPkValue()) ? ref : null;
		if (ref == null || !String.valueOf(id).equals(String.valueOf(ref.getPkValue()))) {
			ref = idOnly(id);
			entity.getDataStorage().put(this, ref);
		}
		return ref;
	}

	/** Takes an entity of the referenced type, or just its id. */
	@Override
	public void setValue(Object dataEntity, Object value) {
		DynamicObject entity = (DynamicObject) dataEntity;
		DynamicObject ref = value == null || value instanceof DynamicObject ? (DynamicObject) value : idOnly(value);
		entity.getDataStorage().put(this, ref);
		DynamicProperty idProp = idProp(entity);
		if (idProp != null)
			idProp.setValue(entity, ref == null ? null : ref.getPkValue());
	}

	/** An entity holding just the id; when the field names no entity (a plug-in sets it at run time), of a bare type with only the id. */
	private DynamicObject idOnly(Object id) {
		DynamicObjectType type = getComplexType();
		if (type == null)
			type = bareType(id);
		if (type.getPrimaryKey() == null)
			return null;
		DynamicObject ref = new DynamicObject(type);
		type.getPrimaryKey().setValue(ref, id);
		return ref;
	}

	private static DynamicObjectType bareType(Object id) {
		DynamicObjectType type = new DynamicObjectType("basedata");
		DynamicSimpleProperty pk = id instanceof String ? new VarcharProp() : new LongProp();
		pk.setName("id");
		pk.setPrimaryKey(true);
		type.addProperty(pk);
		return type;
	}

	private static boolean isEmptyId(Object id) {
		return id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0L);
	}
}
