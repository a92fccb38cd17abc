// Stand-in for the platform class kd.bos.servicehelper.DBServiceHelper: new ids from the one id counter.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {

	public static long[] genLongIds(String tableName, int count) {
		return DB.genLongIds(tableName, count);
	}

	public static Long[] genLongIds(String routeKey, String tableName, int count) {
		long[] ids = DB.genLongIds(tableName, count);
		Long[] result = new Long[count];
		for (int i = 0; i < count; i++)
			result[i] = ids[i];
		return result;
	}

	public static String genStringId() {
		return String.valueOf(DB.genLongIds("t_string_id", 1)[0]);
	}
}
