/*
 * Static helpers for accounting events. They look up the vouchers linked to an event in the
 * tracker entity "ai_daptracker", write and delete block index rows in "ai_eventblock", find the
 * block rows that match events, and turn a JSON condition into a filter expression. Matching takes
 * two steps. getEventBlockFilter reads each event's rows from "ai_event_index" and builds one
 * combined filter. getEventBlockEventInfo then runs that filter against "ai_eventblock".
 */
package kd.fi.ai.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.event.dto.AiEventBlockDto;

public class AiEventUtil {

	private static final String ENTITY_AI_EVENTTRACKER = "ai_daptracker";

	/**
	 * 获取在日志中事件对应的凭证
	 * 
	 * @param id
	 * @return
	 */
	public static DynamicObjectCollection queryDapRelationById(Long id) {
		// Both conditions go in one array, so they are ANDed: only tracker rows from the ai_event
		// bill type with this source id are returned, possibly several vouchers per event.
		List<QFilter> qFilters = new ArrayList<QFilter>();
		qFilters.add(new QFilter("billtype.number", "=", "ai_event"));
		qFilters.add(new QFilter("sourcebillid", "=", id));
		return QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid",
				qFilters.toArray(new QFilter[0]));
	}

	/**
	 * 获取在日志中事件对应的凭证
	 * 
	 * @param ids
	 * @return
	 */
	public static DynamicObjectCollection queryDapRelationByIds(List<Object> ids) {
		List<QFilter> qFilters = new ArrayList<QFilter>();
		qFilters.add(new QFilter("billtype.id", "=", "ai_event"));
		// A single "in" filter covers every id in one query; callers can group the result rows by
		// sourcebillid.
		qFilters.add(new QFilter("sourcebillid", "in", ids));
		return QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid",
				qFilters.toArray(new QFilter[0]));
	}

	/**
	 * 
	 * 查询日志中是否有事件对应的凭证
	 */
	public static boolean queryIsExistDapRelation(Long id) {
		List<QFilter> qFilters = new ArrayList<QFilter>();
		qFilters.add(new QFilter("billtype.number", "=", "ai_event"));
		qFilters.add(new QFilter("sourcebillid", "=", id));
		DynamicObjectCollection dyn = QueryServiceHelper.query("ai_daptracker", "voucherid",
				qFilters.toArray(new QFilter[0]));
		// Only existence matters, so a null or empty result both give false.
		return (dyn != null && !dyn.isEmpty()) ? true : false;
	}

	/**
	 * 存储事件流水的过滤索引
	 */
	public static boolean saveEventBlock(List<AiEventBlockDto> blockDtoList) {
		// Empty input returns false without touching the database, the same answer as a save that
		// returned nothing.
		if (blockDtoList == null || blockDtoList.isEmpty()) {
			return false;
		}

		// The array is sized to the list, so each dto fills the slot at its own index and all rows
		// are saved in one batch call.
		DynamicObject[] entities = new DynamicObject[blockDtoList.size()];
		for (int i = 0; i < blockDtoList.size(); i++) {
			AiEventBlockDto dto = blockDtoList.get(i);
			DynamicObject dyEventBlock = BusinessDataServiceHelper.newDynamicObject("ai_eventblock");
			dyEventBlock.set("eventclass", dto.getEventClassId());
			dyEventBlock.set("fieldname", dto.getFieldName());
			dyEventBlock.set("fieldvalue", dto.getFieldValue());
			dyEventBlock.set("eventid", dto.getEventId());
			entities[i] = dyEventBlock;
		}
		Object[] ret = SaveServiceHelper.save(entities);
		// True as soon as the save returns any result; the count is not compared with the input
		// size.
		if (ret != null && ret.length > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 检查指定的凭证事件是否存在在阻断列表中
	 * 
	 * @param selectPks
	 * @return true表示存在
	 */
	public static boolean checkEventIfBlock(Set<Object> selectPks) {
		// Null or empty input returns false, so no empty "in" filter is ever sent.
		if (selectPks == null || selectPks.isEmpty()) {
			return false;
		}
		QFilter idFilter = new QFilter("eventid", "in", selectPks);
		// True if at least one of the given event ids has a block row.
		return QueryServiceHelper.exists("ai_eventblock", new QFilter[] { idFilter });
	}

	/**
	 * 查询与指定事件匹配的阻断记录，返回 阻断记录id -> 事件id
	 */
	public static Map<Long, Long> getEventBlockEventInfo(List<Object> pkIds) {
		// Returns null, not an empty map, both here and when no index rows exist, so callers must
		// check for null.
		if (pkIds == null || pkIds.isEmpty()) {
			return null;
		}
		QFilter[] filters = getEventBlockFilter(pkIds);
		if (filters == null || filters.length == 0) {
			return null;
		}

		String selectFields = "id,eventid";
		try (DataSet dsData = QueryServiceHelper.queryDataSet("AiEventUtil.getEventBlockIds",
				"ai_eventblock", selectFields, filters, null)) {
			Iterator<Row> iter = dsData.iterator();
			// Keys are block row ids and values are the eventid stored on each block row.
			Map<Long, Long> ret = new HashMap<>();
			while (iter != null && iter.hasNext()) {
				Row row = iter.next();
				ret.put(row.getLong("id"), row.getLong("eventid"));
			}
			return ret;
		}
	}

	/**
	 * 根据事件索引构造阻断列表的过滤条件
	 * 
	 * @param pkIds
	 * @return
	 */
	private static QFilter[] getEventBlockFilter(List<Object> pkIds) {
		String selectFields = "eventclassid,fieldname,fieldvalue";
		// Reads the index rows of the given events to learn which class, field and value
		// combinations to look for.
		QFilter filter = new QFilter("eventid", "in", pkIds);
		try (DataSet dsData = QueryServiceHelper.queryDataSet("AiEventUtil.getEventBlockFilter",
				"ai_event_index", selectFields, new QFilter[] { filter }, null)) {
			Iterator<Row> iter = dsData.iterator();
			Map<String, List<String>> fiterMap = new HashMap<>();
			while (iter != null && iter.hasNext()) {
				Row row = iter.next();
				// Rows are grouped by class and field, e.g. class 100 and field "org" give the key
				// "100:org", which collects values such as ["A","B"].
				String filterKey = row.getString("eventclassid") + ":" + row.getString("fieldname");
				fiterMap.computeIfAbsent(filterKey, p -> new ArrayList<>()).add(row.getString("fieldvalue"));
			}
			QFilter allFilter = null;
			for (Map.Entry<String, List<String>> ety : fiterMap.entrySet()) {
				// The key is split at ":" to get back the class id and the field name; the class
				// id must parse as a Long.
				String[] evtClsNameArr = StringUtils.split(ety.getKey(), ":");
				String evtClsName = evtClsNameArr[0];
				String evtClsFieldName = evtClsNameArr[1];
				QFilter evtClassIdFilter = new QFilter("eventclass", "=", Long.valueOf(evtClsName));
				QFilter fildNameFilter = new QFilter("fieldname", "=", evtClsFieldName);
				QFilter fildValueFilter = new QFilter("fieldvalue", "in", ety.getValue());
				// Each group becomes "eventclass = id and fieldname = name and fieldvalue in
				// values"; groups are joined with or, so a block row matches if it fits any group.
				QFilter singleFilter = evtClassIdFilter.and(fildNameFilter).and(fildValueFilter);
				if (allFilter == null) {
					allFilter = singleFilter;
				} else {
					allFilter.or(singleFilter);
				}
			}
			// With no index rows the map is empty, allFilter stays null and null is returned.
			if (allFilter != null) {
				return allFilter.toArray();
			}
		}
		return null;
	}

	/**
	 * 删除事件流水阻断过滤列表
	 * 
	 * @param pkIds
	 * @return true成功删除
	 */
	public static boolean deleteEventBlock(Set<Long> pkIds) {
		// Empty input returns false so no unrestricted delete is issued.
		if (pkIds == null || pkIds.isEmpty()) {
			return false;
		}
		QFilter idFilter = new QFilter("id", "in", pkIds);
		int ret = DeleteServiceHelper.delete("ai_eventblock", new QFilter[] { idFilter });
		// True when at least one block row was deleted.
		if (ret > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 将JSON反序列化为过滤条件
	 * 
	 * @param filter
	 */
	public static CRCondition getFilterCondition(String filter) {
		// A null or empty string yields null instead of being parsed.
		if (filter != null && filter.length() > 0) {
			return SerializationUtils.fromJsonString(filter, CRCondition.class);
		}
		return null;
	}

	/**
	 * 获取分录过滤条件
	 * 
	 * @param desc
	 * @param entityType
	 */
	public static String getFilterExpression(String desc, MainEntityType entityType) {
		CRCondition condition = getFilterCondition(desc);

		// Stays null when desc holds no condition.
		String expression = null;
		if (condition != null) {
			// The plain expression is the default; when a structured filter condition is present,
			// the full formula built against entityType replaces it.
			expression = condition.getExpression();
			if (condition.getFilterCondition() != null) {
				expression = condition.buildFullFormula(entityType);
			}
		}
		return expression;
	}

}
