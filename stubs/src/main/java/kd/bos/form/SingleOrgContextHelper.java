// Stand-in for the platform class kd.bos.form.SingleOrgContextHelper: whether the tenant runs with one organisation only (no: several).
package kd.bos.form;

public class SingleOrgContextHelper {

	public static boolean isSingleOrgManageMode() {
		return false;
	}
}
