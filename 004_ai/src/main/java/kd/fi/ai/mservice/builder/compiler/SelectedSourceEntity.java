/*
 * Gathers everything needed to query one source entity: its entity type, the selected, group and
 * sum field maps, the source bill ids, a select string, alias and property maps, the entry
 * primary-key property, the loaded rows, and custom entities keyed by string. Most maps are
 * wrapped with Collections.synchronizedMap, so each single call locks on the map, but iterating
 * over one still needs a manual lock on it. A setter swaps in the caller's map as given, so that
 * map keeps the wrapper only if the caller passed a wrapped map.
 */
package kd.fi.ai.mservice.builder.compiler;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;

public class SelectedSourceEntity {
	private EntityType entityType;

	private Map<String, SourceBillFieldMode> selectedFields = Collections
			.synchronizedMap(new HashMap<String, SourceBillFieldMode>(16));
	/**
	 * A plain HashSet. The synchronized getter guards only the read of this field, so callers that
	 * add to or read from the returned set are not locked by it.
	 */
	private HashSet<Object> srcBillIds = new HashSet<Object>();
	private String selectString;
	private Map<String, String> fldAlias = Collections.synchronizedMap(new HashMap<String, String>(16));
	private Map<String, DynamicProperty> fldProperties = Collections
			.synchronizedMap(new HashMap<String, DynamicProperty>(16));
	private DynamicProperty entryPKProperty;
	private Map<Object, List<DynamicObject>> sourceRows = Collections
			.synchronizedMap(new HashMap<Object, List<DynamicObject>>(16));

	/**
	 * There is no setter, so this initial map is the only one. Entries are added through the
	 * getter.
	 */
	private Map<String, SelectedCustEntity> selectedCustEntities = Collections
			.synchronizedMap(new HashMap<String, SelectedCustEntity>(16));

	private Map<String, SourceBillFieldMode> groupFields = Collections
			.synchronizedMap(new HashMap<String, SourceBillFieldMode>(16));

	private Map<String, SourceBillFieldMode> sumFields = Collections
			.synchronizedMap(new HashMap<String, SourceBillFieldMode>(16));

	/**
	 * Defaults to false and is only stored and returned here.
	 */
	private boolean isSecond = false;

	public EntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}

	public Map<String, SourceBillFieldMode> getSelectedFields() {
		return selectedFields;
	}

	public void setSelectedFields(Map<String, SourceBillFieldMode> selectedFields) {
		this.selectedFields = selectedFields;
	}

	public synchronized HashSet<Object> getSrcBillIds() {
		return srcBillIds;
	}

	public String getSelectString() {
		return selectString;
	}

	public void setSelectString(String selectString) {
		this.selectString = selectString;
	}

	public Map<String, SelectedCustEntity> getSelectedCustEntities() {
		return selectedCustEntities;
	}

	public Map<String, String> getFldAlias() {
		return fldAlias;
	}

	public Map<String, DynamicProperty> getFldProperties() {
		return fldProperties;
	}

	/**
	 * A main entity returns just its key name, for example "id". Any other entity type gets its
	 * own name as a prefix: an entity named "entryentity" with key "id" gives "entryentity.id".
	 * entityType must be set first, or this call throws.
	 */
	public String getEntryPKPropName() {
		if (entityType instanceof MainEntityType) {
			return entityType.getPrimaryKey().getName();
		} else {
			return entityType.getName() + "." + entityType.getPrimaryKey().getName();
		}
	};

	public DynamicProperty getEntryPKProperty() {
		return entryPKProperty;
	}

	public void setEntryPKProperty(DynamicProperty entryPKProperty) {
		this.entryPKProperty = entryPKProperty;
	}

	public Map<Object, List<DynamicObject>> getSourceRows() {
		return sourceRows;
	}

	public void setSourceRows(Map<Object, List<DynamicObject>> sourceRows) {
		this.sourceRows = sourceRows;
	}

	public Map<String, SourceBillFieldMode> getSumFields() {
		return sumFields;
	}

	public void setSumFields(Map<String, SourceBillFieldMode> sumFields) {
		this.sumFields = sumFields;
	}

	public Map<String, SourceBillFieldMode> getGroupFields() {
		return groupFields;
	}

	public void setGroupFields(Map<String, SourceBillFieldMode> groupFields) {
		this.groupFields = groupFields;
	}

	public boolean isSecond() {
		return isSecond;
	}

	public void setSecond(boolean isSecond) {
		this.isSecond = isSecond;
	}

}
