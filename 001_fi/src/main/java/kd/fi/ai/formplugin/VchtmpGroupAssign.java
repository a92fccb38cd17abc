/*
 * Lets a user assign an event group or an application, created under one organization, to other
 * organizations, or take such assignments back, by saving or deleting rows of the
 * "ai_eventgroup_assign" entity. The form's custom parameters drive every step: "query" picks
 * assign mode or query/unassign mode, "entityNumber" tells whether "ids" holds event-group or
 * application ids, and "createOrgId" names the creating organization. getOrgIds works out the
 * organizations that belong to the current mode, and updateList, search and RemoveClick each limit
 * the "billlistap" organization list to them. Row clicks copy the list selection into the
 * "f7selectedlistap" panel, and the two buttons read that selection to save or delete assignment
 * rows.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 凭证组件参数设置界面-分配
 */
public class VchtmpGroupAssign extends AbstractFormPlugin implements ListRowClickListener, SearchEnterListener, F7SelectedListRemoveListener {
    public static final String BD_ORG = "org";
    // 基础资料-控制类型
    private String ctrlType = "1";
    //事件组事件
    public static final String EVENT_GROUP = "eventgroup";
    //应用
    public static final String APP = "app";
    //应用
    public static final String appNode = "bos_devportal_bizapp";
    //事件组
    public static final String eventNode = "ai_eventgroup";
    //数据创建组织字段
    public static final String CREATE_ORG = "createorg";
    //数据使用组织字段
    public static final String USE_ORG = "useorg";


    @Override
    public void afterCreateNewData(EventObject e) {
        // The cast unboxes the "query" parameter, so the form must be opened with it set; a
        // missing value makes this line throw a NullPointerException.
        boolean isQuery = (boolean) this.getView().getFormShowParameter().getCustomParam("query");
        if (isQuery) {
            //如果是查询按钮
            this.getView().setVisible(false, new String[]{"btnok"});
            this.getView().setVisible(true, new String[]{"btnunassign"});
        } else {
            //如果是分配按钮
            this.getView().setVisible(true, new String[]{"btnok"});
            this.getView().setVisible(false, new String[]{"btnunassign"});
        }

        // Runs after the button visibility is set, so the list is filtered to the organizations of
        // the chosen mode before the user sees it.
        updateList();
    }

    /**
     * Accepts the parameter as an Integer (widened to long) or a Long; any other type, or no
     * value, returns null, and that null then flows into every createorg filter and saved row.
     */
    public Long getCreateOrg() {
        Long createOrgId = null;
        if (this.getView().getFormShowParameter().getCustomParam("createOrgId") instanceof Integer) {
            createOrgId = ((Integer) this.getView().getFormShowParameter().getCustomParam("createOrgId")).longValue();
        } else if (this.getView().getFormShowParameter().getCustomParam("createOrgId") instanceof Long) {
            createOrgId = (Long) this.getView().getFormShowParameter().getCustomParam("createOrgId");
        }

        return createOrgId;
    }

    /**
     * 根据实体来判断是应用和事件组
     *
     * @return 是否为事件组
     */
    private  boolean isEvent() {
        // The entity number must be present because equals is called on it; any value other than
        // appNode, not only eventNode, is treated as an event group.
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
        if (entityNumber.equals(appNode)) {
            return false;
        }
        return true;
    }

    /**
     * In query mode it returns the useorg values of existing assignment rows for the first data id
     * and the creating org; in assign mode it asks BaseDataServiceHelper for the organizations the
     * creating org may assign to.
     */
    private List<Long> getOrgIds() {
        boolean isQuery = (boolean) this.getView().getFormShowParameter().getCustomParam("query");
        List<Long> ids = null;
        List<Long> groupDataIDs = null;
        List<String> appDataIDs = null;
        if (isQuery) {
            QFilter dataIdF = null;
            if (!isEvent()) {
                // Application ids are strings and event-group ids are longs, so the list is cast
                // according to isEvent; only the first element is used, and an empty list throws.
                appDataIDs = (List<String>) this.getView().getFormShowParameter().getCustomParam("ids");
                dataIdF = new QFilter(APP, "=", appDataIDs.get(0));
            } else {
                groupDataIDs = (List<Long>) this.getView().getFormShowParameter().getCustomParam("ids");
                dataIdF = new QFilter(EVENT_GROUP, "=", groupDataIDs.get(0));
            }

            //如果是查询按钮, 查询出当前数据的已分配组织id
            QFilter createOrg = new QFilter(CREATE_ORG, "=", getCreateOrg());
            DynamicObjectCollection orgs = QueryServiceHelper.query("ai_eventgroup_assign",
                    USE_ORG, new QFilter[]{dataIdF, createOrg});
            ids = new ArrayList<>();
            for (DynamicObject orgid : orgs) {
                ids.add(orgid.getLong(USE_ORG));
            }

        } else {

            ids = BaseDataServiceHelper.getAssignDesOrgs(this.getCreateOrg(), this.ctrlType, 10L);

        }

        return ids;
    }


    /**
     * Each call appends a fresh id filter to the list's filter parameter instead of replacing the
     * old one, then clears both the list selection and the selected panel so the two stay in step.
     */
    public void updateList() {
        List<Long> ids = getOrgIds();
        BillList billList = (BillList) this.getControl("billlistap");
        QFilter filterId = new QFilter("id", "in", ids);
        billList.getFilterParameter().getQFilters().add(filterId);

        F7SelectedList f7SelectedList = (F7SelectedList) this.getControl("f7selectedlistap");

        billList.clearSelection();
        f7SelectedList.removeAllItems();

    }

    @Override
    public void registerListener(EventObject e) {
        Search search = (Search) this.getControl("searchap");
        search.addEnterListener(this);
        BillList billList = (BillList) this.getControl("billlistap");
        billList.addListRowClickListener(this);

        F7SelectedList f7SelectedList = (F7SelectedList) this.getControl("f7selectedlistap");
        f7SelectedList.addF7SelectedListRemoveListener(this);

        this.addClickListeners("btnok", "btnunassign");
    }

    /**
     * Without search fields only the id filter applies; otherwise each searched field gets a like
     * filter, they are OR-ed together and AND-ed with the id filter. Example: fields [name,
     * number] and text "ab" give id in ids AND (name like '%ab%' OR number like '%ab%').
     */
    @Override
    public void search(SearchEnterEvent event) {
        List<Long> ids = getOrgIds();
        BillList billList = (BillList) this.getControl("billlistap");

        List<Map<String, Object>> searchFields = event.getSearchFields();

        QFilter idFilter = new QFilter("id", "in", ids);
        if (searchFields == null) {
            billList.setFilter(idFilter);

        } else {
            // 多字段可以组合搜索 --获取字段集合
            List<String> filedList = (List<String>) searchFields.get(0).get("fieldName");
            // 搜索的值
            List<String> text = (List<String>) searchFields.get(0).get("value");

            String filelistStr = SerializationUtils.toJsonString(filedList);
            this.getPageCache().put("filedList", filelistStr);
            this.getPageCache().put("searchfiled", text.get(0));
            // Only the first search value is used, and it is matched against every field.
            QFilter orFilter = new QFilter(filedList.get(0), "like", '%' + text.get(0) + '%');
            for (int i = 1; i < filedList.size(); i++) {
                QFilter filter = new QFilter(filedList.get(i), "like", '%' + text.get(0) + '%');
                orFilter = QFilter.or(orFilter, filter);
            }
            // 设置过滤条件
            billList.setFilter(idFilter.and(orFilter));
        }

        billList.refresh();
    }

    @Override
    public void listRowClick(ListRowClickEvent event) {
        // The panel is rebuilt from the whole selection on every click, not just the clicked row,
        // so it always mirrors the current selection.
        ListSelectedRowCollection col = event.getListSelectedRowCollection();

        F7SelectedList f7SelectedList = (F7SelectedList) this.getControl("f7selectedlistap");

        f7SelectedList.removeAllItems();
        List<ValueTextItem> items = new ArrayList<>();
        Iterator rowIterator = col.iterator();
        while (rowIterator.hasNext()) {
            ListSelectedRow row = (ListSelectedRow) rowIterator.next();
            // The item value is the primary key as a string; RemoveClick parses it back to a long
            // to find the row.
            ValueTextItem item = new ValueTextItem(String.valueOf(row.getPrimaryKeyValue()), row.getName());
            items.add(item);
        }

        f7SelectedList.addItems(items);
        this.getView().updateView("f7selectedlistap");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals("btnok")) {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection col = billList.getSelectedRows();
            // An empty selection stops here with a tip and writes nothing.
            if (col.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的组织", "VchtmpGroupAssign_0", "fi-ai-formplugin"));
                return;
            }

            List<Long> orgIDs = new ArrayList<>();
            Iterator rowIterator = col.iterator();
            while (rowIterator.hasNext()) {
                ListSelectedRow row = (ListSelectedRow) rowIterator.next();
                // The cast requires the list's primary keys to be Long values.
                orgIDs.add((Long) row.getPrimaryKeyValue());
            }
            List<Long> groupIds = null;
            List<String> appIds = null;

            QFilter dataF = null;
            if (isEvent()) {
                groupIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("ids");
                dataF = new QFilter("eventgroup", "=", groupIds.get(0));
            } else {
                appIds = (List<String>) this.getView().getFormShowParameter().getCustomParam("ids");
                dataF = new QFilter("app", "=", appIds.get(0));
            }

            //过滤掉已分配组织
            QFilter creatOrgF = new QFilter("createorg", "=", getCreateOrg());
            QFilter useOrgF = new QFilter("useorg", "in", orgIDs);
            DynamicObjectCollection asigns = QueryServiceHelper.query("ai_eventgroup_assign",
                    "useorg", new QFilter[]{dataF, creatOrgF, useOrgF});
            for (DynamicObject dyn : asigns) {
                // The call binds to remove(Object), so ids are dropped by value, not by index.
                // Example: selected [101, 102, 103] with 102 already assigned leaves [101, 103],
                // and two rows are saved.
                orgIDs.remove(dyn.getLong("useorg"));
            }

            //批量插入数据
            DynamicObject[] dyns = new DynamicObject[orgIDs.size()];
            for (int i = 0; i < orgIDs.size(); i++) {
                DynamicObject dd = new DynamicObject(MetadataServiceHelper.getDataEntityType("ai_eventgroup_assign"));
                // Event-group rows store an empty app and application rows store eventgroup 0, so
                // each row carries exactly one real key.
                if (isEvent()) {
                    if (groupIds != null) {
                        dd.set("eventgroup", groupIds.get(0));
                    }
                    dd.set("app", "");
                } else {
                    if (appIds != null) {
                        dd.set("app", appIds.get(0));
                    }
                    dd.set("eventgroup", 0L);
                }
                dd.set("createorg", getCreateOrg());
                dd.set("useorg", orgIDs.get(i));
                dyns[i] = dd;
            }
            // The array is never null here; it is empty when every selected organization was
            // already assigned.
            if (dyns == null || dyns.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("数据已分配，无需重复分配", "VchtmpGroupAssign_1", "fi-ai-formplugin"));
                return;
            }

            // Success is judged only by the save returning a non-empty array.
            Object[] save = SaveServiceHelper.save(MetadataServiceHelper.getDataEntityType("ai_eventgroup_assign"), dyns);
            if (save != null && save.length > 0) {
                this.getView().showSuccessNotification(ResManager.loadKDString("分配成功", "VchtmpGroupAssign_2", "fi-ai-formplugin"));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("分配失败", "VchtmpGroupAssign_3", "fi-ai-formplugin"));
            }

        } else if (key.equals("btnunassign")) {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection col = billList.getSelectedRows();
            if (col.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要取消分配的组织", "VchtmpGroupAssign_4", "fi-ai-formplugin"));
                return;
            }

            List<Long> orgIDs = new ArrayList<>();
            Iterator rowIterator = col.iterator();
            while (rowIterator.hasNext()) {
                ListSelectedRow row = (ListSelectedRow) rowIterator.next();
                orgIDs.add((Long) row.getPrimaryKeyValue());
            }

            QFilter dataF = null;
            if (isEvent()) {
                List<Long> dataIDs = (List<Long>) this.getView().getFormShowParameter().getCustomParam("ids");
                dataF = new QFilter("eventgroup", "=", dataIDs.get(0));
            } else {
                List<String> dataIDs = (List<String>) this.getView().getFormShowParameter().getCustomParam("ids");
                dataF = new QFilter("app", "=", dataIDs.get(0));
            }

            //删除所选组织的分配记录
            QFilter creatOrgF = new QFilter("createorg", "=", getCreateOrg());
            QFilter useOrgF = new QFilter("useorg", "in", orgIDs);
            // A count of zero means no row matched, for example when the selected organizations
            // hold no assignment for this data.
            int delete = DeleteServiceHelper.delete("ai_eventgroup_assign", new QFilter[]{dataF, creatOrgF, useOrgF});
            if (delete > 0) {
                this.getView().showSuccessNotification(ResManager.loadKDString("取消分配成功", "VchtmpGroupAssign_5", "fi-ai-formplugin"));
                // Both branches reload the list so it again shows only the organizations still
                // assigned.
                updateList();
                this.getView().updateView("billlistap");
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("取消分配失败", "VchtmpGroupAssign_6", "fi-ai-formplugin"));
                updateList();
                this.getView().updateView("billlistap");
            }


        }
    }

    /**
     * Handles removal of one item from the selected panel; the event parameter is that item's
     * value, the primary key string set in listRowClick, and a null parameter does nothing.
     */
    @Override
    public void RemoveClick(F7SelectedListRemoveEvent event) {
        String param = (String) event.getParam();
        if (param == null) {
            return;
        }

        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Iterator rowIterator = selectedRows.iterator();
        while (rowIterator.hasNext()) {
            ListSelectedRow row = (ListSelectedRow) rowIterator.next();
            // Long.parseLong throws if the value is not numeric; the row key must also be a Long
            // for the cast.
            if (((Long) row.getPrimaryKeyValue()).longValue() == Long.parseLong(param)) {
                selectedRows.remove(row);
                // The loop stops right after the removal, so the iterator is not advanced over the
                // changed collection and only the first matching row is dropped.
                break;
            }
        }

        List<Long> orgIds = getOrgIds();
        // The id filter is appended again before the selection is restored, as in updateList.
        billList.getFilterParameter().getQFilters().add(new QFilter("id", "in", orgIds));

        // An emptied selection is cleared outright; otherwise the remaining rows are put back as
        // the list's selection.
        if (selectedRows.size() == 0) {
            billList.clearSelection();
        } else {
            billList.restoreSelection(selectedRows);
        }

    }
}
