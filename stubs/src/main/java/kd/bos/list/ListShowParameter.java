// Stand-in for the platform class kd.bos.list.ListShowParameter: opens the list of an entity (billFormId); a look-up list (F7) returns the rows the user selects.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
	private String billFormId;
	private boolean lookUp;
	private boolean multiSelect;
	private ListFilterParameter listFilterParameter = new ListFilterParameter();
	private String[] selectedRows;
	private final List<Object> linkQueryPkIds = new ArrayList<>();
	private boolean showFilter = true;
	private boolean showQuickFilter = true;
	private boolean showTitle = true;
	private boolean showUsed;

	public ListShowParameter() {
		setFormId("bos_list");
	}

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
		getCustomParams().put("billFormId", billFormId); // the list's plug-ins read it among the custom parameters
	}

	public boolean isLookUp() {
		return lookUp;
	}

	public void setLookUp(boolean lookUp) {
		this.lookUp = lookUp;
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}

	public void setListFilterParameter(ListFilterParameter listFilterParameter) {
		this.listFilterParameter = listFilterParameter;
	}

	public String[] getSelectedRows() {
		return selectedRows;
	}

	/** The primary keys shown as selected when the list opens. */
	public void setSelectedRows(String[] selectedRows) {
		this.selectedRows = selectedRows;
	}

	public List<Object> getLinkQueryPkIds() {
		return linkQueryPkIds;
	}

	/** Limits the list to the bills with these keys. */
	public void addLinkQueryPkId(Object pkId) {
		linkQueryPkIds.add(pkId);
	}

	public void setShowFilter(boolean showFilter) {
		this.showFilter = showFilter;
	}

	public void setShowQuickFilter(boolean showQuickFilter) {
		this.showQuickFilter = showQuickFilter;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	public void setShowUsed(boolean showUsed) {
		this.showUsed = showUsed;
	}

	/**
	 * The flag is dropped in this stub, unlike the platform's parameter, which keeps it.
	 */
	public void setIsolationOrg(boolean isolationOrg) {
	}
}
