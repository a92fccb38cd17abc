/*
 * Validates a batch of event records before they are saved, giving each record an error message
 * for every rule it breaks. For each record it first requests a mutex on its event class and
 * number pair and adds the lock ids to the operation option "lockId". It then loads the event
 * class definitions once, and the private builder methods turn them into per-class lookup maps:
 * field types per head or entry, the basedata entity or assistant group behind each field, the
 * known codes, and must-input expressions. The main loop parses each record's JSON "data_tag" and
 * checks formats, vouchers and codes. It replaces basedata and assistant codes with ids, using 0
 * when a code is absent or invalid, and stores the JSON back. Must-input checks then run per class
 * on the rewritten data.
 */
package kd.fi.ai.validate;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.dap.MutexRequireUtil;
import kd.fi.ai.event.AiEventData;
import kd.fi.ai.event.AiEventUtil;
import kd.fi.ai.util.AiEventMetaUtil;

/**
 * All checking happens in validate. The only state kept between methods is the alias map field,
 * which getEventNumberAndName fills and which error messages read.
 */
public class AiEventSaveValidator extends AbstractValidator {

    /**
     * Passed to getFieldMap so that must-input fields inside entries are included. Any other value
     * leaves entry rows out and keeps only the head fields.
     */
    private static final String ALL_MUSTINP = "allmustinp";
    /**
     * Maps event class id to a map from field code to field alias, holding head and entry fields
     * together. validate reads it to add a readable name to messages, and it is reassigned from
     * getEventNumberAndName before the main loop.
     */
    private Map<Long, Map<String, String>> eventClassIdAndnumberAndName = new HashMap<>(16);

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();
        // Holds one element per entity, so a class shared by several records appears here more
        // than once.
        List<Long> ids = new ArrayList<>(entities.length);
        //事件类型id与事件编码集合
        Map<Object, Set<String>> evtMap = new HashMap<>();
        // Holds distinct class ids only, used to load the field aliases for each class once.
        Set<Long> eventClassIds = new HashSet<>(100);
        //单据数据锁定校验（重复生单校验）
        for (ExtendedDataEntity entity : entities) {
            Long pk = entity.getDataEntity().getLong("eventclass_id");
            eventClassIds.add(pk);
            ids.add(pk);
            // Groups record numbers by class. For example, records (7, "E1"), (7, "E2") and (9,
            // "E1") give {7: {E1, E2}, 9: {E1}}, the shape getBuildVoucher expects.
            if (evtMap.containsKey(pk)) {
                evtMap.get(pk).add(entity.getDataEntity().getString("number"));
            } else {
                Set<String> set = new HashSet<>();
                set.add(entity.getDataEntity().getString("number"));
                evtMap.put(pk, set);
            }
            // Created before the try block so that the catch block can release whatever locks were
            // obtained before a failure.
            Set<Object> lockIDs = new HashSet<>();
            try {
                // A transient ai_event object is built with only the number and class id set, so
                // the mutex is keyed on that pair rather than on a stored record.
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("ai_event");
                DynamicObject object = new DynamicObject(mainEntityType);
                object.set("number", entity.getDataEntity().getString("number"));
                object.set("eventclass_id", pk);
                lockIDs = MutexRequireUtil.eventRequireMutex("ai_event", object);
                // An empty result means the mutex for this class and number pair could not be
                // obtained, so the record is reported and no lock id is recorded.
                if (lockIDs.isEmpty()) {
                    //生凭正在生成
                    this.addErrorMessage(entity, ResManager.loadKDString("有事件类型和编码相同的数据正在生成凭证。", "AiEventSaveOp_1", "fi-ai-opplugin"));
                } else {
                    // The single option value gathers the locks of all entities, so the operation releases each.
                    if (this.getOption().containsVariable("lockId"))
                        lockIDs.addAll(SerializationUtils.fromJsonString(this.getOption().getVariableValue("lockId"), HashSet.class));
                    // The merged set is written back as JSON after every record, so the option
                    // always holds the locks of all records processed so far.
                    this.getOption().setVariableValue("lockId", SerializationUtils.toJsonString(lockIDs));
                }
            } catch (Exception e) {
                //释放锁
                MutexRequireUtil.batchReleaseForScheme(lockIDs, "ai_event");
            }
        }
        // Must run before the main loop, which reads each class's alias map from the field to
        // build its messages.
        eventClassIdAndnumberAndName = this.getEventNumberAndName(eventClassIds);
        // Returns, per class id, the record numbers that already have tracker rows. A class with
        // no matching events maps to an empty set.
        Map<Object, Set<String>> hasVoucherEvts = this.getBuildVoucher(evtMap);
        // Every builder method below reads this same array of event class definitions, so the
        // class data is loaded only once per validate call.
        DynamicObject[] dyns = BusinessDataServiceHelper.load(ids.toArray(new Object[0]),
                EntityMetadataCache.getDataEntityType("ai_eventclass"));
        //所有必录字段
        Map<Long, Map<String, String>> allFieldMap = getFieldMap(dyns, ALL_MUSTINP);
        //事件内基础资料编码集合
        Map<String, Set<String>> entityNameAndNumber = getEntityNameAndNumber(dyns);
        //事件内辅助资料编码封装
        Map<Long, Set<String>> assistIdAndNumber = getAssistIdAndNumber(dyns);
        // Maps class id to head or entry key, then to field code and basedata entity id. This
        // entity id is also used as the entity name when querying.
        Map<Long, Map<String, Map<String, String>>> classIdAndBasedataInfo = getClassIdAndBasedataInfo(dyns);
        // Maps class id to head or entry key, then to field code and assistant data group id.
        Map<Long, Map<String, Map<String, Long>>> classIdAndAssassdataInfo = getClassIdAndAssassdataInfo(dyns);
        //Map<事件类ID,Map<单据体编码,Map<字段编码,字段类型>>>
        Map<Long, Map<String, Map<String, String>>> numberAndFieldtypes = getNumberAndFieldtypes(dyns);
        // Collects the rewritten records per class id so that each class's must-input validator
        // runs once over all of its records.
        Map<Object, List<AiEventData>> eventdatamap = new HashMap<>();
        // Tracks class and number pairs already seen in this batch. Only the first record of each
        // pair goes through the checks below.
        Set<String> eventClassIdAndNumbers = new HashSet<>();

        for (ExtendedDataEntity entity : entities) {
            Long eventClassId = (Long) entity.getValue("eventclass_id");
            String number = entity.getDataEntity().getString("number");
            // The key is the class id followed directly by the number, so class 12 with number
            // "A01" becomes "12A01".
            String eventClassIdAndNumber = eventClassId + number;
            if (eventClassIdAndNumbers.contains(eventClassIdAndNumber)) {
                this.addErrorMessage(entity, ResManager.loadKDString("编码重复", "AiEventSaveValidator_6", "fi-ai-opplugin"));
                continue;
            }
            eventClassIdAndNumbers.add(eventClassIdAndNumber);
            Map<String, String> numberAndName = eventClassIdAndnumberAndName.get(eventClassId);
            Long orgId = (Long) entity.getValue("org_id");
            //获取事件数据
            Map<String, Object> eventdata = SerializationUtils.fromJsonString((String) entity.getValue("data_tag"), Map.class);
            // A record with no data gets only this message and the must-input messages matched at
            // the end, and it is never added to eventdatamap.
            if (eventdata == null || eventdata.isEmpty()) {
                this.addErrorMessage(entity, ResManager.loadKDString("没有录入数据", "AiEventSaveValidator_0", "fi-ai-opplugin"));
                continue;
            }
            //事件已生成凭证校验
            if (hasVoucherEvts != null && !hasVoucherEvts.isEmpty()) {
                Set<String> hasVchEvtIdSet = hasVoucherEvts.get(eventClassId);
                // A number found in this class's vouchered set stops all further field checks for
                // the record.
                if (hasVchEvtIdSet.contains(entity.getDataEntity().getString("number"))) {
                    this.addErrorMessage(entity, ResManager.loadKDString("事件已生成凭证", "AiEventSaveValidator_1", "fi-ai-opplugin"));
                    continue;
                }
            }

            // Format pass. It only reports type mismatches, except for boolean fields, which
            // getFormatMessage rewrites to "1" or "0" in place.
            Map<String, Map<String, String>> fieldtypes = numberAndFieldtypes.get(eventClassId);
            for (Map.Entry<String, Map<String, String>> entry : fieldtypes.entrySet()) {

                String entityName = entry.getKey();
                // Head fields are grouped under "head" plus the class number, the same key the
                // builder methods use. Every other key is an entry code.
                String hedaname = "head" + ((DynamicObject) entity.getValue("eventclass")).getString("number");
                if (hedaname.equals(entityName)) {
                    for (Map.Entry<String, String> fieldInfo : entry.getValue().entrySet()) {
                        String fieldName = fieldInfo.getKey();
                        String fieldValue = fieldInfo.getValue();

                        // Values that are absent or render as an empty string skip the format
                        // check and are left to the must-input rules.
                        if (eventdata.containsKey(fieldName) && StringUtils.isNotEmpty(eventdata.get(fieldName) + "")) {
                            String formatMessage = getFormatMessage(eventdata, fieldName, fieldValue, numberAndName);
                            if (StringUtils.isNotEmpty(formatMessage)) {
                                this.addErrorMessage(entity, formatMessage);
                            }
                        }

                    }
                } else {
                    for (Map.Entry<String, String> fieldInfo : entry.getValue().entrySet()) {
                        String fieldName = fieldInfo.getKey();
                        String fieldValue = fieldInfo.getValue();
                        // Entry rows are checked only when the data contains that entry code. Each
                        // row is a map from field code to value.
                        if (eventdata.containsKey(entityName)) {
                            List<Map<String, Object>> list = (List<Map<String, Object>>) eventdata.get(entityName);
                            for (Map<String, Object> map : list) {
                                if (map.containsKey(fieldName) && StringUtils.isNotEmpty(map.get(fieldName) + "")) {
                                    String formatMessage = getFormatMessage(map, fieldName, fieldValue, numberAndName);
                                    if (StringUtils.isNotEmpty(formatMessage)) {
                                        this.addErrorMessage(entity, formatMessage);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            //校验是否存在
            Map<String, Map<String, String>> baseDataInfo = classIdAndBasedataInfo.get(eventClassId);
            for (Map.Entry<String, Map<String, String>> entry : baseDataInfo.entrySet()) {
                String entityName = entry.getKey();
                String hedaname = "head" + ((DynamicObject) entity.getValue("eventclass")).getString("number");
                if (hedaname.equals(entityName)) {
                    for (Map.Entry<String, String> fieldInfo : entry.getValue().entrySet()) {
                        String fieldName = fieldInfo.getKey();
                        String fieldValue = fieldInfo.getValue();
                        //获取映射数据存在且不为空，校验是否存在
                        if (eventdata.containsKey(fieldName) && StringUtils.isNotEmpty(eventdata.get(fieldName) + "")) {
                            //校验编码是否存在
                            if (!entityNameAndNumber.getOrDefault(fieldValue, Collections.emptySet()).contains(eventdata.get(fieldName))) {
                                this.addErrorMessage(entity, String.format(ResManager.loadKDString("字段%1$s和字段%2$s编码为%3$s的基础资料编码不合法", "AiEventSaveValidator_7", "fi-ai-opplugin"), fieldName, numberAndName.get(fieldName), eventdata.get(fieldName)));
                                // The bad code is replaced by 0L so that it never reaches the
                                // saved JSON, and continue moves on to the next field.
                                eventdata.put(fieldName, 0L);
                                continue;
                            }

                            // A second lookup applies the organisation scope. For example, code
                            // "1001" can exist in the entity yet still return 0 when orgId may not
                            // use it, which gives the same error.
                            Long id = getBaseDataId(fieldValue, eventdata.get(fieldName), orgId);
                            if (id == 0) {
                                this.addErrorMessage(entity, String.format(ResManager.loadKDString("字段%1$s和字段%2$s编码为%3$s的基础资料编码不合法", "AiEventSaveValidator_7", "fi-ai-opplugin"), fieldName, numberAndName.get(fieldName), eventdata.get(fieldName)));
                                eventdata.put(fieldName, id);
                            } else {
                                eventdata.put(fieldName, id);
                            }
                        } else {
                            //未传入或为空时置为0
                            eventdata.put(fieldName, 0L);
                        }
                    }
                } else {
                    for (Map.Entry<String, String> fieldInfo : entry.getValue().entrySet()) {
                        String fieldName = fieldInfo.getKey();
                        String fieldValue = fieldInfo.getValue();
                        if (eventdata.containsKey(entityName)) {
                            List<Map<String, Object>> list = (List<Map<String, Object>>) eventdata.get(entityName);
                            for (Map<String, Object> map : list) {
                                // Each row is handled on its own, so one row's bad code sets only
                                // that row's field to 0L.
                                if (map.containsKey(fieldName) && StringUtils.isNotEmpty(map.get(fieldName) + "")) {
                                    //校验编码是否存在
                                    if (!entityNameAndNumber.getOrDefault(fieldValue, Collections.emptySet()).contains(map.get(fieldName))) {
                                        this.addErrorMessage(entity, String.format(ResManager.loadKDString("字段%1$s和字段%2$s编码为%3$s的基础资料编码不合法", "AiEventSaveValidator_7", "fi-ai-opplugin"), fieldName, numberAndName.get(fieldName), map.get(fieldName)));
                                        map.put(fieldName, 0L);
                                        continue;
                                    }
                                    Long id = getBaseDataId(fieldValue, map.get(fieldName), orgId);
                                    if (id == 0) {
                                        this.addErrorMessage(entity, String.format(ResManager.loadKDString("字段%1$s和字段%2$s编码为%3$s的基础资料编码不合法", "AiEventSaveValidator_7", "fi-ai-opplugin"), fieldName, numberAndName.get(fieldName), map.get(fieldName)));
                                        map.put(fieldName, id);
                                    } else {
                                        map.put(fieldName, id);
                                    }
                                } else {
                                    //未传入或为空时置为0
                                    map.put(fieldName, 0L);
                                }
                            }
                        }
                    }
                }
            }
            //校验辅助资料
            Map<String, Map<String, Long>> assassdataInfo = classIdAndAssassdataInfo.get(eventClassId);
            for (Map.Entry<String, Map<String, Long>> entry : assassdataInfo.entrySet()) {
                String entityName = entry.getKey();
                String hedaname = "head" + ((DynamicObject) entity.getValue("eventclass")).getString("number");
                if (hedaname.equals(entityName)) {
                    for (Map.Entry<String, Long> fieldInfo : entry.getValue().entrySet()) {
                        String fieldName = fieldInfo.getKey();
                        Long fieldValue = fieldInfo.getValue();
                        //获取映射数据存在且不为空，校验是否存在
                        if (eventdata.containsKey(fieldName) && StringUtils.isNotEmpty(eventdata.get(fieldName) + "")) {
                            //校验编码是否存在
                            if (!assistIdAndNumber.getOrDefault(fieldValue, Collections.emptySet()).contains(eventdata.get(fieldName))) {
                                this.addErrorMessage(entity, String.format(ResManager.loadKDString("字段%1$s和字段%2$s编码为%3$s的辅助资料编码不合法", "AiEventSaveValidator_8", "fi-ai-opplugin"), fieldName, numberAndName.get(fieldName), eventdata.get(fieldName)));
                                eventdata.put(fieldName, 0L);
                                continue;
                            }
                            // getAssistantDataId also requires the detail to be enabled, so a code
                            // that exists but is disabled passes the check above and fails here
                            // with id 0.
                            Long assistantDataId = getAssistantDataId(eventdata.get(fieldName) + "", fieldValue);
                            if (assistantDataId == 0) {
                                this.addErrorMessage(entity, String.format(ResManager.loadKDString("字段%1$s和字段%2$s编码为%3$s的辅助资料编码不合法", "AiEventSaveValidator_8", "fi-ai-opplugin"), fieldName, numberAndName.get(fieldName), eventdata.get(fieldName)));
                                eventdata.put(fieldName, assistantDataId);
                            } else {
                                eventdata.put(fieldName, assistantDataId);
                            }
                        } else {
                            //未传入或为空时置为0
                            eventdata.put(fieldName, 0L);
                        }
                    }
                } else {
                    for (Map.Entry<String, Long> fieldInfo : entry.getValue().entrySet()) {
                        String fieldName = fieldInfo.getKey();
                        Long fieldValue = fieldInfo.getValue();
                        if (eventdata.containsKey(entityName)) {
                            List<Map<String, Object>> list = (List<Map<String, Object>>) eventdata.get(entityName);
                            for (Map<String, Object> map : list) {
                                if (map.containsKey(fieldName) && StringUtils.isNotEmpty(map.get(fieldName) + "")) {
                                    //校验编码是否存在
                                    if (!assistIdAndNumber.getOrDefault(fieldValue, Collections.emptySet()).contains(map.get(fieldName))) {
                                        this.addErrorMessage(entity, String.format(ResManager.loadKDString("字段%1$s和字段%2$s编码为%3$s的辅助资料编码不合法", "AiEventSaveValidator_8", "fi-ai-opplugin"), fieldName, numberAndName.get(fieldName), map.get(fieldName)));
                                        map.put(fieldName, 0L);
                                        continue;
                                    }
                                    Long assistantDataId = getAssistantDataId(map.get(fieldName) + "", fieldValue);
                                    if (assistantDataId == 0) {
                                        this.addErrorMessage(entity, String.format(ResManager.loadKDString("字段%1$s和字段%2$s编码为%3$s的辅助资料编码不合法", "AiEventSaveValidator_8", "fi-ai-opplugin"), fieldName, numberAndName.get(fieldName), map.get(fieldName)));
                                        map.put(fieldName, assistantDataId);
                                    } else {
                                        map.put(fieldName, assistantDataId);
                                    }
                                } else {
                                    //未传入或为空时置为0
                                    map.put(fieldName, 0L);
                                }
                            }
                        }
                    }
                }
            }

            // Stores the rewritten map, with codes replaced by ids and booleans by "1" or "0", as
            // JSON in data_tag before this record's must-input data is built.
            entity.setValue("data_tag", SerializationUtils.toJsonString(eventdata));

            //必录校验使用参数
            Object eventClassNumber = entity.getValue("eventclass_id");
            List<AiEventData> dataList = null;
            dataList = eventdatamap.get(eventClassNumber);
            if (dataList == null) {
                dataList = new ArrayList<>();
                eventdatamap.put(eventClassNumber, dataList);
            }

            DynamicObject dy = entity.getDataEntity();
            // Only the number, org id and rewritten data_tag are passed to the must-input
            // validator.
            AiEventData data = new AiEventData();
            data.setNumber(dy.getString("number"));
            data.setOrgId(dy.getLong("org_id"));
            data.setData_tag(dy.getString("data_tag"));
            dataList.add(data);
        }
        // Maps class id to a map from record number to message.
        Map<Object, Map<String, String>> allInfo = new HashMap<>();
        for (Map.Entry<Object, List<AiEventData>> dataEntry : eventdatamap.entrySet()) {
            Long EventClassPK = (Long) dataEntry.getKey();
            // Classes with no must-input field have no entry in allFieldMap and are skipped.
            if (allFieldMap.get(EventClassPK) == null) {
                continue;
            }
            // The validator gets the class's field-to-expression map, its records and its alias
            // map, and returns messages keyed by record number.
            AiEventClassMustInputValidator validator = new AiEventClassMustInputValidator(allFieldMap.get(EventClassPK), EventClassPK, dataEntry.getValue(), eventClassIdAndnumberAndName.get(EventClassPK));
            Map<String, String> msg = validator.validateMustInput();
            // Messages are grouped by event class and keyed by event number within the class.
            for (Map.Entry<String, String> entry : msg.entrySet()) {
                allInfo.computeIfAbsent(EventClassPK, key -> new HashMap<>()).put(entry.getKey(), entry.getValue());
            }
        }
        // Every entity is matched by class and number, including those skipped earlier for
        // duplicate codes or empty data.
        for (ExtendedDataEntity entity : entities) {
            // Looking up by number means two records with the same class and number in the batch
            // both receive the message stored for that number.
            String number = (String) entity.getValue("number");
            Map<String, String> classInfo = allInfo.get(entity.getValue("eventclass_id"));
            if (classInfo != null && classInfo.containsKey(number)) {
                this.addErrorMessage(entity, classInfo.get(number));
            }
        }
    }

    /**
     * Loads the classes from cache and maps, for each class id, every field code to its alias.
     * Entry columns are flattened into the same map as head fields, so a repeated code keeps the
     * alias seen last. The field is updated in place and also returned.
     */
    private Map<Long, Map<String, String>> getEventNumberAndName(Set<Long> eventClassIds) {
        Map<Object, DynamicObject> dyns = BusinessDataServiceHelper.loadFromCache(eventClassIds.toArray(), "ai_eventclass");
        for (DynamicObject dyn : dyns.values()) {
            Long id = dyn.getLong("id");
            Map<String, String> map = new HashMap<>(16);
            DynamicObjectCollection fieldentryentity = dyn.getDynamicObjectCollection("fieldentryentity");
            for (DynamicObject entryentity : fieldentryentity) {
                if ("entry".equals(entryentity.getString("fieldtype"))) {
                    DynamicObjectCollection entrys = entryentity.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entrys) {
                        map.put(entry.getString("entryfieldname"), entry.getString("entryfieldalias"));
                    }
                } else {
                    map.put(entryentity.getString("fieldname"), entryentity.getString("fieldalias"));
                }
            }
            eventClassIdAndnumberAndName.put(id, map);
        }
        return eventClassIdAndnumberAndName;
    }

    /**
     * Looks up an enabled assistant data detail by group id and number, and returns its id, or 0
     * when none matches. Here the parameter fieldName carries the code and fieldValue carries the
     * group id.
     */
    private Long getAssistantDataId(String fieldName, Long fieldValue) {
        Long id = 0L;
        QFilter groupFilter = new QFilter("group.id", "=", fieldValue);
        QFilter numberFilter = new QFilter("number", "=", fieldName);
        QFilter statusFilter = new QFilter("enable", "=", "1");
        DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("bos_assistantdata_detail", new QFilter[]{groupFilter, numberFilter, statusFilter});
        if (dyn != null) {
            id = dyn.getLong("id");
        }
        return id;
    }

    /**
     * 获取基础资料id
     *
     * @param entityName 基础资料标识
     * @param object     需要查询的基础资料编码
     * @param orgId      组织id
     * @return 基础资料id，不存在时为0
     */
    private Long getBaseDataId(String entityName, Object object, Long orgId) {
        Long id = 0L;
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("number", "=", object + ""));
        // The organisation filter is added only when the helper returns one. Otherwise only the
        // number is matched, so the first cached record with that code is used.
        QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter(entityName, orgId);
        if (qFilter != null) {
            qFilters.add(qFilter);
        }
        DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(entityName, qFilters.toArray(new QFilter[0]));
        if (dyn != null) {
            id = dyn.getLong("id");
        }
        return id;
    }

    /**
     * 判断数据类型是否合法
     *
     * @param eventdata    事件数据
     * @param fieldValue   字段编码
     * @param format       字段类型
     * @param numberAndName 事件分录编码和名称Map<事件分录编码，事件分录名称>
     * @return 错误信息，合法时为空字符串
     */
    private String getFormatMessage(Map<String, Object> eventdata, String fieldValue, String format, Map<String, String> numberAndName) {
        Object obj = eventdata.get(fieldValue);
        String message = "";
        // Each case compares the value's runtime type as produced by JSON parsing. A message is
        // returned on mismatch and "" when the value is acceptable.
        switch (format) {
            case "txt":
            case "basedata":
            case "event":
                // Text, basedata and event fields must arrive as strings. For example, a JSON
                // number 1001 for a basedata field is rejected even though its digits look like a
                // code.
                if (!(obj instanceof String)) {
                    message = String.format(ResManager
                            .loadKDString("字段%1$s和字段%2$s数据格式不正确", "AiEventSaveValidator_10", "fi-ai-opplugin"), fieldValue, numberAndName.get(fieldValue));
                }
                break;
            case "number":
                // Numeric types pass at once. Other values pass if their string form parses as a
                // double: "12.5" passes, "12,5" fails, and an empty string is not parsed, so it
                // passes.
                if (!((obj instanceof BigDecimal) || (obj instanceof Integer) || (obj instanceof Double) ||
                        (obj instanceof Long))) {
                    try {
                        if (!StringUtils.isEmpty(obj.toString())) {
                            Double.parseDouble(obj.toString());
                        }
                    } catch (Exception e) {
                        message = String.format(ResManager
                                .loadKDString("字段%1$s和字段%2$s数据格式不正确", "AiEventSaveValidator_10", "fi-ai-opplugin"), fieldValue, numberAndName.get(fieldValue));
                    }
                }
                break;
            case "date":
                // The pattern is "yyyy-MM-dd". Parsing reads from the start of the string and
                // ignores any trailing text, so a value followed by a time still passes.
                String dateStr = obj + "";
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    sdf.parse(dateStr);
                    // Leaving the switch inside the try block keeps the date case from falling
                    // through into the boolean case.
                    break;
                } catch (ParseException e) {
                    message = String.format(ResManager.loadKDString("字段%1$s和字段%2$s数据格式不正确", "AiEventSaveValidator_10", "fi-ai-opplugin"),
                            fieldValue, numberAndName.get(fieldValue));
                    break;
                }
            case "boolean":
                // Accepts Boolean values and the exact strings "true" and "false". "TRUE" and "1"
                // are reported as errors.
                if (!((obj instanceof Boolean) || "false".equals(obj) || "true".equals(obj))) {
                    message = String.format(ResManager.loadKDString("字段%1$s和字段%2$s数据格式不正确", "AiEventSaveValidator_10", "fi-ai-opplugin"), fieldValue, numberAndName.get(fieldValue));
                }
                // The field is rewritten even when the format is wrong: true becomes "1", and
                // "yes" becomes "0" along with the error. Because the caller's map is changed, the
                // saved JSON holds the converted value.
                Object value = Boolean.parseBoolean(obj + "") ? "1" : "0";
                eventdata.put(fieldValue, value);
                break;
            default:
                break;
        }
        return message;
    }

    /**
     * Builds class id → (head or entry key → (field code → field type)). A head field is stored
     * under "head" plus the class number, and an entry column under its entry code. An entry with
     * no columns gets no key, and the entry field itself is not typed.
     */
    private Map<Long, Map<String, Map<String, String>>> getNumberAndFieldtypes(DynamicObject[] dyns) {
        //Map<事件类ID,Map<表体编码,Map<字段编码,字段类型>>>
        Map<Long, Map<String, Map<String, String>>> numberAndFieldtypes = new HashMap<>(dyns.length);
        //遍历每个事件对应的表体
        for (DynamicObject dyn : dyns) {
            //Map<表体编码,Map<字段编码,字段类型>>
            Map<String, Map<String, String>> map = new HashMap<>();
            //获取所有字段的实体
            DynamicObjectCollection fieldentryentity = dyn.getDynamicObjectCollection("fieldentryentity");
            // Must match the key validate computes for the head, which is "head" plus the class
            // number.
            String headname = "head" + dyn.getString("number");
            for (DynamicObject fieldentry : fieldentryentity) {
                String fieldtype = fieldentry.getString("fieldtype");
                //fieldtype为entry则表示为单据体
                if ("entry".equals(fieldtype)) {
                    String entityName = fieldentry.getString("fieldname");
                    //获取单据体的实体
                    DynamicObjectCollection entryentity = fieldentry.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entryentity) {
                        //如果包含单据体实体，则在单据体map中添加单据体字段和字段类型
                        if (map.containsKey(entityName)) {
                            //单据体
                            map.get(entityName).put(entry.getString("entryfieldname"), entry.getString("entryfieldtype"));
                        } else {
                            //单据体Map<单据体字段编码,单据体字段类型>
                            Map<String, String> numberAndType = new HashMap<>();
                            numberAndType.put(entry.getString("entryfieldname"), entry.getString("entryfieldtype"));
                            //表体
                            map.put(entityName, numberAndType);
                        }
                    }
                } else {
                    //Map<表体编码,Map<字段编码,字段类型>>
                    if (map.containsKey(headname)) {
                        map.get(headname).put(fieldentry.getString("fieldname"), fieldentry.getString("fieldtype"));
                    } else {
                        Map<String, String> numberAndType = new HashMap<>();
                        numberAndType.put(fieldentry.getString("fieldname"), fieldentry.getString("fieldtype"));
                        map.put(headname, numberAndType);
                    }
                }
            }
            //Map<事件类ID,Map<表体编码,Map<字段编码,字段类型>>>
            numberAndFieldtypes.put(dyn.getLong("id"), map);
        }
        return numberAndFieldtypes;
    }

    //获取事件类型对应字段为辅助资料
    private Map<Long, Map<String, Map<String, Long>>> getClassIdAndAssassdataInfo(DynamicObject[] dyns) {
        Map<Long, Map<String, Map<String, Long>>> classIdAndAssassdataInfo = new HashMap<>(dyns.length);
        //Map<表体编码,Map<字段编码,辅助资料分组id>>
        for (DynamicObject dyn : dyns) {
            Map<String, Map<String, Long>> assassInfo = new HashMap<>();
            String headname = "head" + dyn.getString("number");
            DynamicObjectCollection fieldentryentity = dyn.getDynamicObjectCollection("fieldentryentity");
            for (DynamicObject fieldentry : fieldentryentity) {
                String fieldtype = fieldentry.getString("fieldtype");
                if ("assistant".equals(fieldtype)) {
                    if (assassInfo.containsKey(headname)) {
                        assassInfo.get(headname).put(fieldentry.getString("fieldname"), fieldentry.getLong("assistant.id"));
                    } else {
                        Map<String, Long> map = new HashMap<>();
                        map.put(fieldentry.getString("fieldname"), fieldentry.getLong("assistant.id"));
                        assassInfo.put(headname, map);
                    }
                } else if ("entry".equals(fieldtype)) {
                    DynamicObjectCollection entryentity = fieldentry.getDynamicObjectCollection("entryentity");
                    String entityName = fieldentry.getString("fieldname");
                    for (DynamicObject entry : entryentity) {
                        fieldtype = entry.getString("entryfieldtype");
                        if ("assistant".equals(fieldtype)) {
                            if (assassInfo.containsKey(entityName)) {
                                assassInfo.get(entityName).put(entry.getString("entryfieldname"), entry.getLong("entryassistant.id"));
                            } else {
                                Map<String, Long> map = new HashMap<>();
                                map.put(entry.getString("entryfieldname"), entry.getLong("entryassistant.id"));
                                assassInfo.put(entityName, map);
                            }
                        }
                    }
                }
            }
            // The primary key is converted through its string form into a Long so that it matches
            // the Long keys validate uses.
            classIdAndAssassdataInfo.put(Long.valueOf(dyn.getPkValue() + ""), assassInfo);
        }
        return classIdAndAssassdataInfo;
    }

    //获取事件类型对应字段为基础资料的实体id
    private Map<Long, Map<String, Map<String, String>>> getClassIdAndBasedataInfo(DynamicObject[] dyns) {
        //Map<事件类ID,Map<表体编码,Map<字段编码,基础资料实体id>>>
        Map<Long, Map<String, Map<String, String>>> classIdAndBasedataInfo = new HashMap<>(dyns.length);
        for (DynamicObject dyn : dyns) {
            Map<String, Map<String, String>> basedataInfo = new HashMap<>();
            String headname = "head" + dyn.getString("number");
            DynamicObjectCollection fieldentryentity = dyn.getDynamicObjectCollection("fieldentryentity");
            for (DynamicObject fieldentry : fieldentryentity) {
                String fieldtype = fieldentry.getString("fieldtype");
                if ("basedata".equals(fieldtype)) {
                    if (basedataInfo.containsKey(headname)) {
                        basedataInfo.get(headname).put(fieldentry.getString("fieldname"), fieldentry.getString("refobj.id"));
                    } else {
                        Map<String, String> map = new HashMap<>();
                        map.put(fieldentry.getString("fieldname"), fieldentry.getString("refobj.id"));
                        basedataInfo.put(headname, map);
                    }
                } else if ("entry".equals(fieldtype)) {
                    DynamicObjectCollection entryentity = fieldentry.getDynamicObjectCollection("entryentity");
                    String entityName = fieldentry.getString("fieldname");
                    for (DynamicObject entry : entryentity) {
                        fieldtype = entry.getString("entryfieldtype");
                        if ("basedata".equals(fieldtype)) {
                            if (basedataInfo.containsKey(entityName)) {
                                basedataInfo.get(entityName).put(entry.getString("entryfieldname"), entry.getString("entryrefobj.id"));
                            } else {
                                Map<String, String> map = new HashMap<>();
                                map.put(entry.getString("entryfieldname"), entry.getString("entryrefobj.id"));
                                basedataInfo.put(entityName, map);
                            }
                        }
                    }
                }
            }
            classIdAndBasedataInfo.put(Long.valueOf(dyn.getPkValue() + ""), basedataInfo);
        }
        return classIdAndBasedataInfo;
    }


    //获取事件内辅助资料编码封装
    private Map<Long, Set<String>> getAssistIdAndNumber(DynamicObject[] dyns) {
        //Map<辅助资料分组id,编码集合>
        Map<Long, Set<String>> assistIdAndNumber = new HashMap<>();
        //遍历dyns获得所有字段
        Set<Long> assistIds = new HashSet<>();
        for (DynamicObject dyn : dyns) {
            DynamicObjectCollection fieldentryentity = dyn.getDynamicObjectCollection("fieldentryentity");
            for (DynamicObject fieldentry : fieldentryentity) {
                String fieldtype = fieldentry.getString("fieldtype");
                if ("assistant".equals(fieldtype)) {
                    assistIds.add(fieldentry.getLong("assistant.id"));
                } else if ("entry".equals(fieldtype)) {
                    DynamicObjectCollection entryentity = fieldentry.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entryentity) {
                        fieldtype = entry.getString("entryfieldtype");
                        if ("assistant".equals(fieldtype)) {
                            assistIds.add(entry.getLong("entryassistant.id"));
                        }
                    }
                }
            }
        }
        // One query covers all groups. Each row yields its group id and number.
        DynamicObjectCollection collection = QueryServiceHelper.query("bos_assistantdata_detail", "group.id groupid,number", new QFilter("group.id", "in", assistIds).toArray());
        if (collection.size() > 0) {
            for (DynamicObject collec : collection) {
                Long groupid = collec.getLong("groupid");
                String number = collec.getString("number");
                if (assistIdAndNumber.containsKey(groupid)) {
                    assistIdAndNumber.get(groupid).add(number);
                } else {
                    // The initial capacity is set from the whole result set, not from the size of
                    // this group.
                    Set<String> numbers = new HashSet<>(collection.size());
                    numbers.add(number);
                    assistIdAndNumber.put(groupid, numbers);
                }
            }
        }
        return assistIdAndNumber;
    }

    //获取事件内基础资料编码集合
    private Map<String, Set<String>> getEntityNameAndNumber(DynamicObject[] dyns) {
        //Map<基础资料实体id，基础资料编码集合>
        Map<String, Set<String>> entityNameAndNumber = new HashMap<>();
        //遍历dyns获得所有字段
        Set<String> entityNames = new HashSet<>();
        for (DynamicObject dyn : dyns) {
            DynamicObjectCollection fieldentryentity = dyn.getDynamicObjectCollection("fieldentryentity");
            for (DynamicObject fieldentry : fieldentryentity) {
                String fieldtype = fieldentry.getString("fieldtype");
                if ("basedata".equals(fieldtype)) {
                    entityNames.add(fieldentry.getString("refobj.id"));
                } else if ("entry".equals(fieldtype)) {
                    DynamicObjectCollection entryentity = fieldentry.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entryentity) {
                        fieldtype = entry.getString("entryfieldtype");
                        if ("basedata".equals(fieldtype)) {
                            entityNames.add(entry.getString("entryrefobj.id"));
                        }
                    }
                }
            }
        }
        for (String entityName : entityNames) {
            // A null filter reads every row of the entity, so the cost grows with the size of each
            // referenced basedata table.
            DynamicObjectCollection collection = QueryServiceHelper.query(entityName, "number", null);
            if (collection.size() > 0) {
                Set<String> numbers = new HashSet<>(collection.size());
                for (DynamicObject collec : collection) {
                    numbers.add(collec.getString("number"));
                }
                entityNameAndNumber.put(entityName, numbers);
            }
        }
        return entityNameAndNumber;
    }

    /**
     * 获取是否已生成凭证
     *
     * @param eventNumberMap 事件类型id与事件编码集合
     * @return 事件类型id与已生成凭证的事件编码集合
     */
    private Map<Object, Set<String>> getBuildVoucher(Map<Object, Set<String>> eventNumberMap) {
        Map<Object, Set<String>> evtMap = new HashMap<>();
        // The filter list is reused for both queries in each iteration and cleared before the next
        // one.
        List<QFilter> qFilters = new ArrayList<>(eventNumberMap.size());
        Map<Object, String> idNumMap = new HashMap<>();
        for (Map.Entry<Object, Set<String>> entry : eventNumberMap.entrySet()) {
            qFilters.add(new QFilter("eventclass", "=", entry.getKey()));
            qFilters.add(new QFilter("number", "in", entry.getValue()));
            qFilters.add(new QFilter("status", "=", '1'));
            DynamicObjectCollection dyns = QueryServiceHelper.query("ai_event",
                    "id,number", qFilters.toArray(new QFilter[0]));
            List<Object> idList = new ArrayList<>();
            for (DynamicObject dyn : dyns) {
                // 获得数据ID
                idList.add(dyn.get("id"));
                // idNumMap turns the tracker's source ids back into event numbers. It is cleared
                // after each class.
                idNumMap.put(dyn.get("id"), dyn.getString("number"));
            }
            if (idList.isEmpty()) {
                // A class with no matching events has no vouchered numbers.
                evtMap.put(entry.getKey(), new HashSet<>());
                qFilters.clear();
                continue;
            }
            qFilters.clear();
            qFilters.add(new QFilter("billtype.number", "=", "ai_event"));
            qFilters.add(new QFilter("sourcebillid", "in", idList));
            DynamicObjectCollection traColl = QueryServiceHelper.query("ai_daptracker",
                    "sourcebillid", qFilters.toArray(new QFilter[0]));
            // Created before the trackers are read, so a class whose events have no tracker rows
            // still maps to an empty set.
            Set<String> evtNumberSet = evtMap.computeIfAbsent(entry.getKey(), key -> new HashSet<>());
            for (DynamicObject tra : traColl) {
                evtNumberSet.add(idNumMap.get(tra.getLong("sourcebillid")));
            }
            qFilters.clear();
            idNumMap.clear();
        }
        return evtMap;
    }

    /**
     * 获取事件类型对应字段属必录性
     *
     * @param dyns 事件类型eventclass
     * @param type 为allmustinp时包含单据体必录字段
     * @return Map以事件类型id为key,字段编码与必录条件表达式为value
     */
    private Map<Long, Map<String, String>> getFieldMap(DynamicObject[] dyns, String type) {
        Map<Long, Map<String, String>> map = new HashMap<>(6);
        if (dyns != null && dyns.length > 0) {
            for (DynamicObject dyn : dyns) {
                // The primary key is cast directly to Long, and the same id selects the entity
                // type used to compile the expressions.
                Long eventClassId = (Long) dyn.getPkValue();
                MainEntityType eventClassType = AiEventMetaUtil.getEntityType(eventClassId);
                DynamicObjectCollection fieldEntrys = dyn.getDynamicObjectCollection("fieldentryentity");
                for (DynamicObject fieldEntry : fieldEntrys) {
                    // This branch takes entry fields and head fields that are not must-input.
                    // Within it, only must-input entries under ALL_MUSTINP add anything, so
                    // optional head fields never enter the map.
                    if ("entry".equals(fieldEntry.getString("fieldtype")) || !fieldEntry.getBoolean("ismustinput")) {
                        if ("entry".equals(fieldEntry.getString("fieldtype")) && fieldEntry.getBoolean("ismustinput") && ALL_MUSTINP
                                .equals(type)) {
                            DynamicObjectCollection entryfields = fieldEntry.getDynamicObjectCollection("entryentity");
                            for (DynamicObject entryfield : entryfields) {
                                if (entryfield.getBoolean("entryismustinput")) {
                                    String entryfieldname = entryfield.getString("entryfieldname");
                                    if (map.containsKey(eventClassId)) {
                                        Map<String, String> entryMap = map.get(eventClassId);
                                        String desc = entryfield.getString("entrymustinputformuladesc_tag");
                                        // Turns the stored formula description into an expression
                                        // against the class's entity type, and that expression is
                                        // what the must-input validator receives.
                                        String expression = AiEventUtil.getFilterExpression(desc, eventClassType);
                                        entryMap.put(entryfieldname, expression);
                                    } else {
                                        Map<String, String> entryMap = new HashMap<>();
                                        String desc = entryfield.getString("entrymustinputformuladesc_tag");
                                        String expression = AiEventUtil.getFilterExpression(desc, eventClassType);
                                        entryMap.put(entryfieldname, expression);
                                        map.put(eventClassId, entryMap);
                                    }
                                }
                            }
                        }

                    } else {
                        if (map.containsKey(eventClassId)) {
                            // The same conversion is applied to head fields, using the head
                            // field's own "mustinputformuladesc_tag".
                            String desc = fieldEntry.getString("mustinputformuladesc_tag");
                            String expression = AiEventUtil.getFilterExpression(desc, eventClassType);
                            map.get(eventClassId).put(fieldEntry.getString("fieldname"), expression);
                        } else {
                            Map<String, String> set = new HashMap<>();
                            map.put(eventClassId, set);
                            String desc = fieldEntry.getString("mustinputformuladesc_tag");
                            String expression = AiEventUtil.getFilterExpression(desc, eventClassType);
                            set.put(fieldEntry.getString("fieldname"), expression);
                        }
                    }
                }
            }
        }
        return map;
    }
}
