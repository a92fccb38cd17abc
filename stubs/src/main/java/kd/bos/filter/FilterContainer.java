// Stand-in for the platform class kd.bos.filter.FilterContainer: a list's filter panel: its columns are set up by the init listeners; `filter <field> <value>...` in the shell searches with it.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.orm.query.QFilter;

public class FilterContainer extends Control {
	private String entityId;
	private String billFormId;
	private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();
	private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
	private final List<SearchClickListener> searchListeners = new ArrayList<>();

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
		f7Listeners.add(listener);
	}

	public void addFilterContainerInitListener(FilterContainerInitListener listener) {
		initListeners.add(listener);
	}

	public void addSearchClickListener(SearchClickListener listener) {
		searchListeners.add(listener);
	}

	public void init(FilterContainerInitEvent evt) {
		for (FilterContainerInitListener listener : new ArrayList<>(initListeners))
			listener.filterContainerInit(evt);
	}

	public void searchClick(SearchClickEvent evt) {
		for (SearchClickListener listener : new ArrayList<>(searchListeners))
			listener.search(evt);
	}

	/** The filters the F7 of a filter field gets from the listeners. */
	public List<QFilter> beforeF7Select(String fieldName) {
		BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(this, fieldName);
		for (BeforeFilterF7SelectListener listener : new ArrayList<>(f7Listeners))
			listener.beforeF7Select(evt);
		return evt.getQfilters();
	}

	/** The search values as the client sends them: customfilter rows of FieldName and Value lists, and the field just set. */
	public static SearchClickEvent searchEvent(Object source, Map<String, List<Object>> values, String field) {
		List<Map<String, List<Object>>> custom = new ArrayList<>();
		for (Map.Entry<String, List<Object>> value : values.entrySet()) {
			Map<String, List<Object>> row = new java.util.HashMap<>();
			List<Object> names = new ArrayList<>();
			names.add(value.getKey());
			row.put("FieldName", names);
			row.put("Value", value.getValue());
			custom.add(row);
		}
		Map<String, List<Map<String, List<Object>>>> all = new java.util.HashMap<>();
		all.put("customfilter", custom);
		Map<String, List<Object>> current = new java.util.HashMap<>();
		List<Object> names = new ArrayList<>();
		names.add(field);
		current.put("FieldName", names);
		current.put("Value", values.get(field));
		return new SearchClickEvent(source, all, current);
	}
}
