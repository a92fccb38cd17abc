// Stand-in for the platform class kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil: the voucher-building setup of a bill: the operations that build vouchers (ai_dapconfig oper, comma-separated), the bill's write table (<table>_dapw: fbilltype, fsourcebillid, foper, fvoucherid, fvoucherno) and no-voucher table (<table>_dapn: fsourcebillid, forgid, fbilltype, fsourcebillno, fcreatetime, fcreatorid) in the bill's database.
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class DapBuildVoucherCommonUtil {

	/** The application whose parameters switch business vouchers on. */
	private static final String AI_APP = "83bfebc8000017ac";

	public static String getDBRouteKey(String billtype) {
		return EntityMetadataCache.getDataEntityType(billtype).getDBRouteKey();
	}

	public static String getWriteTableName(String billtype) {
		return EntityMetadataCache.getDataEntityType(billtype).getAlias() + "_dapw";
	}

	public static String getBlackTableName(String billtype) {
		return EntityMetadataCache.getDataEntityType(billtype).getAlias() + "_dapn";
	}

	/** Creates the bill's write and black list tables when missing; true when they exist afterwards. */
	public static Boolean createDapTableToBill(String billtype) {
		DBRoute route = DBRoute.of(getDBRouteKey(billtype));
		DB.execute(route, "create table if not exists " + getWriteTableName(billtype)
				+ " (fbilltype varchar(100), fsourcebillid bigint, foper varchar(100), fvoucherid bigint, fvoucherno varchar(100))");
		DB.execute(route, "create table if not exists " + getBlackTableName(billtype)
				+ " (fsourcebillid bigint, forgid bigint, fbilltype varchar(100), fsourcebillno varchar(100), fcreatetime timestamp, fcreatorid bigint)");
		return getDistributeHasDapWBill(billtype);
	}

	/** Whether the bill's write table exists. */
	public static boolean getDistributeHasDapWBill(String billtype) {
		Long count = DB.query(DBRoute.of(getDBRouteKey(billtype)),
				"select count(1) from information_schema.tables where lower(table_name) = ?",
				new Object[] { getWriteTableName(billtype).toLowerCase() }, rs -> rs.next() ? rs.getLong(1) : 0L);
		return count != null && count > 0;
	}

	/** Turns the recording of the building operations in the bill's tables on (creating them) or leaves them as they are. */
	public static Boolean registerDapWriteAndBlackOpService(Boolean isopen, String billtype) {
		return Boolean.TRUE.equals(isopen) ? createDapTableToBill(billtype) : Boolean.FALSE;
	}

	/** The bill's operations that build vouchers: key and name, in the configured order. */
	public static Map<String, String> getBuildVoucherOptFromBill(String billtype) {
		Map<String, String> result = new LinkedHashMap<>();
		DynamicObject config = QueryServiceHelper.queryOne("ai_dapconfig", "oper", new QFilter("billentity", "=", billtype).toArray());
		if (config == null || config.getString("oper") == null)
			return result;
		Map<String, String> names = new LinkedHashMap<>();
		for (ComboItem item : getAllOperationFromBill(billtype, true))
			names.put(item.getValue(), item.getCaption().toString());
		for (String key : config.getString("oper").split(","))
			if (!key.trim().isEmpty())
				result.put(key.trim(), names.getOrDefault(key.trim(), key.trim()));
		return result;
	}

	/** The bill's operations as combo items (key, name); with onlyData, only those that change data, not form actions. */
	public static List<ComboItem> getAllOperationFromBill(String billtype, boolean onlyData) {
		List<ComboItem> items = new ArrayList<>();
		for (Map<String, Object> op : EntityMetadataCache.getDataEntityOperate(billtype)) {
			String type = String.valueOf(op.get("type"));
			if (onlyData && ("close".equals(type) || "refresh".equals(type) || "new".equals(type)))
				continue;
			Object name = op.get("name");
			items.add(new ComboItem(name instanceof LocaleString ? (LocaleString) name : new LocaleString(String.valueOf(name)),
					String.valueOf(op.get("key"))));
		}
		return items;
	}

	/** Whether business vouchers are switched on for any organisation. */
	public static Boolean getEnableBizVoucherSystemParam() {
		List<Long> orgIds = new ArrayList<>();
		for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[0]))
			orgIds.add(org.getLong("id"));
		for (Map<String, Object> params : SystemParamServiceHelper
				.loadBatchAppParameterByOrgFromCache(new AppParam(AI_APP, "10", 0L, 0L), orgIds).values())
			if (Boolean.TRUE.equals(params.get("isbizvoucher")))
				return true;
		return false;
	}

	/** The values in batches of at most size, in order. */
	public static <T> List<List<T>> splitbatch(List<T> values, int size) {
		List<List<T>> batches = new ArrayList<>();
		for (int from = 0; from < values.size(); from += size)
			batches.add(new ArrayList<>(values.subList(from, Math.min(values.size(), from + size))));
		return batches;
	}
}
