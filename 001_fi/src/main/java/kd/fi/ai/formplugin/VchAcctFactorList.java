/*
 * Shows a list of accounting dimension influencing factors passed in as JSON, and returns the one
 * the user picks to the parent form. The factor list arrives as the custom parameter "factorlist"
 * and fills the "entryentity" grid when the form's data is created. Clicking OK or double-clicking
 * a row sends the focused row's five source and factor fields back as a map, then closes the form.
 * Cancel closes the form without sending anything back.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 选择核算维度影响因素List
 */
public class VchAcctFactorList extends AbstractFormPlugin implements RowClickEventListener
{
	public static final String FormId_VchAcctFactorList = "ai_vchacctfactorlist";

	@Override
	public void initialize()
	{
		super.initialize();

		// Both listeners are registered here; without them itemClick and entryRowDoubleClick would
		// never be called for this form.
		addItemClickListeners("toolbarap");

		AbstractGrid grid = (AbstractGrid)this.getView().getControl("entryentity");
		grid.addRowClickListener(this);
	}
	
	@Override
	public void itemClick(ItemClickEvent evt)
	{
		if ("btnok".equalsIgnoreCase(evt.getItemKey()))
		{
			// getCurrentSelector returns null when no row has focus, so in that case the parent
			// receives null rather than an empty map.
			this.getView().returnDataToParent(getCurrentSelector());
			this.getView().close();
		}
		else if ("btncancel".equalsIgnoreCase(evt.getItemKey()))
		{
			this.getView().close();
		}
	}

	@Override
	public void afterCreateNewData(EventObject event)
	{
		String factorListJson = (String)this.getView().getFormShowParameter().getCustomParam("factorlist");
		// A missing or blank parameter leaves the grid with no rows.
		if (StringUtils.isBlank(factorListJson)) return;

		List<FactorInfo> factorList = FactorInfo.fromJsonStringList(factorListJson);

		IDataModel model = this.getModel();
		// All rows are created in one batch first, so the setValue calls below can target indexes
		// 0 to n-1 that already exist.
		model.batchCreateNewEntryRow("entryentity", factorList.size());

		int rowIndex = 0;
		for (FactorInfo factorInfo : factorList)
		{
			// The sequence is 1-based; for example the third factor goes to row index 2 with fseq
			// 3.
			model.setValue("fseq", rowIndex + 1, rowIndex);
			model.setValue("fsrcentitynumber", factorInfo.getSrcEntityNumber(), rowIndex);
			model.setValue("fsrcentityname", factorInfo.getSrcEntityName(), rowIndex);
			model.setValue("fsrcpropkey", factorInfo.getSrcPropKey(), rowIndex);
			model.setValue("fsrcpropname", factorInfo.getSrcPropName(), rowIndex);
			model.setValue("ffactorname", factorInfo.getFactorName(), rowIndex);
			model.setValue("ftopclass", factorInfo.getTopClass(), rowIndex);
			model.setValue("fsubsystem", factorInfo.getSubSystem(), rowIndex);
			rowIndex++;
		}
	}

	/**
	 * Single clicks do nothing, so selection happens only through a double-click or OK.
	 */
	@Override
	public void entryRowClick(RowClickEvent evt)
	{

	}

	@Override
	public void entryRowDoubleClick(RowClickEvent evt)
	{
		this.getView().returnDataToParent(getCurrentSelector());
		this.getView().close();
	}
	
	private Map<String, Object> getCurrentSelector()
	{
		Map<String, Object> ret = new HashMap<String, Object>();

		AbstractGrid grid = (AbstractGrid)this.getView().getControl("entryentity");
		int row = grid.getEntryState().getFocusRow();
		// Only five fields are returned; ftopclass, fsubsystem and fseq stay on the grid.
		if (row >= 0)
		{
			ret.put("fsrcentitynumber", (String)this.getModel().getValue("fsrcentitynumber", row));
			ret.put("fsrcentityname", (String)this.getModel().getValue("fsrcentityname", row));
			ret.put("fsrcpropkey", (String)this.getModel().getValue("fsrcpropkey", row));
			ret.put("fsrcpropname", (String)this.getModel().getValue("fsrcpropname", row));
			ret.put("ffactorname", (String)this.getModel().getValue("ffactorname", row));
		}
		else
		{
			return null;
		}

		return ret;
	}
}
