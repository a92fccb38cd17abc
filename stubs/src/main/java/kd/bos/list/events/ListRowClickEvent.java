// Stand-in for the platform class kd.bos.list.events.ListRowClickEvent: rows of a list clicked; carries the selection.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent extends EventObject {
	private final ListSelectedRowCollection listSelectedRowCollection;

	public ListRowClickEvent(Object source, ListSelectedRowCollection listSelectedRowCollection) {
		super(source);
		this.listSelectedRowCollection = listSelectedRowCollection;
	}

	public ListSelectedRowCollection getListSelectedRowCollection() {
		return listSelectedRowCollection;
	}
}
