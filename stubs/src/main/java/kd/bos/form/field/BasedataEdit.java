// Stand-in for the platform class kd.bos.form.field.BasedataEdit: the edit of a base data field; its F7 opens the list of the referenced entity, limited by its filters and the BeforeF7Select listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
	private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
	private QFilter qFilter;
	private List<QFilter> qFilters = new ArrayList<>();
	private String entryKey;

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		if (!f7Listeners.contains(listener))
			f7Listeners.add(listener);
	}

	public QFilter getQFilter() {
		return qFilter;
	}

	public void setQFilter(QFilter qFilter) {
		this.qFilter = qFilter;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public void setQFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters;
	}

	public String getEntryKey() {
		return entryKey;
	}

	public void setEntryKey(String entryKey) {
		this.entryKey = entryKey;
	}

	/** The entity the field refers to. */
	public String getBaseEntityId() {
		IDataEntityProperty p = getModel().getProperty(key);
		return p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId()
				: p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : null;
	}

	/**
	 * The user opens the F7 of the field (in an entry row, or -1): the list parameter the listeners
	 * may change or cancel (then null).
	 */
	public ListShowParameter createF7Parameter(int row) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_listf7");
		parameter.setBillFormId(getBaseEntityId());
		parameter.setLookUp(true);
		parameter.setMultiSelect(this instanceof MulBasedataEdit);
		if (qFilter != null)
			parameter.getListFilterParameter().getQFilters().add(qFilter);
		parameter.getListFilterParameter().getQFilters().addAll(qFilters);
		BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, row, parameter);
		for (BeforeF7SelectListener listener : new ArrayList<>(f7Listeners))
			listener.beforeF7Select(evt);
		return evt.isCancel() ? null : parameter;
	}
}
