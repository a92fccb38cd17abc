/*
 * Shows the auxiliary accounting factors read by AsstFactorReader in the entryentity grid and lets
 * the user pick rows to send back to the opening form. afterCreateNewData fills the grid once when
 * the form's data is created. itemClick handles the toolbar's OK and cancel buttons. OK collects
 * the selected rows through getCurrentSelector, returns them to the parent view and closes.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.ai.formplugin.dao.AsstFactorReader;

/**
 * 辅助核算要素列表插件
 *
 */
public class AsstFactorList extends AbstractFormPlugin implements RowClickEventListener {
	public static final String FormId_AsstFactorList = "ai_asstfactorlist";

	@Override
	public void initialize() {
		super.initialize();
		// Registers the toolbar so that itemClick receives the btnok and btncancel clicks.
		this.addItemClickListeners("toolbarap");
		// 行双击事件绑定
		final AbstractGrid grid = (AbstractGrid) this.getView().getControl("entryentity");
		grid.addRowClickListener((RowClickEventListener) this);
	}

	@Override
	public void itemClick(final ItemClickEvent evt) {
		if ("btnok".equalsIgnoreCase(evt.getItemKey())) {
			// Data is returned before the view closes; it is a list with one map per selected row,
			// empty when nothing is selected.
			this.getView().returnDataToParent(this.getCurrentSelector());
			this.getView().close();
		} else if ("btncancel".equalsIgnoreCase(evt.getItemKey())) {
			this.getView().close(); // 关闭窗口
		}
	}

	@Override
	public void afterCreateNewData(final EventObject eo) {
		final List<FactorInfo> factorList = AsstFactorReader.LoadFactorList();

		int rowIndex = 0;
		final IDataModel model = this.getModel();

		// All rows are created in one batch first, so the loop only fills them by index, 0 to size
		// minus 1, in the order the reader returned the factors.
		model.batchCreateNewEntryRow("entryentity", factorList.size());

		for (final FactorInfo factorInfo : factorList) {
			// The sequence is 1-based: the third factor, at index 2, gets sequence 3.
			model.setValue("fseq", rowIndex + 1, rowIndex);

			model.setValue("fsrcentitynumber", factorInfo.getSrcEntityNumber(), rowIndex);
			model.setValue("fsrcentityname", factorInfo.getSrcEntityName(), rowIndex);

			model.setValue("fsrcpropkey", factorInfo.getSrcPropKey(), rowIndex);
			model.setValue("fsrcpropname", factorInfo.getSrcPropName(), rowIndex);

			model.setValue("ffactorname", factorInfo.getFactorName(), rowIndex);

			model.setValue("ftopclass", factorInfo.getTopClass(), rowIndex);
			model.setValue("fsubsystem", factorInfo.getSubSystem(), rowIndex);
			model.setValue("fbdtype", factorInfo.getBDType(), rowIndex);

			rowIndex++;
		}
	}

	@Override
	public void entryRowClick(final RowClickEvent evt) {

	}

	@Override
	public void entryRowDoubleClick(final RowClickEvent evt) {

	}

	/**
	 * Each map holds only the source entity number, source entity name and basedata type of one
	 * selected row, keyed by the grid field names, with values cast to String. When no rows are
	 * selected, or the selected rows array is null, the list is empty.
	 */
	private List<Map<String, String>> getCurrentSelector() {
		final List<Map<String, String>> retList = new ArrayList<>();

		final AbstractGrid grid = (AbstractGrid) this.getView().getControl("entryentity");
		final int[] rows = grid.getEntryState().getSelectedRows();
		if (rows != null && rows.length > 0) {
			for (final int row : rows) {
				final Map<String, String> ret = new HashMap<>();

				ret.put("fsrcentitynumber", (String) this.getModel().getValue("fsrcentitynumber", row));
				ret.put("fsrcentityname", (String) this.getModel().getValue("fsrcentityname", row));
				ret.put("fbdtype", (String) this.getModel().getValue("fbdtype", row));

				retList.add(ret);
			}

			return retList;
		}

		return retList;
	}
}
