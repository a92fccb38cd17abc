/*
 * Sets a set of events of one event class to status 2 through a web API. The call is refused when
 * AiEventUtil returns any related record for them. eventids is read as a list of event numbers,
 * and only events currently in status 1 are loaded.
 */
package kd.fi.ai.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ai.event.AiEventUtil;

/**
 * 失效事件
 *
 */
public class DisableAiEventApiSerice extends AbstractBillWebApiPlugin {

    private static final String EVENTCLASS = "eventclass";
    private static final String EVENTIDS = "eventids";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // 校验事件模型
        String eventclass = (String) params.get(EVENTCLASS);
        if (StringUtils.isEmpty(eventclass)) {
            // 事件为空
            return ApiResult.fail(ResManager.loadKDString("事件为空",
                "DisableAiEventApiSerice_0", "fi-ai-formplugin", new Object[0]));
        }
        // 校验事件列表
        List<String> eventIdList = (List<String>) params.get(EVENTIDS);
        if (eventIdList == null || eventIdList.isEmpty()) {
            // 事件号为空
            return ApiResult.fail(ResManager.loadKDString("事件号为空",
                "DisableAiEventApiSerice_1", "fi-ai-formplugin", new Object[0]));
        }
        // 查询事件
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("eventclass.number", "=", eventclass));
        // 事件编码属于传过来的事件号
        qFilters.add(new QFilter("number", "in", eventIdList));
        // 状态为1的事件
        qFilters.add(new QFilter("status", "=", "1"));
        // Numbers that match no event, or whose event is not in status 1, are skipped silently;
        // the call fails only when none match.
        DynamicObject[] eventDyns = BusinessDataServiceHelper.load("ai_event",
            "id,number,status", qFilters.toArray(new QFilter[0]));
        // 如果没找到符合的事件
        if (eventDyns == null || eventDyns.length == 0) {
            // 没有可失效的事件
            return ApiResult.fail(ResManager.loadKDString("没有可失效的事件",
                "DisableAiEventApiSerice_2", "fi-ai-formplugin", new Object[0]));
        }
        // 校验事件是否生成凭证，有生成凭证的事件则失效失败。
        List<Object> ids = new ArrayList<>(eventDyns.length);
        // Maps each loaded id to its number, so the refusal message can name the event through a
        // returned sourcebillid.
        Map<Long, String> map = new HashMap<>(eventDyns.length);
        for (DynamicObject eventDyn : eventDyns) {
            ids.add(eventDyn.getLong("id"));
            // 缓存事件号
            map.put(eventDyn.getLong("id"), eventDyn.getString("number"));
        }
        // 查询事件是否有已生成的凭证
        DynamicObjectCollection daptrackers = AiEventUtil.queryDapRelationByIds(ids);
        // Any returned record blocks the whole batch, and nothing is changed. Only the first
        // record's event number is reported.
        if (daptrackers != null && !daptrackers.isEmpty()) {
            // 事件号为[%s]的事件已生成凭证,不能失效
            return ApiResult.fail(
                String.format(ResManager.loadKDString("事件号为[%s]的事件已生成凭证,不能失效",
                    "DisableAiEventApiSerice_3", "fi-ai-formplugin", new Object[0]),
                    map.get(daptrackers.get(0).getLong("sourcebillid"))));
        }
        // 事件失效
        for (int i = 0; i < eventDyns.length; i++) {
            // All loaded events are changed together and written in one save call.
            eventDyns[i].set("status", 2);
        }
        SaveServiceHelper.save(eventDyns);
        // 失效成功
        return ApiResult.success(ResManager.loadKDString("失效成功",
            "DisableAiEventApiSerice_4", "fi-ai-formplugin", new Object[0]));

    }

}
