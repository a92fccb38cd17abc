/*
 * Decides whether selected accounting events may go on by checking that each one's required
 * predecessor events exist and, where the event class demands it, already have a voucher.
 * checkPreEvent reads the events and their classes' "preevent" entry rows and turns each row into
 * a filter string. It fills that string with each event's own field value and parses it back into
 * one AiEventSqlQueryDto per event and rule. setEventBlockBatch runs all of these as a single
 * query on the event index and traces each returned row back to the event that asked for it, using
 * the maps checkPreEvent built. Failures become AiEventBlockDto records, which checkPreEvent saves
 * before it builds a message from the event numbers.
 */
package kd.fi.ai.event.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.enums.EventPreStatusEnum;
import kd.fi.ai.event.AiEventUtil;
import kd.fi.ai.event.DataSourceFactory;
import kd.fi.ai.event.dto.AiEventBlockDto;
import kd.fi.ai.event.dto.AiEventSqlQueryDto;
import kd.fi.ai.util.AiEventMetaUtil;

/**
 * <p>
 * <strong>说明: 事件验证器工具类，封装前置事件及事件阻塞信息保存功能</strong>
 * </p>
 */
public class AiEventValidatorUtil {

    /**
     * Entity queried for the selected events' id, number and event class.
     */
    private static final String ENTITY_AI_EVENT = "ai_event";

    /**
     * Marker that ends the "preEventClassId|field" key of a filter string; prefixed with "|field"
     * it also matches a filter to its field.
     */
    private static final String PRE_AI_WHERE = "| where";

    /**
     * Marker after which a filter string holds the pre-event field name and, once resolved, "@@"
     * followed by the event's value.
     */
    private static final String PRE_AI_PRAMS = "| params:";

    /**
     * Base query: each index row of a pre-event gives its class, field name and value. It is
     * joined to the event for its status and left-joined to the tracker, so voucherid is null when
     * no tracker row exists.
     */
    private static final String PRE_AI_SELECT = " select a.feventclassid eventclassid, a.feventid eventid,a.ffieldname ffieldname,a.ffieldvalue ffieldvalue, b.fid daptrackerid, b.fvoucherid voucherid from t_ai_event_index a inner join t_ai_event c on a.feventid=c.fid left join t_ai_daptracker b on a.feventid=b.fsourcebillid and b.fbilltype = 'ai_event' ";

    /**
     * Separates the pre-event field name from the event's own value in the params part of a filter
     * string.
     */
    private static final String PRE_AI_SPLITS = "@@";

    /**
     * Event class fields read from cache: the "preevent" entry rows naming the pre-event class,
     * the pre-event field, this class's field and the required status.
     */
    private static final String FIELD_AI_CLASSENTRY =
        "id,preevent.preeventclass,preevent.preevtfield,preevent.evtfield,preevent.prestatus";

    private static final Log log = LogFactory.getLog(AiEventValidatorUtil.class);

    /**
     *
     * 校验前置事件
     * 
     * @param selectPks
     *            事件ID主键集合
     * @return 验证结果
     */
    public static ValidatorResultData checkPreEvent(Set<Object> selectPks) {
        ValidatorResultData retData = new ValidatorResultData();
        // 默认校验结果：通过
        boolean checkStatus = true;
        // Nothing selected counts as passing.
        if (selectPks == null || selectPks.isEmpty()) {
            retData.setStatus(checkStatus);
            return retData;
        }
        //校验事件是否被阻塞
        if (AiEventUtil.checkEventIfBlock(selectPks)) {
            checkStatus = false;
            retData
                .setMessage(ResManager.loadKDString("选中的会计事件中存在阻塞事件，请检查！", "AiEventValidatorUtil_0", "fi-ai-common"));
            retData.setStatus(checkStatus);
            return retData;
        }
        // 查询选中事件的单号及事件类
        String selectFields = "id,number,eventclass";
        QFilter filter = new QFilter("id", "in", selectPks);
        DynamicObjectCollection eventColl = QueryServiceHelper.query(ENTITY_AI_EVENT, selectFields, filter.toArray());
        // None of the ids exist as events, so there is nothing to check and the result is a pass.
        if (eventColl.isEmpty()) {
            retData.setStatus(checkStatus);
            return retData;
        }
        // Id to class and id to number (for the message), class to its selected events; the last
        // two maps collect, per class, the fields to read and the filter strings.
        Map<Long, Long> eventIdClassMap = new HashMap<>();
        Map<Long, String> eventIdNumberMap = new HashMap<>();
        Map<Long, Set<Long>> eventClassIdMap = new HashMap<>();
        Map<Long, Set<String>> eventClassSelFieldMap = new HashMap<>();
        Map<Long, List<String>> eventMainClassFilterMap = new HashMap<>();
        for (DynamicObject dyAiEvent : eventColl) {
            Long aiPK = dyAiEvent.getLong("id");
            Long eventClassId = dyAiEvent.getLong("eventclass");
            eventIdNumberMap.put(aiPK, dyAiEvent.getString("number"));
            eventIdClassMap.put(aiPK, eventClassId);
            //key-eventClassId,value-eventIdSet
            eventClassIdMap.computeIfAbsent(eventClassId, p -> new HashSet<>()).add(aiPK);
        }
        QFilter eventClassFilter = new QFilter("id", "in", eventIdClassMap.values());
        //事件类分录
        Map<Object, DynamicObject> aiEventClassMap = BusinessDataServiceHelper.loadFromCache("ai_eventclass",
            FIELD_AI_CLASSENTRY, new QFilter[] {eventClassFilter});
        Map<String, AiEventBlockDto> dtoMap = new HashMap<>();
        Map<String, String> classIdFieldValueMap = new HashMap<>();
        for (DynamicObject dyEventClass : aiEventClassMap.values()) {
            Long eventMainClassId = dyEventClass.getLong("id");
            DynamicObjectCollection dyCols = dyEventClass.getDynamicObjectCollection("preevent");
            if (dyCols == null || dyCols.isEmpty()) {
                //事件类的分录中没有需要校验的前置事件
                eventClassIdMap.entrySet().removeIf(p -> p.getKey().longValue() == eventMainClassId.longValue());
                continue;
            }
            // 查询分录中前置事件对应的事件字段
            MainEntityType entityType = AiEventMetaUtil.getEntityType(eventMainClassId);
            for (DynamicObject dyEntry : dyCols) {
                StringBuilder sbFilters = new StringBuilder();
                Long evtClsId = dyEntry.getDynamicObject("preeventclass").getLong("id");
                // 事件类中填写的前置事件类ID对应的事件字段名称
                String fieldName = dyEntry.getString("preevtfield");
                // evtfield names a property of this event class. When the property sits in an
                // entry, the entry name is prefixed, e.g. "entry.billno", so the same path can be
                // selected and read from the event object.
                IDataEntityProperty prop = entityType.findProperty(dyEntry.getString("evtfield"));
                String propFullName = prop.getName();
                // 找到字段所在的分录，再取拼接分录标识
                IDataEntityType parentProp = prop.getParent();
                if (parentProp instanceof EntryType) {
                    propFullName = parentProp.getName() + "." + propFullName;
                }
                eventClassSelFieldMap.computeIfAbsent(eventMainClassId, key -> new HashSet<>()).add(propFullName);
                // 格式：前置事件类ID|事件字段| where 条件(字段值占位@事件字段)| params:前置事件字段
                sbFilters.append(evtClsId).append('|').append(propFullName)
                    .append("| where c.fstatus= ? and a.feventclassid = ? and a.ffieldname = ? and a.ffieldvalue = '@")
                    .append(propFullName).append('\'').append(PRE_AI_PRAMS).append(fieldName);
                // For pre-event class 100, path "entry.billno" and pre-event field "billno" the
                // string is "100|entry.billno| where c.fstatus= ? and a.feventclassid = ? and
                // a.ffieldname = ? and a.ffieldvalue = '@entry.billno'| params:billno".
                eventMainClassFilterMap.computeIfAbsent(eventMainClassId, key -> new ArrayList<>())
                    .add(sbFilters.toString());
                // Template copied per failing event by initEventBlockDto; its fieldValue holds
                // this class's property path, which the copy replaces with the event's actual
                // value. The key class-preClass-path identifies one rule of one class.
                AiEventBlockDto dto = new AiEventBlockDto();
                dto.setEventClassId(evtClsId);
                dto.setFieldName(fieldName);
                dto.setPreStatus(dyEntry.getString("prestatus"));
                dto.setFieldValue(propFullName);
                dtoMap.put(eventMainClassId + "-" + evtClsId + "-" + propFullName, dto);
                // Reverse lookup for result rows: a pre-event class and its field name give back
                // this class's property path.
                classIdFieldValueMap.put(evtClsId + "-" + fieldName, propFullName);
            }
        }
        //当事件类以及前置事件都未填写，则不需要校验
        if (eventClassIdMap == null || eventClassIdMap.isEmpty()) {
            checkStatus = true;
            retData.setStatus(checkStatus);
            return retData;
        }
        Set<Long> eventIds = new HashSet<>();
        // selectFieldSet is not reset per class, so later selectors also request the fields of
        // earlier classes.
        Set<String> selectFieldSet = new HashSet<>();
        // 必取id
        selectFieldSet.add("id");
        List<AiEventBlockDto> blockDtoList = new ArrayList<>();
        Map<String, Map<String, String>> fieldValueMap = new HashMap<>();
        Map<String, Long> paramParentEventIdMap = new HashMap<>();
        List<AiEventSqlQueryDto> sqlDtoList = new ArrayList<>();
        for (Map.Entry<Long, Set<Long>> ety : eventClassIdMap.entrySet()) {
            // 每一张单据都要按实体字段拼接查询sql、where条件及参数值
            Long eventClassId = ety.getKey();
            eventIds = ety.getValue();
            Set<String> fieldSet = eventClassSelFieldMap.get(eventClassId);
            List<String> filterList = eventMainClassFilterMap.get(eventClassId);
            selectFieldSet.addAll(fieldSet);
            String selector = StringUtils.join(selectFieldSet.toArray(), ",");
            //调用事件App接口获取事件类对应事件的实体字段值
            DynamicObjectCollection billCols =
                DataSourceFactory.getDataSource().getEventObjectCollection(eventClassId, eventIds, selector);
            // Events whose objects cannot be read get no query and so are not blocked.
            if (billCols == null || billCols.isEmpty()) {
                continue;
            }
            // 把filter的@字段值填充上，然后再执行阻塞判断sql
            for (DynamicObject dyBill : billCols) {
                List<String> resolveFilterList = new ArrayList<>();
                // Values are kept per event id string; initEventBlockDto reads them to fill the
                // block record.
                Map<String, String> valueMap = fieldValueMap.computeIfAbsent(dyBill.getString("id"), key -> new HashMap<>());
                for (String field : fieldSet) {
                    valueMap.put(field, dyBill.getString(field));
                    // Filters are matched to the field by their "|field| where" part, so a rule is
                    // picked up only for its own field.
                    filterList.stream().filter(p -> p.contains("|" + field + PRE_AI_WHERE)).forEach(p -> {
                        // Removing "@field" leaves the empty quotes '' in the where part, and the
                        // value is appended after "@@", e.g. "...a.ffieldvalue = ''|
                        // params:billno@@B001".
                        StringBuilder sbFilter = new StringBuilder(p.replace("@" + field, ""));
                        sbFilter.append(PRE_AI_SPLITS).append(dyBill.getString(field));
                        resolveFilterList.add(sbFilter.toString());
                    });
                }
                Long parentEventId = dyBill.getLong("id");
                for (String whereSql : resolveFilterList) {
                    // Parsing the resolved string gives blockKeyStr "100|entry.billno" and
                    // paramsStr "billno@@B001", so paramsArr is ["billno","B001"] and blockKeyArr
                    // is ["100","entry.billno"].
                    String blockKeyStr = whereSql.substring(0, whereSql.indexOf(PRE_AI_WHERE));
                    String paramsStr = whereSql.substring(whereSql.indexOf(PRE_AI_PRAMS) + PRE_AI_PRAMS.length());
                    String[] blockKeyArr = StringUtils.split(blockKeyStr, "|");
                    String[] paramsArr = paramsStr.split(PRE_AI_SPLITS, -1);
                    String preEventClassIdStr = blockKeyArr[0];
                    String fieldValueKey = blockKeyArr[1];
                    // Cuts from the character after "100|entry.billno|" to two characters before
                    // "| params:", dropping the '' quotes. This leaves " where ... and
                    // a.ffieldvalue = ", to which one placeholder is appended.
                    whereSql = whereSql.substring(blockKeyStr.length() + 1, whereSql.indexOf(PRE_AI_PRAMS) - 2);
                    //拼接查询sql
                    StringBuilder sbSelQuery = new StringBuilder();
                    sbSelQuery.append(PRE_AI_SELECT).append(whereSql).append('?');
                    Long preEventClassId = Long.parseLong(preEventClassIdStr.trim());
                    // 单据对应会计事件与前置事件的key：eventClassId-preEventClassId-fieldValueKey
                    StringBuilder sbBlockKey = new StringBuilder();
                    sbBlockKey.append(eventClassId).append('-').append(preEventClassId).append('-')
                        .append(fieldValueKey);
                    //读取参数值
                    List<String> params = new ArrayList<>(paramsArr.length);
                    // 事件状态参数
                    params.add("1");
                    params.add(preEventClassIdStr);
                    for (int i = 0; i < paramsArr.length; i++) {
                        params.add(paramsArr[i]);
                    }
                    StringBuilder sbParamKey = new StringBuilder();
                    // The key "100-entry.billno-B001" lets a returned row find the event that
                    // asked for it, after classIdFieldValueMap turns the row's field name back
                    // into the path.
                    sbParamKey.append(preEventClassId).append('-').append(fieldValueKey).append('-').append(paramsArr[1]);
                    paramParentEventIdMap.put(sbParamKey.toString(), parentEventId);
                    AiEventSqlQueryDto sqlDto = new AiEventSqlQueryDto(parentEventId, eventClassId, preEventClassId,
                        fieldValueKey, sbSelQuery.toString(), whereSql, params);
                    sqlDtoList.add(sqlDto);
                }
            }
        }
        // Runs all collected queries at once; blockDtoList is filled there with one record per
        // failing event and rule.
        checkStatus = setEventBlockBatch(blockDtoList, sqlDtoList, eventIdClassMap, dtoMap, classIdFieldValueMap,
            paramParentEventIdMap, fieldValueMap);
        if (!checkStatus) {
            // 保存事件阻塞记录
            AiEventUtil.saveEventBlock(blockDtoList);
            // The ids of the blocked events are kept for the message before the list is cleared.
            eventIds = new HashSet<>();
            for (AiEventBlockDto blockDto : blockDtoList) {
                eventIds.add(blockDto.getEventId());
            }
            blockDtoList.clear();
            log.info(String.format("事件ID:%s已被阻塞", StringUtils.join(selectPks.toArray(), ",")));
            retData.setStatus(checkStatus);
            // 拼接提示语句
            retData.setMessage(getMessageInfo(eventIds, eventIdNumberMap));
        }
        // Still true here when every query found a pre-event that meets its required status.
        retData.setStatus(checkStatus);
        return retData;
    }

    /**
     *
     * 前置事件阻塞批量判断，收集待保存的阻塞信息
     * 
     * @param blockDtoList
     *            待保存事件阻塞信息
     * @param sqlDtoList
     *            查询可阻塞事件参数信息
     * @param eventIdClassMap
     *            事件ID与事件类映射集合
     * @param dtoMap
     *            阻塞事件模版信息集合
     * @param classIdFieldValueMap
     *            前置事件关联属性集合
     * @param paramParentEventIdMap
     *            前置事件属性与当前事件对应集合
     * @param fieldValueMap
     *            事件实体对应属性值集合
     * @return 校验是否通过
     */
    @SuppressWarnings("resource")
    private static boolean setEventBlockBatch(List<AiEventBlockDto> blockDtoList, List<AiEventSqlQueryDto> sqlDtoList,
        Map<Long, Long> eventIdClassMap, Map<String, AiEventBlockDto> dtoMap, Map<String, String> classIdFieldValueMap,
        Map<String, Long> paramParentEventIdMap, Map<String, Map<String, String>> fieldValueMap) {
        // 默认校验结果：通过
        if (sqlDtoList == null || sqlDtoList.isEmpty()) {
            // No queries (no event had a usable rule or readable object) means the check passes.
            return true;
        }
        boolean checkStatus = true;
        // One "in (?,...)" list with one placeholder per query is reused for all four columns.
        StringBuilder sbSelectSql = new StringBuilder(PRE_AI_SELECT).append(" where ");
        StringBuilder sbSelectParam = new StringBuilder(" in (");
        List<Object> fullParams = new ArrayList<>(10);
        List<String> statusParams = new ArrayList<>(10);
        List<Long> eventClassIdParams = new ArrayList<>(10);
        List<String> fieldNameParams = new ArrayList<>(10);
        List<String> fieldValueParams = new ArrayList<>(10);
        for (AiEventSqlQueryDto dto : sqlDtoList) {
            // parameter(status|preEventClassId...)
            sbSelectParam.append("?,");
            statusParams.add(dto.getParams().get(0));
            eventClassIdParams.add(Long.parseLong(dto.getParams().get(1)));
            fieldNameParams.add(dto.getParams().get(2));
            fieldValueParams.add(dto.getParams().get(3));
        }
        sbSelectParam.deleteCharAt(sbSelectParam.length() - 1).append(')');
        sbSelectSql.append(" c.fstatus ").append(sbSelectParam).append(" and a.feventclassid ").append(sbSelectParam)
            .append(" and a.ffieldname ").append(sbSelectParam).append(" and a.ffieldvalue ").append(sbSelectParam);
        // Params go in column order: all statuses, then all class ids, field names and values.
        // With two queries the parameters are [1,1,100,200,billno,code,B001,C9].
        fullParams.addAll(statusParams);
        fullParams.addAll(eventClassIdParams);
        fullParams.addAll(fieldNameParams);
        fullParams.addAll(fieldValueParams);
        // The DataSet is closed by try-with-resources once the rows are read.
        try (DataSet dsData = DB.queryDataSet("AiEventValidatorUtil.setEventBlockBatch", DBRoute.of("ai"),
            sbSelectSql.toString(), fullParams.toArray());) {
            Iterator<Row> iterRow = dsData.iterator();
            Set<String> foundKeys = new HashSet<>();
            // 没有查询到前置事件，返回false
            if (iterRow == null || !iterRow.hasNext()) {
                for (AiEventSqlQueryDto sqlDto : sqlDtoList) {
                    AiEventBlockDto tplDto = dtoMap.get(sqlDto.getQueryKey());
                    initEventBlockDto(tplDto, blockDtoList, sqlDto.getEventId(), fieldValueMap,
                        sqlDto.getSelectQueryWhere());
                }
                return false;
            }
            // 查询到前置事件，判断前置事件，结果存在不符合就返回false
            while (iterRow.hasNext()) {
                Row row = iterRow.next();
                Long voucherId = row.getLong("voucherid");
                Long preEventClassId = row.getLong("eventclassid");
                String fieldName = row.getString("ffieldname");
                String fieldRealValue = row.getString("ffieldvalue");
                // Same shape as the key built from params below: preEventClassId-fieldName-value.
                foundKeys.add(preEventClassId + "-" + fieldName + "-" + fieldRealValue);
                // The row's field name leads to this class's property path, then with the value to
                // the event id stored in paramParentEventIdMap, then to that event's class, giving
                // the template key.
                String fieldValue = classIdFieldValueMap.get(preEventClassId + "-" + fieldName);
                Long parentEventId =
                    paramParentEventIdMap.get(preEventClassId + "-" + fieldValue + "-" + fieldRealValue);
                Long eventClassId = eventIdClassMap.get(parentEventId);
                // 取出之前创建的dto templeteDto
                StringBuilder sbBlockKey = new StringBuilder();
                sbBlockKey.append(eventClassId).append('-').append(preEventClassId).append('-').append(fieldValue);
                AiEventBlockDto tplDto = dtoMap.get(sbBlockKey.toString());
                // A row that combines values of different queries resolves to no template.
                if (tplDto == null) {
                    continue;
                }
                String preStatus = tplDto.getPreStatus();
                // 前置状态要求已生成凭证时，判断前置事件是否有凭证
                if (EventPreStatusEnum.VOUCHER.getValue().equals(preStatus)
                    && (voucherId == null || voucherId.longValue() == 0L)) {
                    initEventBlockDto(tplDto, blockDtoList, parentEventId, fieldValueMap, null);
                    checkStatus = false;
                }
            }
            // Every query must find its pre-event; an event whose pre-event was not found is blocked.
            for (AiEventSqlQueryDto sqlDto : sqlDtoList) {
                // A query whose pre-event class, field name and value did not occur in any row is
                // blocked, even if other rows passed.
                String queryKey = Long.parseLong(sqlDto.getParams().get(1)) + "-" + sqlDto.getParams().get(2) + "-"
                    + sqlDto.getParams().get(3);
                if (!foundKeys.contains(queryKey)) {
                    AiEventBlockDto tplDto = dtoMap.get(sqlDto.getQueryKey());
                    initEventBlockDto(tplDto, blockDtoList, sqlDto.getEventId(), fieldValueMap,
                        sqlDto.getSelectQueryWhere());
                    checkStatus = false;
                }
            }
        }
        return checkStatus;
    }

    /**
     * Copies the template's class id and field name into a new record for one event. The field
     * value becomes the event's own value, read from fieldValueMap through the template's property
     * path, and stays unset when the event has no stored values.
     */
    private static void initEventBlockDto(AiEventBlockDto tplDto, List<AiEventBlockDto> blockDtoList, Long parentEventId,
        Map<String, Map<String, String>> fieldValueMap, String whereSql) {
        AiEventBlockDto dto = new AiEventBlockDto();
        dto.setEventClassId(tplDto.getEventClassId());
        dto.setFieldName(tplDto.getFieldName());
        dto.setEventId(parentEventId);
        dto.setWhereSql(whereSql);
        Map<String, String> preValueMap = fieldValueMap.get(parentEventId.toString());
        if (preValueMap != null) {
            dto.setFieldValue(preValueMap.get(tplDto.getFieldValue()));
        }
        blockDtoList.add(dto);
    }

    /**
     *
     * 提示信息封装
     * 
     * @param eventIds
     *            事件ID集合
     * @param eventIdNumberMap
     *            事件ID和单号的映射
     * @return 提示信息
     */
    private static String getMessageInfo(Set<Long> eventIds, Map<Long, String> eventIdNumberMap) {
        // Returns null when no event is blocked. Otherwise the numbers are joined by commas
        // between a prefix and a suffix, e.g. "E001,E002", in the set's iteration order; an id
        // without a number appears as "null".
        if (eventIds == null || eventIds.isEmpty()) {
            return null;
        }
        Iterator<Long> iter = eventIds.iterator();
        StringBuilder sbMsg = new StringBuilder(
            ResManager.loadKDString("事件号：", "AiEventValidatorUtil_1", "fi-ai-common"));
        while (iter.hasNext()) {
            Long eventId = iter.next();
            sbMsg.append(eventIdNumberMap.get(eventId)).append(',');
        }
        sbMsg.deleteCharAt(sbMsg.length() - 1);
        sbMsg.append(ResManager.loadKDString("存在前置事件未生成凭证，请检查！", "AiEventValidatorUtil_2", "fi-ai-common"));
        return sbMsg.toString();
    }
}
