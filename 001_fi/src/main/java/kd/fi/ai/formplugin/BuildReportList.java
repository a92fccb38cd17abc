/*
 * Backs the list of voucher build reports. It narrows source-bill lookups and the source-bill name
 * filter to entities flagged with `voucher`, and marks the voucher number and source bill number
 * columns as hyperlinks. A hyperlink click is matched to a selected row, that row's report is
 * loaded, and the linked GL voucher, source bill, report or voucher template is opened. Opening a
 * voucher or source bill first runs a view-permission check through `getTipMsg`, and an error is
 * raised when the user has no right.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.formplugin.dao.BuildReportReader;
import kd.fi.ai.formplugin.dao.GlVoucherReader;
import kd.fi.ai.util.ContextUtil;
import kd.fi.ai.util.TraceSingleVoucherUtil;

public class BuildReportList extends AbstractListPlugin {

    private Log logger = LogFactory.getLog(BuildReportList.class);

    private static final String FormKey_GLVOUCHER = "gl_voucher";
    private static final String Key_glVoucherNo = "glvoucherno";

    @Override
    public void initialize() {
        super.initialize();
        // "filtercontainerap" must be a filter container on this list form; the listener added
        // below fires before each F7 lookup the filter panel opens.
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        // 源单F7只显示可生成凭证的实体
        filterContainer.addBeforeF7SelectListener(new BeforeFilterF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeFilterF7SelectEvent e) {
                String field = e.getFieldName();
                // Any filter field under the `sourcebill` reference gets an extra condition, so
                // its lookup offers only entities whose `voucher` flag is true.
                if (field.startsWith("sourcebill.")) {
                    e.getQfilters().add(new QFilter("voucher", QCP.equals, Boolean.TRUE));
                }
            }
        });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("check".equals(itemKey)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ai_checkdata");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setParentPageId(this.getView().getPageId());
            this.getView().showForm(showParameter);
        }

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Each common filter column is cast to `CommonFilterColumn`, so every entry in this list
        // must be of that type.
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn listFilter : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
            String fieldName = commFilter.getFieldName();
            switch (fieldName) {
                case "sourcebill.name":

                    // Loads every entity object with `voucher` = true; each becomes a combo item
                    // whose value is the entity's primary key as text and whose caption is its
                    // name.
                    DynamicObject[] ens = BusinessDataServiceHelper.load("bos_entityobject", "id,name",
                            new QFilter[] {new QFilter("voucher", QCP.equals, Boolean.TRUE)});
                    List<ComboItem> enList = new ArrayList<>(ens.length);
                    for (DynamicObject en : ens) {
                        ComboItem c = new ComboItem();
                        c.setValue(en.getPkValue().toString());
                        c.setCaption(new LocaleString(en.getString("name")));
                        enList.add(c);
                    }
                    commFilter.setComboItems(enList);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listcontrol = args.getListColumns();
        for (int i = 0; i < listcontrol.size(); i++) {
            IListColumn listcolumn = listcontrol.get(i);
            String key = listcolumn.getListFieldKey();
            // Only these two columns are turned into links here; `billListHyperLinkClick` also
            // handles `createtime` and `vchtemplate_name`.
            if ("glvoucherno".equals(key) || "sourcebillno".equals(key)) {
                listcolumn.setHyperlink(true);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        try {
            // Cancelling the default link action leaves the branches below to decide which form to
            // open.
            args.setCancel(true);
            HyperLinkClickEvent linkClivkEvent = args.getHyperLinkClickEvent();
            String fileldName = linkClivkEvent.getFieldName();
            if ("glvoucherno".equals(fileldName)) {
                IFormView view = this.getView();
                // The clicked row is looked up among the list's selected rows, so a click with
                // nothing selected only shows a prompt.
                ListSelectedRowCollection selectedRows = ((BillList)view.getControl("billlistap")).getSelectedRows();
                if (selectedRows.size() == 0) {
                    view.showMessage(ResManager.loadKDString("请选择凭证报告！", "BuildReportList_0", "fi-ai-formplugin"));
                    return;
                }
                int rowIndex = linkClivkEvent.getRowIndex();
                // Returns null when the clicked row is not among the selected rows; that case and
                // a zero id both lead to the "no such record" message.
                Long pkValue = this.getSelectRowId(selectedRows, rowIndex);
                if (null != pkValue && pkValue != 0) {
                    DynamicObject loadBuildReport = BuildReportReader.loadBuildReportById(pkValue);
                    if (null == loadBuildReport) {
                        throw new KDBizException(ResManager.loadKDString("读取凭证报告出错。", "BuildReportList_2", "fi-ai-formplugin"));
                    }
                    // The report's `glvoucher` id must still point to an existing voucher before
                    // `showBillFormEditForm` opens it as a `gl_voucher`.
                    boolean isExist = GlVoucherReader.isExist(loadBuildReport.getLong("glvoucher"));
                    if (!isExist) {
                        throw new KDBizException(ResManager.loadKDString("凭证已经不存在。", "BuildReportList_3", "fi-ai-formplugin"));
                    }
                    this.showBillFormEditForm(loadBuildReport.getLong("glvoucher"), FormKey_GLVOUCHER);
                    return;
                } else {
                    view.showMessage(ResManager.loadKDString("凭证报告中无此条记录！", "BuildReportList_1", "fi-ai-formplugin"));
                    return;
                }
            } else if ("sourcebillno".equals(fileldName)) {
                IFormView view = this.getView();
                ListSelectedRowCollection selectedRows = ((BillList)view.getControl("billlistap")).getSelectedRows();
                if (selectedRows.size() == 0) {
                    view.showMessage(ResManager.loadKDString("请选择凭证报告！", "BuildReportList_0", "fi-ai-formplugin"));
                    return;
                }
                int rowIndex = linkClivkEvent.getRowIndex();
                Long pkValue = this.getSelectRowId(selectedRows, rowIndex);
                if (null != pkValue && pkValue != 0) {
                    DynamicObject loadBuildReport = BuildReportReader.loadBuildReportById(pkValue);
                    if (null == loadBuildReport) {
                        throw new KDBizException(ResManager.loadKDString("读取凭证报告出错", "BuildReportList_2", "fi-ai-formplugin"));                    }
                    // The source bill is opened with the report's `fsourcebillid` as the key and
                    // the source entity's `number` as the form id.
                    this.showBillFormEditForm(loadBuildReport.getLong("fsourcebillid"), loadBuildReport.getString("sourcebill.number"));
                    return;
                } else {
                    view.showMessage(ResManager.loadKDString("凭证报告中无此条记录！", "BuildReportList_1", "fi-ai-formplugin"));
                    return;
                }
            } else if ("createtime".equals(fileldName)) {
                IFormView view = this.getView();
                ListSelectedRowCollection selectedRows = ((BillList)view.getControl("billlistap")).getSelectedRows();
                if (selectedRows.size() == 0) {
                    view.showMessage(ResManager.loadKDString("请选择凭证报告！", "BuildReportList_0", "fi-ai-formplugin"));
                    return;
                }
                int rowIndex = linkClivkEvent.getRowIndex();
                Long pkValue = this.getSelectRowId(selectedRows, rowIndex);
                if (null != pkValue && pkValue != 0) {
                    // Opens the report itself; `showBillFormEditForm` skips the permission check
                    // for `ai_buildreport`.
                    this.showBillFormEditForm(pkValue, "ai_buildreport");
                } else {
                    view.showMessage(ResManager.loadKDString("凭证报告中无此条记录！", "BuildReportList_1", "fi-ai-formplugin"));
                }
                return;
            } else if ("vchtemplate_name".equals(fileldName)) {
                IFormView view = this.getView();
                ListSelectedRowCollection selectedRows = ((BillList)view.getControl("billlistap")).getSelectedRows();
                if (selectedRows.size() == 0) {
                    view.showMessage(ResManager.loadKDString("请选择凭证报告！", "BuildReportList_0", "fi-ai-formplugin"));
                    return;
                }
                int rowIndex = linkClivkEvent.getRowIndex();
                Long pkValue = this.getSelectRowId(selectedRows, rowIndex);

                if (null != pkValue && pkValue != 0) {
                    DynamicObject loadBuildReport = BuildReportReader.loadBuildReportById(pkValue);
                    if (null == loadBuildReport) {
                        throw new KDBizException(ResManager.loadKDString("读取凭证报告出错", "BuildReportList_2", "fi-ai-formplugin"));
                    }
                    FormShowParameter showParameter = new FormShowParameter();
                    // The template editor receives the template id through the `pkvalue` custom
                    // parameter, with `number` set to null, instead of through a bill primary key.
                    showParameter.setFormId("ai_vchtemplateedit");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // 设置标签页key
                    showParameter.getOpenStyle().setTargetKey("_submaintab_");
                    showParameter.setStatus(OperationStatus.EDIT);
                    showParameter.setParentPageId(this.getView().getPageId());// 设置父页面的ID
                    showParameter.setCustomParam("pkvalue", loadBuildReport.getString("vchtemplate.id"));
                    showParameter.setCustomParam("number", null);
                    this.getView().showForm(showParameter);
                } else {
                    view.showMessage(ResManager.loadKDString("凭证报告中无此条记录！", "BuildReportList_1", "fi-ai-formplugin"));
                }
                return;
            }
        } catch (Exception e) {
            logger.error("###########  凭证报告联查凭证报错：" + e);
            throw new KDBizException(e.getMessage());
        }

    }

    /**
     * 打开指定id的单据
     * 
     * @param pk
     * @param formid
     */
    private void showBillFormEditForm(Object pk, String formid) {
        // A null result means the record is gone, so only the "bill deleted" tip is shown and
        // nothing opens.
        DynamicObject one = BusinessDataServiceHelper.loadSingle(pk, formid);
        logger.info("######showBillFormEditForm:" + pk);
        if (one != null) {

            String tipMsg = "";
            // `ai_buildreport` and `ai_event` records open without a permission check; for any
            // other form a non-empty message from `getTipMsg` stops the open with an error.
            if (!"ai_buildreport".equals(formid) && !"ai_event".equals(formid)) {
                tipMsg = getTipMsg(one, formid);
            }
            if (!StringUtils.isEmpty(tipMsg)) {
                logger.info(tipMsg);
                throw new KDBizException(tipMsg);
            } else if (FormKey_GLVOUCHER.equals(formid)) {
                // A voucher opens through `TraceSingleVoucherUtil` using its id and org id, not
                // through the generic bill form below.
                TraceSingleVoucherUtil.showVoucher(one.getLong("id"), one.getLong("org.id"), this.getView());
            } else {
                logger.info("#####");
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId(formid);
                showParameter.setPkId(pk);
                // 设置页面打开方式为新的标签页中打开
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 设置标签页key
                showParameter.getOpenStyle().setTargetKey("_submaintab_");
                // The bill opens read-only in a new tab of the main page.
                showParameter.setBillStatus(BillOperationStatus.VIEW);
                this.getView().showForm(showParameter);
                logger.info("#####showForm-----formid:" + formid + ";pk:" + pk);
            }

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("对应单据已被删除！", "BuildReportList_4", "fi-ai-formplugin"));
        }
    }

    /**
     * Finds the record's organisation: `org.id` for a voucher, otherwise the id of the entity's
     * main-org field. It then asks the permission service whether the current user holds the given
     * permission item on that org for the entity's app. A result of 0 yields a formatted "no view
     * permission" message naming the entity and its `billno`; any other result yields an empty
     * string.
     */
    private String getTipMsg(DynamicObject one, String formid) {
        MainEntityType bet = EntityMetadataCache.getDataEntityType(formid);
        Long orgId = 0L;
        if (FormKey_GLVOUCHER.equals(formid)) {
            orgId = one.getLong("org.id");
        } else {
            String mainOrg = bet.getMainOrg();
            // Assumes the entity declares a main-org field and that the record's value for it is
            // filled in.
            orgId = one.getDynamicObject(mainOrg).getLong("id");
        }
        logger.info("######formid:" + formid + ";one:" + orgId + ";" + one.getString("billno") + ";");
        String billNo = one.getString("billno");
        String appId = AppMetadataCache.getAppInfo(bet.getAppId()).getId();

        int i = PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), "DIM_ORG", orgId, appId, formid,
                "47150e89000000ac");
        String billName = EntityMetadataCache.getDataEntityType(formid).getDisplayName().toString();
        String msg = "";
        if (i == 0) {
            msg = String.format(ResManager.loadKDString("您没有%1$s[%2$s]的查看权限", "BuildReportList_5", "fi-ai-formplugin"), billName, billNo);
        }
        return msg;
    }

    /**
     * Scans the selected rows for one whose row key equals the clicked row index and parses its
     * primary key through its text form. For example, with selected rows keyed 2 and 5, a click on
     * row 5 returns the second row's key, and a click on row 4 returns null.
     */
    private Long getSelectRowId(ListSelectedRowCollection selectedRows, int rowIndex) {
        for (int i = 0; i < selectedRows.size(); i++) {
            ListSelectedRow listSelectedRow = selectedRows.get(i);
            int rowKey = listSelectedRow.getRowKey();
            if (rowIndex == rowKey) {
                return Long.parseLong(selectedRows.get(i).getPrimaryKeyValue() + "");
            }
        }
        return null;
    }
}
