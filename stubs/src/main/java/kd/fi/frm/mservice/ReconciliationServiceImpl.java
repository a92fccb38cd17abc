// Stand-in for the reconciliation app's service kd.fi.frm.mservice.ReconciliationServiceImpl: reconciles an app's vouchers with the ledger, by the accounts of a scheme (ai_reconciliation_scheme), for one organisation and period.
package kd.fi.frm.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ReconciliationServiceImpl {

	private static final String BALANCE = "select coalesce(sum(e.fdebitlocal - e.fcreditlocal), 0) from t_gl_voucherentry e"
			+ " join t_gl_voucher v on v.fid = e.fid where v.forgid = ? and v.fperiodid = ? and e.faccountid = ?";

	/**
	 * {"schemeId", "orgId", "periodId"} in; out, for each account of the scheme: its number, the
	 * ledger balance (debit less credit) of the organisation's vouchers of the period (glamount), the
	 * part of it on vouchers built from the scheme's app (bizamount) and the difference.
	 */
	public String execute(String json) {
		JSONObject param = JSON.parseObject(json);
		long org = param.getLongValue("orgId"), period = param.getLongValue("periodId");
		DynamicObject scheme = BusinessDataServiceHelper.loadSingle(param.getLong("schemeId"), "ai_reconciliation_scheme");
		String app = scheme.getString("bizapp.id");
		List<Map<String, Object>> result = new ArrayList<>();
		for (DynamicObject row : scheme.getDynamicObjectCollection("assistentry")) {
			DynamicObject account = row.getDynamicObject("tab1_account");
			BigDecimal gl = sum(BALANCE, org, period, account.getPkValue()), biz = sum(BALANCE + " and v.fsourcesys = ?", org, period, account.getPkValue(), app);
			Map<String, Object> line = new LinkedHashMap<>();
			line.put("account", account.getString("number"));
			line.put("glamount", gl);
			line.put("bizamount", biz);
			line.put("difference", gl.subtract(biz));
			result.add(line);
		}
		return JSON.toJSONString(result);
	}

	private static BigDecimal sum(String sql, Object... args) {
		return DB.query(DBRoute.of("gl"), sql, args, rs -> rs.next() ? rs.getBigDecimal(1).setScale(2, RoundingMode.HALF_UP) : BigDecimal.ZERO);
	}
}
