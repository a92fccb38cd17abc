/*
 * Resolves a batch of GetAccEventVoucher calls, reading values from the general-ledger vouchers
 * generated from accounting events instead of from the events themselves. execute follows the same
 * steps as the event variant: it pools index field values per class and field name, looks up event
 * ids in ai_event_index, and keeps a reverse map from event id to class, field and value. It then
 * groups event ids by class, property, filter property and book type (param 6). For each group,
 * getFinalValue follows ai_daptracker from events to voucher ids and reads gl_voucher rows.
 * Results are keyed by rebuilt Functions that carry seven params, the last being the book type.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ai.function.Function;
import kd.fi.ai.function.GetAccEventVoucher;
import kd.fi.ai.function.IBatchFunctionHandler;

/*
 * 取会计事件生成凭证字段值
 */
public class GetAccEventVoucherFun implements IBatchFunctionHandler {

	@Override
	public Map<Function, Object> execute(Set<Function> args) {
		/* 预处理数据， 按事件类分组，批量查询值 */
		/* 准备前置事件的值 */
		Map<List<Object>, Set<Object>> preEvtVal = new HashMap<List<Object>, Set<Object>>();
		for (Function fun : args) {
			List<Object> param = fun.getParams();
			// The key is (event class id, field name) and the field values are pooled, so the
			// index query below runs once per pair.
			Set<Object> vals = preEvtVal.computeIfAbsent(Arrays.asList(param.get(2), param.get(0)), key -> new HashSet<Object>());
			vals.add(param.get(1));
		}

		/* 批量查询前置事件的事件id */
		Map<List<Object>, Object> evtMap = new HashMap<List<Object>, Object>();
		Map<Object, Set<List<Object>>> rEvtMap = new HashMap<Object, Set<List<Object>>>();
		for (Map.Entry<List<Object>, Set<Object>> entry : preEvtVal.entrySet()) {
			QFilter f1 = new QFilter("fieldname", "=", entry.getKey().get(1));
			QFilter f2 = new QFilter("fieldvalue", "in", entry.getValue());
			QFilter f3 = new QFilter("eventclassid", "=", entry.getKey().get(0));
			DynamicObjectCollection prevEventColl = QueryServiceHelper.query("ai_event_index"/*实体编号*/, "eventclassid,fieldname,fieldvalue,eventid"/*要查询的字段*/, new QFilter[] {f1,f2,f3});
			for (DynamicObject evt : prevEventColl) {
				List<Object> key = Arrays.asList(evt.get("eventclassid"), evt.get("fieldname"), evt.get("fieldvalue"));
				evtMap.put(key, evt.get("eventid"));
				// Keeps every index triple per event id so each can get its own result later.
				rEvtMap.computeIfAbsent(evt.get("eventid"), k -> new HashSet<List<Object>>()).add(key);
			}
		}
		
		/* 根据前置的事件ID对事件进行分组，归总请求字段 */
		Map<List<Object>, Set<Object>> evtIdMap = new HashMap<List<Object>, Set<Object>>();
		/* 只有在指定过滤条件时使用 */
		Map<List<Object>, Set<Object>> evtFilterMap = new HashMap<List<Object>, Set<Object>>();
		for (Function fun : args) {
			List<Object> param = fun.getParams();
			/* 准备当前事件 */
			Object evtClassId = param.get(2);
			if(ObjectUtils.isEmpty(param.get(3)))
				continue;
			// Unlike the event variant, the book type in param 6 is part of the group key, because
			// the voucher lookup is per book type.
			List<Object> pk = Arrays.asList(evtClassId, param.get(3), param.get(4), param.get(6));
			Set<Object> evtIdSet = evtIdMap.computeIfAbsent(pk, key -> new HashSet<Object>());
			// Adds null when no index row matched the call's class, field name and value.
			evtIdSet.add(evtMap.get(Arrays.asList(param.get(2), param.get(0), param.get(1))));

			if (!ObjectUtils.isEmpty(param.get(5))) {
				// Filter values are pooled only from calls that set param 5; a group with none
				// passes null down.
				Set<Object> filterValSet = evtFilterMap.computeIfAbsent(pk, key -> {return new HashSet<Object>();});
				filterValSet.add(param.get(5));
			}

		}
		
		Map<Function, Object> rs = new HashMap<Function, Object>();
		String funName = GetAccEventVoucher.class.getSimpleName();
		for (Map.Entry<List<Object>, Set<Object>> entry : evtIdMap.entrySet()) {
			if (entry.getValue() == null || entry.getValue().isEmpty())
				continue;
			Set<Object> filterMap = evtFilterMap.get(entry.getKey());
			Map<List<Object>, Object[]> valMap = getFinalValue(entry.getKey().get(0), entry.getValue(), 
					(String)entry.getKey().get(1), (String)entry.getKey().get(2), filterMap, entry.getKey().get(3));
			for (Map.Entry<List<Object>, Object[]> e : valMap.entrySet()) {
				// The voucher's sourcebill value is used as the event id to find the originating
				// triples in the reverse map.
				for (List<Object> evtVals : rEvtMap.get(e.getKey().get(0))) {
					// The filter value is passed on as read from the row, without string
					// conversion, and the book type is appended as the seventh param.
					List<Object> params = Arrays.asList(evtVals.get(1), evtVals.get(2), entry.getKey().get(0), entry.getKey().get(1), entry.getKey().get(2), e.getKey().get(1), entry.getKey().get(3));
					rs.put(new Function(funName, params), e.getValue());
				}
			}
		}
		return rs;
	}
	/* vouchervalue, assgrpid, isDebit */
	protected Map<List<Object>, Object[]> getFinalValue(Object evtClassPk, Set<Object> eventPkSet, String propName, String filterPropName, Set<Object> filterValues, Object bookTypePk){
		// Step one: find the voucher ids traced from these events (billtype ai_event) for the
		// given book type.
		QFilter qfilter = new QFilter("sourcebillid", "in", eventPkSet);
		qfilter.and(new QFilter("booktype", "=", bookTypePk));
		qfilter.and(new QFilter("billtype", "=", "ai_event"));
		List<Long> voucherIds = new ArrayList<Long>();
		try(DataSet ds = QueryServiceHelper.queryDataSet("kd.fi.ai.mservice.builder.singletaskaction.GetAccEventVoucherFun.getFinalValue.querydap"/*算法引擎申请的名称*/, "ai_daptracker", "voucherid", qfilter.toArray(), null)){
			for(Row row : ds) {
				// Every voucherid read is collected, and the list feeds the "in" filter on
				// gl_voucher below.
				voucherIds.add(row.getLong("voucherid"));
			}
		}

		qfilter = new QFilter("id", "in", voucherIds);
		// The filter is applied in the query itself, and only when both a filter property and at
		// least one value are given.
		if (filterPropName != null && (filterValues != null && !filterValues.isEmpty())) {
			qfilter.and(new QFilter(filterPropName, "in", filterValues));
		}

		StringBuilder selector = new StringBuilder();
		// entries.assgrp is always selected because it fills the second slot of each result array.
		selector.append("sourcebill,entries.id,entries.assgrp,").append(propName);
		if(filterPropName != null && StringUtils.isNotEmpty(filterPropName))
			selector.append(",").append(filterPropName);

		Map<List<Object>, Object[]> evtValMap = new HashMap<>(16);
		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_voucher", selector.toString(), qfilter.toArray(), null)) {
			for (Row row : ds) {
				// Rows are keyed by source bill and filter value ("" without a filter property),
				// and only the first row per key is kept, so later entry rows of the same voucher
				// are ignored.
				List<Object> key = Arrays.asList(row.get("sourcebill"), StringUtils.isEmpty(filterPropName)?"":row.get(filterPropName));
				if (!evtValMap.containsKey(key)) {
					if (StringUtils.isEmpty(filterPropName)) {
						// The third slot is always null in this method.
						evtValMap.put(key, new Object[]{row.get(propName), row.get("entries.assgrp"), null});
					}else {
						Object val = row.get(filterPropName);
						// With a filter property, rows with an empty filter value are dropped;
						// value matching was already done by the query.
						if (!ObjectUtils.isEmpty(val)) {
							evtValMap.put(key, new Object[]{row.get(propName), row.get("entries.assgrp"), null});
						}
					}
				}
			}
		}

		return evtValMap;
	}

}
