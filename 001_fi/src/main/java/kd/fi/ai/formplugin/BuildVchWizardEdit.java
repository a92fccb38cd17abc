/*
 * Drives a wizard form that builds accounting vouchers from source bills, organised as account
 * book rows, each with a subentry of source bill types. After binding, a scheme tree is shown.
 * Clicking its default node fills the rows from the orgs the user may view and from the voucher
 * templates, and propertyChanged keeps org, book type, book and period consistent within a row. A
 * click on a bill filter description opens a bill lookup, and closedCallBack stores the chosen
 * ids. The build item turns the selected rows into schemes through getBuildScheme, then
 * asyncBuildVch builds them either on the request thread or on a shared five-thread pool. In the
 * pooled case a progress form reads page-id-keyed entries from a distributed cache.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.ai.AcctBook;
import kd.fi.ai.AppBookConfig;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.builder.BuildVoucherType;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.cache.CacheHelper;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.DistributeCache;
import kd.fi.ai.dap.DapBookHelper;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.dap.MutexRequireUtil;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.exception.DapException;
import kd.fi.ai.formplugin.dao.VchTemplateReader;
import kd.fi.ai.mservice.builder.BuildVchScheme;
import kd.fi.ai.mservice.builder.BuildVchService;
import kd.fi.ai.mservice.builder.BuildVchServiceImpl;
import kd.fi.ai.mservice.builder.SelectedAcctBook;
import kd.fi.ai.mservice.builder.SelectedSourceBill;
import kd.fi.ai.mservice.service.MergeGLVoucherServiceUtil;
import kd.fi.ai.mservice.service.helper.SelectTemplateUtil;
import kd.fi.ai.util.AccSysConfigsReader;
import kd.fi.ai.util.ContextUtil;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.DapUtil;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityTreeUtil;
import kd.fi.ai.util.EventVchTemplateUtil;

import org.apache.commons.collections4.ListUtils;

/**
 * Registered in initialize as listener for scheme tree node clicks and for F7 selection on the
 * period, accounting org, source bill and business org fields; beforeF7Select narrows each of
 * those lists.
 */
public class BuildVchWizardEdit extends AbstractFormPlugin implements TreeNodeClickListener, BeforeF7SelectListener {
    private static Log log = LogFactory.getLog(BuildVchWizardEdit.class);
    /**
     * Key of the account book entry; each row holds business org, accounting org, book type, book,
     * period, build type and a selected flag.
     */
    private static String Key_AcctBookEntity = "acctbookentity";
    /**
     * Key of the source bill subentry nested under each account book row, holding the bill type,
     * the chosen bill ids and their description, the union type and the match field expression.
     */
    private static String Key_SrcBillSubEntity = "srcbillsubentity";

    private static String Key_TVScheme = "tv_scheme";
    private static String Key_FSelectedBook = "fselectedbook";
    private static String Key_FAcctBook = "facctbook";
    private static String Key_FPeriod = "fperiod";
    private static String Key_FBuildType = "fbuildtype";
    private static String Key_FSelectedBill = "fselectedbill";
    private static String Key_FSourceBill = "fsourcebill";
    private static String Key_FBillFilterDesc = "fbillfilterdesc";
    /**
     * Holds the chosen bill ids as a JSON array; getBuildScheme parses it back into a Set, and an
     * empty value means the row is skipped when building.
     */
    private static String Key_FBillFilter = "fbillfilter";
    private static String Key_FUnionType = "funiontype";
    private static String Key_FMatchFieldName = "fmatchfieldname";
    private static String Key_FMatchFieldKey = "fmatchfieldkey";
    private static String Key_btnBuild = "btnbuild";
    /**
     * Node id of the single child node that fillSchemeList adds; clicking it is what fills the
     * account book rows.
     */
    private static String SchemeId_Default = "default_scheme";
    /**
     * Page cache key for the last clicked scheme node id, so clicking the same node again does
     * nothing.
     */
    private static String CacheKey_CurrSchemeId = "currschemeid";
    private static final String NON_FIELDS = "nonFields";
    /**
     * Static, so every instance of this form shares the same five threads for background builds of
     * large batches.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("fi/ai/buildVchWizardEdit", 5);
    /**
     * Cache shared with the progress form; entries are keyed by page id plus a suffix such as
     * isFinish, isSuccess, errorMsg or schemeBuiltCount.
     */
    DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.aiBuildVchWizard);

    /**
     * Wires the listeners: tree clicks, clicks on the bill filter description and match field
     * name, toolbar item clicks, and before-F7 events on the four base data fields that
     * beforeF7Select filters.
     */
    @Override
    public void initialize() {
        super.initialize();
        TreeView tView = this.getControl(Key_TVScheme);
        tView.addTreeNodeClickListener(this);
        this.addClickListeners(new String[]{Key_FBillFilterDesc, Key_FMatchFieldName});
        Toolbar bar = this.getControl("toolbarap");
        bar.addItemClickListener(this);
        BasedataEdit periodCtl = this.getControl(Key_FPeriod);
        periodCtl.addBeforeF7SelectListener(this);
        BasedataEdit acctOrgCtl = this.getControl("acctorg");
        acctOrgCtl.addBeforeF7SelectListener(this);
        BasedataEdit sourcebill = this.getControl(Key_FSourceBill);
        sourcebill.addBeforeF7SelectListener(this);
        BasedataEdit bizorg = this.getControl("bizorg");
        bizorg.addBeforeF7SelectListener(this);
    }

    /**
     * Only the scheme tree is built at bind time; the account book rows stay as bound until the
     * default scheme node is clicked.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Adds the root and the default scheme node; no row data is touched here.
        this.fillSchemeList();
    }

    /**
     * Cascades edits within one account book row: a business org sets the accounting org, an
     * accounting org picks a book and period, a book type refines the book, and a source bill
     * change clears that bill row's selection.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty p = e.getProperty();
        String pName = p.getName();
        ChangeData[] cdata = e.getChangeSet();
        // Only the first change is read, and its row index is used for every dependent setValue in
        // the same account book row.
        ChangeData changeData = cdata[0];
        if ("bizorg".equalsIgnoreCase(pName)) {
            DynamicObject newBizOrg = (DynamicObject) changeData.getNewValue();
            if (newBizOrg == null) {
                this.getModel().setValue("acctorg", null, changeData.getRowIndex());
                this.getModel().setValue("facctbook", null, changeData.getRowIndex());
                this.getModel().setValue("fperiod", null, changeData.getRowIndex());
            } else {
                // The accounting org comes from the first relation returned for the business org;
                // failing that, a business org flagged fisaccounting serves as its own accounting
                // org, otherwise it stays null and the book query below finds no org match.
                DynamicObjectCollection orgRels = AccSysConfigsReader.getAccOrgFromBizOrg(newBizOrg.getLong("id"));
                Long acctOrgID = null;
                if (orgRels != null && orgRels.size() > 0) {
                    acctOrgID = orgRels.get(0).getLong("toorg");
                } else if (newBizOrg.getBoolean("fisaccounting")) {
                    acctOrgID = newBizOrg.getLong("id");
                }
                this.getModel().setValue("acctorg", acctOrgID, changeData.getRowIndex());
                QFilter orgFilter = new QFilter("org", "=", acctOrgID);
                // Only books whose book type has accounttype "1" are queried; of several matches
                // the first returned row supplies the book, its current period and its book type.
                QFilter typeFilter = new QFilter("bookstype.accounttype", "=", "1");
                DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "id,bookstype.id,curperiod.id", new QFilter[]{orgFilter, typeFilter});
                if (books != null && books.size() != 0) {
                    this.getModel().setValue("facctbook", books.get(0).getLong("id"), changeData.getRowIndex());
                    this.getModel().setValue("fperiod", books.get(0).getLong("curperiod.id"), changeData.getRowIndex());
                    this.getModel().setValue("booktype", books.get(0).getLong("bookstype.id"), changeData.getRowIndex());
                } else {
                    // Without a matching book, book and period are cleared but the book type keeps
                    // its old value.
                    this.getModel().setValue("facctbook", null, changeData.getRowIndex());
                    this.getModel().setValue("fperiod", null, changeData.getRowIndex());
                }

                // Every source bill row under this account book row loses its filter description,
                // because the bills were chosen for the previous org.
                int billCount = this.getModel().getEntryRowCount(Key_SrcBillSubEntity);

                for(int i = 0; i < billCount; ++i) {
                    // The four-argument setValue addresses subentry row i under the parent row of
                    // the change.
                    this.getModel().setValue(Key_FBillFilterDesc, (Object)null, i, changeData.getRowIndex());
                }
            }
        } else if ("acctorg".equalsIgnoreCase(pName)) {
            DynamicObject newAcctOrg = (DynamicObject) changeData.getNewValue();
            if (newAcctOrg == null) {
                this.getModel().setValue("facctbook", null, changeData.getRowIndex());
                this.getModel().setValue("fperiod", null, changeData.getRowIndex());
            } else {
                // Same book lookup as for a business org change, but starting from the chosen
                // accounting org and without clearing the bill descriptions.
                QFilter orgFilter = new QFilter("org", "=", newAcctOrg.getLong("id"));
                QFilter typeFilter = new QFilter("bookstype.accounttype", "=", "1");
                DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "id,bookstype.id,curperiod.id", new QFilter[]{orgFilter, typeFilter});
                if (books != null && books.size() != 0) {
                    this.getModel().setValue("facctbook", books.get(0).getLong("id"), changeData.getRowIndex());
                    this.getModel().setValue("fperiod",books.get(0).getLong("curperiod.id") , changeData.getRowIndex());
                    this.getModel().setValue("booktype", books.get(0).getLong("bookstype.id"), changeData.getRowIndex());
                } else {
                    this.getModel().setValue("facctbook", null, changeData.getRowIndex());
                    this.getModel().setValue("fperiod", null, changeData.getRowIndex());
                }
            }
        } else if ("booktype".equalsIgnoreCase(pName)) {
            DynamicObject newBookType = (DynamicObject) changeData.getNewValue();
            if (newBookType == null) {
                this.getModel().setValue("facctbook", null, changeData.getRowIndex());
                this.getModel().setValue("fperiod", null, changeData.getRowIndex());
            } else {
                // A book type alone cannot select a book; with no accounting org on the row the
                // handler returns and leaves book and period unchanged.
                DynamicObject newAcctOrg = (DynamicObject) this.getModel().getValue("acctorg", changeData.getRowIndex());
                if (newAcctOrg == null) {
                    return;
                }

                QFilter orgFilter = new QFilter("org", "=", newAcctOrg.getLong("id"));
                // Unlike the other branches, the book type is matched exactly here and queryOne
                // takes a single book for that org and type.
                QFilter typeFilter = new QFilter("bookstype", "=", newBookType.getLong("id"));
                DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "id,bookstype.id,curperiod.id", new QFilter[]{orgFilter, typeFilter});
                if (book == null) {
                    this.getModel().setValue("facctbook", null, changeData.getRowIndex());
                    this.getModel().setValue("fperiod", null, changeData.getRowIndex());
                } else {
                    this.getModel().setValue("fperiod",book.getLong("curperiod.id"), changeData.getRowIndex());
                    this.getModel().setValue("facctbook", book.getLong("id"), changeData.getRowIndex());
                }
            }
        } else if (Key_FSourceBill.equalsIgnoreCase(pName)) {
            // A new source bill invalidates the chosen ids and their description, so both are
            // cleared for the changed subentry row under the current account book row.
            this.getModel().setValue(Key_FBillFilter, (Object)null, changeData.getRowIndex(), this.getModel().getEntryCurrentRowIndex(Key_AcctBookEntity));
            this.getModel().setValue(Key_FBillFilterDesc, (Object)null, changeData.getRowIndex(), this.getModel().getEntryCurrentRowIndex(Key_AcctBookEntity));
        } else if (Key_FMatchFieldName.equalsIgnoreCase(pName) && ObjectUtils.isEmpty(changeData.getNewValue())) {
            // Clearing the match field description also clears its stored expression key; a
            // non-empty new description leaves the key alone.
            this.getModel().setValue(Key_FMatchFieldKey, (Object)null, changeData.getRowIndex(), this.getModel().getEntryCurrentRowIndex(Key_AcctBookEntity));
        }

    }

    /**
     * Ignores a click on the node already current, so rows are not refilled and user edits
     * survive. Only the default scheme node calls fillAcctBooks; any other node merely becomes
     * current.
     */
    public void treeNodeClick(TreeNodeEvent event) {
        String nodeId = (String)event.getNodeId();
        String currSchemeId = this.getPageCache().get(CacheKey_CurrSchemeId);
        if (nodeId.equalsIgnoreCase(currSchemeId)) {
            return;
        }

        if (SchemeId_Default.equalsIgnoreCase(nodeId)) {
            this.fillAcctBooks();
        }

        // Stored after filling, so the next click on the same node returns early.
        this.getPageCache().put(CacheKey_CurrSchemeId, nodeId);
    }

    public void treeNodeDoubleClick(TreeNodeEvent event) {
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only the build item reacts; other toolbar items fall through to the base class.
        if (Key_btnBuild.equals(key)) {
            this.doBuildVoucher();
        }

    }

    /**
     * Handles three controls: the build button starts a build, the bill filter description opens a
     * filtered bill lookup, and the match field name opens the expression form.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control srcControl = (Control)evt.getSource();
        if (srcControl.getKey().equalsIgnoreCase(Key_btnBuild)) {
            this.doBuildVoucher();
        } else if (srcControl.getKey().equalsIgnoreCase(Key_FBillFilterDesc)) {
            // Works on the current source bill subentry row; without a bill type on it no lookup
            // list can be built.
            int currBillEntryRowIndex = this.getModel().getEntryCurrentRowIndex(Key_SrcBillSubEntity);
            DynamicObject billRow = this.getModel().getEntryRowEntity(Key_SrcBillSubEntity, currBillEntryRowIndex);
            if (null == billRow.getDynamicObject(Key_FSourceBill)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择来源单据。", "BuildVchWizardEdit_0", "fi-ai-formplugin", new Object[0]));
                return;
            }

            // The source bill's primary key is the bill entity number, used for the list form, the
            // DAP config, the book fields and the filters below.
            String entityKey = (String)billRow.getDynamicObject(Key_FSourceBill).getPkValue();
            ListShowParameter para = new ListShowParameter();
            para.setLookUp(true);
            // Some expense bill types are listed through a separate layout form; see
            // getListEntityKey.
            para.setBillFormId(this.getListEntityKey(entityKey));
            para.setFormId("bos_listf7");
            StyleCss css = new StyleCss();
            css.setWidth("1068");
            css.setHeight("648");
            para.getOpenStyle().setInlineStyleCss(css);
            para.getOpenStyle().setShowType(ShowType.Modal);
            para.setMultiSelect(true);
            para.setShowUsed(true);
            para.setShowTitle(false);
            para.setShowQuickFilter(true);
            // The list is not restricted by org isolation; orgs are limited by the explicit org
            // filter built below instead.
            para.setIsolationOrg(false);
            String billIdJson = (String)this.getModel().getValue(Key_FBillFilter);
            if (StringUtils.isNotBlank(billIdJson)) {
            }
            // Org, period, book and book type come from the current account book row, not from the
            // bill subentry row.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(Key_AcctBookEntity);
            DynamicObject bizorg = (DynamicObject)this.getModel().getValue("bizorg", entryCurrentRowIndex);
            DynamicObject accOrg = (DynamicObject)this.getModel().getValue("acctorg", entryCurrentRowIndex);
            DynamicObject period = (DynamicObject)this.getModel().getValue(Key_FPeriod, entryCurrentRowIndex);
            DynamicObject book = (DynamicObject)this.getModel().getValue(Key_FAcctBook, entryCurrentRowIndex);
            if (accOrg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算主体。", "BuildVchWizardEdit_1", "fi-ai-formplugin", new Object[0]));
                return;
            }

            if (period == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择期间。", "BuildVchWizardEdit_2", "fi-ai-formplugin", new Object[0]));
                return;
            }

            if (this.getModel().getValue("booktype", entryCurrentRowIndex)==null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择账簿类型。", "BuildVchWizardEdit_3", "fi-ai-formplugin", new Object[0]));
                return;
            }

            // The DAP config for this bill type and business org supplies the bill's org fields
            // and voucher date fields; without one the lookup is refused.
            DapConfig cg = DapCache.getDapConfig(entityKey, bizorg.getLong("id"));
            if (cg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("单据未设置凭证模板，或核算主体不是实体账簿。", "BuildVchWizardEdit_7", "fi-ai-formplugin", new Object[0]));
                return;
            }

            List<QFilter> list = new ArrayList();
            List<String> orgFields = cg.getBizOrgFields();
            // An empty org field list is reported as a bill without a voucher template and stops
            // the lookup.
            if (orgFields.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("单据未设置凭证模板。", "BuildVchWizardEdit_4", "fi-ai-formplugin", new Object[0]));
                return;
            }

            // One org field gives one equality filter; several are ORed, so for fields a and b a
            // bill matches when a = org or b = org.
            if (orgFields.size() == 1) {
                list.add(new QFilter(orgFields.get(0), "=", bizorg.getPkValue()));
            } else {
                List<QFilter> orgFilters = new ArrayList(orgFields.size());

                for (String orgField : orgFields) {
                    orgFilters.add(new QFilter(orgField, "=", bizorg.getPkValue()));
                }

                QFilter[] ogFs = orgFilters.toArray(new QFilter[0]);
                QFilter orgf = ogFs[0];

                for(int m = 1; m < ogFs.length; ++m) {
                    orgf = orgf.or(ogFs[m]);
                }

                list.add(orgf);
            }

            // Keeps bills whose billstatus is C or later in character order, so statuses A and B
            // are left out.
            list.add(new QFilter("billstatus", ">=", 'C'));
            List<String> vdateFields = cg.getVoucherDateFields();
            List<QFilter> vdateFilters = new ArrayList();

            // Each voucher date field adds a begin-to-end period range. lastdate and blank names
            // add nothing, and newdate (the system date) adds no filter, only a check that can
            // stop the lookup.
            for (String vdateField : vdateFields) {
                QFilter bf;
                QFilter ef;
                if ("newdate".equals(vdateField)) {
                    Date now = new Date();
                    // The system date is rejected only when it is the sole voucher date field and lies outside the period
                    if (!now.before(period.getDate("begindate")) && !now.after(period.getDate("enddate")) || vdateFields.size() != 1) {
                        continue;
                    }

                    this.getView().showTipNotification(String.format(ResManager.loadKDString("凭证模板设置的凭证日期为系统日期，不在期间%s范围内。", "BuildVchWizardEdit_5", "fi-ai-formplugin", new Object[0]), period.getString("periodnumber")));
                    return;
                } else if (!"lastdate".equals(vdateField) && StringUtils.isNotBlank(vdateField)) {
                    bf = new QFilter(vdateField, ">=", period.getDate("begindate"));
                    ef = new QFilter(vdateField, "<=", period.getDate("enddate"));
                    vdateFilters.add(bf.and(ef));
                }
            }

            // Several date ranges are ORed, so a bill qualifies when any of its voucher date
            // fields falls in the period; with no ranges no date filter is added.
            QFilter[] vdFs = vdateFilters.toArray(new QFilter[0]);
            QFilter vdf;
            if (vdFs.length == 1) {
                list.add(vdFs[0]);
            } else if (vdFs.length > 1) {
                vdf = vdFs[0];

                for(int m = 1; m < vdFs.length; ++m) {
                    vdf = vdf.or(vdFs[m]);
                }

                list.add(vdf);
            }

            String billBookTypeField = DapCache.getBillBookTypeField(entityKey);
            String billBookField = DapCache.getBillBookField(entityKey);
            // Book filtering applies when either the book field or the book type field is set and
            // has no dot in its name.
            if (StringUtils.isNotBlank(billBookTypeField) && !billBookTypeField.contains(".") || StringUtils.isNotBlank(billBookField) && !billBookField.contains(".")) {
                // The business books mapped to the row's account book give the allowed values;
                // when none are mapped no book filter is added.
                Set<Long> bizBookIds = DapBookHelper.getBizBooks(entityKey, book.getLong("id"));
                if (bizBookIds != null && bizBookIds.size() > 0) {
                    QFilter bookfilter;
                    QFilter bookTypefilter;
                    // With only a book field the bill's book must be one of the mapped books, with
                    // only a book type field its type must be one of theirs, and with both either
                    // condition may match.
                    if (StringUtils.isBlank(billBookTypeField)) {
                        bookfilter = new QFilter(billBookField, "in", bizBookIds);
                        list.add(bookfilter);
                    } else if (StringUtils.isBlank(billBookField)) {
                        bookTypefilter = getBookTypeFilter(entityKey, billBookTypeField, bizBookIds);
                        list.add(bookTypefilter);
                    } else {
                        bookfilter = new QFilter(billBookField, "in", bizBookIds);
                        bookTypefilter = getBookTypeFilter(entityKey, billBookTypeField, bizBookIds);
                        list.add(bookfilter.or(bookTypefilter));
                    }
                }
            }

            EntityMetadataCache.getDataEntityType(entityKey).getDBRouteKey();
            // These bills carry their own voucher flag; the others are checked against the voucher tracker
            if (!"cas_paybill".equals(entityKey) && !"cas_recbill".equals(entityKey) && !"ar_finarbill".equals(entityKey) && !"ap_finapbill".equals(entityKey) && !"ar_busbill".equals(entityKey) && !"ap_busbill".equals(entityKey) && !"ap_adjexchbill".equals(entityKey) && !"ap_verifyrecord".equals(entityKey) && !"ar_liquidation".equals(entityKey) && !"ap_liquidation".equals(entityKey) && !"ap_settlerecord".equals(entityKey) && !"ar_baddebtreserve".equals(entityKey) && !"ar_revcfmbill".equals(entityKey) && !"ar_settlerecord".equals(entityKey) && !"ar_verifyrecord".equals(entityKey) && !"ar_baddebtlossbill".equals(entityKey)) {
                // Bills that already have a voucher tracker record for this bill type and
                // accounting org are excluded; the excluded ids are capped in
                // getHasBuildVchBillids.
                Set<Long> hasBuildVchBillids = this.getHasBuildVchBillids(billRow.getDynamicObject(Key_FSourceBill).getString("id"), accOrg.getLong("id"));
                if (!hasBuildVchBillids.isEmpty()) {
                    list.add(new QFilter("id", "not in", hasBuildVchBillids));
                }
            } else {
                // These bill types are filtered on their own isvoucher field being "0" instead of
                // on tracker records.
                list.add(new QFilter("isvoucher", "=", "0"));
            }

            para.getListFilterParameter().setQFilters(list);
            // The callback id is the bill filter description key, which closedCallBack uses to
            // store the selection.
            CloseCallBack closeCallBack = new CloseCallBack(this, Key_FBillFilterDesc);
            para.setCloseCallBack(closeCallBack);
            this.getView().showForm(para);
        } else if (srcControl.getKey().equalsIgnoreCase(Key_FMatchFieldName)) {
            // Throws a business exception when the current row has no source bill, so the
            // expression form below is never opened in that case.
            this.matchFieldBeforeSelectListener(evt);
            this.showExpressionSetForm(Key_SrcBillSubEntity, Key_FMatchFieldKey, Key_FMatchFieldName);
        }

    }

    // Collects at most 10000 source bill ids that already have a voucher tracker record
    private Set<Long> getHasBuildVchBillids(String billType, long orgId) {
        // Sized for the row cap below, since at most 10000 ids are collected.
        Set<Long> ids = new HashSet(10000);
        QFilter billTypeQfilter = new QFilter("billtype", "=", billType);
        QFilter orgQfilter = new QFilter("org.id", "=", orgId);
        int i = 0;

        // try-with-resources closes the DataSet even when the loop stops early at the cap.
        try (DataSet set = QueryServiceHelper.queryDataSet("kd.fi.ai.formplugin.BuildVchWizardEdit.getHasBuildVchBillids", "ai_daptracker", "sourcebillid", new QFilter[]{billTypeQfilter, orgQfilter}, null)) {
            Iterator<Row> iterator = set.iterator();
            while(iterator.hasNext()) {
                Row row = iterator.next();
                ++i;
                ids.add(row.getLong("sourcebillid"));
                // After 10000 rows the scan stops; tracker records beyond that are not read, so
                // their bills are not excluded from the lookup.
                if (i >= 10000) {
                    break;
                }
            }
        }

        return ids;
    }

    /**
     * Maps business book ids to their book type ids through the app's book entity and type field
     * from the DAP app config, then filters the bill's book type field by those types. For
     * example, books 11 and 12 both of type 5 give billBookTypeField in (5).
     */
    private QFilter getBookTypeFilter(String entityKey, String billBookTypeField, Set<Long> bizBookIds) {
        String appNumber = DapCache.getBillEntityAppNumber(entityKey);
        AppBookConfig appconfig = DapCache.appConfig.get(appNumber);
        // Loads only the id and the book type field of each mapped book.
        DynamicObject[] bizbooks = BusinessDataServiceHelper.load(appconfig.bookEntity, "id," + appconfig.bookEntityTypeField, new QFilter[]{new QFilter("id", "in", bizBookIds)});
        Set<Long> bizBookTypeIDs = new HashSet(bizbooks.length);

        for (DynamicObject bizbook : bizbooks) {
            bizBookTypeIDs.add(bizbook.getLong(appconfig.bookEntityTypeField + ".id"));
        }

        return new QFilter(billBookTypeField, "in", bizBookTypeIDs);
    }

    /**
     * Named like a listener but called directly from click, before the expression form opens.
     */
    private void matchFieldBeforeSelectListener(EventObject e) {
        int rowIndex = this.getModel().getEntryCurrentRowIndex(Key_SrcBillSubEntity);
        DynamicObject sourceBill = (DynamicObject)this.getModel().getValue(Key_FSourceBill, rowIndex);
        if (null == sourceBill) {
            throw new KDBizException(ResManager.loadKDString("请选择来源单据。", "BuildVchWizardEdit_8", "fi-ai-formplugin", new Object[0]));
        }
    }

    /**
     * Bill numbers that start with one of five expense prefixes map to their layout list form; any
     * other number is returned unchanged. For example er_dailyloanbill_x gives
     * er_layout_dailyloanbill.
     */
    private String getListEntityKey(String entityKey) {
        if (entityKey.indexOf("er_tripreimbursebill") == 0) {
            return "er_layout_tripreimburse";
        } else if (entityKey.indexOf("er_tripreqbill") == 0) {
            return "er_layout_tripreqbill";
        } else if (entityKey.indexOf("er_dailyreimburse") == 0) {
            return "er_layout_dailyreimburse";
        } else if (entityKey.indexOf("er_dailyloanbill") == 0) {
            return "er_layout_dailyloanbill";
        } else {
            return entityKey.indexOf("er_publicreimbursebill") == 0 ? "er_layout_publicreimburse" : entityKey;
        }
    }

    /**
     * Dispatches on the action id: the bill lookup stores its selection, the expression form
     * stores its expression, and the progress form reports the build result.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (Key_FBillFilterDesc.equalsIgnoreCase(actionId)) {
            // A null return leaves the stored selection and description unchanged.
            ListSelectedRowCollection data = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (data != null) {
                int currBillEntryRowIndex = this.getModel().getEntryCurrentRowIndex(Key_SrcBillSubEntity);
                // Ids are stored as a JSON array on the current bill row, and the readable bill
                // numbers go to the description field next to them.
                this.getModel().setValue(Key_FBillFilter, SerializationUtils.toJsonString(data.getPrimaryKeyValues()), currBillEntryRowIndex);
                this.getModel().setValue(Key_FBillFilterDesc, this.getFbillfilterdesc(data.getPrimaryKeyValues()), currBillEntryRowIndex);
            }
        } else if (Key_FMatchFieldName.equalsIgnoreCase(actionId)) {
            this.receiveExpressionSet(closedCallBackEvent, Key_SrcBillSubEntity, Key_FMatchFieldKey, Key_FMatchFieldName);
        } else if ("ai_buildvch_progress".equalsIgnoreCase(actionId)) {
            // The progress form returns a JSON map. A missing or non-false isSuccess counts as
            // success; a false one shows the error only when it is not blank.
            String data = (String)closedCallBackEvent.getReturnData();
            if (data != null) {
                Map<String, String> map = (Map)SerializationUtils.fromJsonString(data, Map.class);
                if (map != null) {
                    String error = map.get("error");
                    String isSuccess = map.get("isSuccess");
                    IFormView view = this.getView();
                    if (!Boolean.FALSE.toString().equals(isSuccess)) {
                        view.showSuccessNotification(ResManager.loadKDString("系统已为您生成凭证，是否成功请查看凭证生成报告。", "BuildVchWizardEdit_13", "fi-ai-formplugin", new Object[0]));
                    } else if (StringUtils.isNotBlank(error)) {
                        view.showTipNotification(error);
                    }
                }
            }
        }

    }

    // Lists the bill numbers of the first ten selected bills, with "..." if more were selected
    private String getFbillfilterdesc(Object[] primaryKeyValues) {
        List<String> billNoArr = new ArrayList(10);
        // The source bill of the current row names the entity queried for bill numbers.
        DynamicObject sourcebillObject = (DynamicObject)this.getModel().getValue(Key_FSourceBill);
        List<Object> aList = Arrays.asList(primaryKeyValues);
        Boolean cc = false;
        if (primaryKeyValues.length > 10) {
            aList = aList.subList(0, 10);
            cc = true;
        }

        // Only the first ten ids are queried; for 12 selected ids the result is the ten bill
        // numbers joined by commas followed by "...".
        DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.fi.ai.formplugin.BuildVchWizardEdit", sourcebillObject.getString("number"), "billno", (new QFilter("id", "in", aList)).toArray(), null);

        try {
            Iterator<Row> iterator = queryDataSet.iterator();
            while(iterator.hasNext()) {
                Row next = iterator.next();
                String q = (String)next.get("billno");
                billNoArr.add(q);
            }
        } finally {
            queryDataSet.close();
        }

        // Numbers are joined in the order the query returns them, not the order of selection.
        String billNums = String.join(",", billNoArr);
        if (cc) {
            billNums = billNums + "...";
        }

        return billNums;
    }

    private void doBuildVoucher() {
        // Seeds an empty failure list and failure map under a fresh batch id in a separate cache;
        // the same id is handed to every scheme as its batch cache id.
        DistributeCache Cache = CacheHelper.getDistributeCache(CacheModule.generationvoucherfail);
        String cacheKeyId = UUID.randomUUID().toString();
        List<Long> resultList = new ArrayList();
        Map<Long, String> resultinfo = new HashMap();
        Cache.put("generation-voucher-fail" + cacheKeyId, SerializationUtils.toJsonString(resultList));
        Cache.put("generation-voucher-failinfo" + cacheKeyId, SerializationUtils.toJsonString(resultinfo));

        List<BuildVchScheme> schemalist;
        try {
            // Any exception while reading rows, such as a selected row without an accounting org,
            // is reported with the same tip as an empty selection and logged.
            schemalist = this.getBuildScheme(cacheKeyId);
            if (schemalist.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请勾选需要生成凭证的账簿、核算组织、期间、来源单据、单据范围、汇总方式。", "BuildVchWizardEdit_9", "fi-ai-formplugin", new Object[0]));
                return;
            }
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选需要生成凭证的账簿、核算组织、期间、来源单据、单据范围、汇总方式。", "BuildVchWizardEdit_9", "fi-ai-formplugin", new Object[0]));
            log.error(e);
            log.error("##########  DAP凭证生成  doBuildVoucher()  #  打印日志错误： " + e.getMessage());
            return;
        }

        // A scheme exists for every selected account book row, so a selected row without selected
        // source bills stops the whole build.
        List<BuildVchScheme> nullBooks = (List)schemalist.stream().filter((v) -> {
            return v.getSelectedBooks().size() == 0;
        }).collect(Collectors.toList());
        // Any scheme without a book means a selected row had no usable bill selection, so nothing
        // is built.
        if (!nullBooks.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选需要生成凭证的账簿、核算组织、期间、来源单据、单据范围、汇总方式。", "BuildVchWizardEdit_9", "fi-ai-formplugin", new Object[0]));
            return;
        }

        // Single-bill mode needs exactly one scheme, one book and one bill type; asyncBuildVch
        // checks separately that exactly one bill id was chosen.
        boolean isSingleBill = false;
        if (schemalist.size() == 1 && schemalist.get(0).getSelectedBooks().size() == 1 && schemalist.get(0).getSelectedBooks().get(0).getSelectedSourceBills().size() == 1) {
            isSingleBill = true;
        }

        // Sums the chosen ids over every scheme, book and bill type; for example two books with 60
        // and 50 ids give 110, which reaches the background threshold of 100.
        int totalBillIds = schemalist.stream().mapToInt((scheme) -> {
            return scheme.getSelectedBooks().stream().mapToInt((book) -> {
                return book.getSelectedSourceBills().stream().mapToInt((bill) -> {
                    return bill.getBillIds().size();
                }).sum();
            }).sum();
        }).sum();
        String pageId = this.getPageCache().getPageId();
        // Large batches run in the background while a progress form polls the shared cache
        if (!isSingleBill && totalBillIds >= 100) {
            // Resets this page's progress entries so the progress form does not show the results
            // of an earlier run.
            cache.put(pageId + "isFinish", Boolean.FALSE.toString());
            cache.remove(pageId + "isSuccess");
            cache.remove(pageId + "errorMsg");
            cache.remove(pageId + "schemeBuiltCount");
            cache.remove(pageId + "taskCount");
            cache.remove(pageId + "taskDoneCount");
            cache.remove(pageId + "progress");
            FormShowParameter param = new FormShowParameter();
            param.setFormId("ai_buildvch_progress");
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCustomParam("pageId", pageId);
            param.setCustomParam("schemaCount", schemalist.size());
            // The callback targets this plugin class by name with action id ai_buildvch_progress,
            // which closedCallBack handles.
            param.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "ai_buildvch_progress"));
            this.getView().showForm(param);
            // Copies into effectively final locals so the lambda can capture them.
            List<BuildVchScheme> finalSchemalist = schemalist;
            boolean finalIsSingleBill = isSingleBill;
            threadPool.execute(() -> {
                this.asyncBuildVch(finalSchemalist, finalIsSingleBill, true, pageId);
            });
        } else {
            // Fewer than 100 ids, or single-bill mode, build on the request thread and report
            // straight to the view.
            this.asyncBuildVch(schemalist, isSingleBill, false, pageId);
        }

    }

    /**
     * Builds each scheme in turn, reporting through the page cache when async and through the view
     * otherwise. Errors inside the build step are recorded and the loop continues; errors caught
     * by the outer handlers stop it, by break when async so isFinish is still set, otherwise by
     * return.
     */
    private void asyncBuildVch(List<BuildVchScheme> schemalist, boolean isSingleBill, boolean isAsync, String pageId) {
        int builtCount = 0;

        for (BuildVchScheme scheme : schemalist) {
            scheme.setAsyncId(pageId);
            // Only the first book's first source bill is used for the duplicate check, the
            // operation lookup and the merge task.
            SelectedSourceBill selectedSourceBill = scheme.getSelectedBooks().get(0).getSelectedSourceBills().get(0);
            if (isSingleBill) {
                Set<Object> billIds = selectedSourceBill.getBillIds();
                // For a single chosen bill, its tracker records give voucher ids; if any of them
                // is a general ledger voucher in the selected book, building is refused with that
                // voucher's number.
                if (billIds.size() == 1) {
                    Object billid = billIds.iterator().next();
                    List<QFilter> filterList = new ArrayList();
                    filterList.add(new QFilter("sourcebillid", "=", billid));
                    DapVoucherUtil.addBillTypeFilter(selectedSourceBill.getEntityNumber(), filterList);
                    DynamicObject[] daptrackers = BusinessDataServiceHelper.load("ai_daptracker", "voucherid", filterList.toArray(new QFilter[0]));
                    Set<Long> vchids = new HashSet(daptrackers.length);

                    for (DynamicObject dtk : daptrackers) {
                        vchids.add(dtk.getLong("voucherid"));
                    }

                    long bookid = scheme.getSelectedBooks().get(0).getBookId();
                    QFilter bookFilter = new QFilter("book", "=", bookid);
                    QFilter idFilter = new QFilter("id", "in", vchids);
                    DynamicObject v = BusinessDataServiceHelper.loadSingle("gl_voucher", "id,billno", new QFilter[]{idFilter, bookFilter});
                    if (v != null) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("单据在该账簿下已生成过总账凭证‘%s’，不允许重复生成。", "BuildVchWizardEdit_10", "fi-ai-formplugin", new Object[0]), v.getString("billno")));
                        return;
                    }
                }
            }

            BuildVchServiceImpl impl = new BuildVchServiceImpl();

            try {
                // Finds the bill entity's operation whose type is generatevoucher and uses its key
                // as the scheme operation, falling back to the name generatevoucher; when several
                // match, the last one wins.
                List<Map<String, Object>> opts = EntityMetadataCache.getDataEntityOperate(selectedSourceBill.getEntityNumber());
                boolean hasGenerateVoucherOpt = false;
                String genVoucherOptName = "generatevoucher";

                for (Map<String, Object> opt : opts) {
                    String optKey = (String)opt.get("type");
                    if (optKey.equalsIgnoreCase("generatevoucher")) {
                        hasGenerateVoucherOpt = true;
                        genVoucherOptName = (String)opt.get("key");
                    }
                }

                scheme.setOpr(genVoucherOptName);
                scheme.setBuildType("C");
                // A single bill whose entity has that operation is built by running the operation
                // instead, with the scheme passed as JSON and a wizard flag; the result is shown
                // and the method returns.
                if (isSingleBill && hasGenerateVoucherOpt) {
                    OperateOption op = OperateOption.create();
                    op.setVariableValue("scheme", SerializationUtils.toJsonString(scheme));
                    op.setVariableValue("ai_buildvchwizard", "1");
                    OperationResult result = OperationServiceHelper.executeOperate(genVoucherOptName, selectedSourceBill.getEntityNumber(), selectedSourceBill.getBillIds().toArray(), op);
                    if (result.isSuccess()) {
                        result.setMessage(ResManager.loadKDString("生成凭证成功。", "BuildVchWizardEdit_12", "fi-ai-formplugin", new Object[0]));
                    }

                    this.getView().showOperationResult(result);
                    return;
                }

                try {
                    List<SelectedAcctBook> selectedBooks = scheme.getSelectedBooks();
                    Set<Long> ids = new HashSet(16);

                    for (SelectedAcctBook selectedBook : selectedBooks) {
                        List<SelectedSourceBill> selectedSourceBills = selectedBook.getSelectedSourceBills();

                        for (SelectedSourceBill selectedBill : selectedSourceBills) {
                            // Takes the mutex for each bill set; the returned set replaces the
                            // selected ids, so the build and the release in finally use those ids.
                            Set<Object> bills = MutexRequireUtil.requireMutex(selectedBill.getBillIds(), selectedBill.getEntityNumber());
                            selectedBill.setBillIds(bills);
                            // Ids are parsed from their string form into longs for the merge task.
                            ids.addAll((Set)bills.stream().map((v) -> {
                                return Long.parseLong(v.toString());
                            }).collect(Collectors.toSet()));
                        }
                    }

                    // The merge task is attached to the scheme so BuildVoucher can collect
                    // vouchers to merge; mergeGLVouchers runs on them only after BuildVoucher
                    // returns.
                    GenVoucherMemoryMergeTask gvMemory = new GenVoucherMemoryMergeTask(UUID.randomUUID().toString(), ids, selectedSourceBill.getEntityNumber());
                    scheme.setGvMemory(gvMemory);
                    String transId = ((BuildVchService) impl).BuildVoucher(scheme);
                    MergeGLVoucherServiceUtil.mergeGLVouchers(gvMemory.getCurr_task_needMergeVoucher(), selectedSourceBill.getEntityNumber(), gvMemory.getVch_tpl_entry_sort(), gvMemory.getTrackersNotToSave());
                    this.getPageCache().put("trans", transId);
                } catch (Exception e) {
                    // A DapException is only written to the exception report; other exceptions
                    // also record a message, in the cache when async or as a tip otherwise, before
                    // the report is written.
                    if (e instanceof DapException) {
                        DapVoucherUtil.generateNewExceptionReport(e, null, ResManager.loadKDString("生成凭证异常", "GenerateVoucherProcess_5", "fi-ai-mservice", new Object[0]), null, null);
                    } else {
                        if (e instanceof KDException) {
                            if (isAsync) {
                                this.cache.put(pageId + "errorMsg", e.getMessage());
                                this.cache.put(pageId + "isSuccess", Boolean.FALSE.toString());
                            } else {
                                this.getView().showTipNotification(e.getMessage());
                            }
                        } else if (isAsync) {
                            this.cache.put(pageId + "errorMsg", ResManager.loadKDString("生成凭证失败，请查看凭证生成报告。", "BuildVchWizardEdit_23", "fi-ai-formplugin", new Object[0]));
                            this.cache.put(pageId + "isSuccess", Boolean.FALSE.toString());
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("生成凭证失败，请查看凭证生成报告。", "GenerateVoucherProcess_4", "fi-ai-mservice", new Object[0]));
                        }

                        DapVoucherUtil.generateNewExceptionReport(e, null, ResManager.loadKDString("生成凭证异常。", "GenerateVoucherProcess_5", "fi-ai-mservice", new Object[0]), null, null);
                    }
                } finally {
                    // Releases the mutex for every bill set of the scheme whether or not the build
                    // succeeded.
                    List<SelectedAcctBook> selectedBooks = scheme.getSelectedBooks();

                    for (SelectedAcctBook selectedBook : selectedBooks) {
                        List<SelectedSourceBill> selectedSourceBills = selectedBook.getSelectedSourceBills();

                        for (SelectedSourceBill selectedBill : selectedSourceBills) {
                            MutexRequireUtil.batchReleaseForScheme(selectedBill.getBillIds(), selectedBill.getEntityNumber());
                        }
                    }
                }
            } catch (RuntimeException e) {
                log.error(e);
                String msg = e.getMessage();
                // Strip the wrapped exception class prefix from the message
                if (msg != null && msg.indexOf("RuntimeException:") != -1) {
                    int index = msg.indexOf("RuntimeException:");
                    // Skips the 17-character marker plus one character, so
                    // "java.lang.RuntimeException: boom" becomes "boom".
                    msg = msg.substring(index + 18);
                }

                // In async mode the message goes to the cache and the loop stops; the remaining
                // schemes are not built.
                if (isAsync) {
                    this.cache.put(pageId + "errorMsg", msg);
                    this.cache.put(pageId + "isSuccess", Boolean.FALSE.toString());
                    break;
                }

                this.getView().showTipNotification(msg);
                return;
            } catch (Exception e) {
                log.error(e);
                if (isAsync) {
                    this.cache.put(pageId + "errorMsg", e.getMessage());
                    this.cache.put(pageId + "isSuccess", Boolean.FALSE.toString());
                    break;
                }

                this.getView().showTipNotification(e.getMessage());
                return;
            }

            // After each scheme the per-task counters are cleared and the built count rises, for
            // example to 2 after the second scheme.
            if (isAsync) {
                this.cache.remove(pageId + "taskCount");
                this.cache.remove(pageId + "taskDoneCount");
                this.cache.put(pageId + "schemeBuiltCount", ++builtCount + "");
            }
        }

        // isFinish tells the progress form that the loop has ended; the synchronous path shows the
        // generic message pointing to the voucher generation report.
        if (isAsync) {
            this.cache.put(pageId + "isFinish", Boolean.TRUE.toString());
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("系统已为您生成凭证，是否成功请查看凭证生成报告。", "BuildVchWizardEdit_13", "fi-ai-formplugin", new Object[0]));
        }

    }

    private void fillSchemeList() {
        // The root has id 0 and is the parent of the default scheme node, whose id matches
        // SchemeId_Default.
        TreeNode root = new TreeNode("", "0", ResManager.loadKDString("全部方案", "BuildVchWizardEdit_14", "fi-ai-formplugin", new Object[0]));
        root.setChildren(new ArrayList());
        TreeNode defScheme = new TreeNode("0", "default_scheme", ResManager.loadKDString("默认方案", "BuildVchWizardEdit_15", "fi-ai-formplugin", new Object[0]));
        root.addChild(defScheme);
        TreeView tree = (TreeView)this.getView().getControl(Key_TVScheme);
        tree.addNode(root);
        root.setIsOpened(true);
    }

    private void fillAcctBooks() {
        List<Long> bizOrgIds = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW);
        Map<Long, DynamicObject> orgList = new HashMap();

        for (Long bizid : bizOrgIds) {
            // An org with its own account book uses that book; otherwise the book comes from the
            // accounting system of the first related target org. Orgs with neither get no row.
            DynamicObject book = BusinessDataServiceHelper.loadSingle("gl_accountbook", "id,curperiod.id,bookstype.id", new QFilter[]{new QFilter("org", "=", bizid)});
            if (book != null) {
                orgList.put(bizid, book);
            } else {
                DynamicObjectCollection coll = AccSysConfigsReader.getAccOrgFromBizOrg(bizid);
                if (coll != null && coll.size() > 0) {
                    DynamicObject accOrg = coll.get(0).getDynamicObject("toorg");
                    DynamicObject bookInfo = AccSysConfigsReader.getBookFromAccSys(accOrg.getLong("id"));
                    orgList.put(bizid, bookInfo);
                }
            }
        }

        DynamicObject[] vchTempObjs = VchTemplateReader.LoadVchTemplates();
        // Source bills per book type; templates without book types apply to every book
        Map<Long, HashSet<String>> fitBills = new HashMap();
        // Template ids are not kept; only the source bill entity numbers are grouped.
        HashSet<String> fitAllBills = new HashSet();

        for (DynamicObject obj : vchTempObjs) {
            DynamicObject srcBillObj = obj.getDynamicObject("fsourcebill");
            String srcBillId = srcBillObj == null ? "" : srcBillObj.getPkValue().toString();
            if (!StringUtils.isBlank(srcBillId)) {
                DynamicObjectCollection acctBookRows = obj.getDynamicObjectCollection("booktype");
                if (acctBookRows != null && acctBookRows.size() != 0) {
                    for (DynamicObject row : acctBookRows) {
                        long acctBookId = row.getLong("fbasedataid_id");
                        // Only positive book type ids are recorded; a template with no book type
                        // rows applies to every book.
                        if (acctBookId > 0L) {
                            // Creates the set for a book type on first use, so each book type id
                            // maps to the distinct bills of its templates.
                            if (!fitBills.containsKey(acctBookId)) {
                                fitBills.put(acctBookId, new HashSet());
                            }

                            HashSet<String> fitBill = (HashSet)fitBills.get(acctBookId);
                            if (!fitBill.contains(srcBillId)) {
                                fitBill.add(srcBillId);
                            }
                        }
                    }
                } else if (!fitAllBills.contains(srcBillId)) {
                    fitAllBills.add(srcBillId);
                }
            }
        }

        // Rows are only added when there are more orgs than rows; existing rows are overwritten
        // from the top and extra rows are left as they are.
        int rowCount = this.getModel().getEntryRowCount(Key_AcctBookEntity);
        if (orgList.size() > rowCount) {
            this.getModel().batchCreateNewEntryRow(Key_AcctBookEntity, orgList.size() - rowCount);
        }

        Set<Map.Entry<Long, DynamicObject>> bizOrgs = orgList.entrySet();
        int acctBookRow = 0;
        HashSet<String> fitThisAcctBook = new HashSet();

        // HashMap iteration order decides which org lands on which row.
        for (Map.Entry<Long, DynamicObject> ety : bizOrgs) {
            this.getModel().setValue("bizorg", ety.getKey(), acctBookRow);
            // Moving the current row makes the subentry setValue calls below fill this row's
            // source bills.
            this.getModel().setEntryCurrentRowIndex(Key_AcctBookEntity, acctBookRow);
            this.getModel().setValue(Key_FSelectedBook, Boolean.TRUE, acctBookRow);
            DynamicObject acctBookObj = orgList.get(ety.getKey());
            long acctBookId = (Long)acctBookObj.getPkValue();
            this.getModel().setValue(Key_FAcctBook, acctBookId, acctBookRow);
            DynamicObject currPeriod = (DynamicObject)acctBookObj.get("curperiod");
            if (currPeriod != null) {
                this.getModel().setValue(Key_FPeriod, currPeriod.getPkValue(), acctBookRow);
            }

            // Build type "0" is the default; getBuildScheme compares this string with
            // BuildVoucherType ordinals.
            this.getModel().setValue(Key_FBuildType, "0", acctBookRow);
            // The bills for this book's type are joined with the bills of templates that fit every
            // book; for example type bills {A} and general bills {B} give rows for A and B.
            Set<String> bookSet = (Set)fitBills.get(acctBookObj.getLong("bookstype.id"));
            if (bookSet != null && !bookSet.isEmpty()) {
                fitThisAcctBook.addAll(bookSet);
            }

            for (String srcBillId : fitAllBills) {
                if (!fitThisAcctBook.contains(srcBillId)) {
                    fitThisAcctBook.add(srcBillId);
                }
            }

            // Each bill becomes a selected subentry row with the localized all-bills description,
            // an empty id list and union type "0", so it must still be given explicit bills before
            // building.
            if (fitThisAcctBook.size() > 0) {
                int billRowCount = this.getModel().getEntryRowCount(Key_SrcBillSubEntity);
                if (billRowCount < fitThisAcctBook.size()) {
                    this.getModel().batchCreateNewEntryRow(Key_SrcBillSubEntity, fitThisAcctBook.size() - billRowCount);
                }

                int srcBillRow = 0;

                for (String srcBill : fitThisAcctBook) {
                    this.getModel().setValue(Key_FSelectedBill, Boolean.TRUE, srcBillRow);
                    this.getModel().setValue(Key_FSourceBill, srcBill, srcBillRow);
                    this.getModel().setValue(Key_FBillFilterDesc, ResManager.loadKDString("全部", "BuildVchWizardEdit_16", "fi-ai-formplugin", new Object[0]), srcBillRow);
                    this.getModel().setValue(Key_FBillFilter, "", srcBillRow);
                    this.getModel().setValue(Key_FUnionType, "0", srcBillRow);
                    this.getModel().setValue(Key_FMatchFieldName, "", srcBillRow);
                    this.getModel().setValue(Key_FMatchFieldKey, "", srcBillRow);
                    ++srcBillRow;
                }
            }

            ++acctBookRow;
            // Cleared so the next account book row starts from an empty set.
            fitThisAcctBook.clear();
        }
    }

    /**
     * Returns one scheme per selected account book row. The entry focus is moved while reading and
     * restored at the end.
     */
    private List<BuildVchScheme> getBuildScheme(String batchCacheId) {
        // Small initial capacity; the list grows with the number of selected rows.
        List<BuildVchScheme> result = new ArrayList(8);
        int currBookEntryRowIndex = this.getModel().getEntryCurrentRowIndex(Key_AcctBookEntity);
        int currBillEntryRowIndex = this.getModel().getEntryCurrentRowIndex(Key_SrcBillSubEntity);
        int bookRowCount = this.getModel().getEntryRowCount(Key_AcctBookEntity);

        for(int bookRowIndex = 0; bookRowIndex < bookRowCount; ++bookRowIndex) {
            // Fresh caches per row; the book helper fills them while reading bills below, and the
            // scheme keeps them for the build.
            Map<Long, Set<Long>> acctOrg2acctOrgCache = new HashMap();
            Map<String, Set<AcctBook>> bizBook2AcctBookCache = new HashMap();
            DapBookHelper bookHelper = new DapBookHelper(bizBook2AcctBookCache,acctOrg2acctOrgCache);
            BuildVchScheme scheme = new BuildVchScheme();
            scheme.setTransId(UUID.randomUUID().toString());
            scheme.setBatchCacheId(batchCacheId);
            // A scheme is created for every row, but only rows with the selected flag are added
            // and read.
            boolean selectedBook = (Boolean)this.getModel().getValue(Key_FSelectedBook, bookRowIndex);
            if (selectedBook) {
                result.add(scheme);
                this.getModel().setEntryCurrentRowIndex(Key_AcctBookEntity, bookRowIndex);
                DynamicObject bookRow = this.getModel().getEntryRowEntity(Key_AcctBookEntity, bookRowIndex);
                long acctOrgID = (Long)bookRow.getDynamicObject("acctorg").getPkValue();
                SelectedAcctBook acctBook = new SelectedAcctBook();
                long bizOrgID = (Long)bookRow.getDynamicObject("bizorg").getPkValue();
                acctBook.setBizOrgId(bizOrgID);
                acctBook.setBookId((Long)bookRow.getDynamicObject(Key_FAcctBook).getPkValue());
                acctBook.setPeriodId((Long)bookRow.getDynamicObject(Key_FPeriod).getPkValue());
                acctBook.setCoverGLVoucher(false);
                String buildType = bookRow.getString(Key_FBuildType);
                // The build type string is compared with enum ordinals; any other value, including
                // null, means both business and general ledger vouchers.
                if (String.valueOf(BuildVoucherType.OnlyBizVoucher.ordinal()).equals(buildType)) {
                    acctBook.setBuildVoucherType(BuildVoucherType.OnlyBizVoucher);
                } else if (String.valueOf(BuildVoucherType.OnlyGLVoucher.ordinal()).equals(buildType)) {
                    acctBook.setBuildVoucherType(BuildVoucherType.OnlyGLVoucher);
                } else {
                    acctBook.setBuildVoucherType(BuildVoucherType.BizAndGLVoucher);
                }

                DynamicObject bookRowDO = this.getModel().getEntryRowEntity(Key_AcctBookEntity, bookRowIndex);
                DynamicObjectCollection billSubDOS = bookRowDO.getDynamicObjectCollection(Key_SrcBillSubEntity);

                for (DynamicObject billDO : billSubDOS) {
                    // Unchecked bill rows are skipped and add nothing to the book.
                    if (!billDO.getBoolean(Key_FSelectedBill)) {
                        continue;
                    }

                    String billEntityNumber = (String)billDO.getDynamicObject(Key_FSourceBill).getPkValue();
                    QFilter billTypeFilter = new QFilter("fsourcebill", "=", billEntityNumber);
                    // A template fits when its book type's master id is this row's book type or
                    // when it has no book type at all.
                    QFilter bookTypeFilter = (new QFilter("booktype.fbasedataid.masterid", "in", new Long[]{bookRow.getDynamicObject("booktype").getLong("id")})).or(new QFilter("booktype.fbasedataid", "is null", (Object)null));
                    QFilter enableFilter = new QFilter("enable", "!=", "0");
                    // Candidate template ids come from the event template util plus the base data
                    // ids the accounting org can use, when that filter yields a collection.
                    List<Long> templateid = EventVchTemplateUtil.getTemplate(acctOrgID, "ai_vchtemplate");
                    Object value = BaseDataServiceHelper.getBaseDataIdInFilter("ai_vchtemplate", acctOrgID).getValue();
                    if (value != null) {
                        Collection<Long> cc = (Collection)value;
                        templateid.addAll(cc);
                    }

                    QFilter filter = new QFilter("id", "in", templateid);
                    List<QFilter> filterList = new ArrayList();
                    filterList.add(billTypeFilter);
                    filterList.add(enableFilter);
                    filterList.add(filter);
                    filterList.add(bookTypeFilter);
                    DynamicObject[] tps = null;
                    String billIdString = billDO.getString(Key_FBillFilter);
                    Set<Object> billIds = new HashSet();
                    String billIdStringdesc = billDO.getString(Key_FBillFilterDesc);
                    // A bill row is used only when both the id JSON and its description are
                    // non-empty, so rows left at the all-bills default with no ids contribute
                    // nothing.
                    if (!StringUtils.isEmpty(billIdString) && !StringUtils.isEmpty(billIdStringdesc)) {
                        billIds = (Set)SerializationUtils.fromJsonString(billIdString, Set.class);
                        // Templates are selected for these exact bills under the bill type,
                        // enabled, id and book type filters.
                        tps = SelectTemplateUtil.getTemplateToList(billEntityNumber, billIds, "id,oper,createorg,fxml", filterList.toArray(new QFilter[0]));
                        // Templates created by the accounting org itself are tried first
                        Deque<Long> newtps = new LinkedList();
                        // An empty template list is logged and the bill row is still added with no
                        // template ids.
                        if (tps == null || tps.length < 1) {
                            log.info("####find the vchtemplate --QFilter:" + filterList + ";  org:" + acctOrgID);
                        } else {
                            for (DynamicObject t : tps) {
                                if (t.getLong("createorg.id") == acctOrgID) {
                                    newtps.addFirst((Long)t.getLong("id"));
                                } else {
                                    newtps.addLast((Long)t.getLong("id"));
                                }
                            }
                        }

                        log.info("---BuildVchWizardEdit---newtps:" + newtps);
                        SelectedSourceBill sourceBill = new SelectedSourceBill();
                        sourceBill.setEntityNumber(billEntityNumber);
                        sourceBill.setBillIds(billIds);
                        sourceBill.setTemplateIds(newtps);
                        String unionType = billDO.getString(Key_FUnionType);
                        // The union type string is compared with each enum value; an unknown or
                        // empty value falls back to Single.
                        if (String.valueOf(GLVoucherUnionType.UnionAll.getValue()).equals(unionType)) {
                            sourceBill.setUnionType(GLVoucherUnionType.UnionAll);
                        } else if (String.valueOf(GLVoucherUnionType.UnionByFields.getValue()).equals(unionType)) {
                            sourceBill.setUnionType(GLVoucherUnionType.UnionByFields);
                        } else if (String.valueOf(GLVoucherUnionType.UnionSpanBill.getValue()).equals(unionType)) {
                            sourceBill.setUnionType(GLVoucherUnionType.UnionSpanBill);
                        } else {
                            sourceBill.setUnionType(GLVoucherUnionType.Single);
                        }

                        String unionFieldKeys = billDO.getString(Key_FMatchFieldKey);
                        sourceBill.setUnionFields(unionFieldKeys);
                        DapConfig cg = DapCache.getDapConfigCache(billEntityNumber);
                        String billBookTypeField = DapCache.getBillBookTypeField(billEntityNumber);
                        String billBookField = DapCache.getBillBookField(billEntityNumber);
                        // The selector holds id, the bill number field, every org field, the book
                        // field and the book type field with an id for each parent path segment;
                        // for a.b.c it adds a.b.c, a.id and b.id.
                        StringBuilder sbSel = new StringBuilder();
                        String selector = "id," + DapBuildVoucherCommonUtil.getBillNoFormBill(billEntityNumber);
                        sbSel.append(selector);

                        for (String orgPropName : cg.getBizOrgFields()) {
                            sbSel.append(',').append(orgPropName);
                        }

                        if (StringUtils.isNotBlank(billBookField)) {
                            sbSel.append(',').append(billBookField);
                        }

                        if (StringUtils.isNotBlank(billBookTypeField)) {
                            sbSel.append(",");
                            sbSel.append(billBookTypeField);
                            String[] pops = billBookTypeField.split("\\.");
                            if (pops.length > 1) {
                                for(int j = 0; j < pops.length - 1; ++j) {
                                    sbSel.append(",");
                                    sbSel.append(pops[j]);
                                    sbSel.append(".id");
                                }
                            }
                        }

                        // Loads the bills in batches of 500 to fill the book helper caches
                        List<Object> params2 = new ArrayList(sourceBill.getBillIds());
                        // For example 1200 ids are loaded in three batches of 500, 500 and 200,
                        // and each bill passes through the book helper to fill the row caches.
                        List<List<Object>> p2s = ListUtils.partition(params2, 500);
                        p2s.forEach((e) -> {
                            DynamicObject[] bills = BusinessDataServiceHelper.load(billEntityNumber, sbSel.toString(), new QFilter[]{new QFilter("id", "in", e)});

                            for (DynamicObject bill : bills) {
                                bookHelper.getSingleBillAcctBook(billEntityNumber,cg.getBizOrgFields(), billBookField, billBookTypeField, bill);
                            }

                        });
                        acctBook.getSelectedSourceBills().add(sourceBill);
                    }
                }

                // A book with no usable source bill is not added, leaving the scheme empty, which
                // doBuildVoucher treats as missing selection.
                if (acctBook.getSelectedSourceBills().size() > 0) {
                    scheme.getSelectedBooks().add(acctBook);
                }

                scheme.setAcctOrg2acctOrgCache(acctOrg2acctOrgCache);
                scheme.setBizBook2AcctBookCache(bizBook2AcctBookCache);
            }
        }

        // Restores the focus that setEntryCurrentRowIndex moved while reading the rows.
        this.getModel().setEntryCurrentRowIndex(Key_AcctBookEntity, currBookEntryRowIndex);
        this.getModel().setEntryCurrentRowIndex(Key_SrcBillSubEntity, currBillEntryRowIndex);
        return result;
    }

    /**
     * Opens the expression form with the current row's expression and description wrapped as a
     * dynamic text expression, the bill's field tree and its non-field list; the close callback id
     * is the description key.
     */
    private void showExpressionSetForm(String entityKey, String expressionFldKey, String descFldKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_expression");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
        String expression = (String)this.getModel().getValue(expressionFldKey, rowIndex);
        String descFldValue = (String)this.getModel().getValue(descFldKey, rowIndex);
        VchTplExpression exprObj = new VchTplExpression();
        exprObj.setExprType(ExpressionType.DynamicText);
        exprObj.setExpression(expression);
        LocaleString description = new LocaleString();
        description.put(Lang.defaultLang().toString(), descFldValue);
        exprObj.setDescription(description);
        String exprJson = SerializationUtils.toJsonString(exprObj);
        showParameter.setCustomParam("expression", exprJson);
        String entityNumber = (String)((DynamicObject)this.getModel().getValue(Key_FSourceBill, rowIndex)).getPkValue();
        // Runs before nonFields is read from the page cache below, because findMatchFields writes
        // that entry.
        String fieldNodes = this.findMatchFields(entityNumber);
        if (entityNumber != null) {
            showParameter.getCustomParams().put("entitynumber", entityNumber);
        }

        showParameter.setCustomParam("treenodes", fieldNodes);
        showParameter.setCustomParam("nonFields", this.getPageCache().get("nonFields"));
        CloseCallBack closeCallBack = new CloseCallBack(this, descFldKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String entityKey, String expressionFldKey, String descFldKey) {
        // A null return, such as a closed form with no data, leaves both fields untouched.
        if (closedCallBackEvent.getReturnData() != null) {
            String str = (String)closedCallBackEvent.getReturnData();
            VchReturnData retData = (VchReturnData)SerializationUtils.fromJsonString(str, VchReturnData.class);
            int row = this.getModel().getEntryCurrentRowIndex(entityKey);
            // A blank result clears expression and description; otherwise the inner data string is
            // parsed and its expression and translated text are stored on the current row.
            if (!StringUtils.isBlank(str)) {
                VchTplExpression exprObj = (VchTplExpression)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                this.getModel().setValue(expressionFldKey, exprObj.getExpression(), row);
                this.getModel().setValue(descFldKey, exprObj.getExprTran(), row);
            } else {
                this.getModel().setValue(expressionFldKey, "", row);
                this.getModel().setValue(descFldKey, "", row);
            }
        }

    }

    private String findMatchFields(String entityNumber) {
        MainEntityType srcMainET = EntityMetadataCache.getDataEntityType(entityNumber);
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(srcMainET);
        // Only header fields are offered, since entry entities are not read, and the expression
        // type matches the dynamic text used by showExpressionSetForm.
        option.setReadEntryEntity(false);
        option.setExprType(ExpressionType.DynamicText);
        EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
        this.getPageCache().put("nonFields", SerializationUtils.toJsonString(result.getNonFields()));
        TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
        return SerializationUtils.toJsonString(tree);
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        Object source = event.getSource();
        Control sourceCtl = (Control)source;
        String key = sourceCtl.getKey();
        int row = event.getRow();
        // Without a book on the row the period list is cancelled; otherwise periods are limited to
        // the book's period type and to numbers at or after its current period, compared as
        // strings.
        if (Key_FPeriod.equals(key)) {
            DynamicObject acctBook = (DynamicObject)this.getModel().getValue(Key_FAcctBook, row);
            if (acctBook == null) {
                this.getView().showTipNotification(ResManager.loadKDString("没有找到对应的账簿设置，请检查核算体系配置。", "BuildVchWizardEdit_19", "fi-ai-formplugin", new Object[0]));
                event.setCancel(true);
            } else {
                ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
                Long periodTypeID = acctBook.getLong("periodtype.id");
                List<QFilter> list = new ArrayList();
                list.add(new QFilter("periodtype", "=", periodTypeID));
                list.add(new QFilter("number", ">=", acctBook.getString("curperiod.number")));
                param.getListFilterParameter().setQFilters(list);
            }
        } else if ("acctorg".equals(key)) {
            DynamicObject bizorg = (DynamicObject)this.getModel().getValue("bizorg", row);
            if (bizorg == null) {
                event.setCancel(true);
                return;
            }

            // Offers the business org itself, the target orgs of its relations and the orgs from
            // getAcctOrgIncludeSelf, merged into one set.
            DynamicObjectCollection orgRels = AccSysConfigsReader.getAccOrgFromBizOrg(bizorg.getLong("id"));
            List<Long> ids = new ArrayList();
            ids.add(bizorg.getLong("id"));

            for (DynamicObject orgRel : orgRels) {
                ids.add(orgRel.getLong("toorg"));
            }

            Set<Long> acctOrg = DapUtil.getAcctOrgIncludeSelf(bizorg.getLong("id"));
            acctOrg.addAll(ids);
            ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
            List<QFilter> list = new ArrayList();
            list.add(new QFilter("id", "in", acctOrg));
            param.getListFilterParameter().setQFilters(list);
        } else if (Key_FSourceBill.equals(key)) {
            // Source bills are limited to the entity numbers DapUtil.getDapBillEntitys returns.
            ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
            List<QFilter> list = new ArrayList();
            list.add(new QFilter("id", "in", DapUtil.getDapBillEntitys()));
            param.getListFilterParameter().setQFilters(list);
        } else if ("bizorg".equals(key)) {
            // Business orgs are limited to those the user holds the given permission on for this
            // form in app ai; with no result or an empty list the list is not restricted.
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "ai", this.getView().getEntityId(), "47156aff000000ac");
            if (result != null) {
                List<Long> orgIds = result.getHasPermOrgs();
                if (orgIds != null && !orgIds.isEmpty()) {
                    ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
                    List<QFilter> list = new ArrayList();
                    list.add(new QFilter("id", "in", orgIds));
                    param.getListFilterParameter().setQFilters(list);
                }
            }
        }

    }
}
