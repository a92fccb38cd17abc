// Stand-in for the platform class kd.bos.ext.fi.ai.operation.DapOperationResultHelper: turns the build reports (ai_buildreport) written since a time into the result of a voucher-building operation.
package kd.bos.ext.fi.ai.operation;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DapOperationResultHelper {

	/**
	 * A bill whose latest report since the start says built (state "0") succeeds; one with a failed
	 * report gets its message as an error; one without a report fails with the build's error when
	 * there is one, else succeeds.
	 */
	public static void buildResult(Long[] billIds, String error, OperationResult result, Date start) {
		Set<Long> succeeded = new HashSet<>();
		Set<Long> reported = new HashSet<>();
		try (DataSet ds = QueryServiceHelper.queryDataSet(DapOperationResultHelper.class.getName(), "ai_buildreport",
				"fsourcebillid,buildstate,entryentity.message message",
				new QFilter[] { new QFilter("fsourcebillid", "in", Arrays.asList(billIds)), new QFilter("createtime", ">=", start) },
				"buildstate asc,createtime desc")) {
			for (Row row : ds) {
				Long billId = row.getLong("fsourcebillid");
				if (!reported.add(billId))
					continue;
				if ("0".equals(row.getString("buildstate")))
					succeeded.add(billId);
				else
					result.addErrorInfo(new OperateErrorInfo(billId, row.getString("message"), ErrorLevel.Error));
			}
		}
		for (Long billId : billIds) {
			if (succeeded.contains(billId) || !reported.contains(billId) && error == null)
				result.getSuccessPkIds().add(billId);
			else if (!reported.contains(billId))
				result.addErrorInfo(new OperateErrorInfo(billId, error, ErrorLevel.Error));
		}
	}
}
