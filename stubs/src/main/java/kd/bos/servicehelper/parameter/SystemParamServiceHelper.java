// Stand-in for the platform class kd.bos.servicehelper.parameter.SystemParamServiceHelper: application parameters, kept in the stand-in's table t_bas_appparameter (fappid, fviewtype, forgid, fbookid, fkey, fvalue, fvaluetype: boolean, date (yyyy-MM-dd), long, decimal or text); the shell sets them with sql.
package kd.bos.servicehelper.parameter;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

	private static final DBRoute ROUTE = DBRoute.of("sys");
	private static final String TABLE = "t_bas_appparameter";
	private static volatile boolean created;

	/** The value of the parameter for the application, organisation and book; null when not set. */
	public static Object loadAppParameterFromCache(AppParam param, String key) {
		return load(param.getAppId(), param.getViewType(), param.getOrgId(), param.getActBookId()).get(key);
	}

	/** The parameters of each organisation, by organisation id as text; an organisation without any gets an empty map. */
	public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam param, List<Long> orgIds) {
		Map<String, Map<String, Object>> result = new HashMap<>();
		for (Long orgId : orgIds)
			result.put(String.valueOf(orgId), load(param.getAppId(), param.getViewType(), orgId, param.getActBookId()));
		return result;
	}

	public static Object getSystemParameter(Long actBookId, String appId, String viewType, Long orgId, String key) {
		return load(appId, viewType, orgId, actBookId == null ? 0L : actBookId).get(key);
	}

	private static Map<String, Object> load(String appId, String viewType, Long orgId, long bookId) {
		createTable();
		return DB.query(ROUTE, "select fkey, fvalue, fvaluetype from " + TABLE
				+ " where fappid = ? and fviewtype = ? and forgid = ? and fbookid = ?",
				new Object[] { appId, viewType, orgId == null ? 0L : orgId, bookId }, rs -> {
					Map<String, Object> values = new HashMap<>();
					while (rs.next())
						values.put(rs.getString(1), convert(rs.getString(2), rs.getString(3)));
					return values;
				});
	}

	private static Object convert(String value, String type) {
		if (value == null || type == null)
			return value;
		switch (type) {
		case "boolean":
			return Boolean.valueOf(value);
		case "date":
			return new java.util.Date(Date.valueOf(value).getTime());
		case "long":
			return Long.valueOf(value);
		case "decimal":
			return new BigDecimal(value);
		default:
			return value;
		}
	}

	private static void createTable() {
		if (!created) {
			DB.execute(ROUTE, "create table if not exists " + TABLE + " (fappid varchar(50), fviewtype varchar(20), forgid bigint,"
					+ " fbookid bigint, fkey varchar(100), fvalue varchar(2000), fvaluetype varchar(20))");
			created = true;
		}
	}
}
