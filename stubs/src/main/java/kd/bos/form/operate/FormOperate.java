// Stand-in for the platform class kd.bos.form.operate.FormOperate: an operation of a form or list.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
}
