/*
 * Extends the list data provider so each page of event rows gains a string column holding the
 * voucher generated from that event. The voucher is found through ai_daptracker records whose bill
 * type is ai_event. Its voucher type name and bill number are then joined to form the text.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计事件列表数据提供者，增加并填充关联凭证号字段
 */
public class AiEventListProvider extends ListDataProvider {
	private static final String VOUNCHERNUMBER = "vounchernumber";

	@Override
	public DynamicObjectCollection getData(int start, int limit) {
		DynamicObjectCollection rows = super.getData(start, limit);
		// The property is added to the row type itself, with "" as its default, before any row is
		// set.
		rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(VOUNCHERNUMBER, String.class, ""));
		List<String> ids = new ArrayList<>();
		for (DynamicObject row : rows) {
			ids.add(row.getPkValue().toString());
		}
		Map<String,String> idAndVouncherNumber = getVouncherNumber(ids);
		// If no event on the page has a tracker record, every row keeps the default. Otherwise, a
		// row with no match is set to null.
		if (idAndVouncherNumber != null && idAndVouncherNumber.size() > 0) {
			for (DynamicObject row : rows) {
				row.set(VOUNCHERNUMBER, idAndVouncherNumber.get(row.getPkValue().toString()));
			}
		}
		return rows;
	}

	/*
	 * 查询关联凭证号
	 */
	private Map<String,String> getVouncherNumber(List<String> ids) {
		Map<String,String> map = new HashMap<>();
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("billtype.number", "=", "ai_event"));
		qFilters.add(new QFilter("sourcebillid", "in", ids.parallelStream()
				.map(x -> Long.parseLong(x)).collect(Collectors.toSet())));
		DynamicObjectCollection dyns = QueryServiceHelper.query("ai_daptracker", "voucherid,sourcebillid",
				qFilters.toArray(new QFilter[0]));
		List<Long> voucherIds = new ArrayList<>();
		Map<String,String> idMap = new HashMap<>(dyns.size());
		for (DynamicObject dyn : dyns) {
			voucherIds.add(dyn.getLong("voucherid"));
			idMap.put(dyn.getString("sourcebillid"), dyn.getString("voucherid"));
		}
		DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher",
				"id,billno,vouchertype.name vouchertypename",
				new QFilter("id", "in", voucherIds).toArray());
		for (DynamicObject voucher : vouchers) {
			map.put(voucher.getString("id"), voucher.getString("vouchertypename") + voucher.getString("billno"));
		}
		// Only the values of existing keys are replaced, so putting while iterating does not
		// change the map's structure. A voucher id missing from gl_voucher yields null.
		for(Map.Entry<String, String> entry:idMap.entrySet()) {
			idMap.put(entry.getKey(), map.get(entry.getValue()));
		}
		return idMap;
	}
}
