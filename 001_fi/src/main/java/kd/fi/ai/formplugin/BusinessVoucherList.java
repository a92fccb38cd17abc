/*
 * Backs the business voucher (ai_bizvoucher) list. It limits org filters to the ids from
 * DapBuildVoucherCommonUtil.getPermissionOpenOrgList and drops rows created before a per-org date
 * parameter. It swaps in BusinessVoucherListDataProvider, turns the glbillno and sourcebillno
 * hyperlinks into views of the linked GL voucher or source bill, and opens source bills from the
 * unitbusinessbill button. getBizVoucherBill reads the selected primary keys and queries
 * T_AI_BIZVOUCHER on the "ai" route. Both the source-bill button and the delete warning in
 * beforeDoOperation build on its result.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;

/**
 * <p>
 * 自定义列表插件，事件相关插件
 * </p>.
 *
 */
public class BusinessVoucherList extends AbstractListPlugin {
    /**
     * 查询sql.
     */
    private static final String QUERY_SQL =
            "SELECT FID,FSOURCEBILL,FSOURCEBILLID,FGLVOUCHERID FROM T_AI_BIZVOUCHER WHERE ";
    /**
     * 查看原始事件按钮.
     */
    private static final String UNITBUSINESSBILL = "unitbusinessbill";
    /**
     * 删除按钮.
     */
    private static final String BAL_DEL = "delete";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick never receives the unitbusinessbill toolbar key.
        this.addClickListeners(UNITBUSINESSBILL);
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // 获取字段名
        String field = args.getFieldName();
        // Only F7 fields under the org. path are narrowed, to org ids in the permitted list; every
        // other field's F7 keeps its default query.
        if (null != field && field.startsWith("org.")) {
            //获取会计主体
            List<Long> orgIds = DapBuildVoucherCommonUtil.getPermissionOpenOrgList();
            args.addCustomQFilter(new QFilter("id", "in", orgIds));
        }
    }

    public void filterColumnSetFilter(SetFilterEvent args) {
        // 通过字段名判断是否是目标字段
        if ("org.name".equals(args.getFieldName())) {
            // 将过滤条件传递给过滤面板
            List<Long> orgIds = DapBuildVoucherCommonUtil.getPermissionOpenOrgList();
            // The "id in orgIds" filter is added before the emptiness check, so with no permitted
            // orgs the filter is still applied and the user also gets the BusinessVoucherList_0
            // message.
            QFilter filter = new QFilter("id", "in", orgIds);
            args.getQFilters().add(filter);
            if (null == orgIds || orgIds.isEmpty()) {
                getView().showMessage(ResManager.loadKDString("请启用事件库。", "BusinessVoucherList_0", "fi-ai-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Every page of this list is read through the custom provider, which fills glbillno from
        // the GL voucher table.
        args.setListDataProvider(new BusinessVoucherListDataProvider());
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        HyperLinkClickEvent hyperEvt = args.getHyperLinkClickEvent();
        // 获取字段名
        String fieldName = hyperEvt.getFieldName();
        // A switch on a String throws NullPointerException if the field name is null. Both handled
        // cases cancel the default link handling before opening their own form.
        switch (fieldName) {
            case "glbillno":
                BillList list = (BillList) hyperEvt.getSource();
                // 获取选中的单据ID
                Object focusRowPkId = list.getFocusRowPkId();
                //取消默认的链接处理
                args.setCancel(true);
                // Only the glvoucherid property is loaded; its value becomes the pk of the
                // gl_voucher form opened in view status.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(focusRowPkId, "ai_bizvoucher", "glvoucherid");
                // 打开单据界面
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("gl_voucher");
                // 单据ID
                showParameter.setPkId(dynamicObject.get("glvoucherid"));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 单据状态-查看态
                showParameter.setStatus(OperationStatus.VIEW);
                // 显示单据界面
                this.getView().showForm(showParameter);
                break;
            case "sourcebillno":
                BillList listBill = (BillList) hyperEvt.getSource();
                // 获取选中的单据ID
                Object focusRowPkIdBill = listBill.getFocusRowPkId();
                //取消默认的链接处理
                args.setCancel(true);
                DynamicObject dynamicObjectBill = BusinessDataServiceHelper.loadSingle(focusRowPkIdBill, "ai_bizvoucher", "sourcebill, sourcebillid");
                // sourcebill is a reference object, and its number property is used as the form
                // id, with sourcebillid as the pk.
                DynamicObject dynamic = (DynamicObject) dynamicObjectBill.get("sourcebill");
                showBillShowParameter(dynamic.getString("number"), dynamicObjectBill.get("sourcebillid"));
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 获取单据的自定义过滤条件
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : listFilterColumns) {
            // 获取字段标
            CommonFilterColumn commFilter = (CommonFilterColumn) filterColumn;
            String fieldName = commFilter.getFieldName();
            // 如果是会计核算体系字段
            if ("booktype.name".equals(fieldName)) {
                /* 获取自定义字段值列表 */
                List<ComboItem> comboItems = commFilter.getComboItems();
                // 获取默认会计核算体系
                String defBookType = comboItems.get(0).getValue();
                // 给自定义字段设默认值
                commFilter.setDefaultValue(defBookType);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Runs after the base filters are set. The main-org filter value is cast to a List<Long>,
        // and only its first id picks the date. Example: orgs [101, 205] use 101's date, and if it
        // is non-null only rows with createtime at or after it stay. A null date adds no filter.
        if (null != e.getMainOrgQFilter()) {
            List<Long> orgIdList = (List<Long>) e.getMainOrgQFilter().getValue();
            if (null != orgIdList && !orgIdList.isEmpty()) {
                Long orgId = orgIdList.get(0);
                Date bizDate = DapBuildVoucherCommonUtil.getDateBizVoucherSystemParam(orgId);
                if (null != bizDate) {
                    QFilter filter = new QFilter("createtime", ">=", bizDate);
                    e.getQFilters().add(filter);
                }
            }
        }
    }

    /**
     * get F7 字段过滤信息.
     * @param view         view
     * @param fieldName    fieldName
     */
    public List<Long> getCustomFilterIds(IFormView view, String fieldName) {
        // Returns null when the list view has no control filters. Otherwise each filter value
        // whose string form is non-empty is parsed with Long.valueOf, so ["12", "", "7"] gives
        // [12, 7]; a non-numeric value throws NumberFormatException.
        IListView listView = (IListView) view;
        ControlFilters c = listView.getControlFilters();
        if (c == null) {
            return null;
        }
        List<Object> result = c.getFilter(fieldName);
        List<Long> ids = new ArrayList<>(result.size());
        for (Object v : result) {
            if (!"".equals(v.toString())) {
                ids.add(Long.valueOf(v.toString()));
            }
        }
        return ids;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the unitbusinessbill item is handled here; other items keep the base behaviour from
        // super.itemClick.
        switch (itemKey) {
            case UNITBUSINESSBILL:
                shwoUnitBusinessBill();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        switch (key) {
            case BAL_DEL:
                // Gathers the GL voucher ids of the selected rows, then finds every business
                // voucher row that points to each voucher, selected or not. Example: selected row
                // A and unselected row B both have voucher 900, so the map is {900: [A, B]} and
                // the warning appears. Only a message is shown; the operation is not cancelled.
                Map<String, List<Object>> mapBills = getBizVoucherBill();
                List<Object> voucherIds = mapBills.get("voucherId");
                if (null != voucherIds && !voucherIds.isEmpty()) {
                    Map<Long, List<Long>> bizIdMap = getBizIdByglIdList(voucherIds);
                    boolean flag = false;
                    for (List<Long> bizIds : bizIdMap.values()) {
                        if (bizIds.size() > 1) {
                            flag = true;
                        }
                    }
                    if (flag) {
                        getView().showMessage(ResManager.loadKDString("对应的凭证由多个事件生成，删除其中一个会导致其他事件及对应凭证同步删除。"
                                , "BusinessVoucherList_1", "fi-ai-formplugin", new Object[0]));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // After vouchers are generated or deleted, the list is reloaded so the glbillno links are
        // current, and the old selection is dropped.
        if ("bizdeletevoucher".equals(operateKey) || "bizgeneratevoucher".equals(operateKey)) {
            // 刷新列表
            this.reload();
            // 清除列表选择
            this.clearSelection();
        }
    }

    /**
     * 获取凭证券据、源单据.
     */
    public Map<String, List<Object>> getBizVoucherBill() {
        // With no selection, a map with no keys is returned, so callers get null from map.get and
        // must null-check, as both callers do.
        List<Long> billIds = getSelectPrimaryKey();
        Map<String, List<Object>> map = new HashMap<>(billIds.size());
        if (billIds.isEmpty()) {
            return map;
        }
        List<Object> sourcebillIds = new ArrayList<>(billIds.size());
        List<Object> bills = new ArrayList<>(billIds.size());
        List<Object> voucherIds = new ArrayList<>(billIds.size());
        SqlBuilder sqlBuilder = new SqlBuilder();
        // appendIn adds an FID IN condition over the selected keys to the WHERE ending QUERY_SQL.
        sqlBuilder.append(QUERY_SQL).appendIn("FID", new ArrayList(billIds));
        try (DataSet qd = DB.queryDataSet(BusinessVoucherList.class.getName(), DBRoute.of("ai"), sqlBuilder)) {
            Iterator<Row> it = qd.iterator();
            while (it.hasNext()) {
                Row row = it.next();
                bills.add(row.getString("FSOURCEBILL"));
                sourcebillIds.add(row.getLong("FSOURCEBILLID"));
                // Rows with FGLVOUCHERID 0 are left out of voucherId only. sourcebill and
                // sourcebillid stay aligned index by index, but voucherId can be shorter and does
                // not line up with them.
                if (0L != row.getLong("FGLVOUCHERID")) {
                    voucherIds.add(row.getLong("FGLVOUCHERID"));
                }
            }
        }
        map.put("voucherId", voucherIds);
        map.put("sourcebill", bills);
        map.put("sourcebillid", sourcebillIds);
        return map;
    }

    /**
     * 获取凭证ID对应的事件.
     * @param glIds glIds
     */
    private Map<Long, List<Long>> getBizIdByglIdList(List<Object> glIds) {
        // Groups FID by FGLVOUCHERID over every row that references one of the given vouchers; a
        // list longer than one means a shared voucher.
        Map<Long, List<Long>> map = new HashMap<>(glIds.size());
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(QUERY_SQL).appendIn("FGLVOUCHERID", new ArrayList(glIds));
        try (DataSet qd = DB.queryDataSet(BusinessVoucherList.class.getName(), DBRoute.of("ai"), sqlBuilder)) {
            Iterator<Row> it = qd.iterator();
            while (it.hasNext()) {
                Row row = it.next();
                Long glId = row.getLong("FGLVOUCHERID");
                map.computeIfAbsent(glId, key -> new ArrayList<>(10))
                        .add(row.getLong("FID"));
            }
        }
        return map;
    }

    /**
     * 获取勾选数据的主键.
     */
    private List<Long> getSelectPrimaryKey() {
        BillList billList = this.getControl("BillListAp");
        ListSelectedRowCollection selectRows = billList.getSelectedRows();
        List<Long> billIds = new ArrayList<>(selectRows.size());
        for (ListSelectedRow selectedRow : selectRows) {
            // The primary key is unboxed to long, so this expects the list's keys to be Long
            // values.
            long primaryKey = (long) selectedRow.getPrimaryKeyValue();
            billIds.add(primaryKey);
        }
        return billIds;
    }


    /**
     * 查看原始事件.
     */
    private void shwoUnitBusinessBill() {
        Map<String, List<Object>> map = getBizVoucherBill();
        List<Object> bills = map.get("sourcebill");
        List<Object> sourcebillIds = map.get("sourcebillid");
        if (null != sourcebillIds && !sourcebillIds.isEmpty()) {
            // Rows from more than one FSOURCEBILL value stop here with a tip. Example: two rows of
            // the same source bill with ids 5 and 8 reach the list branch and open that form's
            // list restricted to pks 5 and 8, while a single id opens the bill itself.
            if (new HashSet<>(bills).size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择同类业务单据。"
                        , "BusinessVoucherList_3", "fi-ai-formplugin", new Object[0]));
                return;
            }
            if (sourcebillIds.size() == 1) {
                // The raw FSOURCEBILL column value is used directly as the form id.
                this.showBillShowParameter((String) bills.get(0), sourcebillIds.get(0));
            } else if (sourcebillIds.size() > 1) {
                this.showListShowParameter((String) bills.get(0), sourcebillIds);
            }
        } else {
            // Reached when nothing is selected, because getBizVoucherBill then returns no
            // sourcebillid list.
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。"
                    , "BusinessVoucherList_2", "fi-ai-formplugin", new Object[0]));
        }
    }

    private void showBillShowParameter(String formId, Object id) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        // 单据ID
        showParameter.setPkId(id);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 单据状态-查看态
        showParameter.setStatus(OperationStatus.VIEW);
        // 显示单据界面
        this.getView().showForm(showParameter);
    }

    private void showListShowParameter(String formId, List<Object> sourcebillId) {
        // Opens the bill list in view status with both filter panels hidden, limited through link
        // query to the given pk ids.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        for (Object pkid : sourcebillId) {
            showParameter.addLinkQueryPkId(pkid);
        }
        // 显示单据界面
        this.getView().showForm(showParameter);
    }
}
