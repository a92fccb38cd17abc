// Stand-in for the platform class kd.bos.entity.datamodel.events.AfterAddRowEventArgs: rows added to an entry.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs {
	private final EntryProp entryProp;
	private final RowDataEntity[] rowDataEntities;
	private final int insertRow;

	/** insertRow: where the rows were inserted, -1 when they were appended. */
	public AfterAddRowEventArgs(EntryProp entryProp, RowDataEntity[] rowDataEntities, int insertRow) {
		this.entryProp = entryProp;
		this.rowDataEntities = rowDataEntities;
		this.insertRow = insertRow;
	}

	public EntryProp getEntryProp() {
		return entryProp;
	}

	public RowDataEntity[] getRowDataEntities() {
		return rowDataEntities;
	}

	public int getInsertRow() {
		return insertRow;
	}
}
