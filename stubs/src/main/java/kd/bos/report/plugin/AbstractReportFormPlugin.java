// Stand-in for the platform class kd.bos.report.plugin.AbstractReportFormPlugin: the base of a report form's plug-ins: checks the query parameter before the report is queried.
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportList;

public class AbstractReportFormPlugin extends AbstractFormPlugin {

	public ReportQueryParam getQueryParam() {
		for (kd.bos.form.control.Control control : ((kd.bos.mvc.form.FormView) getView()).getControls().values())
			if (control instanceof ReportList)
				return ((ReportList) control).getQueryParam();
		return null;
	}

	public boolean verifyQuery(ReportQueryParam queryParam) {
		return true;
	}
}
