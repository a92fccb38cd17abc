// Stand-in for the platform class kd.bos.entity.operate.Save: a form's save operation, with the option its operation runs with.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {

	private final OperateOption option = OperateOption.create();

	public OperateOption getOption() {
		return option;
	}
}
