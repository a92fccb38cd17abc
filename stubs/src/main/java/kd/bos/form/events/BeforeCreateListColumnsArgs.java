// Stand-in for the platform class kd.bos.form.events.BeforeCreateListColumnsArgs: the columns a list is about to show; plug-ins may change them.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
	private final List<IListColumn> listColumns;

	public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
		super(source);
		this.listColumns = listColumns;
	}

	public List<IListColumn> getListColumns() {
		return listColumns;
	}
}
