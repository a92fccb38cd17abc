/*
 * Resolves a batch of GetAccEvent calls, each naming an event class, an index field name and
 * value, a property to read, and an optional filter property and value. execute first groups calls
 * by class and field name so ai_event_index is queried once per group. This gives a map from
 * class, field and value to event id, plus a reverse map from event id back to those triples. It
 * then groups event ids by class, property and filter property, and calls getFinalValue once per
 * group. Each value read is keyed by a rebuilt Function whose params follow the layout of the
 * incoming ones.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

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
import kd.fi.ai.event.DataSourceFactory;
import kd.fi.ai.function.Function;
import kd.fi.ai.function.GetAccEvent;
import kd.fi.ai.function.IBatchFunctionHandler;

public class GetAccEventFun implements IBatchFunctionHandler {

	@Override
	public Map<Function, Object> execute(Set<Function> args) {
		
		/* 预处理数据， 按事件类分组，批量查询值 */
		/* 准备前置事件的值 */
		Map<List<Object>, Set<Object>> preEvtVal = new HashMap<List<Object>, Set<Object>>();
		for (Function fun : args) {
			List<Object> param = fun.getParams();
			// Params 2 and 0 form the key (class id, field name), and param 1 values are pooled
			// under it; for example, three calls on class C and field billno with values A, B, A
			// give [C, billno] -> {A, B}.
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
			// One query per group, combining field name, the pooled values with "in", and the
			// class id.
			DynamicObjectCollection prevEventColl = QueryServiceHelper.query("ai_event_index"/*实体编号*/, "eventclassid,fieldname,fieldvalue,eventid"/*要查询的字段*/, new QFilter[] {f1,f2,f3});
			for (DynamicObject evt : prevEventColl) {
				List<Object> key = Arrays.asList(evt.get("eventclassid"), evt.get("fieldname"), evt.get("fieldvalue"));
				// The key order (class, field name, field value) matches the lookup built from
				// params 2, 0, 1 below; if several index rows carry the same triple, the last one
				// read wins.
				evtMap.put(key, evt.get("eventid"));
				// Reverse map, used later to turn an event id back into the field name and value
				// of the original call. If two index rows share an event id, all of them are kept.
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
			// Calls with an empty property (param 3) are skipped and get no entry in the result.
			if(ObjectUtils.isEmpty(param.get(3)))
				continue;
			// Grouping by class, property (param 3) and filter property (param 4) means one
			// event-data read per distinct combination.
			List<Object> pk = Arrays.asList(evtClassId, param.get(3), param.get(4));
			Set<Object> evtIdSet = evtIdMap.computeIfAbsent(pk, key -> new HashSet<Object>());
			// Adds the event id found for this call's class, field name and value, or null when no
			// index row matched.
			evtIdSet.add(evtMap.get(Arrays.asList(param.get(2), param.get(0), param.get(1))));

			// Filter values are pooled only from calls that give one; if none in a group do, the
			// group has no entry and getFinalValue receives null.
			if (!ObjectUtils.isEmpty(param.get(5))) {
				Set<Object> filterValSet = evtFilterMap.computeIfAbsent(pk, key -> {return new HashSet<Object>();});
				filterValSet.add(param.get(5));
			}
		}
		
		Map<Function, Object> rs = new HashMap<Function, Object>();
		String funName = GetAccEvent.class.getSimpleName();
		for (Map.Entry<List<Object>, Set<Object>> entry : evtIdMap.entrySet()) {
			if (entry.getValue() == null || entry.getValue().isEmpty())
				continue;
			Set<Object> filterMap = evtFilterMap.get(entry.getKey());
			Map<List<Object>, Object> valMap = getFinalValue(entry.getKey().get(0), entry.getValue(), (String)entry.getKey().get(1), (String)entry.getKey().get(2), filterMap);
			for (Map.Entry<List<Object>, Object> e : valMap.entrySet()) {
				// The reverse map yields every class, field and value triple that pointed at this
				// event id, so one result is written per originating field and value.
				for (List<Object> evtVals : rEvtMap.get(e.getKey().get(0))) {
					List<Object> params = Arrays.asList(evtVals.get(1), evtVals.get(2), entry.getKey().get(0), entry.getKey().get(1), entry.getKey().get(2), String.valueOf(e.getKey().get(1)));
					rs.put(new Function(funName, params), e.getValue());
				}
			}
		}
		return rs;
	}
	
	/**
	 * Reads the listed events' rows from the data source and keys them by row id plus filter value
	 * ("" without a filter property); only the first row per key is kept. With a filter property,
	 * a row is kept only when its filter value is non-empty and its toString is in filterValue, so
	 * a null filterValue keeps nothing. For example, with filterValue {"100"}, a row where org is
	 * 100 is kept and one where org is 200 is dropped.
	 */
	protected Map<List<Object>, Object> getFinalValue(Object prevClassId, Set<Object> eventPkSet, String propName, String filterPropName, Set<Object> filterValue){
		Map<List<Object>, Object> evtValMap = new HashMap<List<Object>, Object>();
		try (DataSet ds = DataSourceFactory.getDataSource().getEventData(prevClassId, getSelector(propName, filterPropName), eventPkSet)) {
			for (Row row : ds) {
				List<Object> key = Arrays.asList(row.get("id"), StringUtils.isEmpty(filterPropName)?"":row.get(filterPropName));
				if (!evtValMap.containsKey(key)) {
					if (StringUtils.isEmpty(filterPropName)) {
						evtValMap.put(key, row.get(propName));
					}else {
						Object val = row.get(filterPropName);
						if(!ObjectUtils.isEmpty(val) && filterValue != null && filterValue.contains(val.toString())) {
							evtValMap.put(key, row.get(propName));
						}
					}
				}
			}
		}

		return evtValMap;
	}

	/**
	 * Builds the column list, for example "id,amount" or "id,amount,org" when a filter property is
	 * given.
	 */
	private String getSelector(String propName, String filterPropName) {
		StringBuilder selector = new StringBuilder();
		selector.append("id").append(",").append(propName);
		if(!StringUtils.isEmpty(filterPropName))
			selector.append(",").append(filterPropName);
		return selector.toString();
	}
	
}
