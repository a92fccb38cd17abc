// Stand-in for the platform class kd.bos.list.IListView: the view of a list.
package kd.bos.list;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
	ControlFilters getControlFilters();

	String getBillFormId();

	void refresh();
}
