// Stand-in for the platform class kd.bos.ext.fi.ai.PresetCashItemUtil: the cash flow items preset for accounts (gl_presetcashflow rows: org, account table, account, direction "1" debit / "-1" credit / "0" both, item type "1" main / "3" supplementary, cash flow item); a preset on an account serves its sub-accounts, the nearest one winning.
package kd.bos.ext.fi.ai;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PresetCashItemUtil {

	private static final String PRESET = "gl_presetcashflow";
	private static final String FIELDS = "account.longnumber longnumber,direction,itemtype,cashflowitem.id item";

	/** The main item preset for the account on the side ("debitlocal" or "creditlocal"), under "mainitem" (0 when none). */
	public static Map<String, Long> getCashFlowItemIds(DynamicObject account, long assgrpId, String direction, long orgId) {
		QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("accounttable", "=", account.getLong("accounttable.id")));
		DynamicObjectCollection presets = QueryServiceHelper.query(PRESET, FIELDS, filter.toArray());
		Map<String, Long> result = new HashMap<>();
		result.put("mainitem", find(presets, account.getString("longnumber"), "debitlocal".equals(direction) ? "1" : "-1", "1"));
		return result;
	}

	/** The item preset for each request (0 when none). */
	public static Map<PresetCashFlowItemParam, Long> batchGetCashFlowItemIds(List<PresetCashFlowItemParam> params, long orgId,
			long accountTableId) {
		QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("accounttable", "=", accountTableId));
		DynamicObjectCollection presets = QueryServiceHelper.query(PRESET, FIELDS, filter.toArray());
		Map<PresetCashFlowItemParam, Long> result = new HashMap<>();
		for (PresetCashFlowItemParam param : params)
			result.put(param, find(presets, param.getAcctLongnumber(), param.getDc(), param.getItemType()));
		return result;
	}

	private static long find(DynamicObjectCollection presets, String longNumber, String dc, String itemType) {
		long item = 0L;
		int depth = -1;
		for (DynamicObject preset : presets) {
			String presetNumber = preset.getString("longnumber");
			String presetDc = preset.getString("direction");
			if (longNumber == null || presetNumber == null || !itemType.equals(preset.getString("itemtype"))
					|| !("0".equals(presetDc) || presetDc.equals(dc)))
				continue;
			boolean covers = longNumber.equals(presetNumber) || longNumber.startsWith(presetNumber + "_")
					|| longNumber.startsWith(presetNumber + ".");
			if (covers && presetNumber.length() > depth) {
				depth = presetNumber.length();
				item = preset.getLong("item");
			}
		}
		return item;
	}
}
