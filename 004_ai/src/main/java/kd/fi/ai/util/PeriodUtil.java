package kd.fi.ai.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Finds accounting periods (bd_period).
 */
public class PeriodUtil {

    private static final String ENTITY_PERIOD = "bd_period";

    private static final String SELECT_PERIOD = "id,number,periodyear,periodnumber,begindate,enddate,periodtype.id periodtypeid";

    /**
     * The period of the period type whose begin and end dates include date, or null. The book's
     * current period is tried first, as most bills fall into it.
     */
    public static DynamicObject getPeriodByDate(Date date, long periodTypeId, long curPeriodId) {
        // The current period counts only when it has the asked period type and its begin and end
        // dates, both inclusive, hold date. Otherwise every period of the type is searched.
        DynamicObject curPeriod = QueryServiceHelper.queryOne(ENTITY_PERIOD, SELECT_PERIOD,
                new QFilter[] { new QFilter("id", "=", curPeriodId) });
        if (curPeriod != null && curPeriod.getLong("periodtypeid") == periodTypeId
                && date.compareTo(curPeriod.getDate("begindate")) >= 0 && date.compareTo(curPeriod.getDate("enddate")) <= 0) {
            return curPeriod;
        }
        QFilter[] filters = { new QFilter("periodtype", "=", periodTypeId), new QFilter("begindate", "<=", date),
                new QFilter("enddate", ">=", date) };
        // Ordered by begin date, so where periods of the type overlap, the one that begins
        // earliest is returned.
        DynamicObjectCollection periods = QueryServiceHelper.query(ENTITY_PERIOD, SELECT_PERIOD, filters, "begindate");
        return periods.isEmpty() ? null : periods.get(0);
    }

    /**
     * The period of the same period type that ends last before the given one begins, or null.
     */
    public static DynamicObject getPreviousPeriod(String periodId) {
        // The id must be numeric text; anything else makes parseLong throw before any query.
        DynamicObject period = QueryServiceHelper.queryOne(ENTITY_PERIOD, SELECT_PERIOD,
                new QFilter[] { new QFilter("id", "=", Long.parseLong(periodId)) });
        if (period == null) {
            return null;
        }
        QFilter[] filters = { new QFilter("periodtype", "=", period.getLong("periodtypeid")),
                new QFilter("enddate", "<", period.getDate("begindate")) };
        // Newest end date first, so the first row is the direct predecessor. Periods ending on or
        // after the given begin date are left out.
        DynamicObjectCollection periods = QueryServiceHelper.query(ENTITY_PERIOD, SELECT_PERIOD, filters, "enddate desc");
        return periods.isEmpty() ? null : periods.get(0);
    }
}
