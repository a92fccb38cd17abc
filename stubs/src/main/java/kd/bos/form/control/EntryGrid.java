// Stand-in for the platform class kd.bos.form.control.EntryGrid: the grid of an entry of the form's model (its key is the entry's name).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
	private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
	private final List<Control> items = new ArrayList<>();
	private List<CellStyle> cellStyles = new ArrayList<>();
	private int pageRow = 100;

	public String getEntryKey() {
		return key;
	}

	public List<Control> getItems() {
		return items;
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		hyperLinkListeners.add(listener);
	}

	/**
	 * This stub drops the listener, so no data-bind events ever reach it; the platform grid keeps
	 * it and calls it as rows are bound.
	 */
	public void addDataBindListener(Object listener) {
	}

	/** The user clicks a hyperlink cell. */
	public void hyperLinkClick(String fieldName, int row) {
		selectRows(row);
		HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
		for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkListeners))
			listener.hyperLinkClick(evt);
	}

	@Override
	public void selectRows(int[] rows, int focusRow) {
		super.selectRows(rows, focusRow);
		if (focusRow >= 0)
			getModel().setEntryCurrentRowIndex(key, focusRow);
	}

	public void focusCell(int row, String fieldKey) {
		selectRows(row);
		gridState.setFocusField(fieldKey);
	}

	public void setCellStyle(List<CellStyle> cellStyles) {
		this.cellStyles = cellStyles;
	}

	public boolean isSplitPage() {
		return false;
	}

	public int getPageRow() {
		return pageRow;
	}
}
