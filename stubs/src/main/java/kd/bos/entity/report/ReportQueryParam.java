// Stand-in for the platform class kd.bos.entity.report.ReportQueryParam: the parameter of a report query.
package kd.bos.entity.report;

public class ReportQueryParam {
	private FilterInfo filter = new FilterInfo();

	public FilterInfo getFilter() {
		return filter;
	}

	public void setFilter(FilterInfo filter) {
		this.filter = filter;
	}
}
