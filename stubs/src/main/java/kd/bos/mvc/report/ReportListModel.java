// Stand-in for the platform class kd.bos.mvc.report.ReportListModel: the rows a report query returned.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportRowSet;

public class ReportListModel implements IReportListModel {
	private final List<DynamicObject> rows = new ArrayList<>();

	/** The result of the report's query task. */
	public class ReportTaskResult {
		public ReportRowSet getData(int start, int count) {
			return new ReportRowSet(rows.subList(Math.min(start, rows.size()), Math.min(start + count, rows.size())));
		}
	}

	public List<DynamicObject> getRows() {
		return rows;
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public DynamicObject getRowData(int row) {
		return rows.get(row);
	}

	public ReportTaskResult getReportTaskResult() {
		return new ReportTaskResult();
	}
}
