// Stand-in for the platform class kd.bos.list.plugin.AbstractListPlugin: the base of list plug-ins: the list's events (all empty here).
package kd.bos.list.plugin;

import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;

public class AbstractListPlugin extends AbstractFormPlugin {

	/** Queries the list's rows again. */
	public void reload() {
		BillList list = getControl("billlistap");
		if (list != null)
			list.refresh();
	}

	public void clearSelection() {
		BillList list = getControl("billlistap");
		if (list != null)
			list.clearSelection();
	}

	public void filterContainerInit(FilterContainerInitArgs args) {
	}

	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
	}

	public void filterColumnSetFilter(SetFilterEvent args) {
	}

	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
	}

	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
	}

	public void setFilter(SetFilterEvent e) {
	}

	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
	}

	public void beforeShowBill(BeforeShowBillFormEvent e) {
	}

	public void afterQueryOfExport(AfterQueryOfExportEvent e) {
	}
}
