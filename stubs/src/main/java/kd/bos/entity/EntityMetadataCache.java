// Stand-in for the platform class kd.bos.entity.EntityMetadataCache: entity types and operations read from the metadata files (see MetadataFiles), cached by id.
package kd.bos.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.operate.OperationMetadata;
import kd.bos.entity.operate.Operations;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.ext.fi.entity.property.AccountProp;
import kd.bos.ext.fi.entity.property.BookdateProp;

public class EntityMetadataCache {

	private static final Map<String, MainEntityType> types = new HashMap<>();

	/** The type of an entity or form model from metadata/<id>.xml (an error when there is none). */
	public static synchronized MainEntityType getDataEntityType(String id) {
		MainEntityType type = types.get(id);
		if (type == null) {
			Element e = id == null ? null : MetadataFiles.get(id);
			if (e == null)
				throw new KDException(BosErrorCode.systemError, "entity " + id + " not found in the metadata");
			type = build(id, e);
			types.put(id, type);
		}
		return type;
	}

	public static EntityMetadataCache getProvider() {
		return new EntityMetadataCache();
	}

	/** The operations of an entity (its model's too): key, type, name, parameter, plug-ins. */
	public static List<Map<String, Object>> getDataEntityOperate(String id) {
		return OperationMetadata.getOperations(id);
	}

	public static Operations getDataEntityOperations(String id) {
		return OperationMetadata.getDataEntityOperations(id);
	}

	public static Map<String, Object> getDataEntityOperate(String id, String key) {
		return OperationMetadata.getOperation(id, key);
	}

	private static MainEntityType build(String id, Element e) {
		String model = e.getAttribute("model");
		MainEntityType base = model.isEmpty() ? null : getDataEntityType(model);
		boolean ownFields = !MetadataFiles.children(e, "field").isEmpty() || !MetadataFiles.children(e, "entry").isEmpty();
		if (base != null && !ownFields && attr(e, "table") == null)
			return base; // a form showing another entity's data: that entity's type
		String kind = attr(e, "kind") != null ? attr(e, "kind") : base != null ? base.getKind() : "dynamic";
		MainEntityType type = "bill".equals(kind) ? new BillEntityType(id)
				: "base".equals(kind) ? new BasedataEntityType(id) : new MainEntityType(id);
		type.setKind(kind);
		type.setDisplayName(new LocaleString(attr(e, "name") != null ? attr(e, "name") : id));
		type.setAppId(attr(e, "app") != null ? attr(e, "app") : id.contains("_") ? id.substring(0, id.indexOf('_')) : id);
		type.setDBRouteKey(attr(e, "dbroute") != null ? attr(e, "dbroute") : base != null ? base.getDBRouteKey() : type.getAppId());
		type.setAlias(attr(e, "table") != null ? attr(e, "table") : base != null ? base.getAlias() : null);
		type.setUseOrg("true".equals(e.getAttribute("useorg")) || (base != null && base.isUseOrg()));
		type.setMainOrg(attr(e, "mainorg"));
		if (type instanceof BillEntityType && attr(e, "billno") != null)
			((BillEntityType) type).setBillNo(attr(e, "billno"));
		if (type instanceof BasedataEntityType && attr(e, "numberprop") != null)
			((BasedataEntityType) type).setNumberProperty(attr(e, "numberprop"));
		if (type instanceof BasedataEntityType && attr(e, "nameprop") != null)
			((BasedataEntityType) type).setNameProperty(attr(e, "nameprop"));
		if (base != null) {
			type.setExtendName(base.getName());
			for (IDataEntityProperty p : base.getProperties())
				type.addProperty(copy(p));
		} else
			type.addProperty(pk(pkVarchar(e), "id", "fid"));
		type.metadataKey = id;
		addFields(type, e, id);
		return type;
	}

	private static void addFields(EntityType type, Element parent, String key) {
		for (Element child : MetadataFiles.children(parent, null)) {
			String tag = child.getTagName(), name = child.getAttribute("name");
			if (tag.equals("field"))
				addField(type, child, name);
			else if (tag.equals("entry") || tag.equals("subentry")) {
				boolean sub = tag.equals("subentry");
				EntryType entry = sub ? new SubEntryType(name) : new EntryType(name);
				entry.setAlias(attr(child, "table"));
				entry.setDisplayName(new LocaleString(attr(child, "caption") != null ? attr(child, "caption") : name));
				entry.addProperty(pk(false, "id", sub ? "fdetailid" : "fentryid"));
				IntegerProp seq = new IntegerProp();
				seq.setName("seq");
				seq.setAlias("fseq");
				entry.addProperty(seq);
				entry.metadataKey = key.substring(0, key.indexOf('/') < 0 ? key.length() : key.indexOf('/')) + "/" + name;
				addFields(entry, child, entry.metadataKey);
				EntryProp prop = sub ? new SubEntryProp(name, entry) : new EntryProp(name, entry);
				prop.setAlias(entry.getAlias());
				prop.setDisplayName(entry.getDisplayName());
				type.addProperty(prop);
			}
		}
	}

	private static void addField(EntityType type, Element f, String name) {
		String ftype = f.getAttribute("type");
		DynamicProperty p;
		switch (ftype) {
		case "text": case "varchar": p = new VarcharProp(); break;
		case "textfield": case "largetext": p = new TextProp(); break;
		case "localetext": p = new MuliLangTextProp(); break;
		case "long": p = new LongProp(); break;
		case "bigint": p = new BigIntProp(); break;
		case "int": case "integer": p = new IntegerProp(); break;
		case "decimal": p = new DecimalProp(); break;
		case "amount": p = new AmountProp(); break;
		case "boolean": p = new BooleanProp(); break;
		case "combo": p = new ComboProp(); break;
		case "itemclasstype": p = new ItemClassTypeProp(); break;
		case "date": p = new DateProp(); break;
		case "datetime": p = new DateTimeProp(); break;
		case "bookdate": p = new BookdateProp(); break;
		case "pk": p = new PKFieldProp(); ((PKFieldProp) p).setPropertyType(Long.class); break;
		case "basedata": case "user": p = new BasedataProp(); break;
		case "org": p = new OrgProp(); break;
		case "currency": p = new CurrencyProp(); break;
		case "unit": p = new UnitProp(); break;
		case "assistant": p = new AssistantProp(); break;
		case "itemclass": p = new ItemClassProp(); break;
		case "flex": p = new FlexProp(); break;
		case "account": p = new AccountProp(); break;
		case "mulbasedata": p = new MulBasedataProp(); break;
		default: throw new IllegalStateException("metadata " + type.getName() + ": field " + name + " has unknown type " + ftype);
		}
		p.setName(name);
		p.setDisplayName(new LocaleString(attr(f, "caption") != null ? attr(f, "caption") : name));
		if (p instanceof DynamicSimpleProperty) {
			DynamicSimpleProperty s = (DynamicSimpleProperty) p;
			s.setPrimaryKey(false);
			s.setAlias(attr(f, "column") != null ? attr(f, "column") : "f" + name);
			if (attr(f, "default") != null)
				s.setDefaultValue(attr(f, "default"));
			if (p instanceof FieldProp)
				((FieldProp) p).setMustInput("true".equals(f.getAttribute("mustinput")));
			if (p instanceof ComboProp)
				for (Element item : MetadataFiles.children(f, "item"))
					((ComboProp) p).getComboItems().add(new ValueMapItem(item.getAttribute("value"),
							new LocaleString(attr(item, "name") != null ? attr(item, "name") : item.getAttribute("value"))));
			type.addProperty(p);
		} else if (p instanceof BasedataProp) {
			BasedataProp b = (BasedataProp) p;
			if (attr(f, "ref") != null)
				b.setBaseEntityId(attr(f, "ref"));
			else if (ftype.equals("user"))
				b.setBaseEntityId("bos_user");
			b.setAlias(attr(f, "column") != null ? attr(f, "column") : "f" + name + "id");
			if (b instanceof ItemClassProp)
				((ItemClassProp) b).setTypePropName(attr(f, "typefield"));
			if (b instanceof AssistantProp)
				((AssistantProp) b).setAsstTypeId(attr(f, "asstype"));
			DynamicSimpleProperty refId = refId(b.getBaseEntityId(), name + "_id", b.getAlias());
			b.setRefIdProp(refId);
			b.setRefIdPropName(refId.getName());
			type.addProperty(b);
			type.addProperty(refId);
		} else {
			MulBasedataProp m = (MulBasedataProp) p;
			m.setBaseEntityId(attr(f, "ref"));
			EntityType rows = new EntityType(name);
			rows.setAlias(attr(f, "table"));
			m.setAlias(rows.getAlias());
			rows.addProperty(pk(false, "pkid", "fpkid"));
			BasedataProp ref = new BasedataProp();
			ref.setName("fbasedataid");
			ref.setAlias("fbasedataid");
			ref.setBaseEntityId(m.getBaseEntityId());
			ref.setDisplayName(p.getDisplayName());
			DynamicSimpleProperty refId = refId(m.getBaseEntityId(), "fbasedataid_id", "fbasedataid");
			ref.setRefIdProp(refId);
			ref.setRefIdPropName(refId.getName());
			rows.addProperty(ref);
			rows.addProperty(refId);
			m.setItemType(rows);
			type.addProperty(m);
		}
	}

	/** The id property of a base data field: long, or text when the referenced entity has pktype="varchar". */
	private static DynamicSimpleProperty refId(String refEntity, String name, String column) {
		Element ref = refEntity == null ? null : MetadataFiles.get(refEntity);
		DynamicSimpleProperty id = ref != null && pkVarchar(ref) ? new VarcharProp(true) : new LongProp(true);
		id.setPrimaryKey(false);
		id.setDbIgnore(true);
		id.setName(name);
		id.setAlias(column);
		return id;
	}

	private static boolean pkVarchar(Element e) {
		while (e != null && e.getAttribute("pktype").isEmpty() && !e.getAttribute("model").isEmpty())
			e = MetadataFiles.get(e.getAttribute("model"));
		return e != null && "varchar".equals(e.getAttribute("pktype"));
	}

	private static DynamicSimpleProperty pk(boolean varchar, String name, String column) {
		DynamicSimpleProperty id = varchar ? new VarcharProp() : new LongProp();
		id.setName(name);
		id.setAlias(column);
		id.setDisplayName(new LocaleString(name));
		return id;
	}

	private static DynamicProperty copy(IDataEntityProperty p) {
		try {
			return (DynamicProperty) ((DynamicProperty) p).clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	/** A serialized metadata type: read back as the cached one. */
	static class TypeRef implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String key;

		TypeRef(String key) {
			this.key = key;
		}

		private Object readResolve() {
			int slash = key.indexOf('/');
			MainEntityType main = getDataEntityType(slash < 0 ? key : key.substring(0, slash));
			return slash < 0 ? main : main.getAllEntities().get(key.substring(slash + 1));
		}
	}
}
