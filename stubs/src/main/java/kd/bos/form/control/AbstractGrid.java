// Stand-in for the platform class kd.bos.form.control.AbstractGrid: a grid of rows: its selection and focus, row and cell clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Control {
	protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
	protected final List<CellClickListener> cellClickListeners = new ArrayList<>();
	protected final GridState gridState = new GridState();

	/** What the user has selected and focused in a grid. */
	public static class GridState {
		private int[] selectedRows = new int[0];
		private int focusRow = -1;
		private String focusField;
		private EntryViewType entryViewType = EntryViewType.Grid;

		public int[] getSelectedRows() {
			return selectedRows;
		}

		public void setSelectedRows(int[] selectedRows) {
			this.selectedRows = selectedRows;
		}

		public int getFocusRow() {
			return focusRow;
		}

		public void setFocusRow(int focusRow) {
			this.focusRow = focusRow;
		}

		public String getFocusField() {
			return focusField;
		}

		public void setFocusField(String focusField) {
			this.focusField = focusField;
		}

		public EntryViewType getEntryViewType() {
			return entryViewType;
		}
	}

	public void addRowClickListener(RowClickEventListener listener) {
		rowClickListeners.add(listener);
	}

	public void addCellClickListener(CellClickListener listener) {
		cellClickListeners.add(listener);
	}

	public GridState getEntryState() {
		return gridState;
	}

	public int[] getSelectRows() {
		return gridState.getSelectedRows();
	}

	public void selectRows(int row) {
		selectRows(new int[] { row }, row);
	}

	/**
	 * In this stub selecting rows only records them in the grid state, whereas the platform grid
	 * also tells the client to select them.
	 */
	public void selectRows(int[] rows, int focusRow) {
		gridState.setSelectedRows(rows.clone());
		gridState.setFocusRow(focusRow);
	}

	/** The user clicks rows: they become the selection, the last the focus; the row click listeners hear it. */
	public void clickRows(int[] rows, String field, boolean doubleClick) {
		selectRows(rows, rows.length == 0 ? -1 : rows[rows.length - 1]);
		gridState.setFocusField(field);
		int focus = gridState.getFocusRow();
		RowClickEvent evt = new RowClickEvent(this, focus);
		for (RowClickEventListener listener : new ArrayList<>(rowClickListeners))
			if (doubleClick)
				listener.entryRowDoubleClick(evt);
			else
				listener.entryRowClick(evt);
		if (field != null) {
			CellClickEvent cell = new CellClickEvent(this, field, focus);
			for (CellClickListener listener : new ArrayList<>(cellClickListeners))
				if (doubleClick)
					listener.cellDoubleClick(cell);
				else
					listener.cellClick(cell);
		}
	}
}
