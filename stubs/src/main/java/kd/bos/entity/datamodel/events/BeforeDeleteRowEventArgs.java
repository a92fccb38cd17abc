// Stand-in for the platform class kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs: entry rows about to be deleted; a plug-in may keep them.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class BeforeDeleteRowEventArgs {
	private final EntryProp entryProp;
	private final int[] rowIndexs;
	private boolean cancel;

	public BeforeDeleteRowEventArgs(EntryProp entryProp, int[] rowIndexs) {
		this.entryProp = entryProp;
		this.rowIndexs = rowIndexs;
	}

	public EntryProp getEntryProp() {
		return entryProp;
	}

	public int[] getRowIndexs() {
		return rowIndexs;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
