package kd.fi.ai.operation;

import kd.bos.form.operate.FormOperate;

/**
 * @Description 生成凭证 单据界面点击
 */
public class BuildVoucherOperate extends FormOperate {
}
