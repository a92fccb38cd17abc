package kd.fi.ai.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic.
 */
public class DateUtil {

    /**
     * A new format for the day part only, "yyyy-MM-dd".
     */
    public static SimpleDateFormat getShortFormat() {
        // A new instance each call, as SimpleDateFormat is not thread-safe and must not be shared.
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    /**
     * Number of calendar months between the two dates, whichever comes first; 15 January and 3
     * March are 2 months apart.
     */
    public static int getMonthDiff(Date date1, Date date2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(date1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(date2);
        // Months are counted from year zero, so December and the next January give 1 across the
        // year boundary.
        int months1 = c1.get(Calendar.YEAR) * 12 + c1.get(Calendar.MONTH);
        int months2 = c2.get(Calendar.YEAR) * 12 + c2.get(Calendar.MONTH);
        return Math.abs(months1 - months2);
    }

    private static Date add(Date date, int field, int amount) {
        // Uses the default time zone; adding one month to the 31st lands on the next month's last
        // day, as Calendar clamps it.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }
}
