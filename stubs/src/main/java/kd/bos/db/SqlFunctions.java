// Stand-in for the platform's SQL dialect: functions the code's SQL calls that H2 lacks, made H2 aliases by DB.
package kd.bos.db;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class SqlFunctions {

	/** The aliases: SQL name and the static method of this class behind it. */
	static final String[][] ALIASES = { { "TO_DATE", "toDate" } };

	/** to_date(text): a date written as yyyy-MM-dd, yyyy-MM-dd HH:mm:ss[.S] or with '/' separators. */
	public static Timestamp toDate(String text) throws ParseException {
		if (text == null || text.trim().isEmpty())
			return null;
		String s = text.trim().replace('/', '-');
		return new Timestamp(new SimpleDateFormat(s.length() <= 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").parse(s).getTime());
	}

	/** to_date(text, format) with a format like yyyy-mm-dd hh24:mi:ss. */
	public static Timestamp toDate(String text, String format) throws ParseException {
		if (text == null || text.trim().isEmpty())
			return null;
		String f = format.replaceAll("(?i)hh24", "HH").replaceAll("(?i)mi", "_M_").replace("mm", "MM").replace("_M_", "mm")
				.replace("DD", "dd").replace("YYYY", "yyyy").replace("SS", "ss");
		return new Timestamp(new SimpleDateFormat(f).parse(text.trim()).getTime());
	}
}
