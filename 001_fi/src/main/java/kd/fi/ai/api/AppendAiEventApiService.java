/*
 * Appends one batch of entry rows to an existing event through a web API, and can also mark that
 * event as committed. doCustomService checks the parameters, the event class, the event and the
 * entry code in turn, then runs entryIsMustInput and entryFormatValidate on the same row list. The
 * first failing check ends the call with a failed ApiResult. On success the rows are stored as
 * JSON in a new ai_event_en record inside their own transaction. A true commit flag also sets the
 * event's paging to commit and, after that transaction, queues voucher generation for the event.
 */
package kd.fi.ai.api;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ai.event.BuildVoucherMqUtil;

/**
 * 流水录入数据
 *
 */
public class AppendAiEventApiService extends AbstractBillWebApiPlugin {

    /**
     * Request parameter keys read by doCustomService; commit is optional, while the other four are
     * required.
     */
    private static final String EVENTCLASS = "eventclass";
    private static final String EVENTNUMBER = "eventnumber";
    private static final String ENTRYNAME = "entryname";
    private static final String ENTRYDATA = "entrydata";
    private static final String COMMIT = "commit";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // 校验事件模型
        String eventclass = (String) params.get(EVENTCLASS);
        if (StringUtils.isEmpty(eventclass)) {
            return ApiResult.fail(ResManager.loadKDString("事件模型不能为空",
                    "AppendAiEventApiService_0", "fi-ai-formplugin", new Object[0]));
        }
        // 校验事件号
        String eventnumber = (String) params.get(EVENTNUMBER);
        if (StringUtils.isEmpty(eventnumber)) {
            return ApiResult.fail(ResManager.loadKDString("事件不能为空",
                    "AppendAiEventApiService_1", "fi-ai-formplugin", new Object[0]));
        }
        // 校验分录名称
        String entryname = (String) params.get(ENTRYNAME);
        if (StringUtils.isEmpty(entryname)) {
            return ApiResult.fail(ResManager.loadKDString("分录编码不能为空",
                    "AppendAiEventApiService_2", "fi-ai-formplugin", new Object[0]));
        }
        // 校验分录数据
        List<Object> dataList = (List<Object>) params.get(ENTRYDATA);
        if (dataList == null || dataList.isEmpty()) {
            return ApiResult.fail(ResManager.loadKDString("分录数据不能为空",
                    "AppendAiEventApiService_3", "fi-ai-formplugin", new Object[0]));
        }

        // 校验事件模型是否存在
        Boolean exsit = QueryServiceHelper.exists("ai_eventclass", new QFilter("number", "=", eventclass).toArray());
        if (!(boolean) exsit) {
            return ApiResult.fail(
                    String.format(ResManager.loadKDString("不存在编码为[%s]的事件模型",
                            "AppendAiEventApiService_4", "fi-ai-formplugin", new Object[0]), eventclass));
        }
        // 校验事件是否存在
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("eventclass.number", "=", eventclass));
        filters.add(new QFilter("number", "=", eventnumber));
        filters.add(new QFilter("status", "!=", '2'));
        // Only events not in status '2' count. The column order matters because the id is later
        // read by position as column 0.
        DynamicObjectCollection dyns =
                QueryServiceHelper.query("ai_event", "id,paging", filters.toArray(new QFilter[0]));
        if (dyns == null || dyns.isEmpty()) {
            return ApiResult.fail(String.format(ResManager.loadKDString("不存在事件模型为[%1$s]且编码为[%2$s]的事件。",
                    "AppendAiEventApiService_5", "fi-ai-formplugin", new Object[0]), eventclass, eventnumber));
        }
        // Every matching event must still have paging uncommit; if any one is already committed,
        // the append is refused.
        for (DynamicObject dyn : dyns) {
            if (!"uncommit".equals(dyn.getString("paging"))) {
                return ApiResult.fail(String.format(ResManager.loadKDString(
                        "事件模型为[%1$s]且编码为[%2$s]的事件不为未提交类型事件，不能追加数据。",
                        "AppendAiEventApiService_6", "fi-ai-formplugin", new Object[0]), eventclass, eventnumber));
            }
        }
        // 校验分录编码是否存在
        DynamicObjectCollection eventclassdyns = QueryServiceHelper.query("ai_eventclass",
                "fieldentryentity.fieldname fieldname", new QFilter("number", "=", eventclass).toArray());
        // Codes of all fields defined on the event class; entryname must be one of them, so a code
        // from another class fails here.
        List<String> fieldNames = new ArrayList<>();
        for (DynamicObject dyn : eventclassdyns) {
            fieldNames.add(dyn.getString("fieldname"));
        }
        if (!fieldNames.contains(entryname)) {
            return ApiResult.fail(String.format(
                    ResManager.loadKDString("不存在编码为[%s]的分录标识", "AppendAiEventApiService_7",
                            "fi-ai-formplugin", new Object[0]), entryname));
        }
        // 校验必录分录必录字段是否录入数据
        String message = entryIsMustInput(eventclass, entryname, params.get(ENTRYDATA));
        if (!StringUtils.isEmpty(message)) {
            return ApiResult.fail(message);
        }
        // 校验分录数据录入的格式信息是否正确
        message = entryFormatValidate(eventclass, entryname, params.get(ENTRYDATA));
        if (!StringUtils.isEmpty(message)) {
            return ApiResult.fail(message);
        }

        // 校验通过，保存数据
        // 创建分录数据对象
        DynamicObject aiEventEnDyn = BusinessDataServiceHelper.newDynamicObject("ai_event_en");
        aiEventEnDyn.set("entryname", entryname);
        // get(0) on the row picks the id column; when several events match, the first one is used.
        aiEventEnDyn.set("eventid", dyns.get(0).get(0));
        // Serialized after validation, so a number field sent as an empty string is stored as
        // null.
        aiEventEnDyn.set("entrydata_tag", SerializationUtils.toJsonString(params.get(ENTRYDATA)));
        // 更新事件的可提交标识
        Object commit = params.get(COMMIT);

        // requiresNew runs both saves in a separate transaction, so the entry row and the paging
        // change succeed or roll back together.
        try (TXHandle t = TX.requiresNew("AppendAiEventApiService.doCustomService")) {
            try {
                SaveServiceHelper.save(new DynamicObject[] {aiEventEnDyn});
                // Boolean.parseBoolean is true only for the text true in any letter case; a
                // missing commit or a value such as 1 leaves the event uncommitted.
                if (commit !=null && Boolean.parseBoolean(commit.toString()) ) {
                    DynamicObject aiEvent = BusinessDataServiceHelper.loadSingle(dyns.get(0).get(0), "ai_event", "id,paging");
                    aiEvent.set("paging", "commit");
                    SaveServiceHelper.save(new DynamicObject[] {aiEvent});
                }
            } catch (Exception ex) {
                //回滚事务，并抛异常
                t.markRollback();
                throw new KDException(ex, BosErrorCode.systemError);
            }
        }
        //如果可提交就推送生成凭证
        if (commit !=null && Boolean.parseBoolean(commit.toString()) ) {
            List<Object> list = new ArrayList<>();
            list.add(aiEventEnDyn.get("eventid"));
            BuildVoucherMqUtil.buildVoucherByMq(list);
        }
        return ApiResult.success(ResManager.loadKDString("数据导入成功",
                "AppendAiEventApiService_8", "fi-ai-formplugin", new Object[0]));
    }

    /**
     * 格式校验-检查数据格式
     * 
     * @param eventclass 事件模型编码
     * @param entryname 分录编码
     * @param object 分录数据
     * @return 提示信息
     */
    @SuppressWarnings("unchecked")
    private String entryFormatValidate(String eventclass, String entryname, Object object) {
        String message = "";
        // 查询对应的分录字段并获取对应的类型
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("number", "=", eventclass));
        filters.add(new QFilter("fieldentryentity.fieldname", "=", entryname));
        // Loads the sub-fields defined under the named entry and maps each field code to its type;
        // a code read twice keeps the last type.
        DynamicObjectCollection dyns = QueryServiceHelper.query("ai_eventclass",
                "fieldentryentity.entryentity.entryfieldname entryfieldname,fieldentryentity.entryentity.entryfieldtype entryfieldtype",
                filters.toArray(new QFilter[0]));
        // entryfieldname=字段编码;entryfieldtype=字段类型
        Map<String, String> map = new HashMap<>();
        for (DynamicObject dyn : dyns) {
            map.put(dyn.getString("entryfieldname"), dyn.getString("entryfieldtype"));
        }

        if (!map.isEmpty()) {
            // 开始校验传过来的分录数据的格式是否都正确
            List<Map<String, Object>> list = (List<Map<String, Object>>) object;
            // count is the 1-based row number used in messages, so a bad value in the third row is
            // reported as row 3.
            int count = 0;
            for (Map<String, Object> datamap : list) {
                count++;
                // Only keys defined on the event class are checked, and extra keys pass through
                // untouched. Absent or null values are skipped here, since required values were
                // checked earlier.
                for (Map.Entry<String, String> entry : map.entrySet()) {// key为字段编码，value为字段类型
                    Object obj = datamap.get(entry.getKey());
                    if (obj != null) {
                        message = getMessage(obj, entry.getValue(), count, entry.getKey());
                        if (!StringUtils.isEmpty(message)) {
                            return message;
                        }
                    }

                    // Runs after getMessage accepted the value: an empty string in a number field
                    // becomes null in the row map itself, e.g. {amount: ""} becomes {amount:
                    // null}.
                    if (obj != null && "".equals(obj.toString()) && "number".equals(entry.getValue())) {
                        datamap.put(entry.getKey(), null);
                    }
                }
            }
        }
        return message;
    }

    /**
     * 获取校验提示
     * 
     * @param obj 校验数据
     * @param format 校验格式数据类型
     * @param m 校验第几条数据
     * @param key 校验字段编码
     * @return 校验提示
     */
    private String getMessage(Object obj, String format, int m, String key) {
        // Returns an empty string when the value fits; a type string not listed here is accepted
        // without any check.
        String message = "";
        switch (format) {
            // Text, base data and event fields must arrive as strings; a JSON number such as 5
            // fails.
            case "txt":
            case "basedata":
            case "event":
                if (!(obj instanceof String)) {
                    message = String.format(ResManager.loadKDString("第[%1$s]条数据的[%2$s]字段数据格式不正确。",
                            "AppendAiEventApiService_9", "fi-ai-formplugin", new Object[0]), m, key);
                }
                break;
            case "number":
                // Numeric objects pass directly. Any other value passes if its text is empty or
                // parses as a double, e.g. "12.5" passes and "abc" fails.
                if (!(obj instanceof BigDecimal) && !(obj instanceof Integer) && !(obj instanceof Double)
                        && !(obj instanceof Long)) {
                    try {
                        if (!StringUtils.isEmpty(obj.toString())) {
                            Double.parseDouble(obj.toString());
                        }
                    } catch (Exception e) {
                        message = String.format(ResManager.loadKDString("第[%1$s]条数据的[%2$s]字段数据格式不正确。",
                                "AppendAiEventApiService_9", "fi-ai-formplugin", new Object[0]), m, key);
                    }
                }
                break;
            case "date":
                // The value is turned into text and parsed with the yyyy-MM-dd pattern. The break
                // in both branches keeps control from falling into the boolean case.
                String dateStr = obj + "";
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    sdf.parse(dateStr);
                    break;
                } catch (ParseException e) {
                    message = String.format(ResManager.loadKDString("第[%1$s]条数据的[%2$s]字段数据格式不正确。",
                            "AppendAiEventApiService_9", "fi-ai-formplugin", new Object[0]), m, key);
                    break;
                }
            case "boolean":
                // Only a real Boolean passes; the text true is rejected.
                if (!(obj instanceof Boolean)) {
                    message = String.format(ResManager.loadKDString("第[%1$s]条数据的[%2$s]字段数据格式不正确。",
                            "AppendAiEventApiService_9", "fi-ai-formplugin", new Object[0]), m, key);
                }
                break;
        }
        return message;
    }

    /**
     * 校验分录下的必录字段是否都录入数据，校验值不能为空，仅校验第一级分录字段是否录入数据
     * 
     * @param eventclass 事件模型编码
     * @param entoryName 分录编码
     * @param object 分录数据
     * @return 提示信息
     */
    @SuppressWarnings("unchecked")
    private String entryIsMustInput(Object eventclass, String entoryName, Object object) {
        // null is returned when the entry has no required sub-fields or every row is complete.
        String message = null;
        //查询必录分录下字段
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("number", "=", eventclass));
        qFilters.add(new QFilter("fieldentryentity.entryentity.entryismustinput", "=", true));
        qFilters.add(new QFilter("fieldentryentity.fieldtype", "=", "entry"));
        // 第一层分录必录
        qFilters.add(new QFilter("fieldentryentity.ismustinput", "=", true));
        qFilters.add(new QFilter("fieldentryentity.fieldname", "=", entoryName));
        // All five filters must hold: the named entry must itself be a required entry field, and
        // only its sub-fields marked required are returned.
        DynamicObjectCollection dyns = QueryServiceHelper.query("ai_eventclass",
            "fieldentryentity.entryentity.entryfieldname entryfieldname", qFilters.toArray(new QFilter[0]));
        if (dyns == null || dyns.isEmpty()) {
            return message;
        }
        //必录字段集合
        Set<String> set = new HashSet<>();
        for (DynamicObject dyn : dyns) {
            set.add(dyn.getString("entryfieldname"));
        }

        //查询传过来的分录数据必录分录下字段是否传值，处理数据格式问题
        List<Map<String, Object>> list = (List<Map<String, Object>>)object;
        // Every row must have every required field, holding a value whose text is not empty. The
        // first gap ends the check, e.g. a row lacking field x, or holding "" for it, yields a
        // message naming x.
        for ( Map<String, Object> map : list) {
            for (String str : set) {
                //校验是否有值
                if (!map.containsKey(str) || map.get(str) == null || "".equals(map.get(str).toString())) {
                    return message = String.format(ResManager.loadKDString("必录字段[%s]没录入值",
                        "AppendAiEventApiService_10", "fi-ai-formplugin", new Object[0]), str);
                }
            }
        }
        return message;
    }
}
