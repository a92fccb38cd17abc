/*
 * Runs a voucher-template picker list that lets the user select templates whose book types do not
 * overlap, then returns the chosen template ids to the parent page. On creation the list is
 * restricted to the template ids passed in the "tempId" parameter, and each template's book-type
 * id set is cached. Every row click in listRowClick rebuilds the selection in the page cache under
 * "hasSelectRows", keyed "templateId-rowKey". dealSelectRows and dealData then re-tick the
 * matching rows and record them under "tipcheck". On confirm, the selected primary keys and the
 * source ids are sent back as JSON and the form closes.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.GLVoucherUnionType;

/**
 * description: 选择模板的插件
 * <p>1.获取入参</p>
 * <p>2.将业务单据id对应的凭证模板id和单据体存到一起</p>
 *
 */
public class SelectTemplFormPlugin extends AbstractFormPlugin implements ListRowClickListener{

    /**
     * 全部勾选模板的信息
     */
    private static final String ALLSELECTEDROWINFO = "allSelectedRowInfo";

    /**
     * Besides the list filter that initialize also sets, this hook builds the
     * template-to-book-type cache that listRowClick and dealSelectRows read.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        BillList billList = this.getControl("billlistap");
        String tempids = (String) this.getView().getFormShowParameter().getCustomParam("tempId");
        if (StringUtils.isNotBlank(tempids)) {
            // The "tempId" parameter is a JSON object whose "AllTempIDS" lists the template ids to
            // show and whose "selectId" lists the source document ids.
            Map<Object, List<Object>> ids = SerializationUtils.fromJsonString(tempids, Map.class);
            billList.getClientQueryFilterParameter().getQFilters().add(new QFilter("id", "in", ids.get("AllTempIDS")));
            initIdAndBookTypeids(ids.get("AllTempIDS"));
            // The source ids are kept as JSON so that click can hand them back unchanged as
            // "sourceid".
            this.getPageCache().put("sourcelist", SerializationUtils.toJsonString(ids.get("selectId")));
        }
    }

    /**
     * 初始化模板id及对应的账簿类型id
     * @param list  模板id
     */
    private void initIdAndBookTypeids(List<Object> list) {
        Map<Object,DynamicObject> templateMap =  BusinessDataServiceHelper.loadFromCache(list.toArray(), "ai_vchtemplate");
        // Builds a map from template id (as a string) to the set of its "booktype" base-data ids.
        // A template with no book types maps to an empty set.
        Map<String,Set<Long>> map = new HashMap<>(list.size());
        for (DynamicObject template : templateMap.values()){
            DynamicObjectCollection dyns = template.getDynamicObjectCollection("booktype");
            Set<Long> keys = new HashSet<>(16);
            for (DynamicObject dyn : dyns){
                keys.add(dyn.getLong("fbasedataid_id"));
            }
            map.put(template.getString("id"),keys);
        }
        // The map is stored Base64-serialized so that listRowClick can restore the Set values
        // exactly.
        this.getPageCache().put(ALLSELECTEDROWINFO, SerializationUtils.serializeToBase64(map));
    }

    /**
     * Sets the same list filter and "sourcelist" cache as afterCreateNewData, but does not build
     * the book-type map.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl("billlistap");
        String tempids = (String) this.getView().getFormShowParameter().getCustomParam("tempId");
        if (StringUtils.isNotBlank(tempids)) {
            Map<Object, List<Object>> ids = SerializationUtils.fromJsonString(tempids, Map.class);
            billList.getClientQueryFilterParameter().getQFilters().add(new QFilter("id", "in", ids.get("AllTempIDS")));
            this.getPageCache().put("sourcelist", SerializationUtils.toJsonString(ids.get("selectId")));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("affirm");
        super.registerListener(e);
        BillList billList = this.getControl("billlistap");
        // Registers this plugin so that every row tick or untick reaches listRowClick.
        billList.addListRowClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    /**
     * Only the "affirm" button is handled; other clicks just reach the base class.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        if ("affirm".equalsIgnoreCase(key)) {
            BillList list = this.getControl("billlistap");
            String tempids = (String) this.getView().getFormShowParameter().getCustomParam("tempId");
            String entityname = (String) this.getView().getFormShowParameter().getCustomParam("entityname");
            String operationKey = (String) this.getView().getFormShowParameter().getCustomParam("operationKey");
            String sourcelist = this.getPageCache().get("sourcelist");
            // This map assumes "tempId" is present; it is the same JSON read at creation.
            Map<Object, List<Object>> ids = SerializationUtils.fromJsonString(tempids, Map.class);
            Map<Object, List<Object>> selectTpl = new HashMap<>();
            selectTpl.put("useTemp", new ArrayList<>());
            // Collects the primary key of every ticked row into "useTemp", whatever the order or
            // count.
            for (ListSelectedRow row : list.getSelectedRows()) {
                selectTpl.get("useTemp").add(row.getPrimaryKeyValue());
            }
            List<Object> selectIds = ids.get("selectId");
            // Previewing several source documents is refused when any chosen template is
            // one-to-one. The exception is a caller that supplied an "operationKey" parameter.
            if (selectIds.size() > 1 && isCotainOneToOneTemp(selectTpl.get("useTemp")) && !this.getView().getFormShowParameter().getCustomParams().containsKey("operationKey")) {
                this.getView().showTipNotification(ResManager.loadKDString("一对一的凭证模板不支持多张单据预览", "SelectTemplFormPlugin_0", "fi-ai-formplugin", new Object[0]));
                return;
            }
            String parentPageId = (String) this.getView().getFormShowParameter().getCustomParam("pageId");
            Map<String, String> map = new HashMap<>();
            map.put("pageId", parentPageId);
            map.put("operationKey", operationKey);
            map.put("entityname", entityname);
            // The parent receives "souandtemp" as JSON of {"useTemp":[ids]} and "sourceid" as the
            // cached JSON id list.
            map.put("souandtemp", SerializationUtils.toJsonString(selectTpl));
            map.put("sourceid", sourcelist);
            this.getView().returnDataToParent(SerializationUtils.toJsonString(map));
            this.getView().close();
        }
    }

    private boolean isCotainOneToOneTemp(List<Object> list) {
        // Loads each chosen template and rebuilds its VCHTemplate from the "fxml" text and its
        // localized "fxmllang". It returns true at the first template whose union type is Single,
        // and false for an empty list.
        DynamicObject[] dynamicObjects =  BusinessDataServiceHelper.load("ai_vchtemplate","name,fxml,fxmllang",new QFilter("id","in",list).toArray());
        for(DynamicObject vchTemplateinfo:dynamicObjects){
            String json = vchTemplateinfo.getString("fxml");
            ILocaleValue<String> langJsons = (ILocaleValue<String>) vchTemplateinfo.get("fxmllang");
            VCHTemplate vchTemplate = null;
            vchTemplate = VCHTemplate.deserializeFromString(json, langJsons);
            if (vchTemplate.getUnionType() == GLVoucherUnionType.Single) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListRowClickListener.super.listRowClick(evt);
        BillList billList = this.getControl("billlistap");
        // The per-template book-type sets cached by initIdAndBookTypeids. If nothing was cached,
        // the map stays empty.
        String allSelectedStr = getPageCache().get(ALLSELECTEDROWINFO);
        Map<String,Set<Long>> allSelectedRowInfo = new HashMap<>();
        if(!StringUtils.isEmpty(allSelectedStr)){
            allSelectedRowInfo = (Map<String,Set<Long>>) SerializationUtils.deSerializeFromBase64(allSelectedStr);
        }
        ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
        // With no current row, the cached selection is dropped so the next click starts fresh.
        if(selectedRow==null){
            getPageCache().remove("hasSelectRows");
            getPageCache().remove("tipcheck");
            return;
        }
        Long srowId  = Long.parseLong(selectedRow.getPrimaryKeyValue()+"");
        int rowKey = selectedRow.getRowKey();
        // A selection entry key joins template id and list row key, e.g. template 1001 on row 3
        // gives "1001-3".
        String key = srowId + "-" + rowKey;
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        int [] rowKeys = selectedRows.getRowKeys();
        String tc = this.getPageCache().get("tipcheck");
        // "tipcheck" holds the row keys that dealData last ticked. If the current ticked rows
        // equal them, the event only echoes that programmatic selection and is ignored. Note that
        // Arrays.sort reorders rowKeys in place.
        if(tc!=null){
            int [] tipcheck = SerializationUtils.fromJsonString(tc,int[].class);
            Arrays.sort(rowKeys);
            Arrays.sort(tipcheck);
            if(Arrays.equals(rowKeys,tipcheck)){
                return;
            }
        }
        Map<String,Set<Long>> selectRows = new HashMap<>();
        String hsr = this.getPageCache().get("hasSelectRows");
        if(hsr!=null){
            // Restored from JSON, so each value here is a list of numbers, not a HashSet.
            selectRows = SerializationUtils.fromJsonString(hsr,Map.class);
        }

        // 全选的情况
        if(Objects.equals(billList.getSelectedRows().size(),billList.getCurrentListAllRowCollection().size()) &&  billList.getSelectedRows().size() != 1){
            // "Select all" is reduced to the previously cached entries plus the clicked row, after
            // dropping those that clash with it. The result is neither the whole list nor the
            // cached state unchanged.
            Map<String,Set<Long>> afterDealSelectRows =  dealSelectRows(selectRows, key, allSelectedRowInfo);
            dealData(afterDealSelectRows, billList);
            return;
        }

        // The clicked key is already cached, so this is an untick. The cached entry whose row key
        // no longer appears among the ticked rows is removed. If several are missing, the last one
        // met wins. If none is, the empty key removes nothing.
        if(selectRows.containsKey(key)){
            //反勾选
            String rkey = "";
            for(String v : selectRows.keySet()){
                String[] split = v.split("-");
                int ccc = Integer.parseInt(split[1]);
                boolean found = false;
                for(int c:rowKeys){
                    if(Objects.equals(ccc,c)){
                        found = true;
                    }
                }
                if(!found){
                    rkey = v;
                }
            }
            selectRows.remove(rkey);
            dealData(selectRows,billList);
            return;
        }

        // Reads the clicked template's book-type ids afresh rather than from the page cache.
        DynamicObject type = BusinessDataServiceHelper.loadSingleFromCache(srowId, "ai_vchtemplate");
        DynamicObjectCollection dyns = type.getDynamicObjectCollection("booktype");
        Set<Long> keys = new HashSet<>(16);
        for (DynamicObject dyn : dyns){
            keys.add(dyn.getLong("fbasedataid_id"));
        }

        // A template without book types replaces the whole selection with itself alone.
        if(keys.isEmpty()){
            //空的直接放入
            selectRows.clear();
            selectRows.put(key,keys);
        }else{
            List<String> removeKey = new ArrayList<>(selectRows.size());
            //尚无已选数据时直接放入
            if(selectRows.isEmpty()){
                selectRows.put(srowId + "-" + rowKey,keys);
                this.getPageCache().put("hasSelectRows",SerializationUtils.toJsonString(selectRows));
                return;
            }
            //根据和所有模板的交集判断需要清除的数据
            for (Map.Entry<String, Set<Long>> sr : selectRows.entrySet()){
                // Entries sharing any book type with the clicked template are marked for removal,
                // e.g. clicked {1,2} against cached {2,5} removes that entry.
                List<Long> value = (List<Long>) sr.getValue();
                Boolean ishave  = false;
                for(Long k : keys){
                    if(value.contains(k)){
                        ishave = true;
                    }
                }
                if(ishave){
                    removeKey.add(sr.getKey());
                    continue;
                }

                String key0 = sr.getKey();
                String[] split = key0.split("-");
            }
            //删除不符合要求的
            for(String rkey : removeKey){
                selectRows.remove(rkey);
            }

            //放入目标数据
            selectRows.put(key,keys);
        }

        // Filters once more against the cached book-type map and applies the result to the list.
        Map<String,Set<Long>> afterDealSelectRows =  dealSelectRows(selectRows, key, allSelectedRowInfo);
        dealData(afterDealSelectRows, billList);
    }

    /**
     * 处理要选择的数据，以当前所选数据为准，所有的
     * 都得与当前单据符合，数据不对就去掉重新选择
     * @param selectRows          当前已选的数据
     * @param key                 当前单据信息
     * @param allSelectedRowInfo  所有单据的选择信息
     * @return                    最终选中的数据
     */
    private Map<String, Set<Long>> dealSelectRows(Map<String, Set<Long>> selectRows, String key, Map<String, Set<Long>> allSelectedRowInfo) {
        // With A = {1,2} as the current template and cached B = {2}, C = {3}, D = {}, the result
        // is {C, A}. B overlaps A, and D is dropped because its set is empty.
        Map<String, Set<Long>> map = new HashMap<>();
        String templateId = key.split("\\-")[0];
        Set<Long> currentSet = allSelectedRowInfo.get(templateId);
        // When the current template has no book types, only its own entry survives.
        if(!currentSet.isEmpty()){
            for (Map.Entry<String,Set<Long>> entry : selectRows.entrySet()){
                Set<Long> tempSet = new HashSet<>(entry.getValue());
                if(!tempSet.isEmpty()){
                    tempSet.retainAll(currentSet);
                    if(tempSet.isEmpty()){
                        // Copies are stored so that later changes cannot alias the cached sets.
                        map.put(entry.getKey(),new HashSet<>(entry.getValue()));
                    }
                }
            }
        }
        // The current entry is always added last, using the cached set rather than the caller's.
        map.put(key,currentSet);
        return map;
    }

    /**
     * 缓存已选数据并在列表中勾选对应行
     *
     * @param selectRows
     * @param billList
     */
    private void dealData(Map<String, Set<Long>> selectRows, BillList billList) {
        // The selection is cached as JSON, so its sets come back as lists on the next click.
        this.getPageCache().put("hasSelectRows", SerializationUtils.toJsonString(selectRows));
        int [] rows  = new int[selectRows.size()];
        int index = 0;
        for(String i : selectRows.keySet()){
            String[] split = i.split("-");
            // The row key is the part after the hyphen, e.g. "1001-3" gives row 3.
            rows[index++] = Integer.parseInt(split[1]);
        }
        billList.selectRows(rows);
        // Recording exactly the rows ticked here lets listRowClick skip the click event caused by
        // this programmatic selection.
        this.getPageCache().put("tipcheck",SerializationUtils.toJsonString(rows));
    }
}
