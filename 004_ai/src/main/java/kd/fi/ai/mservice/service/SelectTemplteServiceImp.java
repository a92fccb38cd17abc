/*
 * Works out, for a set of source bills, which voucher templates the user may choose between when
 * generating vouchers. getSelectSource reads the bill's "isselecttemp" switch from ai_dapconfig
 * and passes it to getSelectTemplate. getSelectTemplate loads the bills' valid templates, records
 * every id under "AllTempIDS" and sorts them by book type through addTempId. checkTempId then
 * prunes the "useTemp" list and sets "moreType". clearSelectInfo drops the "useTemp", "moreType"
 * and "selectId" keys when at most one choice is left or manual selection is off. The remaining
 * methods return valid template ids or test templates for the Single union type.
 */
package kd.fi.ai.mservice.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.mservice.service.helper.SelectTemplateUtil;
import kd.fi.ai.service.SelectTemplteService;

/**
 * DAP模板匹配获取工具类。
 */
public class SelectTemplteServiceImp implements SelectTemplteService {

    /**
     * 返回空列表
     * @param entityname
     * @return
     */
    public List<Object> getSelectSource(String entityname) {
        // A new empty list is returned on each call, and the entity name is not read.
        return new ArrayList<Object>();
    }

    /**
     *
     * 根据单据标识获取模板的匹配信息（moreType、useTemp、selectId单据的id）
     *
     * @param entityname 单据标识
     * @param ids   单据信息
     * @return 判断模板匹配信息
     */
    @SuppressWarnings("unused")
    @Override
    public Map<Object, List<Object>> getSelectSource(String entityname,Collection<Object> ids) {
        List<QFilter> qFilters = new ArrayList<>(2);
        // Event bills are configured per event class, so the config row is looked up by the event
        // class of the first bill in ids together with billentity "ai_eventclass". ids must not be
        // empty here, and only its first element is read.
        if ("ai_event".equals(entityname)){
            DynamicObject one = BusinessDataServiceHelper.loadSingle(ids.iterator().next(), "ai_event");
            // If the first event is not found, only the billentity filter applies, so any
            // ai_eventclass config row may match.
            if(one != null){
                qFilters.add(new QFilter("eventclass.id", "=", one.getLong("eventclass.id")));
            }
            qFilters.add(new QFilter("billentity", "=", "ai_eventclass"));
        } else {
            qFilters.add(new QFilter("billentity", "=", entityname));
        }
        DynamicObject config = QueryServiceHelper.queryOne("ai_dapconfig", "isselecttemp", qFilters.toArray(new QFilter[0]));
        // A missing config row counts as manual selection switched off, which makes
        // getSelectTemplate clear the selection keys.
        boolean isselecttemp = config != null && config.getBoolean("isselecttemp");
        return getSelectTemplate(entityname,ids, isselecttemp);
    }

    /**
     * 添加选择模板信息
     * @param typeAndTempId 模板信息
     * @param map 多个模板信息
     * @param load 单据的动态对象
     * @param vchTemplate 单据模板对象
     * @param booktypeEmptyTmpids 帐簿为空的模板id
     */
    private void addTempId(Map<Long, List<Object>> typeAndTempId, Map<Object, List<Object>> map,  DynamicObject load, VCHTemplate vchTemplate, List<Long> booktypeEmptyTmpids) {
        // A template with no book types is kept aside in booktypeEmptyTmpids instead of being
        // placed under a book type. A template with book types is listed under each of them and
        // added once to useTemp.
        List<Long> bookTypeIds = vchTemplate.getBookTypeIds();
        if (bookTypeIds.isEmpty()){
            booktypeEmptyTmpids.add(Long.valueOf(vchTemplate.getId()));
        } else {
            for (Long bookTypeId : bookTypeIds) {
                if (typeAndTempId.get(bookTypeId) != null){
                    typeAndTempId.get(bookTypeId).add(load.get("id"));
                } else {
                    typeAndTempId.put(bookTypeId, new ArrayList<>(Collections.singletonList(load.get("id"))));
                }
            }
            // 1:多类型模板
            map.get("useTemp").add(load.get("id"));
        }
    }

    /**
     *
     * 检查有效模板
     * @param typeAndTempId 每个模板的账簿类型ID
     * @param map 使用模板的信息
     * @param booktypeEmptyTmpids 帐薄为空的模板id
     */
    private void checkTempId(Map<Long, List<Object>> typeAndTempId, Map<Object, List<Object>> map, List<Long> booktypeEmptyTmpids) {
        // 2:多字段模板
        List<Object> tempIds = new ArrayList<>();
        for (Map.Entry<Long, List<Object>> entry : typeAndTempId.entrySet()) {
            // A book type covered by at most one template offers no choice, so its template is
            // taken out of useTemp; this pruning happens only when every template has book types.
            // Example: A on types 1 and 2 and B on type 1 give 1→[A,B] and 2→[A]; A is removed,
            // useTemp becomes [B], and the keys are cleared below.
            if (entry.getValue().size() <= 1 && booktypeEmptyTmpids.isEmpty()){
                tempIds.addAll(entry.getValue());
            }
        }
        map.get("useTemp").removeAll(tempIds);
        // Templates without book types are added back to useTemp, each once and without
        // duplicates.
        for (Long id : booktypeEmptyTmpids) {
            if (!map.get("useTemp").contains(id)){
                map.get("useTemp").add(id);
            }
        }
        // With two or more choices left, moreType holds the ids pruned above, which may be an
        // empty list.
        if (map.get("useTemp").size() > 1){
            map.put("moreType",tempIds);
        }
        // 可选模板不超过一个时，清空选择信息
        if (map.get("useTemp").size() == 1 || map.get("useTemp").isEmpty()){
            clearSelectInfo(map);
        }
    }

    /**
     * 清除选择信息
     * @param map 模板信息
     */
    @Override
    public void clearSelectInfo(Map<Object, List<Object>> map){
        // AllTempIDS is left in place, so callers still see every valid template after the choice
        // keys are gone.
        map.remove("useTemp");
        map.remove("moreType");
        map.remove("selectId");
    }

    /**
     * 过滤有效的凭证模板
     * @param entityname 单据标识
     * @param ids 单据id
     */
    @Override
    public Set<Object> getAllValidTemplateIds(String entityname,Collection<Object> ids) {
        DynamicObject[] vchtemplate = SelectTemplateUtil.getTemplateToList(entityname, ids, "id,fxml");
        // 有有效模板时返回其id集合，否则返回null
        if (vchtemplate != null) {
            return Stream.of(vchtemplate).map(d -> d.get("id")).collect(Collectors.toSet());
        }
        // null, not an empty set, signals that the helper returned no template array.
        return null;
    }

    /**
     * 获取有效模版信息
     * @param entityname
     * @param ids
     * @return
     */
    @Override
    public Map<Object, List<Object>> getSelectSource(String entityname, Collection<Object> ids, Boolean ispreview) {
        return getSelectTemplate(entityname, ids, ispreview);
    }

    /**
     * 获取选择模板
     * @param entityname
     * @param ids
     * @param isselecttemp
     * @return
     */
    private Map<Object, List<Object>> getSelectTemplate(String entityname, Collection<Object> ids, Boolean isselecttemp) {
        // getTemplateToList must return an array here, since its length sizes the lists below.
        DynamicObject[] vchtemplate = SelectTemplateUtil.getTemplateToList(entityname, ids, "id,fxml");
        // selectId is filled with a copy of ids, so later removals from it do not touch the
        // caller's collection.
        Map<Object, List<Object>> map = new HashMap<>();
        // useTemp:可供选择的模板
        map.put("useTemp", new ArrayList<>());
        // 把ids设置为selectid
        map.put("selectId", new ArrayList<>(ids));
        // 使用单据的所有有效模板
        List<Object> allids = new ArrayList<>(vchtemplate.length);
        map.put("AllTempIDS", allids);
        // 账簿类型 -> 模板id
        Map<Long, List<Object>> typeAndTempId = new HashMap<>();
        // 记录账薄为空的模板id
        List<Long> booktypeEmptyTmpids = new ArrayList<>(vchtemplate.length);
        for (DynamicObject load : vchtemplate) {
            allids.add(load.get("id"));
            String toJson = load.getString("fxml");
            VCHTemplate vchTemplate = null;
            try {
                vchTemplate = DapCache.getTemplate(load.getLong("id"), toJson);
                vchTemplate.setId(load.getString("id"));
            } catch (Exception e) {
                // If one template fails to load, the map is returned as built so far. This path
                // skips checkTempId and the isselecttemp check, so useTemp and selectId stay in
                // the map.
                return map;
            }
            addTempId(typeAndTempId, map, load, vchTemplate, booktypeEmptyTmpids);
        }
        checkTempId(typeAndTempId, map, booktypeEmptyTmpids);
        // When manual selection is off, the selection keys are cleared even if several templates
        // remain. In the preview overload the same happens when ispreview is false.
        if (!isselecttemp){
            // 未勾选手工选择，清空选择信息
            clearSelectInfo(map);
        }
        return map;
    }

    /**
     * 是否包含单一类型模板
     * @param ids
     * @return
     */
    @Override
    public Boolean getIsSineleTem(Collection<Object> ids) {
        return isCotainOneToOneTemp(new ArrayList<>(ids));
    }

    /**
     * 是否包含单一合并类型的模板
     *
     * @param list
     * @return
     */
    private boolean isCotainOneToOneTemp(List<Object> list) {
        DynamicObject[] templates = BusinessDataServiceHelper.load("ai_vchtemplate",
                "name,fxml,fxmllang", new QFilter("id", "in", list).toArray());
        for (DynamicObject vchTemplateinfo : templates) {
            String json = vchTemplateinfo.getString("fxml");
            ILocaleValue<String> langJsons = (ILocaleValue<String>) vchTemplateinfo.get("fxmllang");
            VCHTemplate vchTemplate = null;
            vchTemplate = VCHTemplate.deserializeFromString(json, langJsons);
            // Stops at the first template whose union type is Single. Returns false when none
            // match or no template is found for the ids.
            if (vchTemplate.getUnionType() == GLVoucherUnionType.Single) {
                return true;
            }
        }
        return false;
    }
}
