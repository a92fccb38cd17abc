/*
 * Describes a custom entity by key, caption, parent key, table name, DB route, and primary and
 * foreign key column names, and owns a list of custom fields. addCustField stamps each field with
 * this entity's key before storing it, which ties the fields to their owner.
 */
package kd.fi.ai.builder.plugin.events;

import java.util.ArrayList;
import java.util.List;

public class PlugCustEntity {
	private String entityKey;
	private String entityCaption;
	private String parentEntityKey;
	private String tableName;
	/**
	 * The constructor does not set this, so it stays null until setDbRoute is called; fkFieldName
	 * behaves the same way.
	 */
	private String dbRoute;
	private String pkFieldName;
	private String fkFieldName;
	private List<PlugCustField> custFields = new ArrayList<>();


	public PlugCustEntity(String entityKey, String entityCaption, String parentEntityKey, String tableName, String pkFieldName) {
		this.entityKey = entityKey;
		this.entityCaption = entityCaption;
		this.parentEntityKey = parentEntityKey;
		this.tableName = tableName;
		this.pkFieldName = pkFieldName;
	}

	public String getEntityKey() {
		return entityKey;
	}

	/**
	 * Changing the key later does not update fields already added, which keep the key they were
	 * stamped with at add time.
	 */
	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	public String getEntityCaption() {
		return entityCaption;
	}

	public void setEntityCaption(String entityCaption) {
		this.entityCaption = entityCaption;
	}

	public String getParentEntityKey() {
		return parentEntityKey;
	}

	public void setParentEntityKey(String parentEntityKey) {
		this.parentEntityKey = parentEntityKey;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getDbRoute() {
		return dbRoute;
	}

	public void setDbRoute(String dbRoute) {
		this.dbRoute = dbRoute;
	}

	public String getPkFieldName() {
		return pkFieldName;
	}

	public void setPkFieldName(String pkFieldName) {
		this.pkFieldName = pkFieldName;
	}

	public String getFkFieldName() {
		return fkFieldName;
	}

	public void setFkFieldName(String fkFieldName) {
		this.fkFieldName = fkFieldName;
	}

	public List<PlugCustField> getCustFields() {
		return custFields;
	}

	/**
	 * Fields in a list passed here keep whatever entity key they already have; only addCustField
	 * sets it.
	 */
	public void setCustFields(List<PlugCustField> custFields) {
		this.custFields = custFields;
	}

	/**
	 * Overwrites any entity key the field already had; a null field throws NullPointerException
	 * here before anything is added.
	 */
	public void addCustField(PlugCustField custField) {
		custField.setEntityKey(this.entityKey);
		this.custFields.add(custField);
	}
}
