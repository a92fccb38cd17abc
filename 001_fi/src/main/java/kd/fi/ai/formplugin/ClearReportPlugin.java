/*
 * List plugin that opens the ai_clearreport form as a modal dialog after the clearreport
 * operation, then refreshes the list once that dialog closes so deleted records drop out of view.
 */
package kd.fi.ai.formplugin;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;

public class ClearReportPlugin extends AbstractListPlugin{
	private static final String CLEAR_REPORT = "clearreport";
	private static final String CLEAR_CALLBACK = "clearcallback";
	private static final String AI_CLEARREPORT = "ai_clearreport";
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		if(CLEAR_REPORT.equals(afterDoOperationEventArgs.getOperateKey())){
			this.showClearReportForm();
		}
	}
	
	private void showClearReportForm(){
		FormShowParameter param = new FormShowParameter();
		param.setFormId(AI_CLEARREPORT);
		param.getOpenStyle().setShowType(ShowType.Modal);  
		// The callback id ties the close event back to closedCallBack; closings of other dialogs
		// are ignored there.
		CloseCallBack closeCallBack = new CloseCallBack(this, CLEAR_CALLBACK); 
		param.setCloseCallBack(closeCallBack); 
		this.getView().showForm(param);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		if(CLEAR_CALLBACK.equals(evt.getActionId())){
			// Refreshes on every close of this dialog, whether or not anything was deleted.
			ListView listview = (ListView)this.getView();
			listview.refresh();
		}
		
	}
}
