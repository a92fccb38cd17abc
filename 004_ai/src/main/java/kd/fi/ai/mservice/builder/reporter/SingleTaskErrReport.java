/*
 * Holds, for one task, a map from a row key to that row's ReportHeader; it starts empty and is
 * handed out directly for callers to fill.
 */
package kd.fi.ai.mservice.builder.reporter;

import java.util.HashMap;
import java.util.Map;

/**
 * 单个任务异常报告
 */
public class SingleTaskErrReport {
    //key:传单行，value：该单据下的所有异常错误报告
    private Map<Object, ReportHeader> errorReports;

    public SingleTaskErrReport() {
        //使用单据内码来识别唯一行
        errorReports = new HashMap<>();
    }


    public Map<Object, ReportHeader> getErrorReports() {
        return errorReports;
    }
}
