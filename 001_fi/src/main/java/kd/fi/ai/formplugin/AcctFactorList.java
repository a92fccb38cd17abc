/*
 * Selection dialog that lists factor records loaded through AcctFactorReader, one entry row per
 * factor. When the custom parameter EntitySet holds a JSON set, only factors for those entities
 * are loaded. The toolbar's btnok returns the selected rows to the parent and closes, and
 * btncancel closes without returning data.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.fi.ai.formplugin.dao.AcctFactorReader;

public class AcctFactorList extends AbstractFormPlugin implements RowClickEventListener {
	
	/**
	 * Form id of this dialog, exposed for callers that open it.
	 */
	public final static String FormId_AcctFactorList = "ai_acctfactorlist";

	@Override
	public void initialize() {
		super.initialize();
		
		// Toolbar clicks arrive in itemClick; the grid also registers this plugin for row clicks,
		// whose handlers below do nothing.
		addItemClickListeners(new String[]{"toolbarap"});
		
		AbstractGrid grid = (AbstractGrid) this.getView().getControl("entryentity");
	    grid.addRowClickListener(this);
	}	
	
	@Override
	public void itemClick(ItemClickEvent evt){
		if("btnok".equalsIgnoreCase(evt.getItemKey()))
		{
			getView().returnDataToParent(this.getCurrentSelector());
			getView().close();
		}
		else if("btncancel".equalsIgnoreCase(evt.getItemKey()))
		{
			getView().close();
		}
	}
	
	@Override
	public void entryRowClick(RowClickEvent evt){
		
	}

	public void entryRowDoubleClick(RowClickEvent evt){
		
	}

	@Override
	public void afterCreateNewData(EventObject eo) {
		// 加载当前的因子配置
		List<FactorInfo> factorList = null;
		// A missing or empty EntitySet loads the unfiltered factor list.
		String entitySetStr = (String)getView().getFormShowParameter().getCustomParam("EntitySet");
		if (StringUtils.isNotEmpty(entitySetStr)){
			Set<String> entitySet = (Set<String>)SerializationUtils.fromJsonString(entitySetStr, Set.class);
			factorList = AcctFactorReader.LoadFactorList(entitySet);
		} else {
			factorList = AcctFactorReader.LoadFactorList();
		}
		
		IDataModel model = this.getModel();
		// Creates exactly as many rows as factors and fills them by index. fseq is one-based, so
		// the third factor gets fseq 3 in row 2.
		model.batchCreateNewEntryRow("entryentity", factorList.size());
		int rowIndex = 0;
		for (FactorInfo factorInfo : factorList) {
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
	
	/**
	 * Returns one map per selected row holding only the source entity number, the source entity
	 * name and the base data type. With no selection it returns an empty list, so btnok then
	 * returns an empty list.
	 */
	private List<Map<String,String>> getCurrentSelector()
	{
		List<Map<String,String>> retList = new ArrayList<>();
		
		AbstractGrid grid = (AbstractGrid) this.getView().getControl("entryentity");
		int[] rows = grid.getEntryState().getSelectedRows();
		
		if(rows==null||rows.length<=0)
		{
			return retList;
		}
		
		for(int row:rows)
		{
			Map<String,String> ret = new HashMap<>();
			ret.put("fsrcentitynumber", (String)this.getModel().getValue("fsrcentitynumber", row));
			ret.put("fsrcentityname", (String)this.getModel().getValue("fsrcentityname", row));	
			ret.put("fbdtype", (String)this.getModel().getValue("fbdtype", row));
			retList.add(ret);
		}
		
		return retList;
	}
}
