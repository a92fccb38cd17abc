/*
 * Scheduled cleanup that deletes old build-report records. It reads the oldest and newest creation
 * times from t_ai_buildreport, and if they lie at least the configured number of months apart, it
 * deletes everything from the oldest time up to that many months before the newest. Deletion
 * proceeds a month at a time: the first month of the range is counted, and if it holds more than
 * MAX_COUNT rows it is removed in 4-day slices before moving on. Otherwise the whole remaining
 * range goes in one delete.
 */
package kd.fi.ai.task;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.ai.util.DateUtil;

public class ClearVchReportTask extends AbstractTask {
    private static final DBRoute DBROUTE_FI = DBRoute.of("fi");
    private static final String KEY_AI_BUILDREPORT = "ai_buildreport";
    private static final int MAX_COUNT = 10_000_000;
    private static final Log LOGGER = LogFactory.getLog(ClearVchReportTask.class.getName());
    private static final String minDateSql = "select fcreatetime from t_ai_buildreport order by fcreatetime asc;";
    private static final String maxDateSql = "select fcreatetime from t_ai_buildreport order by fcreatetime desc;";
    private static final String rangDateCountSql = "select count(*) from t_ai_buildreport where  fcreatetime between  ? and ?;";
    /**
     * Any exception from reading the parameter, querying or deleting is logged and swallowed, so
     * the scheduler sees the run finish either way.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            int monthsAgo = getMonthsAgo(map);
            doAction(monthsAgo);
            LOGGER.info("clear success");
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }

    private void doAction(int monthsAgo) {
        Date minDate = getDate(minDateSql);
        Date maxDate = getDate(maxDateSql);
        // The span runs from the oldest to the newest record, so with monthsAgo 2 and a one-month
        // span nothing is deleted.
        int monthDiff = DateUtil.getMonthDiff(maxDate, minDate);
        if (monthDiff < monthsAgo) {
            //月差小于输入月份，不执行
            LOGGER.info(" monthDiff <  monthsAgo");
            return;
        }

        //过滤日期内的数据
        Date endDay= DateUtil.addMonth(maxDate,Math.negateExact(Math.abs(monthsAgo)));
        LOGGER.info(" Clear up date between {} and {}",minDate,endDay);
        deleteRangVchReport(minDate,endDay);
    }

    /**
     * A missing MonthsAgo key or a non-numeric value (both caught) or a value below 1 falls back
     * to 2, so "5" gives 5 and "0" gives 2.
     */
    private int getMonthsAgo(Map<String, Object> map) {
        int monthsAgo = 2;
        try {
            monthsAgo = Integer.parseInt(map.get("MonthsAgo").toString());
            if (monthsAgo < 1) {
                monthsAgo = 2;
            }
            LOGGER.info(" Clean up data before {} months",monthsAgo);
        } catch (Exception e) {
            LOGGER.info(" default  Clean up data before {} months",monthsAgo);
        }
        return monthsAgo;
    }

    private Date getDate(String dateSql) {
        return DB.query(DBROUTE_FI, dateSql, resultSet -> {
            // Only the first row is read, which after the ORDER BY is the oldest or newest
            // creation time; an empty table yields null.
            if (resultSet.next()) {
                return resultSet.getDate(1);
            }
            return null;
        });
    }

    private void deleteRangVchReport(Date begin, Date end) {
        if (begin.compareTo(end)>0){
            //结束日期小于开始日期
            return;
        }
        Date rangMonthDate = DateUtil.addMonth(begin, 1);
        Object[] params = new Object[]{begin,rangMonthDate};
        Integer count= DB.query(DBROUTE_FI, rangDateCountSql, params, resultSet -> {
            if (resultSet.next()) {
                return resultSet.getInt(1);
            }
            return 0;
        });

        // Above MAX_COUNT the first month is cleared in slices and the method recurses from the
        // next month. At or below it, everything left up to end is deleted in one call, so
        // recursion stops at the first month small enough.
        if (count > MAX_COUNT){
            deleteMinRangeVchReport(begin, end);
            deleteRangVchReport(rangMonthDate, end);

        }else {
            deleteVchReport(begin, end);
        }
    }

    private void deleteMinRangeVchReport(Date begin, Date limit) {
        // Eight 4-day slices cover 32 days, which is enough to span the one-month window that was
        // counted; no slice reaches past limit.
        for (int i = 0; i < 8 && begin.compareTo(limit) < 0; i++) {
            Date end = DateUtil.addDay(begin, 4);
            if (end.compareTo(limit) > 0) {
                end = limit;
            }
            deleteVchReport(begin,end);
            begin=end;
        }
    }
    private void deleteVchReport(Date begin, Date end) {
        // Both bounds are inclusive, so a row stamped exactly on a slice boundary matches the
        // slices on both sides.
        QFilter filter = new QFilter("createtime", ">=", begin);
        filter.and(new QFilter("createtime", "<=", end));
        int count = DeleteServiceHelper.delete(KEY_AI_BUILDREPORT, filter.toArray());
        LOGGER.info("{} ~ {} 删除数据条数:{}",begin,end,count);
    }

}
