package kd.fi.ai.util;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.fi.ai.ExpressionType;

/**
 * What a field tree of an entity shows: the entity, whether entry fields are read, the kind of
 * expression the fields go into, the field class to keep (all when null) and whether id fields are
 * shown.
 */
public class EntityFieldTreeOption {

	private IDataEntityType entityType;
	private boolean readEntryEntity;
	/**
	 * Formula unless set; only DynamicText changes the node ids, which it wraps in braces.
	 */
	private ExpressionType exprType = ExpressionType.Formula;
	/**
	 * Null keeps every field class; otherwise a property is kept only when it is an instance of
	 * this class.
	 */
	private Class<?> fieldType;
	/**
	 * Off by default, so primary key fields are left out of the tree.
	 */
	private boolean includeID;

	public static EntityFieldTreeOption create() {
		return new EntityFieldTreeOption();
	}

	public IDataEntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(IDataEntityType entityType) {
		this.entityType = entityType;
	}

	public boolean isReadEntryEntity() {
		return readEntryEntity;
	}

	public void setReadEntryEntity(boolean readEntryEntity) {
		this.readEntryEntity = readEntryEntity;
	}

	public ExpressionType getExprType() {
		return exprType;
	}

	public void setExprType(ExpressionType exprType) {
		this.exprType = exprType;
	}

	public Class<?> getFieldType() {
		return fieldType;
	}

	public void setFieldType(Class<?> fieldType) {
		this.fieldType = fieldType;
	}

	public boolean isIncludeID() {
		return includeID;
	}

	public void setIncludeID(boolean includeID) {
		this.includeID = includeID;
	}
}
