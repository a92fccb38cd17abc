// Stand-in for the platform class kd.bos.entity.report.IReportListModel: the rows of a report list.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {
	int getRowCount();

	DynamicObject getRowData(int row);
}
