/*
 * A mutable holder for one custom entity used during source selection. It keeps the entity itself,
 * the fields selected from it keyed by string, a select string, per-field alias and property maps,
 * and the loaded rows grouped under an Object key. The maps start empty and each setter replaces a
 * map outright, so anyone still holding the old map reference will not see the new one.
 */
package kd.fi.ai.mservice.builder.compiler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.plugin.events.PlugCustEntity;
import kd.fi.ai.mservice.builder.getvaluemode.CustFieldMode;

public class SelectedCustEntity {
	private PlugCustEntity custEntity;
	private Map<String, CustFieldMode> selectedFields = new HashMap<String, CustFieldMode>();
	/**
	 * Has no default and stays null until setSelectString is called.
	 */
	private String selectString;
	private Map<String, String> fldAlias = new HashMap<String, String>();
	private Map<String, DynamicProperty> fldProperties = new HashMap<String, DynamicProperty>();
	/**
	 * Each key maps to a list of rows. This is a plain HashMap with no synchronizedMap wrapper.
	 */
	private Map<Object, List<DynamicObject>> sourceRows = new HashMap<Object, List<DynamicObject>>();

	public PlugCustEntity getCustEntity() {
		return custEntity;
	}

	public void setCustEntity(PlugCustEntity custEntity) {
		this.custEntity = custEntity;
	}

	public Map<String, CustFieldMode> getSelectedFields() {
		return selectedFields;
	}

	public void setSelectedFields(Map<String, CustFieldMode> selectedFields) {
		this.selectedFields = selectedFields;
	}

	public String getSelectString() {
		return selectString;
	}

	public void setSelectString(String selectString) {
		this.selectString = selectString;
	}

	public Map<String, String> getFldAlias() {
		return fldAlias;
	}

	public void setFldAlias(Map<String, String> fldAlias) {
		this.fldAlias = fldAlias;
	}

	public Map<String, DynamicProperty> getFldProperties() {
		return fldProperties;
	}

	public void setFldProperties(Map<String, DynamicProperty> fldProperties) {
		this.fldProperties = fldProperties;
	}

	public Map<Object, List<DynamicObject>> getSourceRows() {
		return sourceRows;
	}

	public void setSourceRows(Map<Object, List<DynamicObject>> sourceRows) {
		this.sourceRows = sourceRows;
	}

}
