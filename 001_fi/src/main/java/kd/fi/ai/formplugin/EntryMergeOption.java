/*
 * Dialog for voucher template entry merge options. It loads a JSON VchTplEntryMergeOption passed
 * by the opening form into four checkboxes. On OK it copies the checkbox states into a new option
 * object and returns it to the parent as JSON, while Cancel closes without returning data.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.ai.VchTplEntryMergeOption;

public class EntryMergeOption extends AbstractFormPlugin {
	private static final String Key_btnOK = "btnok";
	public static final String FormID = "ai_entrymergeoption";
	/**
	 * Custom parameter key under which afterCreateNewData expects the option JSON.
	 */
	public static final String CacheKey_VchMergeJson = "entrymergeoption";
	private static String Key_btnCancel = "btncancel";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { Key_btnOK,Key_btnCancel });
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String str = (String)this.getView().getFormShowParameter().getCustomParam(CacheKey_VchMergeJson);
		// A blank or missing parameter leaves the checkboxes at their form defaults.
		if (!StringUtils.isBlank(str)) {
			VchTplEntryMergeOption exprObj = (VchTplEntryMergeOption)SerializationUtils.fromJsonString(str, VchTplEntryMergeOption.class);
			this.getModel().setValue("cb_desc", exprObj.isDescriptionMerge());
			this.getModel().setValue("cb_dc", exprObj.isDcMerge());
			this.getModel().setValue("cb_exgrate", exprObj.isExchangeRateMerge());
			this.getModel().setValue("cb_price", exprObj.isPriceMerge());
		}		
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctlSource = (Control) evt.getSource();
		// Button keys are matched ignoring case.
		if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
			VchTplEntryMergeOption exprObj=this.getExprObj();
			// Data is returned before closing so the parent receives it when the dialog closes.
			this.getView().returnDataToParent(SerializationUtils.toJsonString(exprObj));
			this.getView().close();			
		} else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
			this.getView().close();
		} 
	}

	/**
	 * Rebuilds the option from the current checkbox values, the reverse of the mapping in
	 * afterCreateNewData.
	 */
	private VchTplEntryMergeOption getExprObj(){
		VchTplEntryMergeOption op = new VchTplEntryMergeOption();
		op.setDescriptionMerge((Boolean)this.getModel().getValue("cb_desc"));
		op.setDcMerge((Boolean)this.getModel().getValue("cb_dc"));
		op.setExchangeRateMerge((Boolean)this.getModel().getValue("cb_exgrate"));
		op.setPriceMerge((Boolean)this.getModel().getValue("cb_price"));
		return op;
	}
}
