/*
 * Save plugin that handles events through the whole save lifecycle. When the transaction begins,
 * it stamps each event's createtime and moves any stored event with the same class and number, not
 * already in status 2, to status 2. At the end of the transaction, it writes ai_event_index rows
 * for fields that other event classes reference as pre-event fields. It then clears event blocks
 * for saved events whose class is a pre-event with status EVENT. After the transaction it queues
 * voucher building for qualifying events, and it releases the scheme locks named in the lockId
 * option after success or rollback.
 */
package kd.fi.ai.datamapping.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.cache.AiEntityMetadataLocalCache;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.dap.MutexRequireUtil;
import kd.fi.ai.enums.EventPreStatusEnum;
import kd.fi.ai.event.AiEventUtil;
import kd.fi.ai.event.BuildVoucherMqUtil;
import kd.fi.ai.validate.AiEventSaveValidator;

/**
 * 事件保存。
 */
public class AiEventSaveOp extends AbstractOperationServicePlugIn {
    /**
     * 添加校验器。
     *
     * @param e 事件参数。
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The inherited method is not called; this is the only validator the plugin adds.
        e.getValidators().add(new AiEventSaveValidator());
    }

    /**
     * 事务开启前。
     *
     * @param e 事件参数。
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    /**
     * 开启事务时的动作。
     *
     * @param e 事务参数。
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        List<DynamicObject> dynList = new ArrayList(); //需要作废的事件
        DynamicObject[] entities = e.getDataEntities();

        //事件分类id为key，事件编码的set集合为value
        Map<Object, Set<String>> evtMap = new HashMap();

        for (DynamicObject entity : entities) {
            // The class id is used as a Long key, the same type used for lookups after
            // getEventMap, so the keys match.
            Long pk = entity.getLong("eventclass_id");
            // createtime is overwritten on every save, including for records saved again.
            entity.set("createtime", new Date());
            // Numbers are grouped by class so getEventMap needs one query per class. A number that
            // repeats in the batch is kept once.
            Set<String> evtNumSet = evtMap.computeIfAbsent(pk, key -> {
                return new HashSet();
            });
            evtNumSet.add(entity.getString("number"));
        }

        // Example: saved events A and B of class 100, with a stored active event A whose id is 7,
        // give {100: {A: 7}}.
        Map<Object, Map<String, Object>> evtClasNumIdMap = getEventMap(evtMap);
        for (DynamicObject entity : entities) {
            Long eventClassId = entity.getLong("eventclass_id");
            String number = entity.getString("number");
            Map<String,Object> evtNumIdMap = evtClasNumIdMap.get(eventClassId);
            Object num = null;
            // An event is replaced only when a stored event that is not in status 2 shares both
            // its class and its number. The assignment inside the condition keeps the found id.
            if (evtNumIdMap != null && (num = evtNumIdMap.get(number)) != null) {
                //获取需要作废的事件
                DynamicObject dyn = BusinessDataServiceHelper.loadSingle(num, "ai_event", "id,status");
                // A null result, such as a row removed since the query, is skipped.
                if(dyn != null){
                    // Status 2 is the value getEventMap excludes, so an event replaced here is not
                    // matched again by a later save.
                    dyn.set("status", 2);
                    dynList.add(dyn);
                }
            }
        }
        if(!dynList.isEmpty()) {
            // The save runs as one batch, and only when at least one event was replaced.
            SaveServiceHelper.save(dynList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Runs one ai_event query per class, filtering on that class, the class's set of numbers, and
     * a status other than '2'. It returns class id mapped to number mapped to id, leaving out
     * classes with no match.
     */
    private Map<Object, Map<String, Object>> getEventMap(Map<Object, Set<String>> eventNumberMap){
        Map<Object, Map<String, Object>> evtMap = new HashMap<>();
        List<QFilter> qFilters = new ArrayList<>(eventNumberMap.size());
        for(Map.Entry<Object,Set<String>> entry: eventNumberMap.entrySet()){
            qFilters.add(new QFilter("eventclass", "=", entry.getKey()));
            qFilters.add(new QFilter("number", "in", entry.getValue()));
            qFilters.add(new QFilter("status", "!=", '2'));
            DynamicObjectCollection dyns = QueryServiceHelper.query("ai_event", "id,number", qFilters.toArray(new QFilter[0]));
            Map<String, Object> evtNumIdMap = new HashMap<>();
            for(DynamicObject dyn: dyns){
                // If two stored rows share a number, the id of the later row is kept.
                evtNumIdMap.put(dyn.getString("number"), dyn.getLong("id"));
            }
            if(!evtNumIdMap.isEmpty()){
                evtMap.put(entry.getKey(), evtNumIdMap);
            }
            // The filter list is reused, so it must be cleared before the next class's filters are
            // added.
            qFilters.clear();
        }
        return evtMap;
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // The index rows are written first, then the block cleanup runs. Both read the saved
        // events' primary keys and class ids.
        saveEvtIndex(e.getDataEntities());
        deleteEventBlock(e.getDataEntities());

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        //单据立即触发的事件执行完毕事务生成凭证入队列
        List<Long> onTimeIds = getOnTimeIds(e);
        // Nothing is queued when no event qualifies.
        if(!onTimeIds.isEmpty()) {
            BuildVoucherMqUtil.buildVoucherByMq(onTimeIds);
        }

        // 解锁方案
        if (this.getOption().containsVariable("lockId")) {
            // lockId holds JSON that is parsed into a set of lock ids. All of them are released
            // for ai_event.
            String lockId = this.operateOption.getVariableValue("lockId");
            if (StringUtils.isNotBlank(lockId)){
                Set<Object> lockIDs = SerializationUtils.fromJsonString(lockId, HashSet.class);
                // 需要选中数据解锁
                MutexRequireUtil.batchReleaseForScheme(lockIDs, "ai_event");
            }
        }
    }

    /**
     * 如果存在前置事件为当前事件且前置事件状态也为事件，则删除
     * @param objs
     */
    private void deleteEventBlock(DynamicObject[] objs){
        // A null or empty batch returns early, before any query is built on an empty key set.
        if(objs == null || objs.length==0){
            return;
        }
        Map<Long, Set<Long>> evtMap = new HashMap<>();
        // 遍历所有事件，按事件分类分类
        for(DynamicObject dyEvent: objs){
            // Maps each event class to the ids of the saved events in it, for example {100: {1,
            // 2}, 200: {3}}.
            evtMap.computeIfAbsent(dyEvent.getLong("eventclass_id"), p->new HashSet<>()).add(dyEvent.getLong("id"));
        }
        // 查询前置事件的分类，先查有哪些分类需要删除，再去找事件id
        Set<Long> deleteClassPkIds = new HashSet<>();
        // Finds the pre-event rows of any event class that names one of the saved events' classes
        // as its pre-event class.
        QFilter[] filters = new QFilter[]{
            new QFilter("preevent.preeventclass", "in", evtMap.keySet()),
        };
        // try-with-resources closes the DataSet. Each row pairs a pre-event class with the status
        // required of it.
        try (DataSet dsEventClass = QueryServiceHelper.queryDataSet("AiEventSaveOp.deleteEventBlock", "ai_eventclass", "preevent.preeventclass evtclassid,preevent.prestatus prestatus", filters, null)) {
            for (Iterator<Row> rows = dsEventClass.iterator(); rows != null && rows.hasNext(); ) {
                Row row = rows.next();
                Long id = row.getLong("evtclassid");
                String prestatus = row.getString("prestatus");
                // Only the EVENT pre-status marks a class for cleanup. Rows with other statuses
                // add nothing.
                if (EventPreStatusEnum.EVENT.getValue().equals(prestatus)) {
                    deleteClassPkIds.add(id);
                }
            }
        }
        List<Object> deletePkIds = new ArrayList<>();
        // evtMap.get cannot return null here, because every collected class id came from the
        // in-filter on evtMap's keys. For example, if class 100 qualifies, events 1 and 2 are
        // collected.
        deleteClassPkIds.forEach(p-> deletePkIds.addAll(evtMap.get(p)));
        if(!deletePkIds.isEmpty()){
            Map<Long, Long> blockEventMap = AiEventUtil.getEventBlockEventInfo(deletePkIds);
            // A null map from getEventBlockEventInfo is passed on as null instead of an empty set.
            AiEventUtil.deleteEventBlock(blockEventMap == null ? null: blockEventMap.keySet());
        }
    }

    /**
     * 保存事件索引，管理字段值
     * 查询数据包分录事件内标识值的字段名称或标准字段
     * @param objs
     */
    private void saveEvtIndex(DynamicObject[] objs){
        // Distinct class ids are collected first, so each class's pre-event field list is looked
        // up only once, either from the local memory cache or from ai_eventclass.
        Set<Object> evtClassPkSet = new HashSet<>(objs.length);
        LocalMemoryCache localCache = AiEntityMetadataLocalCache.getLocalCache();
        for(DynamicObject obj: objs){
            evtClassPkSet.add(obj.get("eventclass_id"));
        }
        Map<Object, List<String>> refFieldMap = new HashMap<>();
        for(Object pk: evtClassPkSet){
            String cacheKey = CacheKey.getKey("pre-eventclass-cache", pk);
            // The list is cached per class id. An empty list is cached as well, so a class no one
            // uses as a pre-event is not queried again while the entry stays cached.
            List<String> preEvtFieldList = (List<String>) localCache.get(cacheKey);
            if(preEvtFieldList == null) {
                //查询前置事件信息
                DynamicObjectCollection objColl = QueryServiceHelper.query("ai_eventclass", "preevent.preeventclass, preevent.preevtfield", new QFilter("preevent.preeventclass", "=", pk).toArray());
                preEvtFieldList = new ArrayList<>();
                for (DynamicObject preEvt : objColl) {
                    preEvtFieldList.add(preEvt.getString("preevent.preevtfield"));
                }
                localCache.put(cacheKey, preEvtFieldList);
            }
            if(!preEvtFieldList.isEmpty()) {
                refFieldMap.put(pk, preEvtFieldList);
            }
        }
        // When no saved class is referenced, nothing is written at all.
        if(!refFieldMap.isEmpty()) {
            List<DynamicObject> evtIndexList = new ArrayList<>();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("ai_event_index");
            for (DynamicObject evt : objs) {
                Object evtClassPk = evt.getLong("eventclass_id");
                List<String> fields = refFieldMap.get(evtClassPk);
                // 该事件分类没有被引用为前置事件，无需索引
                if (fields == null) {
                    continue;
                }
                // data_tag holds the event data as JSON, which is parsed into a map so each
                // referenced field can be looked up.
                Map<String, Object> eventdata = SerializationUtils.fromJsonString(evt.getString("data_tag"), Map.class);
                for (String field : fields) {
                    Object val = getFieldVal(eventdata, field);
                    // A field with no value, either at the top level or in the first row of a
                    // list, produces no index row.
                    if (val == null) {
                        continue;
                    }
                    // One ai_event_index row is made per event and referenced field. For example,
                    // event 5 of class 100 with billno X gives (100, 5, billno, X).
                    DynamicObject index = new DynamicObject(entityType);
                    index.set("eventclassid", evtClassPk);
                    index.set("eventid", evt.getPkValue());
                    index.set("fieldname", field);
                    index.set("fieldvalue", val);
                    evtIndexList.add(index);
                }
            }
            // All index rows are written in one batch through BusinessDataWriter.
            BusinessDataWriter.save(entityType, evtIndexList.toArray(new DynamicObject[0]));
        }
    }

    //获取单据触发事件id
    private List<Long> getOnTimeIds(AfterOperationArgs e) {
        // Groups event ids by event class number, adding only events whose paging is commit or
        // none. A class with no such event still gets an empty set.
        Map<String, Set<Long>> map = new HashMap<>();
        for (DynamicObject dyo : e.getDataEntities()) {
            Set<Long> idSet = map.computeIfAbsent(dyo.getString("eventclass.number"), fun -> new HashSet<>());
            if ("commit".equals(dyo.getString("paging")) || "none".equals(dyo.getString("paging"))) {
                idSet.add(dyo.getLong("id"));
            }
        }

        List<Long> idSet = new ArrayList<>();
        // Keeps only the classes whose number appears as an objecttype in bos_opbizruleset. For
        // example, {EC1: {1, 2}, EC2: {3}} with only EC1 found returns [1, 2].
        DynamicObjectCollection query = QueryServiceHelper.query("bos_opbizruleset", "objecttype",
            new QFilter("objecttype", "in", map.keySet()).toArray());
        for (DynamicObject dyo : query) {
            if (map.containsKey(dyo.getString("objecttype"))) {
                idSet.addAll(map.get(dyo.getString("objecttype")));
            }
        }

        return idSet;
    }

    /**
     * 获取数据包中指定字段值，对于集合里的数据，取第一个该字段值
     * @param data json 事件数据
     * @param fs 字段名称
     * @return
     */
    private Object getFieldVal(Map<String, Object> data, String fs){
        // A value at the top level of the map is returned first.
        Object obj = data.get(fs);
        if(obj != null){
            return obj;
        }
        // Otherwise only the first list-valued entry reached in map iteration order is checked.
        // Its first row's value is returned, and an empty list returns null. For example, {entry:
        // [{amt: 5}]} with fs amt returns 5.
        for(Map.Entry<String, Object> entry: data.entrySet()){
            if(entry.getValue() instanceof List<?>) {
                List<Map<String, Object>> entries = (List<Map<String, Object>>) entry.getValue();
                if(!entries.isEmpty()) {
                    return entries.get(0).get(fs);
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * 事务结束以后，删除当前锁key
     * @param e rollback参数
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // 解锁方案
        if (this.getOption().containsVariable("lockId")) {
            // Releases the same locks as the success path, so a failed save does not leave the
            // scheme locked.
            String lockId = this.operateOption.getVariableValue("lockId");
            if (StringUtils.isNotBlank(lockId)){
                Set<Object> lockIDs = SerializationUtils.fromJsonString(lockId, HashSet.class);
                // 需要选中数据解锁
                MutexRequireUtil.batchReleaseForScheme(lockIDs, "ai_event");
            }
        }
    }
}
