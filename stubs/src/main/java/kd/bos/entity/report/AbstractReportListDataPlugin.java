// Stand-in for the platform class kd.bos.entity.report.AbstractReportListDataPlugin: the base of a report's data plug-in: query gives the report's rows.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
	private ReportQueryParam queryParam;

	public ReportQueryParam getQueryParam() {
		return queryParam;
	}

	public void setQueryParam(ReportQueryParam queryParam) {
		this.queryParam = queryParam;
	}

	public abstract DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable;
}
