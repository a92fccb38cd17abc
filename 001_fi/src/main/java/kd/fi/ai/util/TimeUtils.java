package kd.fi.ai.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * First days of the last, this and the next month as yyyy-MM-dd, the bounds of monthly counts.
 */
public class TimeUtils {

	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	public static String getFirstDayOfLastMonth() {
		return firstDayOfMonth(-1);
	}

	public static String getFirstDayOfMonth() {
		return firstDayOfMonth(0);
	}

	public static String getFirstDayOfNextMonth() {
		return firstDayOfMonth(1);
	}

	private static String firstDayOfMonth(int months) {
		// This uses the system default zone's today. plusMonths rolls the year, so in December the
		// next month's first day lies in the following year.
		return LocalDate.now().withDayOfMonth(1).plusMonths(months).format(FORMAT);
	}
}
