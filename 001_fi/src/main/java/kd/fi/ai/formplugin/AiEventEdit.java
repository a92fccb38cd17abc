/*
 * Prepares each imported accounting event row before the platform stores it. The event class and
 * org numbers are checked and looked up, then replaced in the row by maps holding only the number.
 * A missing event number cancels the row. The nested event data is saved as a JSON string, the
 * length of its longest entry list is recorded, and the data itself is cleared from the row.
 * getOrg and getEventClass share a per-thread lookup cache.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 
 * AiEvent接口数据插入，根据导入的编码加载对应的基础资料、会计事件模型和分录案例数据的关联数据包对象
 * 
 */
public class AiEventEdit extends AbstractBillPlugIn {
	/**
	 * This per-thread lookup cache is shared by every instance. It is cleared at the start of each
	 * imported row, so a pooled thread keeps no lookups, stale or not, from one import to the
	 * next. The "org_" and "eventclass_" key prefixes keep an org and an event class with the same
	 * number from colliding.
	 */
	private static ThreadLocal<Map<String, Object>> thLocal = new ThreadLocal<Map<String, Object>>();
	private static final String EVENTCLASS = "eventclass";
	private static final String ORG = "org";
	private static final String EVENTDATA = "data";
	private static final String EVENT_NUMBER = "number";

	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		thLocal.remove();
		Map<String, Object> eventClassData = e.getSourceData();
		@SuppressWarnings("unchecked")
		String eventClassNumber = (String) eventClassData.get(EVENTCLASS);
		if (StringUtils.isEmpty(eventClassNumber)) {
			e.setCancelMessage(ResManager.loadKDString("事件不能为空", "AiEventEdit_0", "fi-ai-formplugin"));
			e.setCancel(true);
			return;
		}
		// Returns null when no ai_eventclass record has this number; the row is then cancelled
		// with that number in the message.
		DynamicObject eventClassdDyn = getEventClass(eventClassNumber);
		if (eventClassdDyn == null) {
			e.setCancelMessage(String.format(
					ResManager.loadKDString("不存在编码为[%s]的会计事件定义", "AiEventEdit_1", "fi-ai-formplugin"), eventClassNumber));
			e.setCancel(true);
			return;
		}
		Map<String, Object> eventClassMap = new HashMap<>();
		eventClassMap.put(EVENT_NUMBER, eventClassNumber);
		// The string number is replaced only after the lookup succeeds, so a cancelled row keeps
		// its original value.
		e.getSourceData().put(EVENTCLASS, eventClassMap);
		// 根据导入的org编码加载对应的基础数据，填充其关系
		@SuppressWarnings("unchecked")
		String orgNumber = (String) eventClassData.get(ORG);
		if (StringUtils.isEmpty(orgNumber)) {
			e.setCancelMessage(ResManager.loadKDString("业务单元不能为空", "AiEventEdit_2", "fi-ai-formplugin"));
			e.setCancel(true);
			return;
		}
		DynamicObject orgDyn = getOrg(orgNumber);
		if (orgDyn == null) {
			e.setCancelMessage(
					String.format(ResManager.loadKDString("不存在编码为[%s]的业务单元", "AiEventEdit_3", "fi-ai-formplugin"), orgNumber));
			e.setCancel(true);
			return;
		}
		Map<String, Object> orgMap = new HashMap<>();
		orgMap.put(EVENT_NUMBER, orgNumber);
		e.getSourceData().put(ORG, orgMap);
		@SuppressWarnings("unchecked")
		String eventNumber = (String) eventClassData.get(EVENT_NUMBER);
		if (StringUtils.isEmpty(eventNumber)) {
			e.setCancelMessage(ResManager.loadKDString("事件号不能为空", "AiEventEdit_4", "fi-ai-formplugin"));
			e.setCancel(true);
			return;
		}
		// This must run before data is set to null below, because afterwards the JSON copy is the
		// only form of the event data left in the row.
		e.getSourceData().put("data_tag", SerializationUtils.toJsonString(eventClassData.get(EVENTDATA)));
		// entrycount becomes the item count of the longest entry list in the event data, measured
		// before that data is cleared.
		int maxEntrySize = getMaxEntrySize((Map<String, Object>) e.getSourceData().get(EVENTDATA), eventClassdDyn);
		e.getSourceData().put("entrycount", maxEntrySize);
		e.getSourceData().put(EVENTDATA, null);
		// 获取是否立即入账的标识
		Object paging = eventClassData.get("paging");
		// Boolean.parseBoolean accepts only "true", in any letter case. So "TRUE" gives uncommit,
		// "yes" or "false" give commit, and an absent key gives none. The event list hides rows
		// marked uncommit.
		if (paging != null && Boolean.parseBoolean(paging.toString())) {
			e.getSourceData().put("paging", "uncommit");
		} else if (paging != null && !Boolean.parseBoolean(paging.toString())) {
			e.getSourceData().put("paging", "commit");
		} else {
			e.getSourceData().put("paging", "none");
		}
	}

	@SuppressWarnings("unchecked")
	private DynamicObject getOrg(String orgNumber) {
		Map<String, Object> threadMap = thLocal.get();
		if (threadMap == null) {
			threadMap = new HashMap<>();// 避免NPE，影响业务
			thLocal.set(threadMap);
		}
		String cacheKey = "org_" + orgNumber;
		DynamicObject orgDyn = (DynamicObject) threadMap.get(cacheKey);
		if (orgDyn == null) {
			orgDyn = QueryServiceHelper.queryOne("bos_org", "id", new QFilter("number", "=", orgNumber).toArray());
			threadMap.put(cacheKey, orgDyn);
		}
		return orgDyn;
	}

	@SuppressWarnings("unchecked")
	private DynamicObject getEventClass(String eventClassNumber) {
		Map<String, Object> threadMap = thLocal.get();
		if (threadMap == null) {
			threadMap = new HashMap<>();// 避免NPE，影响业务
			thLocal.set(threadMap);
		}
		String cacheKey = "eventclass_" + eventClassNumber;
		DynamicObject eventClassdDyn = (DynamicObject) threadMap.get(cacheKey);
		if (eventClassdDyn == null) {
			// The id is selected with the field entry's name and type because getMaxEntrySize
			// loads every field entry row by this id.
			eventClassdDyn = QueryServiceHelper.queryOne("ai_eventclass",
					String.join(",", "id", "fieldentryentity.fieldname fieldname", "fieldentryentity.fieldtype fieldtype"),
					new QFilter("number", "=", eventClassNumber).toArray());
			threadMap.put(cacheKey, eventClassdDyn);
		}
		return eventClassdDyn;
	}

	@SuppressWarnings("unchecked")
	private int getMaxEntrySize(Map<String, Object> data, DynamicObject eventClassdDyn) {
		int size = 0;
		List<String> entryNames = new ArrayList<>();
		// The fields are queried again by id because queryOne in getEventClass returns only a
		// single field entry row.
		DynamicObjectCollection fields = QueryServiceHelper.query("ai_eventclass",
				String.join(",", "fieldentryentity.fieldname fieldname", "fieldentryentity.fieldtype fieldtype"),
				new QFilter("id", "=", eventClassdDyn.get("id")).toArray());
		for (DynamicObject field : fields) {
			if ("entry".equals(field.getString("fieldtype"))) {
				entryNames.add(field.getString("fieldname"));
			}
		}
		if (entryNames.isEmpty()) {
			return size;
		}
		for (String entryName : entryNames) {
			if (data != null && data.containsKey(entryName)) {
				List<Object> list = (List<Object>) data.get(entryName);
				if (list != null && !list.isEmpty()) {
					// Keeps the running maximum; null or empty lists leave it unchanged.
					size = size > list.size() ? size : list.size();
				}
			}
		}
		return size;
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}
}
