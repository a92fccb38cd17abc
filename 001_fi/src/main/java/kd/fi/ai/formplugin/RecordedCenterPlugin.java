/*
 * Builds a dashboard page for one accounting organization. It shows the current user's vouchers by
 * status, progress of four period-end voucher tasks, and per-application counts of bills with and
 * without vouchers. It also ranks voucher submitters against the previous period. The page cache
 * holds the shared state: org id, sub-org list, leaf flag, book type, period and account table.
 * Selecting an org (on page creation or by changing orgid) runs initPageDataByOrg first to fill
 * that cache, then setInitView reads it to reload every panel. Label clicks open a filtered
 * voucher list, grid cell clicks open the bill list for one application, and the application
 * picker's result is saved per org in ai_recorded_sys.
 */
package kd.fi.ai.formplugin;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.accsys.AccountBookInfo;
import kd.fi.ai.enums.CheckBoxEnum;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.enums.Voucher;
import kd.fi.ai.util.GLUtil;
import kd.fi.ai.util.PeriodUtil;

/**
 * Listens for label clicks, entry-grid cell clicks and progress-bar ticks, all registered in
 * registerListener and afterCreateNewData.
 */
public class RecordedCenterPlugin extends AbstractFormPlugin implements ClickListener, CellClickListener, ProgresssListener {

    private static final Log log = LogFactory.getLog(RecordedCenterPlugin.class);

    /**
     * Page-cache keys. processOrg writes ORG, ISLEAF and SUBORG; initAccountSysData writes PERIOD,
     * BOOKTYPE and ACCOUNTTABLE only when every book check passes; clearData removes the last
     * three.
     */
    private static String PERIOD = "curPeriodId";
    private static String ORG = "curOrgId";
    private static String ACCOUNTTABLE = "curAccountTableId";
    private static String BOOKTYPE = "curBookTypeId";
    private static String ISLEAF = "isLeaf";
    private static String SUBORG = "subOrg";

    /**
     * Entry of application rows whose bizapp, temptextfield and submittedtextfield values drive
     * cellClick.
     */
    private static String KEY_ENTRYENTITY = "entryentity";
    //待构建凭证
    public static final String FormId_UnRecordedBill = "ai_unrecordedbills";
    /**
     * Custom-parameter keys handed to the bill list opened by showBuildVchByHand, so the receiving
     * list must read the same names.
     */
    public static final String CACHEKEY_APPNUMBER = "appNumber";
    public static final String CACHEKEY_ACCTORGID = "acctorgId";
    public static final String CACHEKEY_ACCOUNTBOOKID = "accountBookId";
    public static final String CACHEKEY_isBuildVch = "isBuildVch";
    public static final String Key_Period = "period";
    //单据类型
    public static final String SOURCE_BILL_TYPE = "sourcebilltype";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The four count labels are registered as clickable because click maps each of them to a
        // voucher-list filter.
        this.addClickListeners(new String[]{"bizsysrecordednew"});
        this.addClickListeners(new String[]{"tempnum", "submittednum",
                "audittednum", "postednum",});
        // Cell clicks on the application grid come back to cellClick with the row index and field
        // key.
        AbstractGrid entryentity = this.getControl("entryentity");
        entryentity.addCellClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first change entry is read, which is enough for the single-value orgid field.
        ChangeData changeData = e.getChangeSet()[0];
        if ("orgid".equals(propertyName)) {
            // 当核算组织发生改变的时候，清除原先的设置，并重新加载信息显示
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            // A cleared org field returns early, so the cache and panels keep showing the previous
            // org.
            if (null == newValue || null == newValue.getPkValue()) {
                log.debug("对账中心：propertyChanged（）方法中，newValue值为空");
                return;
            }
            // Cache must be filled before setInitView, because every panel loader reads org, book
            // type and period from it.
            initPageDataByOrg((Long) newValue.getPkValue());
            setInitView();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Each status label passes its billstatus code both as a filter and as the status
        // parameter; postednum filters on ispost instead and passes no status.
        if ("bizsysrecordednew".equalsIgnoreCase(key)) {
            //打开应用系统对账选择界面
            openBizSysRecordedNew();
        } else if ("tempnum".equals(key)) {
            //暂存
            QFilter statusFilter = new QFilter("billstatus", "=", "A");
            goVoucherList(statusFilter, "A");
        } else if ("submittednum".equals(key)) {
            //提交
            QFilter statusFilter = new QFilter("billstatus", "=", "B");
            goVoucherList(statusFilter, "B");
        } else if ("audittednum".equals(key)) {
            //审核
            QFilter statusFilter = new QFilter("billstatus", "=", "C");
            goVoucherList(statusFilter, "C");
        } else if ("postednum".equals(key)) {
            //记账
            QFilter postFilter = new QFilter("ispost", "=", true);
            goVoucherList(postFilter, null);
        }
    }

    /**
     * 访问凭证列表
     */
    private void goVoucherList(QFilter filter, String status) {
        // The list is limited to vouchers submitted by the logged-in user, which matches what
        // getMyVoucher counted for these labels.
        RequestContext context = RequestContext.get();
        String userID = context.getUserId();
        String curPeriod = this.getPageCache().get(PERIOD);
        String org = this.getPageCache().get(ORG);
        if (org == null || org.trim().length() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前核算主体为空", "RecordedCenterPlugin_0", "fi-ai-formplugin"));
            return;
        }
        // A blank or non-positive cached period stops here, before bd_period is loaded and its
        // dates are formatted.
        if (StringUtils.isBlank(curPeriod) || Long.parseLong(curPeriod) <= 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("当前期间为空，请前往核算体系设置！", "RecordedCenterPlugin_1", "fi-ai-formplugin"));
            return;
        }
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(curPeriod), "bd_period");
        QFilter periodFilter = new QFilter("period", "=", Long.valueOf(curPeriod));
        QFilter userFilter = new QFilter("submitter", "=", Long.valueOf(userID));
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(org));
        // Reads BOOKTYPE directly, relying on initAccountSysData having cached it together with
        // PERIOD.
        QFilter booktypeFilter = new QFilter("booktype", "=", Long.valueOf(this.getPageCache().get(BOOKTYPE)));
        ListShowParameter para = new ListShowParameter();
        para.setBillFormId("gl_voucher");
        para.setFormId("bos_list");
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.getOpenStyle().setTargetKey("_submaintab_");
        para.setCustomParam("source", "RecordedCenterPlugin");
        para.setCustomParam("org", this.getPageCache().get(ORG));
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The period's begin and end dates go to the list as a two-element yyyy-MM-dd range, for
        // example a monthly period becomes a first-day and last-day pair.
        para.setCustomParam("bookeddate", new Object[]{sdf.format(period.get("begindate")), sdf.format(period.get("enddate"))});
        // Status filters also get ispost = false, so a posted voucher is counted only under
        // postednum and not under its bill status, matching getMyVoucher.
        if ("billstatus".equals(filter.getProperty())) {
            para.setCustomParam("status", filter.getValue());
            filter = filter.and("ispost", "=", false);
        }
        filter = filter.and(orgFilter).and(userFilter).and(periodFilter).and(booktypeFilter);
        // The combined filter is serialized into a custom parameter so the opened list can rebuild
        // it.
        para.setCustomParam("filter", filter.toSerializedString());
        this.getView().showForm(para);
    }

    private void openBizSysRecordedNew() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("orgid");
        // Throws rather than showing a tip, which aborts the click handling when no org is chosen.
        if (null == org || (Long) org.getPkValue() == 0L) {
            throw new KDBizException(ResManager.loadKDString("核算主体数据缺失，请设置核算主体！", "RecordedCenterPlugin_2", "fi-ai-formplugin"));
        }

        ListShowParameter para = new ListShowParameter();
        //显示辅助列表
        para.setLookUp(true);
        para.setBillFormId("bos_devportal_bizapp");
        para.setFormId("bos_listf7");
        StyleCss css = new StyleCss();
        //自定义弹窗格式大小
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        //是否多选
        para.setMultiSelect(true);
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(KEY_ENTRYENTITY);
        // Pre-selects the applications already in the grid so the picker opens with the current
        // choice ticked; the bizapp key is cast to String.
        if (entryEntity != null && entryEntity.size() > 0) {
            List<String> selected = new ArrayList<>();
            Iterator<DynamicObject> iterator = entryEntity.iterator();

            while (iterator.hasNext()) {
                DynamicObject entityObj = iterator.next();
                DynamicObject bizapp = (DynamicObject) entityObj.get("bizapp");
                String bizappid = (String) bizapp.getPkValue();
                selected.add(bizappid);
            }

            para.setSelectedRows(selected.toArray(new String[0]));
        }

        //只显示含可生成凭证单据的应用
        Set<String> dapConfigsBizAppIds = getDAPConfigsBizAppIds();
        ListFilterParameter listFilterParameter = para.getListFilterParameter();
        listFilterParameter.getQFilters().add(new QFilter("id", "in", dapConfigsBizAppIds));
        para.setListFilterParameter(listFilterParameter);

        // The action id advconap_add is what closedCallBack matches to apply the selection.
        para.setCloseCallBack(new CloseCallBack(this, "advconap_add"));
        para.getPageId();
        this.getView().showForm(para);
    }

    public void cellClick(CellClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (KEY_ENTRYENTITY.equals(entryGrid.getEntryKey())) {
            Object org = this.getModel().getValue("orgid");
            // Without an org no counts are meaningful, so only a message is shown.
            if (org == null) {
                this.getView().showMessage(ResManager.loadKDString("请选择核算组织。", "RecordedCenterPlugin_11", "fi-ai-formplugin"));
            } else {
                int rowIndex = evt.getRow();
                DynamicObject rowData = this.getModel().getEntryEntity(KEY_ENTRYENTITY).get(rowIndex);
                DynamicObject bizAppObj = rowData.getDynamicObject("bizapp");
                String key = evt.getFieldKey();
                // Field keys are tested with contains, so any column key including templabelap or
                // submitlabelap triggers the matching branch.
                if (key.contains("templabelap")) {
                    //待构建
                    String unBuildVchSum = rowData.getString("temptextfield");
                    // A count text of null or exactly "0" opens nothing; for example "3" opens the
                    // unvouchered bills of that application.
                    if (null != unBuildVchSum && !"0".equals(unBuildVchSum)) {
                        showBuildVchByHand(bizAppObj.getString("number"), "no");
                    }
                } else if (key.contains("submitlabelap")) {
                    //已入账
                    String buildVchSum = rowData.getString("submittedtextfield");
                    // Same guard for the vouchered count; "yes" makes showBuildVchByHand add the
                    // recorded-bills caption.
                    if (null != buildVchSum && !"0".equals(buildVchSum)) {
                        showBuildVchByHand(bizAppObj.getString("number"), "yes");
                    }

                }

            }
        }
    }

    public void cellDoubleClick(CellClickEvent evt) {
    }

    /**
     * Opens the ai_unrecordedbills list in a new main tab. appNumber, org, book type, period and
     * the yes/no vouchered flag are passed as custom parameters for that list to use as filters.
     */
    private void showBuildVchByHand(String appNumber, String isBuildVch) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("orgid");
        String bookTypeId = this.getPageCache().get(BOOKTYPE);
        String periodID = this.getPageCache().get(PERIOD);
        // A missing or non-positive book type or period shows the setup tip and opens nothing.
        if (StringUtils.isBlank(bookTypeId) || Long.parseLong(bookTypeId) < 1L || StringUtils.isBlank(periodID) || Long.parseLong(periodID) < 1L) {
            this.getView().showTipNotification(ResManager.loadKDString("获取当前用户有权限核算主体的默认账簿及其当前期间为空，请前往核算体系设置！", "RecordedCenterPlugin_3", "fi-ai-formplugin"));
            return;
        }
        ListShowParameter parame = new ListShowParameter();
        parame.setBillFormId(FormId_UnRecordedBill);
        parame.setFormId("bos_list");
        parame.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parame.getOpenStyle().setTargetKey("tabap");

        parame.setCustomParam(CACHEKEY_APPNUMBER, appNumber);
        parame.setCustomParam(CACHEKEY_ACCTORGID, org.getPkValue().toString());
        // The cached book type id is what goes under the accountBookId key.
        parame.setCustomParam(CACHEKEY_ACCOUNTBOOKID, bookTypeId);
        parame.setCustomParam(CACHEKEY_isBuildVch, isBuildVch);

        // Only the vouchered view gets a caption; the "no" view keeps the list's default one.
        if ("yes".equals(isBuildVch)) {
            parame.setCaption(ResManager.loadKDString("已入账单据", "RecordedCenterPlugin_4", "fi-ai-formplugin"));
        }
        parame.setCustomParam(Key_Period, periodID);
        this.getView().showForm(parame);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // A null return means nothing came back from the picker, so the grid and the saved list
        // stay unchanged.
        if (null == e.getReturnData()) {
            return;
        }
        if ("advconap_add".equals(e.getActionId())) {
            List<String> pkList = this.getSelectedEntryPK(e);
            // The modify flag must be set before refreshEntryentity, which uses it to decide
            // whether to persist the new list and then clears it.
            this.getPageCache().put("advconap_add", "modify");
            this.refreshEntryentity(pkList);
        }
    }

    /**
     * 获取所选应用系统的主键
     *
     * @return 主键列表
     */
    private List<String> getSelectedEntryPK(ClosedCallBackEvent e) {
        // Blank primary keys are skipped and the rest are cast to String, keeping the picker's
        // selection order.
        ListSelectedRowCollection rowDataCol = (ListSelectedRowCollection) e.getReturnData();
        List<String> pk = new ArrayList<String>();
        for (int i = 0; i < rowDataCol.size(); i++) {
            ListSelectedRow selectrow = rowDataCol.get(i);
            if (!StringUtils.isBlank(selectrow.getPrimaryKeyValue())) {
                pk.add((String) selectrow.getPrimaryKeyValue());
            }
        }
        return pk;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //隐藏字段
        this.getView().setVisible(Boolean.FALSE, "precontrastamt");
        List<Long> orgList = AccSysUtil.getAcctOrgPkList(this.getView().getEntityId(), false, PermissonType.VIEW);
        BasedataEdit orgBd = (BasedataEdit) this.getControl("orgid");
        // With no permitted org, the org field is filtered to an empty id list so nothing can be
        // picked, and the labels are zeroed.
        if (orgList.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("获取当前用户有权限的核算主体为空，请联系管理员！", "RecordedCenterPlugin_5", "fi-ai-formplugin"));
            orgBd.setQFilter(new QFilter("id", "in", new ArrayList()));
            clearData();
            return;
        }
        // GLUtil picks the default org from the permitted list; the org field is also filtered to
        // that same list.
        Long defaultAcctOrg = GLUtil.getDefaultAcctOrg(orgList);
        orgBd.setQFilter(new QFilter("id", "in", orgList));
        //设置核算组织默认值
        this.getModel().setValue("orgid", defaultAcctOrg);
        // Sequence matters: cache first, then setInitViewDefault fills application rows without
        // counts, then setInitView rebuilds them with counts and loads the other panels.
        initPageDataByOrg(defaultAcctOrg);
        setInitViewDefault();
        setInitView();
        // Starting the bar makes the page call onProgress, which runs setInitView again on each
        // tick.
        ProgressBar bar = (ProgressBar) this.getControl("progressbarap");
        bar.addProgressListener(this);
        bar.start();
    }

    /**
     * processOrg caches the org unconditionally. If the book lookup fails, clearData drops the
     * book type, period and account table, so later loaders show their setup tip instead of using
     * values from a previous org.
     */
    private void initPageDataByOrg(Long orgId) {
        processOrg(orgId);
        if (!initAccountSysData(orgId)) {
            clearData();
        }
    }

    /**
     * Every loader here reads the page cache, so initPageDataByOrg must have run first for the
     * current org.
     */
    private void setInitView() {
        //加载我的凭证数
        myVoucher();
        //加载各个自动构建凭证多少
        endProcessTotal();
        //加载各个自动构建凭证任务
        entryentityProcess();
        //加载用户凭证数排名
        processRankingEntryentity();
    }

    private void setInitViewDefault() {
        //加载各个自动构建凭证任务
        initEntryentityProcess();
    }

    /**
     * Lists the org's saved applications from ai_recorded_sys, or the default application when
     * none is saved, and writes only the bizapp column. No counts are computed here, unlike
     * refreshEntryentity.
     */
    private void initEntryentityProcess() {
        String org = this.getPageCache().get(ORG);
        // A blank cached org becomes 0, which is then looked up like any other org id.
        Long orgId = StringUtils.isBlank(org) ? 0L : Long.parseLong(org);
        boolean isExit = checkRecordedSysOrgIsExit(orgId);
        List<String> loadSysFromRecordedSys = null;
        if (isExit) {
            loadSysFromRecordedSys = loadSysFromRecordedSys(orgId);
        } else {
            loadSysFromRecordedSys = loadDefaultSys();
        }
        IDataModel model = this.getModel();
        model.deleteEntryData("entryentity");
        for (String bizappId : loadSysFromRecordedSys) {
            int rowIndex = model.createNewEntryRow("entryentity");
            model.setValue("bizapp", bizappId, rowIndex);
        }
    }

    /**
     * Fills progressentryentity with one row per submitter and org pair. Each row holds its count
     * of submitted or audited vouchers in the current period, its count in the previous period,
     * and the change in percent.
     */
    private void processRankingEntryentity() {
        String bookTypeId = this.getPageCache().get(BOOKTYPE);
        String periodID = this.getPageCache().get(PERIOD);
        if (StringUtils.isBlank(bookTypeId) || Long.parseLong(bookTypeId) < 1L || StringUtils.isBlank(periodID) || Long.parseLong(periodID) < 1L) {
            this.getView().showTipNotification(ResManager.loadKDString("获取当前用户有权限核算主体的默认账簿及其当前期间为空，请前往核算体系设置！", "RecordedCenterPlugin_3", "fi-ai-formplugin"));
            return;
        }

        // Queries across the cached sub-org list; processOrg caches only the selected org itself.
        Long[] orgList = this.getCacheSubOrg();
        String booktypeId = this.getPageCache().get(BOOKTYPE);
        QFilter statusFilter = new QFilter("billstatus", "in", new String[]{"B", "C"});
        StringBuilder selectField = new StringBuilder();
        selectField.append("id").append(',');
        selectField.append("billstatus").append(',');
        selectField.append("submitter");
        selectField.append(',').append("org");
        long[] orgs = Arrays.stream(orgList).mapToLong(t -> t).toArray();
        try (DataSet dataSet = Voucher.getDataSet("RecordcenterPlugin", selectField.toString(), orgs, Long.parseLong(booktypeId), Long.parseLong(periodID), new QFilter[]{statusFilter}, (String) null);) {
            // Grouping by submitter and org and then counting gives rows of submitter, org and
            // count; ordering by count descending puts the busiest submitter first.
            GroupbyDataSet groupByData = dataSet.groupBy(new String[]{"submitter", "org"});
            groupByData.count();
            DataSet countDataSet = groupByData.finish();
            DataSet orderBy = countDataSet.orderBy(new String[]{"count desc"});
            IDataModel model = this.getModel();
            model.deleteEntryData("progressentryentity");
            Iterator<Row> it = orderBy.iterator();

            while (it.hasNext()) {
                Row row = it.next();
                Integer count = row.getInteger("count");
                int rowIndex = model.createNewEntryRow("progressentryentity");
                model.setValue("user", row.getLong("submitter"), rowIndex);
                model.setValue("actorg", row.getLong("org"), rowIndex);
                model.setValue("addnewvchtotal", count, rowIndex);
                // The previous-period count is taken per submitter across all cached orgs, not per
                // org of this row.
                Integer usercCountLast = this.countUserProcessLast(row.getLong("submitter"));
                model.setValue("lastvchtotal", usercCountLast, rowIndex);
                // Example: 6 now and 4 before gives 50 and "50%↑". 4 now and 6 before gives -50
                // and "-50%↓". Equal counts fall into the else branch and show "0%↓".
                int countRatioPercent = this.countRecordRatioPercent(usercCountLast, count);
                if (count - usercCountLast > 0) {
                    model.setValue("ratio", countRatioPercent + "%↑", rowIndex);
                } else {
                    model.setValue("ratio", countRatioPercent + "%↓", rowIndex);
                }

            }

            countDataSet.close();
        }

    }

    /**
     * Counts the given user's submitted or audited vouchers in the period before the cached one,
     * for the cached book type and sub-orgs.
     */
    private Integer countUserProcessLast(Long userID) {
        String bookTypeId = this.getPageCache().get(BOOKTYPE);
        String periodID = this.getPageCache().get(PERIOD);
        if (StringUtils.isBlank(bookTypeId) || Long.parseLong(bookTypeId) < 1L || StringUtils.isBlank(periodID) || Long.parseLong(periodID) < 1L) {
            this.getView().showTipNotification(ResManager.loadKDString("获取当前用户有权限核算主体的默认账簿及其当前期间为空，请前往核算体系设置！", "RecordedCenterPlugin_3", "fi-ai-formplugin"));
            return 0;
        }
        // No previous period (for example the first period of a calendar) yields 0, which
        // countRecordRatioPercent turns into 100 for any current count.
        DynamicObject previousPeriod = PeriodUtil.getPreviousPeriod(periodID);
        if (null == previousPeriod) {
            return 0;
        }
        long previousPeriodId = previousPeriod.getLong("id");
        Integer count = 0;
        Long[] orgList = this.getCacheSubOrg();
        String booktypeId = this.getPageCache().get(BOOKTYPE);
        QFilter userFilter = new QFilter("submitter", "=", userID);
        QFilter statusFilter = new QFilter("billstatus", "in", new String[]{"B", "C"});
        StringBuilder selectField = new StringBuilder();
        selectField.append("id").append(',');
        selectField.append("billstatus").append(',');
        selectField.append("submitter");
        selectField.append(',').append("org");
        long[] orgs = Arrays.stream(orgList).mapToLong(t -> t).toArray();
        try (DataSet dataSet = Voucher.getDataSet("RecordcenterPlugin", selectField.toString(), orgs, Long.parseLong(booktypeId), previousPeriodId, new QFilter[]{userFilter, statusFilter}, (String) null);) {
            // Filtered to one submitter and grouped by submitter, so at most one row comes back
            // and the loop keeps its count; no row leaves 0.
            GroupbyDataSet groupByData = dataSet.groupBy(new String[]{"submitter"});
            groupByData.count();
            DataSet countDataSet = groupByData.finish();
            Iterator<Row> it = countDataSet.iterator();

            while (it.hasNext()) {
                Row row = it.next();
                count = row.getInteger("count");
            }
        }
        return count;
    }

    /**
     * Same choice of saved or default applications as initEntryentityProcess, but the list goes
     * through refreshEntryentity so each row also gets its voucher counts.
     */
    private void entryentityProcess() {
        String org = this.getPageCache().get(ORG);
        Long orgId = StringUtils.isBlank(org) ? 0L : Long.parseLong(org);
        boolean isExit = checkRecordedSysOrgIsExit(orgId);
        List<String> loadSysFromRecordedSys = null;
        if (isExit) {
            loadSysFromRecordedSys = loadSysFromRecordedSys(orgId);
        } else {
            loadSysFromRecordedSys = loadDefaultSys();
        }
        refreshEntryentity(loadSysFromRecordedSys);
    }

    /**
     * Rebuilds the grid from scratch in list order, computing both counts for every application,
     * so a long list means one set of bill queries per row.
     */
    private void refreshEntryentity(List<String> appPkList) {
        IDataModel model = this.getModel();
        model.deleteEntryData("entryentity");
        for (String bizappId : appPkList) {
            int rowIndex = model.createNewEntryRow("entryentity");
            model.setValue("bizapp", bizappId, rowIndex);

            Map<String, Object> result = this.accountBuildVchByAuto(bizappId);
            model.setValue("temptextfield", result.get("unBuildVchSum"), rowIndex);
            model.setValue("submittedtextfield", result.get("buildVchSum"), rowIndex);

        }
        // Saves only when closedCallBack set the modify flag. The flag is removed first, so later
        // refreshes from onProgress or an org change do not save again.
        String advconapAdd = this.getPageCache().get("advconap_add");
        if (StringUtils.isNotEmpty(advconapAdd) && advconapAdd.equals("modify")) {
            getPageCache().remove("advconap_add");
            saveRecordedSys(appPkList);
        }

    }

    /**
     * Returns the counts of bills with and without vouchers for one application, org and cached
     * period, both 0 when no period is cached.
     */
    private Map<String, Object> accountBuildVchByAuto(String bizappId) {
        String org = this.getPageCache().get(ORG);
        Long acctorgId = StringUtils.isBlank(org) ? 0L : Long.parseLong(org);
        int buildVchSum = 0;
        int unBuildVchSum = 0;
        Map<String, Object> result = new HashMap(2);
        result.put("buildVchSum", buildVchSum);
        result.put("unBuildVchSum", unBuildVchSum);

        String periodStr = this.getPageCache().get(PERIOD);
        long period = StringUtils.isBlank(periodStr) ? 0L : Long.parseLong(periodStr);
        if (period == 0) {
            return result;
        }
        ReconciliationResultRptHelper reconciliationResultRptHelper = new ReconciliationResultRptHelper();
        // A set, so a bill id returned under more than one bill type is counted once.
        Set<Long> billIds = new HashSet<>(4000);
        //查询单据类型
        List<String> billNums = ReconciliationResultRptHelper.getBuildVchBillsByBizapp(bizappId);
        for (String billNum : billNums) {
            List<Map<String, Object>> billObjs = reconciliationResultRptHelper.getBillIds(billNum, acctorgId, period);
            for (Map<String, Object> billObj : billObjs) {
                billIds.add((Long) billObj.get("id"));
            }
        }
        //根据核算主体过滤关联凭证的单据
        buildVchSum = ReconciliationResultRptHelper.getVchedBillCount(billIds, acctorgId);

        //计算无需构建凭证的单据
        int nogenVchSum = ReconciliationResultRptHelper.getNoGenCount(billIds, billNums, acctorgId);

        //根据核算主体过滤可构建凭证的单据
        unBuildVchSum = billIds.size() - buildVchSum - nogenVchSum;

        result.put("buildVchSum", buildVchSum);
        result.put("unBuildVchSum", unBuildVchSum);
        return result;
    }

    /**
     * Writes the given application list as the org's ai_recorded_sys entry rows, creating the
     * record when the org has none.
     */
    private void saveRecordedSys(List<String> collection) {
        String org = this.getPageCache().get(ORG);
        Long orgId = StringUtils.isBlank(org) ? 0L : Long.parseLong(org);
        DynamicObject recordedSys = null;
        boolean isExit = checkRecordedSysOrgIsExit(orgId);
        if (isExit) {
            QFilter orgidFilter = new QFilter("org", "=", orgId);
            // First finds the record id with a light query, then loads the full object so its
            // entry collection can be edited.
            DynamicObject recordedSysOjb = BusinessDataServiceHelper.loadSingle("ai_recorded_sys", "id", new QFilter[]{orgidFilter});
            recordedSys = BusinessDataServiceHelper.loadSingle(recordedSysOjb.getLong("id"), "ai_recorded_sys");
        } else {
            recordedSys = createRecordedSysObj();
            recordedSys.set("org", orgId);
        }
        DynamicObjectCollection dynamicObjectCollection = recordedSys.getDynamicObjectCollection("entryentity");
        // Existing rows are cleared and refilled in list order, so the saved list matches the grid
        // exactly.
        dynamicObjectCollection.clear();
        for (String bizappId : collection) {
            DynamicObject entryObj = new DynamicObject(dynamicObjectCollection.getDynamicObjectType());
            entryObj.set("bizapp", bizappId);
            dynamicObjectCollection.add(entryObj);
        }
        OperationResult operationResult = invokeOperationService("ai_recorded_sys", "save", new DynamicObject[]{recordedSys});
        // Only a failed save is shown; success is silent.
        if (!operationResult.isSuccess()) {
            this.getView().showOperationResult(operationResult);
        }
    }

    /**
     * Looks up the operation type registered for the entity and key in metadata, then runs that
     * operation through OperationServiceHelper with default options.
     */
    private OperationResult invokeOperationService(String entityNumber, String operKey, DynamicObject[] dataEntities) {
        Map<String, Object> op = EntityMetadataCache.getProvider().getDataEntityOperate(entityNumber, operKey);
        String type = (String) op.get("type");
        return OperationServiceHelper.executeOperate(type, entityNumber, dataEntities, OperateOption.create());
    }

    /**
     * Creates an empty ai_recorded_sys object from its cached entity type; saveRecordedSys sets
     * its org and rows.
     */
    private DynamicObject createRecordedSysObj() {
        MainEntityType type = EntityMetadataCache.getDataEntityType("ai_recorded_sys");
        return new DynamicObject(type);
    }

    /**
     * Default list used when the org has nothing saved: the ids of applications whose number is
     * "fa", or an empty list when none exists.
     */
    private List<String> loadDefaultSys() {
        QFilter orgidFilter = new QFilter("number", "in", new String[]{"fa"});
        DynamicObject[] sysArr = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id",
                new QFilter[]{orgidFilter});
        List<String> appidSet = new ArrayList<>();
        if (null != sysArr && sysArr.length > 0) {
            appidSet = new ArrayList<>(sysArr.length);
            for (DynamicObject sys : sysArr) {
                appidSet.add(sys.getString("id"));
            }
        }
        return appidSet;
    }

    /**
     * Called only after checkRecordedSysOrgIsExit returned true, so a record for the org is
     * expected; empty entry rows give an empty list.
     */
    private List<String> loadSysFromRecordedSys(Long orgId) {
        List<String> appidSet = new ArrayList<>();
        QFilter orgidFilter = new QFilter("org", "=", orgId);
        DynamicObject recordedSys = BusinessDataServiceHelper.loadSingle("ai_recorded_sys", "entryentity.bizapp", new QFilter[]{orgidFilter});
        DynamicObjectCollection entity = recordedSys.getDynamicObjectCollection("entryentity");
        if (null == entity || entity.size() == 0) {
            return appidSet;
        } else {
            for (DynamicObject rowDataObj : entity) {
                DynamicObject bizapp = rowDataObj.getDynamicObject("bizapp");
                appidSet.add((String) bizapp.getPkValue());
            }
        }
        return appidSet;
    }

    /**
     * Existence check that decides between the saved and the default application list, and between
     * updating and creating a record.
     */
    private boolean checkRecordedSysOrgIsExit(Long orgId) {
        QFilter orgidFilter = new QFilter("org", "=", orgId);
        return QueryServiceHelper.exists("ai_recorded_sys", new QFilter[]{orgidFilter});
    }

    /**
     * The four calls fill finish0..3 and total0..3 for the four task bills. The same map feeds
     * labels with those keys and progress bars progressbarap0..3, so the suffix index must match
     * across all three.
     */
    private void endProcessTotal() {
        Map<String, Integer> map = new HashMap<>();
        countProcessTotal(map, "gl_autotrans", "2", "finish0", "total0");
        countProcessTotal(map, "gl_adjustexchangerate", "4", "finish1", "total1");
        countProcessTotal(map, "gl_voucheramortacheme", "5", "finish2", "total2");
        countProcessTotal(map, "gl_transplprogram", "3", "finish3", "total3");
        setLabelText(map);
        setProgressBar(map);
    }

    private void setProgressBar(Map<String, Integer> countMap) {
        if (countMap == null || countMap.isEmpty()) {
            return;
        }
        // Expects every finishN and totalN key for N from 0 to 3, which endProcessTotal always
        // puts because countProcessTotal writes defaults first.
        for (int i = 0; i < 4; i++) {
            int finish = countMap.get("finish" + i).intValue();
            int total = countMap.get("total" + i).intValue();
            int parseInt = countRatioPercent(finish, total);
            ((ProgressBar) this.getControl("progressbarap" + i)).setPercent(parseInt, parseInt + "%");
        }
    }

    /**
     * Finished share as a whole percent. The division keeps two decimals with half-up rounding, so
     * 1 of 3 gives 0.33 and 33, and 2 of 3 gives 67. A zero total or zero finished count gives 0
     * without dividing.
     */
    private int countRatioPercent(int finushNum, int totalNum) {
        BigDecimal total = new BigDecimal(totalNum);
        BigDecimal endNum = new BigDecimal(finushNum);
        boolean notcalculate = total.compareTo(BigDecimal.ZERO) == 0 || endNum.compareTo(BigDecimal.ZERO) == 0;
        BigDecimal ratio = notcalculate ? BigDecimal.ZERO : endNum.divide(total, 2, 4);
        return ratio.multiply(new BigDecimal(100)).intValue();
    }

    /**
     * Percent change from lastNum to num, rounded half-up to two decimals before scaling. A rise
     * from zero counts as 100. Example: last 4, now 6 gives (6-4)/4 = 0.50 and 50. Now 0 gives 0.
     */
    private int countRecordRatioPercent(int lastNum, int num) {
        BigDecimal ratio = BigDecimal.ZERO;
        BigDecimal total = new BigDecimal(num);
        BigDecimal lastTotal = new BigDecimal(lastNum);
        if (lastTotal.compareTo(BigDecimal.ZERO) == 0 && total.compareTo(BigDecimal.ZERO) > 0) {
            ratio = BigDecimal.ONE;
        } else {
            boolean notcalculate = total.compareTo(BigDecimal.ZERO) == 0 || lastTotal.compareTo(BigDecimal.ZERO) == 0;
            ratio = notcalculate ? BigDecimal.ZERO : total.subtract(lastTotal).divide(lastTotal, 2, 4);
        }

        return ratio.multiply(new BigDecimal(100)).intValue();
    }

    private void countProcessTotal(Map<String, Integer> map, String sourceBillType, String type, String finishFlag, String totalFlag) {
        // Zero defaults are put first so the map has both keys even when the loads return nothing.
        int defaultValue = 0;
        map.put(finishFlag, defaultValue);
        map.put(totalFlag, defaultValue);
        String org = this.getPageCache().get(ORG);
        Long orgId = StringUtils.isBlank(org) ? 0L : Long.parseLong(org);
        String period = this.getPageCache().get(PERIOD);
        Long periodID = StringUtils.isBlank(period) ? 0L : Long.parseLong(period);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        // The total counts every task bill of the org, not filtered by period, while the finished
        // count in getFinishSizeFromVoucherRelation is limited to the cached period.
        DynamicObject[] datas = BusinessDataServiceHelper.load(sourceBillType, "id", filters.toArray(new QFilter[0]));
        if (null == datas) {
            return;
        } else {
            // Example: 4 task bills of which 1 produced a voucher relation in the period gives
            // total 4, finish 1, shown as 25%.
            map.put(totalFlag, datas.length);
            List<Long> ids = new ArrayList<>(datas.length);
            for (int i = 0; i < datas.length; i++) {
                ids.add(datas[i].getLong("id"));
            }
            map.put(finishFlag, getFinishSizeFromVoucherRelation(type, periodID, ids));
        }
    }

    /**
     * Counts distinct source bills among the org's task bills that have a voucher relation of the
     * given type in the period.
     */
    private int getFinishSizeFromVoucherRelation(String type, Long periodID, List<Long> ids) {
        List<QFilter> finishFilters = new ArrayList<>();
        finishFilters.add(new QFilter("type", "=", type));
        finishFilters.add(new QFilter("period", "=", periodID));
        finishFilters.add(new QFilter("srcentity", "in", ids));
        int finishSize = 0;
        //2截止期间计提 3损益结转 4期末调汇 5凭证分摊
        DynamicObject[] finishDatas = BusinessDataServiceHelper.load("gl_voucherrelation", "id,billno,targentity,srcentity", finishFilters.toArray(new QFilter[0]));
        if (null == finishDatas || finishDatas.length <= 0) {
            return finishSize;
        }
        // Distinct srcentity values, so a task bill that produced several vouchers in the period
        // counts once.
        Set<String> finishSet = new HashSet<>(finishDatas.length);
        for (int i = 0; i < finishDatas.length; i++) {
            DynamicObject voucherRelationObj = finishDatas[i];
            finishSet.add(voucherRelationObj.getString("srcentity"));
        }
        finishSize = finishSet.size();
        return finishSize;
    }

    /**
     * Loads the four status counts and writes them to the clickable labels.
     */
    private void myVoucher() {
        Map<String, Integer> map = getMyVoucher();
        setLabelText(map);
    }

    /**
     * Counts the logged-in user's vouchers over the cached sub-orgs, book type and period for
     * statuses A, B and C, and returns label key to count. Defaults are zeros when the book type
     * or period is missing.
     */
    private Map<String, Integer> getMyVoucher() {
        RequestContext context = RequestContext.get();
        String userID = context.getUserId();
        Map<String, Integer> map = getMyVoucherDefaultValue();
        String bookTypeId = this.getPageCache().get(BOOKTYPE);
        String periodID = this.getPageCache().get(PERIOD);
        if (StringUtils.isBlank(bookTypeId) || Long.parseLong(bookTypeId) < 1L || StringUtils.isBlank(periodID) || Long.parseLong(periodID) < 1L) {
            this.getView().showTipNotification(ResManager.loadKDString("获取当前用户有权限核算主体的默认账簿及其当前期间为空，请前往核算体系设置！", "RecordedCenterPlugin_3", "fi-ai-formplugin"));
            return map;
        }

        Long[] orgList = this.getCacheSubOrg();
        String booktypeId = this.getPageCache().get(BOOKTYPE);
        QFilter userFilter = new QFilter("submitter", "=", Long.valueOf(userID));
        QFilter statusFilter = new QFilter("billstatus", "in", new String[]{"A", "B", "C"});
        StringBuilder selectField = new StringBuilder();
        selectField.append("id");
        selectField.append(',').append("billstatus");
        selectField.append(',').append("submitter");
        selectField.append(',').append("ispost");
        long[] orgs = Arrays.stream(orgList).mapToLong(t -> t).toArray();
        try (DataSet dataSet = Voucher.getDataSet("RecordcenterPlugin", selectField.toString(), orgs, Long.parseLong(booktypeId), Long.parseLong(periodID), new QFilter[]{userFilter, statusFilter}, (String) null);) {
            // Grouping by ispost and billstatus gives one row per combination. Posted rows of
            // every status are summed into postednum, while unposted rows set their status label
            // directly.
            GroupbyDataSet groupByData = dataSet.groupBy(new String[]{"ispost", "billstatus"});
            groupByData.count();
            DataSet countDataSet = groupByData.finish();
            Iterator<Row> it = countDataSet.iterator();
            while (it.hasNext()) {
                Row row = it.next();
                boolean isPost = row.getBoolean("ispost").booleanValue();
                Integer newCount;
                String controlkey;
                // Example: posted B with 2 and posted C with 3 add up to postednum 5. The "true"
                // argument falls through the switch to postednum.
                if (isPost) {
                    controlkey = this.getControlKeyByVoucherStatus("true");
                    Integer count = map.get(controlkey);
                    if (row.getInteger("count") == null) {
                        newCount = 0;
                    } else {
                        newCount = row.getInteger("count");
                    }
                    if (count == null) {
                        map.put(controlkey, newCount);
                    } else {
                        count = count + newCount;
                        map.put(controlkey, count);
                    }
                    continue;
                }
                String status = row.getString("billstatus");
                controlkey = this.getControlKeyByVoucherStatus(status);
                map.put(controlkey, row.getInteger("count"));
            }
            countDataSet.close();
        }

        return map;
    }

    /**
     * Turns the comma-joined SUBORG cache value back into ids. Without it, falls back to the
     * single cached org, or to an empty array when no org is cached either.
     */
    private Long[] getCacheSubOrg() {
        String orgStr = this.getPageCache().get(SUBORG);
        if (StringUtils.isNotBlank(orgStr)) {
            String[] orgArrays = orgStr.split(",");
            Long[] orgs = new Long[orgArrays.length];
            for (int i = 0; i < orgArrays.length; i++) {
                if (StringUtils.isNotBlank(orgArrays[i])) {
                    orgs[i] = Long.valueOf(orgArrays[i]);
                }
            }
            return orgs;
        } else {
            String org = this.getPageCache().get(ORG);
            return StringUtils.isBlank(org) ? new Long[0] : new Long[]{Long.parseLong(org)};
        }
    }

    /**
     * Maps A to tempnum, B to submittednum, C to audittednum, and any other value, including
     * "true", to the default postednum.
     */
    private String getControlKeyByVoucherStatus(String voucherStatus) {
        String controlKey = "postednum";
        switch (voucherStatus) {
            case "A":
                controlKey = "tempnum";
                break;
            case "B":
                controlKey = "submittednum";
                break;
            case "C":
                controlKey = "audittednum";
        }
        return controlKey;
    }

    /**
     * Checks the org's default book in order: book, book type, account table, then current period.
     * Each failure names the org in a tip and returns false. Only full success writes the three
     * cache values, and any exception gives a generic tip and false.
     */
    private boolean initAccountSysData(long orgid) {
        try {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(Long.valueOf(orgid), "bos_org");
            String orgName = org.getString("name");
            AccountBookInfo accountBook = AccSysUtil.getDefaultBookFromAccSys(orgid);
            if (accountBook == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("获取%s的账簿为空，请前往核算体系设置！", "RecordedCenterPlugin_6", "fi-ai-formplugin"), orgName));
                return false;
            }
            long bookTypeId = accountBook.getBookTypeId();
            if (bookTypeId <= 0L) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("获取%s的账簿类型为空，请前往核算体系设置！", "RecordedCenterPlugin_7", "fi-ai-formplugin"), orgName));
                return false;
            }
            long accounttable = accountBook.getAccountTableId();
            if (accounttable <= 0L) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("获取%s的科目表为空，请前往核算体系设置！", "RecordedCenterPlugin_8", "fi-ai-formplugin"), orgName));
                return false;
            }
            long curperiod = getCurPeriod(accountBook);
            if (curperiod <= 0L) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("获取%s的当前期间为空，请前往核算体系设置！", "RecordedCenterPlugin_9", "fi-ai-formplugin"), orgName));
                return false;
            }
            this.getPageCache().put(BOOKTYPE, String.valueOf(bookTypeId));
            this.getPageCache().put(PERIOD, String.valueOf(curperiod));
            this.getPageCache().put(ACCOUNTTABLE, String.valueOf(accounttable));
            return true;
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("获取核算主体的账簿出错，请前往设置！", "RecordedCenterPlugin_10", "fi-ai-formplugin"));
            return false;
        }
    }

    /**
     * With the leaf flag "true" the book's own current period is used; otherwise the period of the
     * book's period type containing today's date is used, or 0 when none matches.
     */
    private long getCurPeriod(AccountBookInfo accountBookInfo) {
        boolean isLeaf = "true".equals(this.getPageCache().get(ISLEAF));
        if (isLeaf) {
            return accountBookInfo.getCurPeriodId();
        } else {
            DynamicObject periodObj = GLUtil.getPeriodByDate(new Date(), accountBookInfo.getPeriodTypeId());
            if (periodObj == null) {
                return 0L;
            } else {
                return periodObj.getLong("id");
            }
        }
    }

    /**
     * Stores the ids comma-joined after cutting the trailing comma, for example {101} becomes
     * "101". An empty or null set removes the key, so getCacheSubOrg falls back to ORG.
     */
    private void cacheSubOrg(Set<Long> subOrgSet) {
        if (subOrgSet != null && !subOrgSet.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Long subOrgId : subOrgSet) {
                long orgid = subOrgId;
                sb.append(orgid).append(',');
            }
            this.getPageCache().put(SUBORG, sb.substring(0, sb.length() - 1));
        } else {
            this.getPageCache().remove(SUBORG);
        }
    }

    /**
     * Caches the org, sets the leaf flag to "true", and stores the org alone as the sub-org list,
     * so later queries cover exactly this org and use the book's current period.
     */
    private void processOrg(Long orgId) {
        this.getPageCache().put(ORG, orgId.toString());
        this.getPageCache().put(ISLEAF, "true");
        Set<Long> subOrg = new HashSet();
        subOrg.add(orgId);
        this.cacheSubOrg(subOrg);
    }

    /**
     * 凭证数重置为0，并清空账簿、期间、科目表缓存
     */
    private void clearData() {
        // Labels are zeroed as well as the cache cleared, so the page no longer shows counts from
        // the previous org.
        Map<String, Integer> map = getMyVoucherDefaultValue();
        setLabelText(map);
        this.getPageCache().remove(BOOKTYPE);
        this.getPageCache().remove(PERIOD);
        this.getPageCache().remove(ACCOUNTTABLE);
    }

    /**
     * Each map key is used as a label control key, so every key put in the map must name a label
     * on the form; a null count shows "0".
     */
    private void setLabelText(Map<String, Integer> countMap) {
        if (countMap == null || countMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Integer> ety : countMap.entrySet()) {
            Integer num = ety.getValue();
            ((Label) this.getView().getControl(ety.getKey())).setText(num == null ? "0" : num.toString());
        }
    }

    /**
     * Zero counts for the four status labels, used both as the starting map for getMyVoucher and
     * to reset the labels in clearData.
     */
    private Map<String, Integer> getMyVoucherDefaultValue() {
        Map<String, Integer> map = new HashMap<>();
        int defaultValue = 0;
        map.put("tempnum", defaultValue);
        map.put("submittednum", defaultValue);
        map.put("audittednum", defaultValue);
        map.put("postednum", defaultValue);
        return map;
    }

    /**
     * Each progress tick reloads all panels through setInitView and then reports a fixed progress
     * of 12.
     */
    public void onProgress(ProgressEvent evt) {
        int value = 12;
        //刷新页面数据
        setInitView();
        evt.setProgress(value);
    }


    /**
     * Collects the ids of applications that own a bill form entity whose voucher flag is set. A
     * set removes duplicates when one application has several such bills, and try-with-resources
     * closes the data set.
     */
    private Set<String> getDAPConfigsBizAppIds(){
        Set<String> appIds=new HashSet<>();
        List<QFilter> qFilters=new ArrayList<>();
        qFilters.add(new QFilter("modeltype","=","BillFormModel"));
        qFilters.add(new QFilter("voucher","=", CheckBoxEnum.TRUE.getValue()));
        DataSet childDataSet= QueryServiceHelper.queryDataSet(this.getClass().getName(),"bos_entityobject","id,bizappid", qFilters.toArray(new QFilter[0]),null);
        try (DataSet veryCodeDataSet =  childDataSet){
            veryCodeDataSet.forEach(row -> appIds.add(row.getString("bizappid")));
        }
        return appIds;
    }

}
