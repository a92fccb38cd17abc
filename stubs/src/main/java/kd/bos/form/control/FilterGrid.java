// Stand-in for the platform class kd.bos.form.control.FilterGrid: a grid for entering filter conditions over an entity's fields (its setup is kept).
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

public class FilterGrid extends Control {
	private String entityNumber;
	private List<String> filterFieldKeys;
	private List<Map<String, Object>> filterColumns;
	private FilterCondition filterCondition = new FilterCondition();

	/** The condition the user entered. */
	public FilterCondition getFilterCondition() {
		return filterCondition;
	}

	public void setFilterCondition(FilterCondition filterCondition) {
		this.filterCondition = filterCondition == null ? new FilterCondition() : filterCondition;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public void setFilterFieldKeys(List<String> filterFieldKeys) {
		this.filterFieldKeys = filterFieldKeys;
	}

	public void setFilterColumns(List<Map<String, Object>> filterColumns) {
		this.filterColumns = filterColumns;
	}

	/** The entity whose fields the grid filters: the one of its entity number, else the form's, which a plug-in may replace in getEntityType. */
	public MainEntityType getMainEntityType() {
		if (entityNumber != null && !entityNumber.isEmpty())
			return EntityMetadataCache.getDataEntityType(entityNumber);
		GetEntityTypeEventArgs args = new GetEntityTypeEventArgs(view.getModel().getDataEntityType());
		for (AbstractFormPlugin plugin : ((FormView) view).getPlugins())
			plugin.getEntityType(args);
		return args.getNewEntityType() != null ? args.getNewEntityType() : args.getOriginalEntityType();
	}

	/** The user adds a row: a field of the grid's entity, a compare operator and its values. */
	public void addFilterRow(String fieldName, String compareType, List<Object> values) {
		MainEntityType type = getMainEntityType();
		if (type == null || type.findProperty(fieldName) == null)
			throw new IllegalArgumentException("no field " + fieldName + " to filter on");
		SimpleFilterRow row = new SimpleFilterRow();
		row.setFieldName(fieldName);
		row.setCompareType(compareType);
		row.setValue(values);
		filterCondition.getFilterRow().add(row);
	}
}
