// Stand-in for the platform class kd.bos.form.operate.AbstractOperate: an operation a form is about to run (the source of BeforeDoOperationEventArgs).
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class AbstractOperate {
	private String operateKey;
	private IFormView view;

	public String getOperateKey() {
		return operateKey;
	}

	public void setOperateKey(String operateKey) {
		this.operateKey = operateKey;
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}
}
