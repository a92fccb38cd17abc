// Stand-in for the platform's voucher-delete plug-in of the accounting extension: a deleted general-ledger voucher takes its bill links (ai_daptracker) and business vouchers with it (a delete asked for by the business voucher, option isBizDeleteVoucher, only unlinks them, so they can build a voucher again), and the bills' write tables are told through the app's DtxVoucherDeleteService4AI.
package kd.bos.ext.fi.ai.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECSession;

public class DapVoucherDeleteOp extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		List<Object> ids = new ArrayList<>();
		Map<Object, String> numbers = new HashMap<>();
		for (DynamicObject voucher : e.getDataEntities()) {
			ids.add(voucher.getPkValue());
			numbers.put(voucher.getPkValue(), voucher.getString("billno"));
		}
		if (ids.isEmpty())
			return;
		DBRoute route = DBRoute.of("gl");
		Map<String, Map<Long, Voucher>> bills = new HashMap<>();
		try (DataSet rows = DB.queryDataSet(DapVoucherDeleteOp.class.getName(), route, new SqlBuilder()
				.append("select fbilltype, fsourcebillid, fvoucherid, freoper from t_ai_daptracker where ").appendIn("fvoucherid", ids))) {
			for (Row row : rows) {
				Voucher voucher = new Voucher();
				voucher.setId(row.getLong("fvoucherid"));
				voucher.setVoucherNo(numbers.get(voucher.getId()));
				voucher.setReoper(row.getString("freoper"));
				bills.computeIfAbsent(row.getString("fbilltype"), k -> new HashMap<>()).put(row.getLong("fsourcebillid"), voucher);
			}
		}
		DB.execute(route, new SqlBuilder().append("delete from t_ai_daptrackerentry where fid in (select fid from t_ai_daptracker where ")
				.appendIn("fvoucherid", ids).append(")"));
		DB.execute(route, new SqlBuilder().append("delete from t_ai_daptracker where ").appendIn("fvoucherid", ids));
		if ("true".equals(getOption().getVariableValue("isBizDeleteVoucher"))) {
			DB.execute(route, new SqlBuilder().append("update t_ai_bizvoucher set fglvoucherid = 0, fbuildglvoucher = '0' where ").appendIn("fglvoucherid", ids));
		} else {
			String biz = "select fid from t_ai_bizvoucher where ";
			DB.execute(route, new SqlBuilder().append("delete from t_ai_bizvoucherasst where fentryid in (select fentryid from t_ai_bizvoucherentry where fid in (")
					.append(biz).appendIn("fglvoucherid", ids).append("))"));
			DB.execute(route, new SqlBuilder().append("delete from t_ai_bizvoucherentry where fid in (").append(biz).appendIn("fglvoucherid", ids).append(")"));
			DB.execute(route, new SqlBuilder().append("delete from t_ai_bizvoucher where ").appendIn("fglvoucherid", ids));
		}
		if (!bills.isEmpty())
			writeBack(bills);
	}

	/** The app's delete write-back service, with its parameter (bill type -> [bill id -> voucher]). */
	private static void writeBack(Map<String, Map<Long, Voucher>> bills) {
		Map<String, List<Map<Long, Voucher>>> billtypeAndVoucher = new HashMap<>();
		for (Map.Entry<String, Map<Long, Voucher>> bill : bills.entrySet())
			billtypeAndVoucher.computeIfAbsent(bill.getKey(), k -> new ArrayList<>()).add(bill.getValue());
		Param param = TypesContainer.createInstance("kd.fi.ai.mservice.dtxservice.VoucherIdsParam");
		try {
			param.getClass().getMethod("setBilltypeAndVoucher", Map.class).invoke(param, billtypeAndVoucher);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
		ECSession session = DtxFactory.createEC("delete_voucher");
		session.setDbRoute(DBRoute.of("ai"));
		session.begin(true);
		session.register("fi", "ai", "DtxVoucherDeleteService4AI", param, null, String.valueOf(bills.keySet()));
	}
}
