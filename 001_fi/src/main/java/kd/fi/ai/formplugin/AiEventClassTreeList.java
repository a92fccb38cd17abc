/*
 * Guards the tree list of accounting event model groups by checking which tree node has focus. The
 * "new" operation is refused while the root node is focused. The "btnnew" button is refused
 * anywhere except the root. As a result, groups are added at the root and other records are added
 * under a chosen group. The form opens only if a per-user license check passes.
 */
package kd.fi.ai.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 会计事件模型分组树形列表
 */
public class AiEventClassTreeList extends AbstractTreeListPlugin {

	private static final String BTNNEW = "btnnew";
	/**
	 * Id of the tree's root node. Both focus checks compare the focused node id against it.
	 */
	private static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operateInfo = (FormOperate) args.getSource();// 获取操作
		String keyName = operateInfo.getOperateKey();
		if ("new".equals(keyName)) {
			@SuppressWarnings("unchecked")
			TreeView treeview = (TreeView) this.getView().getControl("treeview");
			String treeNode = treeview.getTreeState().getFocusNodeId();
			// Cancelling here stops the operation before it runs, so nothing is created with the
			// root as its group.
			if (ROOT_ID.equals(treeNode)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("事件模型分组不能为空。", "AiEventClassTreeList_0", "fi-ai-formplugin"));
				args.setCancel(true);
				return;
			}
		}
	}

	@Override
	public void initialize() {
		// Without this registration, beforeClick is not raised for the button.
		addClickListeners(BTNNEW);
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		if (BTNNEW.equals(((Control) evt.getSource()).getKey())) {
			@SuppressWarnings("unchecked")
			TreeView treeview = (TreeView) this.getView().getControl("treeview");
			String treeNode = treeview.getTreeState().getFocusNodeId();
			// This is the reverse of the root check in beforeDoOperation. A null focus id also
			// fails this check, so the click is refused.
			if (!ROOT_ID.equals(treeNode)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("只能从根节点增加会计事件模型分组。", "AiEventClassTreeList_1", "fi-ai-formplugin"));
				evt.setCancel(true);
				return;
			}
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		LicenseCheckResult result = LicenseServiceHelper.checkByAppAndBizObj("3815fd11000209ac", "ai_eventclass",
				Long.valueOf(RequestContext.get().getUserId()));
		// When the license check fails, super.preOpenForm is skipped and the open is cancelled
		// with the message.
		if (!result.getHasLicense()) {
			String msg = ResManager.loadKDString("没有财务+供应链+制造分组智能核算许可，请联系管理员。", "AiEventClassTreeList_99",
					"fi-gl-formplugin");
			e.setCancel(true);
			e.setCancelMessage(msg);
		} else {
			super.preOpenForm(e);
		}
	}
}
