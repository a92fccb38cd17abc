/*
 * Runs a self-check of a voucher template's account and assist-dimension settings against one real
 * source bill, and writes a step-by-step log into a code-edit control. The "check" button checks
 * the required fields and then calls docheck. docheck turns the JSON in faccounts and fassts into
 * configs, compiles three value handlers, builds a select string for the bill fields they need,
 * and queries the bill. getacctGetHandle then processes each row and returns a result map holding
 * the log, any error message, the account id and the assist values. The faccountdesc and fasstdesc
 * fields open modal setup forms, and the closed callbacks write the returned JSON back into the
 * model. The three handler fields are set in docheck and read in getacctGetHandle, so that method
 * depends on docheck having compiled them first.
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
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.AccountView;
import kd.fi.ai.Org;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAccount;
import kd.fi.ai.VchTplAcctItemMap;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.accsys.AccountBookInfo;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.BuildVoucherType;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.context.SingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.AccountDirectoryGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AccountGetFromMapHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AcctGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AsstGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.mservice.builder.helper.BuildHelper;
import kd.fi.ai.mservice.builder.logger.BuildVchLogger;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * A form plugin driven by the platform's lifecycle hooks. initialize and registerListener wire the
 * clicks, click dispatches them, and closedCallBack receives the results of the two modal setup
 * forms.
 */
public class AiAutoCheckBuildVoucherPlugin extends AbstractFormPlugin {

    /**
     * Model key of the read-only account description shown to the user. It also serves as the
     * click key and the close-callback action id for the account setup form.
     */
    private static final String Key_FAccountDesc = "faccountdesc";
    /**
     * Model key holding the serialized VchTplAccts JSON. docheck, showAsstsSetForm and
     * showAcctsSetForm parse or pass this string.
     */
    private static final String Key_FAccounts = "faccounts";
    /**
     * Model key of the assist-dimension description text, also used as the click key and
     * close-callback action id for the assist setup form.
     */
    private static final String Key_FAsstDesc = "fasstdesc";
    /**
     * Model key holding the serialized VchTplAsst JSON for assist dimensions, rebuilt by
     * receiveAcctsSet for condition-expression accounts and set directly by receiveAsstsSet.
     */
    private static final String Key_FAssts = "fassts";
    /**
     * Model key of the account table reference. docheck and getacctGetHandle parse its primary key
     * as a long, so it must be filled before a check runs.
     */
    private static final String Key_FAcctTableId = "faccttableid";
    /**
     * Key of the CodeEdit control that receives the whole self-check log text.
     */
    private static final String context = "ntextbot";

    /**
     * Key in the result map of getacctGetHandle. Once a value is stored here, docheck prints a
     * separate error block.
     */
    private static final String ERROR_MESSAGE = "errormessage";
    /**
     * Result-map key for the final account id found by getacctGetHandle, printed in the result
     * section of the log.
     */
    private static final String ACCTCOL = "accountvalue";
    /**
     * Result-map key for a nested map of assist values. It holds the assist group id under
     * ASSINFO, plus flex display names mapped to their values.
     */
    private static final String ASSCOL = "assistvalue";
    /**
     * Result-map key for the StringBuilder that collects the per-row trace log. It is stored
     * first, so even an early return carries a log.
     */
    private static final String JILU = "jiluliucheng";
    /**
     * Key inside the ASSCOL map for the assist group id, taken either from the expression result
     * or from loadGrpID.
     */
    private static final String ASSINFO = "assinfo";
    /**
     * Shared between docheck, which creates and compiles it, and getacctGetHandle, which reads its
     * config and evaluates it per row. It is null until a check has run.
     */
    private AcctGetHandle acctGetHandle;
    /**
     * Assist handler compiled in docheck and evaluated in getacctGetHandle. Its getInfo text is
     * copied into the log.
     */
    private AsstGetHandle asstGetHandle;
    /**
     * Handler built from the account list of the template. Only the condition-expression branch of
     * getacctGetHandle evaluates it, expecting a two-element list.
     */
    private AccountDirectoryGetHandle accountGetHandle;

    @Override
    public void initialize() {
        // The base initialization must run before listeners are added, so the framework state
        // exists when addClickListeners registers the two description fields.
        super.initialize();
        // Registers both description fields, so clicking them reaches click(EventObject) and opens
        // the matching setup form.
        addClickListeners(new String[]{Key_FAccountDesc, Key_FAsstDesc});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The check button is registered here rather than in initialize. Its key "check" is
        // matched in click(EventObject) to start validation.
        Button control1 = (Button)this.getControl("check");
        control1.addClickListener(this);
    }
    /**
     * Builds the full self-check log and shows it. It assumes click() has already confirmed that
     * the bill number exists and that the required fields are set, because several values below
     * are used without null checks.
     */
    private void docheck() {
        // Output target. Every exit path of this method ends by calling setText on it with the
        // accumulated log.
        CodeEdit ct = (CodeEdit)this.getControl(context);
        StringBuilder info = new StringBuilder();
        info.append("\"··········");
        info.append(ResManager.loadKDString("开始执行自检。下面日志内容会比较多，除了自检问题之外还会有专门给开发分析的日志内容。","AiAutoCheckBuildVoucherPlugin_0",
                "fi-ai-formplugin",new Object[0]));
        info.append("\"\n");
        info.append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
        info.append("\t | \t\t");
        info.append(ResManager.loadKDString("获取单据数据","AiAutoCheckBuildVoucherPlugin_1",
                "fi-ai-formplugin",new Object[0]));
        info.append("--");
        // The billtype value is a reference object; its "number" is the entity key used both for
        // the query and for the metadata lookup.
        DynamicObject sbill = (DynamicObject)this.getModel().getValue("billtype");
        String billno= (String)this.getModel().getValue("billno");
        String billtype=sbill.getString("number");
        // Looks up the bill by number in its own entity. click() ran the same query and returned
        // early on null, so queryOne is expected to be non-null here.
        DynamicObject queryOne = QueryServiceHelper.queryOne(billtype, "id,billno",new QFilter("billno","=",billno).toArray());
        Object id = queryOne.get("id");
        info.append(ResManager.loadKDString("单据标识：","AiAutoCheckBuildVoucherPlugin_2",
                "fi-ai-formplugin",new Object[0]));
        info.append(billtype);
        info.append(" ;---");

        info.append(ResManager.loadKDString("单据名称：","AiAutoCheckBuildVoucherPlugin_3",
                "fi-ai-formplugin",new Object[0]));
        info.append(sbill.getString("name"));
        info.append(" ;---");

        info.append(ResManager.loadKDString("单据编码：","AiAutoCheckBuildVoucherPlugin_4",
                "fi-ai-formplugin",new Object[0]));
        info.append(billno);
        info.append(" ;---");

        info.append(ResManager.loadKDString("单据id:","AiAutoCheckBuildVoucherPlugin_5",
                "fi-ai-formplugin",new Object[0]));
        info.append(id);
        info.append("\n");
        info.append("\t | \t\t");
        info.append(ResManager.loadKDString("获取科目表达式","AiAutoCheckBuildVoucherPlugin_6",
                "fi-ai-formplugin",new Object[0]));
        info.append("--");
        // Raw JSON strings of the account and assist settings. They may be null when nothing was
        // configured, so they are printed only when present.
        Object ats =  this.getModel().getValue(Key_FAccounts);
        Object as =  this.getModel().getValue(Key_FAssts);
        if(ats!=null) {
            info.append(ats);
            info.append("\n");
        }
        info.append("\t | \t\t");
        info.append(ResManager.loadKDString("获取核算维度表达式","AiAutoCheckBuildVoucherPlugin_7",
                "fi-ai-formplugin",new Object[0]));
        info.append("--");
        if(as!=null) {
            info.append(as);
            info.append("\n");
        }
        info.append("\t | \t\t");
        info.append(ResManager.loadKDString("调起DAP科目编译器--执行DAP变量编译。","AiAutoCheckBuildVoucherPlugin_8",
                "fi-ai-formplugin",new Object[0]));
        // Starts from empty configs so the handlers below always receive non-null objects, even
        // when a JSON field is blank.
        VchTplAccts acctSet = new VchTplAccts();
        if (StringUtils.isNotBlank(ats)) {
            acctSet = (VchTplAccts) SerializationUtils.fromJsonString(ats.toString(), VchTplAccts.class);
        }
        VchTplAsst asst = new VchTplAsst();
        if (StringUtils.isNotBlank(as)) {
            asst = (VchTplAsst) SerializationUtils.fromJsonString(as.toString(), VchTplAsst.class);
        }
        // Collects the compiled variables of all three handlers, keyed by variable name. A
        // variable used by more than one handler is kept only once because the keys collide.
        Map<String, IVariableMode> sourceFields = new HashMap<>(8);

        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // The source entity type drives field resolution during compilation and the primary-key
        // lookup later on.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(sbill.getString("number"));
        // Builds a minimal task context: the source entity type, a build context with a logger and
        // a reporter, and an empty source bill info. The handlers read their environment from this
        // context.
        ISingleTaskContext taskContext = new SingleTaskContext();
        taskContext.setSrcEntityType(dataEntityType);
        IBuildVchContext bvc =new BuildVchContext();
        bvc.setLogger(new BuildVchLogger(""));
        taskContext.setBuildVchContext(bvc);
        taskContext.getBuildVchContext().setReporter(new BuildVchReporter());
        taskContext.setSourceBill(new SourceBillInfo());

        // The book info carries the accounting org and account table from this form, and the
        // voucher type is fixed to BizAndGLVoucher. Both ids are parsed from the string form of
        // their primary keys.
        AcctBookInfo acctBookInfo=new AcctBookInfo();
        acctBookInfo.setAcctOrgId(Long.parseLong(org.getPkValue().toString()));
        acctBookInfo.setAccountTableId(Long.parseLong(((DynamicObject)this.getModel().getValue(Key_FAcctTableId)).getPkValue().toString()));
        acctBookInfo.setBuildVoucherType(BuildVoucherType.BizAndGLVoucher);
        taskContext.setBookInfo(acctBookInfo);
        // The handler wraps the account config. For mapping-type accounts its inner handler is an
        // AccountGetFromMapHandle, which accepts the auto-check flag.
        acctGetHandle = new AcctGetHandle(taskContext, acctSet);

        // Sets the auto-check flag before compiling. The same check is repeated after Compile,
        // because getHandler is read again then.
        if(acctGetHandle.getHandler() instanceof AccountGetFromMapHandle){
            AccountGetFromMapHandle handler=(AccountGetFromMapHandle)acctGetHandle.getHandler();
            handler.setAiAutoCheck(true);
        }
        // The assist handler also gets the auto-check flag, so its getInfo output is available
        // later for the log.
        asstGetHandle = new AsstGetHandle(taskContext, asst);
        asstGetHandle.setAiAutoCheck(true);
        // Built only from the account list of the template. getacctGetHandle uses it for the
        // condition-expression source type.
        accountGetHandle = new AccountDirectoryGetHandle(taskContext, acctSet.getVchTplAcccounts());

        String info_l=ResManager.loadKDString("执行编译完成。","AiAutoCheckBuildVoucherPlugin_9",
                "fi-ai-formplugin",new Object[0]);
        // Compile must run before getVars, because the variables that feed the select list exist
        // only after compilation.
        acctGetHandle.Compile();
        if(acctGetHandle.getHandler() instanceof AccountGetFromMapHandle){
            AccountGetFromMapHandle handler=(AccountGetFromMapHandle)acctGetHandle.getHandler();
            handler.setAiAutoCheck(true);
        }
        info.append("acctGetHandle");
        info.append(info_l);
        asstGetHandle.Compile();
        info.append("asstGetHandle");
        info.append(info_l);
        accountGetHandle.Compile();
        info.append("accountGetHandle");
        info.append(info_l);
        // Merges the variables of all three handlers into sourceFields, so one query fetches every
        // field any handler needs.
        BuildHelper.AddVarsToFldList(sourceFields, acctGetHandle.getVars());
        BuildHelper.AddVarsToFldList(sourceFields, asstGetHandle.getVars());

        BuildHelper.AddVarsToFldList(sourceFields, accountGetHandle.getVars());
        // Variable names only, used for the log line and to detect whether any bill field is
        // involved at all.
        List<String> allfield = sourceFields.values().stream().map(v -> v.getVar()).collect(Collectors.toList());
        info.append(ResManager.loadKDString("编译获取全部字段：","AiAutoCheckBuildVoucherPlugin_10",
                "fi-ai-formplugin",new Object[0]));
        info.append(String.join(",",allfield));
        info.append("\n");

        // With no bill fields there is nothing to select, so the check stops here. The log so far,
        // plus a notice, is shown and no query is made.
        if(allfield.isEmpty()){
            info.append(ResManager.loadKDString("\"科目和核算维度取数均不涉及单据上的字段，暂无法使用模板自检系统。\"","AiAutoCheckBuildVoucherPlugin_44",
                    "fi-ai-formplugin",new Object[0]));
            ct.setText(info.toString());
            return;
        }

        // Reduces the parent entities of all bill-field variables to one common entity with
        // ComparerEntity. Variables that are not SourceBillFieldMode contribute null.
        EntityType entity1 = null;
        for (Map.Entry<String, IVariableMode> varItem : sourceFields.entrySet()) {
            IVariableMode var = varItem.getValue();
            EntityType entity2 = null;
            if (var instanceof SourceBillFieldMode) {
                entity2 = (EntityType) ((SourceBillFieldMode) var).getSourceField().getParent();
            }
            entity1 = BuildHelper.ComparerEntity(entity1, entity2);
        }
        // The selected source entity gathers the target entity and only the SourceBillFieldMode
        // variables. buildSelectString then fills its aliases and select string.
        SelectedSourceEntity selectedSourceEntity = new SelectedSourceEntity();
        selectedSourceEntity.setEntityType(entity1);
        // Formula and other variable modes are filtered out, because only direct bill fields can
        // be put into the select string.
        sourceFields.entrySet().stream().filter(entry -> entry.getValue() instanceof SourceBillFieldMode).forEach(entry -> {
            SourceBillFieldMode mode = selectedSourceEntity.getSelectedFields().put(entry.getKey(), (SourceBillFieldMode)entry.getValue());
        });
        buildSelectString(selectedSourceEntity, dataEntityType);

        DynamicObjectCollection rows = null;
        // Filters by the bill's primary key, parsed as a long from the id found earlier, so the
        // query returns only the rows of this one bill.
        IDataEntityProperty pkProperty = dataEntityType.getPrimaryKey();
        String pkPropName = pkProperty.getName();
        QFilter billIdsFilter = new QFilter(pkPropName, "=", Long.parseLong(id.toString()));
        Map<String, Object> queryResult=new HashMap<>(8);

        // Try-with-resources closes the DataSet even when a row fails, and the query uses the
        // select string built with f-aliases.
        try (DataSet dsn = QueryServiceHelper.queryDataSet(AiAutoCheckBuildVoucherPlugin.class.getName(),
                billtype, selectedSourceEntity.getSelectString(), new QFilter[] { billIdsFilter },null)) {
            // Each cursor row is copied into a PersistedArrayRow with its own value array, then
            // converted to DynamicObjects with the row meta of the DataSet.
            List<Row> pageRows = new ArrayList<>(2);
            RowMeta rowMeta = dsn.getRowMeta();
            int cols = rowMeta.getFieldCount();
            // The rows are read outside any current transaction, and the handle is closed when the
            // block ends.
            try (TXHandle h = TX.notSupported()) {
                while (dsn.hasNext()) {
                    Row row = dsn.next();
                    Object[] values = new Object[cols];
                    for (int i = 0; i < cols; i++) {
                        values[i] = row.get(i);
                    }
                    PersistedArrayRow prow = new PersistedArrayRow(rowMeta, values, false);
                    pageRows.add(prow);
                }

                // When the bill returns no rows, queryResult stays empty. The log sections below
                // then print null for the trace, account and assist values.
                if (!pageRows.isEmpty()) {
                    rows = ORMUtil.toDynamicObjectCollection(pageRows.iterator(), dsn.getRowMeta(), "PlainObject");
                    DynamicObjectType dType = rows.getDynamicObjectType();
                    // Maps each variable to the DynamicProperty of its alias in the actual row
                    // type. The handlers read row values through these properties.
                    buildSourceRowPropsDictory(selectedSourceEntity, dType);
                    // Each row is checked in full, but putAll overwrites keys. With two rows the
                    // second row's log, account and assist values replace the first, and an error
                    // from the first row survives only if the second has none.
                    for(DynamicObject r:rows){
                        queryResult.putAll(getacctGetHandle(taskContext, selectedSourceEntity.getFldProperties(), r));
                    }

                }
            }
        }
        info.append("\t | \t\t");
        info.append(ResManager.loadKDString("编译器执行完毕，开始调用取数器进行取数。","AiAutoCheckBuildVoucherPlugin_11",
                "fi-ai-formplugin",new Object[0]));
        info.append("\n┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");

        info.append("\n\n┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
        // Holds the StringBuilder trace written by getacctGetHandle for the last processed row.
        info.append(queryResult.get(JILU));
        info.append("\n");

        // Present only when some step of the row processing failed. The error block is printed
        // before the result section.
        if(queryResult.get(ERROR_MESSAGE)!=null){
            info.append("\n┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
            info.append("\t | \t\t");
            info.append(ResManager.loadKDString("取数过程的异常信息：","AiAutoCheckBuildVoucherPlugin_12", "fi-ai-formplugin", new Object[0]));
            info.append("\n");
            info.append(queryResult.get(ERROR_MESSAGE));

            info.append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
        }

        info.append("\n┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
        info.append("\t | \t\t");
        info.append("-----------------------------------------------result-----------------------------------------------------------------\n");

        info.append("\t | \t\t");
        info.append("\"··········");
        info.append(ResManager.loadKDString("取数中获取的科目信息：","AiAutoCheckBuildVoucherPlugin_13",
                "fi-ai-formplugin",new Object[0]));
        // The account id from before versioning; the versioned id appears only inside the trace.
        info.append(queryResult.get(ACCTCOL));
        info.append("\"\n");
        info.append("\t | \t\t");
        info.append("\"··········");
        info.append(ResManager.loadKDString("取数中获取的核算维度横表信息：","AiAutoCheckBuildVoucherPlugin_14",
                "fi-ai-formplugin",new Object[0]));
        // Prints the nested assist map, that is, the group id under ASSINFO and the flex display
        // names with their values.
        info.append(queryResult.get(ASSCOL));
        info.append("\"\n");
        info.append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
        ct.setText(info.toString());
    }

    @Override
    public void click(EventObject evt) {
        // The base click runs first. The key of the clicked control then chooses the action,
        // compared without regard to case.
        super.click(evt);
        Control ctlSource = (Control)evt.getSource();
        if (ctlSource.getKey().equalsIgnoreCase(Key_FAccountDesc)) {
            showAcctsSetForm();
        } else if (ctlSource.getKey().equalsIgnoreCase(Key_FAsstDesc)) {
            showAsstsSetForm();
        } else if (ctlSource.getKey().equalsIgnoreCase("check")) {
            // Delegates to the private click(), which checks the inputs before any self-check
            // runs.
            click();
        }

    }

    /**
     * Guard before docheck. It requires the bill type, bill number, account table, org, book type
     * and period, then makes sure the number exists in that bill type.
     */
    private void click() {
        DynamicObject sbill = (DynamicObject) this.getModel().getValue("billtype");
        String billno = (String) this.getModel().getValue("billno");
        Object value = this.getModel().getValue("faccttableid");
        Object value2 = this.getModel().getValue("org");
        Object value3 = this.getModel().getValue("booktype");
        Object value4 = this.getModel().getValue("period");
        // Period and book type are also required here, because getacctGetHandle reads them for the
        // account versioning step without null checks.
        if (sbill == null || StringUtils.isBlank(billno) || value == null || value2 == null
                || value3 == null || value4 == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请填写完必录的字段。", "AiAutoCheckBuildVoucherPlugin_15", "fi-ai-formplugin", new Object[0]));
            return;
        }
        // 获取单据的判断
        String billtype = sbill.getString("number");
        // Same lookup as in docheck. A missing bill stops here with a notification, so docheck
        // never sees a null result.
        DynamicObject queryOne = QueryServiceHelper.queryOne(billtype, "id,billno", new QFilter("billno", "=", billno).toArray());
        if (queryOne == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("填写的单据编码不存在。", "AiAutoCheckBuildVoucherPlugin_16", "fi-ai-formplugin", new Object[0]));
        } else {
            docheck();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id is the key given to CloseCallBack when the form was opened, so each result
        // goes back to the field that opened its form.
        String actionId = closedCallBackEvent.getActionId();
        if (Key_FAccountDesc.equalsIgnoreCase(actionId)) {
            receiveAcctsSet(closedCallBackEvent);
        } else if (Key_FAsstDesc.equalsIgnoreCase(actionId)) {
            receiveAsstsSet(closedCallBackEvent);
        }
    }

    /**
     * Applies the result of the account setup form. A null return means the form closed without
     * data and leaves the model unchanged; a blank string clears both account fields.
     */
    private void receiveAcctsSet(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            String str = (String) closedCallBackEvent.getReturnData();
            IDataModel model = this.getModel();
            if(StringUtils.isBlank(str)){
                model.setValue(Key_FAccounts,"");
                model.setValue(Key_FAccountDesc,"");
            }else{
                // 存储数据
                VchReturnData retData = (VchReturnData)SerializationUtils.fromJsonString(str, VchReturnData.class);
                VchTplAccts vchTempAccts= (VchTplAccts)SerializationUtils.fromJsonString(retData.getDataStr(), VchTplAccts.class);
                // 设置核算项目
                Set<String> allAsstTypeID = new HashSet<String>();
                // 取数类型
                String sourceType = vchTempAccts.getSourcetype();
                // 条件表达式
                if ("conditionexp".equalsIgnoreCase(sourceType)) {
                    // For condition expressions, computes the assist type ids of all listed
                    // accounts by account id ("0") and caches them under "vch" for the rebuild
                    // below.
                    allAsstTypeID = updateAsstTypeId(vchTempAccts, "0");
                    // 核算项目id放入缓存中
                    getPageCache().put("vch", SerializationUtils.toJsonString(allAsstTypeID));
                }
                // An empty account name means nothing was chosen, so both fields are cleared
                // instead of storing the config.
                if("".equals(vchTempAccts.getAcctName())){
                    model.setValue(Key_FAccounts,"");
                    model.setValue(Key_FAccountDesc,"");
                }else {
                    model.setValue(Key_FAccounts,retData.getDataStr());
                    String acctName = vchTempAccts.getAcctName();
                    model.setValue(Key_FAccountDesc,acctName);
                    // An account name starting with either property-value function disables the
                    // assist fields and clears them. For example, "GetSourceBillPropertyValue(x)"
                    // gives indexOf 0, so asstDescDisabled is true; any other start keeps them
                    // enabled.
                    if (!StringUtils.isEmpty(acctName)) {
                        acctName = acctName.trim();
                        boolean asstDescDisabled = acctName.indexOf("GetSourceBillVCPropertyValue(") == 0
                                || acctName.indexOf("GetSourceBillPropertyValue(") == 0;
                        getView().setEnable(!asstDescDisabled, new String[]{Key_FAsstDesc, Key_FAssts});
                        if (asstDescDisabled) {
                            model.setValue(Key_FAsstDesc, "");
                            model.setValue(Key_FAssts, "");
                        }
                    }
                    // 条件表达式
                    if ("conditionexp".equalsIgnoreCase(sourceType)) {
                        String newFasstdesc="";
                        String newFassts="";
                        VchTplAsst newVchTplAsst=new VchTplAsst();
                        List<AbstractVchTplItemMap> newVchLists=new ArrayList<AbstractVchTplItemMap>();
                        List<VchTplAsstDimFactorSource> newVchSourceLists=new ArrayList<VchTplAsstDimFactorSource>();
                        // With no assist types on the chosen accounts this block is skipped, and
                        // empty lists are still written to fassts below.
                        if(allAsstTypeID.size()!=0) {
                            getModel().setValue(Key_FAsstDesc, "");
                            String allAsstTypeIDCache = getPageCache().get("vch");
                            if (StringUtils.isNotBlank(allAsstTypeIDCache)) {
                                // 核算项目id缓存
                                Set<String> allAsstTypeIDSet = (Set<String>) SerializationUtils.fromJsonString(allAsstTypeIDCache, Set.class);
                                // 核算项目
                                if (allAsstTypeIDSet != null & allAsstTypeIDSet.size() > 0) {
                                    // 前端取值
                                    String fassts = (String) model.getValue(Key_FAssts);
                                    if (StringUtils.isNotBlank(fassts)) {
                                        // The current assist config in the model is the source
                                        // from which item maps and factors are copied.
                                        VchTplAsst vchTplAsst = (VchTplAsst) SerializationUtils.fromJsonString(fassts, VchTplAsst.class);
                                        // 交集 - 根据条件添加核算项目和核算维度
                                        Set<String> result = new HashSet<String>();
                                        result.addAll(allAsstTypeID);
                                        result.retainAll(allAsstTypeIDSet);
                                        if (result.size() > 0) {
                                            // For each kept item class, copies every matching item
                                            // map with iscustom forced to false, and appends its
                                            // item name plus "/" to the description.
                                            for (String s : result) {
                                                if (vchTplAsst != null) {
                                                    if (vchTplAsst.getItemClassMaps() != null) {
                                                        List<AbstractVchTplItemMap> vchLists = vchTplAsst.getItemClassMaps();
                                                        List<VchTplAsstDimFactorSource> vchListsSource = vchTplAsst.getAsstFactors();
                                                        AbstractVchTplItemMap vchMap = new AbstractVchTplItemMap();
                                                        VchTplAsstDimFactorSource vchMapSource = new VchTplAsstDimFactorSource();
                                                        if (vchLists!=null&&vchLists.size() > 0) {
                                                            for (int i = 0; i < vchLists.size(); i++) {
                                                                if (s.equals(vchLists.get(i).getItemClass())) {
                                                                    newFasstdesc = newFasstdesc + vchLists.get(i).getItemName() + "/";
                                                                    vchMap.setAsstDimMapID(vchLists.get(i).getAsstDimMapID());
                                                                    vchMap.setConstName(vchLists.get(i).getConstName());
                                                                    vchMap.setConstType(vchLists.get(i).getConstType());
                                                                    vchMap.setConstValue(vchLists.get(i).getConstValue());
                                                                    vchMap.setExp(vchLists.get(i).getExp());
                                                                    vchMap.setExpDesc(vchLists.get(i).getExpDesc());
                                                                    vchMap.setItemClass(vchLists.get(i).getItemClass());
                                                                    vchMap.setIscustom(false);
                                                                    vchMap.setItemName(vchLists.get(i).getItemName());
                                                                    vchMap.setItemNumber(vchLists.get(i).getItemNumber());
                                                                    vchMap.setItemType(vchLists.get(i).getItemType());
                                                                    vchMap.setSourceFieldKey(vchLists.get(i).getSourceFieldKey());
                                                                    vchMap.setVchTplAgrss(vchLists.get(i).getVchTplAgrss());
                                                                    vchMap.setVchTplAgrssName(vchLists.get(i).getVchTplAgrssName());
                                                                    newVchLists.add(vchMap);
                                                                    // Only item maps linked to a dimension map (id above
                                                                    // 0) bring factor sources along. Factors are matched
                                                                    // by factorname of that map in ai_asstdimmaptype.
                                                                    if (vchLists.get(i).getAsstDimMapID() > 0) {
                                                                        if (vchListsSource != null && vchListsSource.size() > 0) {
                                                                            QFilter filter = new QFilter("id", "=", vchLists.get(i).getAsstDimMapID());
                                                                            ArrayList<QFilter> array = new ArrayList<QFilter>();
                                                                            array.add(filter);
                                                                            DynamicObjectCollection dObejct = QueryServiceHelper.query("ai_asstdimmaptype", "factorname", array.toArray(new QFilter[array.size()]));
                                                                            if (dObejct != null && dObejct.size() > 0) {
                                                                                DynamicObject dob = null;
                                                                                for (int k = 0; k < dObejct.size(); k++) {
                                                                                    dob = dObejct.get(k);
                                                                                    for (int j = 0; j < vchListsSource.size(); j++) {
                                                                                        if (dob.get("factorname").equals(vchListsSource.get(j).getFactorName())) {
                                                                                            // A new factor object per match, so each copied
                                                                                            // factor is a separate instance in
                                                                                            // newVchSourceLists.
                                                                                            vchMapSource = new VchTplAsstDimFactorSource();
                                                                                            vchMapSource.setDataType(vchListsSource.get(j).getDataType());
                                                                                            vchMapSource.setEntityExp(vchListsSource.get(j).getEntityExp());
                                                                                            vchMapSource.setEntityExpDesc(vchListsSource.get(j).getEntityExpDesc());
                                                                                            vchMapSource.setFactorKey(vchListsSource.get(j).getFactorKey());
                                                                                            vchMapSource.setFactorName(vchListsSource.get(j).getFactorName());
                                                                                            vchMapSource.setSourceFieldKey(vchListsSource.get(j).getSourceFieldKey());
                                                                                            newVchSourceLists.add(vchMapSource);
                                                                                        }
                                                                                    }
                                                                                }

                                                                            }

                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                // Removes the processed ids from allAsstTypeID. The
                                                // loop runs over result, a separate set, so the
                                                // iteration itself is not disturbed.
                                                allAsstTypeID.removeAll(result);
                                            }

                                        }
                                    }
                                }
                            }
                        }
                        // Overwrites fassts with the rebuilt config every time this branch runs,
                        // even when both lists are empty.
                        newVchTplAsst.setItemClassMaps(newVchLists);
                        newVchTplAsst.setAsstFactors(newVchSourceLists);
                        newFassts=SerializationUtils.toJsonString(newVchTplAsst);
                        getModel().setValue(Key_FAssts,newFassts);
                        if (StringUtils.isNotBlank(newFasstdesc)) {
                            // Strips the trailing separator. For example "A/B/" becomes "A/B", and
                            // an empty description leaves fasstdesc as it was cleared earlier.
                            getModel().setValue(Key_FAsstDesc, newFasstdesc.substring(0, newFasstdesc.lastIndexOf("/")));
                        }
                    }
                }
            }

        }
    }
    /**
     * Applies the result of the assist setup form. A null return changes nothing, while a blank
     * string or a config with no item maps clears both assist fields.
     */
    private void receiveAsstsSet(ClosedCallBackEvent closedCallBackEvent) {
        if ((closedCallBackEvent.getReturnData() != null)) {
            String returnStr = (String) closedCallBackEvent.getReturnData();
            if(StringUtils.isBlank(returnStr)){
                getModel().setValue(Key_FAssts, "");
                getModel().setValue(Key_FAsstDesc, "");
            }else {

                // 存储数据
                VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                VchTplAsst vchTempAsst = (VchTplAsst) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplAsst.class);
                if(vchTempAsst.getItemClassMaps().isEmpty()){
                    getModel().setValue(Key_FAssts,"");
                    getModel().setValue(Key_FAsstDesc,"");
                } else {
                    // Stores the inner data string rather than the wrapper, matching the format
                    // docheck and showAsstsSetForm parse.
                    getModel().setValue(Key_FAssts, retData.getDataStr());
                    getModel().setValue(Key_FAsstDesc, vchTempAsst.getDesc());
                }
            }
        }
    }
    /**
     * 显示科目设置窗口。</br>
     */
    private void showAcctsSetForm() {

        // getFormShowParameter throws when no bill type is chosen, so the form never opens without
        // a source bill.
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setFormId("ai_vchacct");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String acctsJson = (String)this.getModel().getValue(Key_FAccounts);
        acctsJson = (String) this.getModel().getValue(Key_FAccounts);
        // The current account JSON is passed in so the setup form opens with the existing
        // settings; null opens it empty.
        showParameter.setCustomParam("vchaccounts", acctsJson);
        // 凭证模版参数，特殊参数
        Long orgId = (Long) this.getModel().getValue("org_id");
        this.getPageCache().put("orgid", orgId.toString());
        showParameter.setCustomParam("orgid", orgId);
        // The book type id is always 0 here. It is also the book type given to getBookFromAccSys
        // below.
        long bookTypeID = 0;
        showParameter.setCustomParam("booktypeid", bookTypeID);
        showParameter.setCustomParam("obj", ((DynamicObject)this.getModel().getValue("billtype")).getPkValue().toString());
        showParameter.setCustomParam("isevent", false);
        // Resolves the account table in three steps: the value in this form, then the table of the
        // book returned by getBookFromAccSys, then (still 0) the list of tables from every
        // gl_accountbook of the org, passed as JSON.
        long acctTabId = getAcctTableId();
        if (acctTabId == 0) {
            AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId,bookTypeID);
            if (book != null) {
                acctTabId = book.getAccountTableId();
            }
            // 没有账簿科目表时，传递当前组织下账簿的科目表列表
            if (acctTabId == 0) {
                DynamicObjectCollection dyns = QueryServiceHelper.query("gl_accountbook", "accounttable.id id", new QFilter("org", "=", orgId).toArray());
                List<Long> list = new ArrayList<Long>();
                for (DynamicObject dyn : dyns) {
                    list.add(dyn.getLong("id"));
                }
                showParameter.setCustomParam("accttablelist", SerializationUtils.toJsonString(list));
            }
        }
        // Sent even when it is still 0; the form then has only accttablelist to choose from.
        showParameter.setCustomParam("accttableid", acctTabId);
        showParameter.setCustomParam("ai_vchtemplatecachekey", null);
        showParameter.setCustomParam("ai_button_key", "ai_vchacct-faccountdesc");
        showParameter.setCustomParam("ai_row_index", 0);
        showParameter.setCustomParam("treenodes", null);
        // Passes the bill-type key as "build". A pending "event" value in the page cache is
        // forwarded once and then removed.
        String id = readSourceBill();
        String event = this.getPageCache().get("event");
        if (StringUtils.isNotBlank(event)) {
            showParameter.setCustomParam("event", event);
            this.getPageCache().remove("event");
        }
        showParameter.setCustomParam("build",id);
        // The action id Key_FAccountDesc routes the close result to receiveAcctsSet.
        CloseCallBack closeCallBack = new CloseCallBack(this, Key_FAccountDesc);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);

    }

    /**
     * 显示核算维度设置窗口。</br>
     */
    private void showAsstsSetForm() {
        // Opens the assist setup form. It needs the account config first, because the allowed
        // assist types come from the chosen accounts.
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setFormId("ai_vchasst");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // 凭证模版参数，特殊参数
        String acctsJson = (String) this.getModel().getValue(Key_FAccounts);
        String acctsDescJson = (String) this.getModel().getValue(Key_FAccountDesc);
        // The description, not the JSON, decides whether accounts are set; both are cleared
        // together elsewhere.
        if (StringUtils.isBlank(acctsDescJson)) {
            this.getView().showMessage(ResManager.loadKDString("请先设置科目！", "VchTemplateEdit_25", "fi-ai-formplugin", new Object[0]));
            return;
        }
        // Parsed without a blank check, relying on faccounts being filled whenever faccountdesc
        // is.
        VchTplAccts vchTempAccts = (VchTplAccts) SerializationUtils.fromJsonString(acctsJson, VchTplAccts.class);
        String asstsJson = (String) this.getModel().getValue(Key_FAssts);
        VchTplAsst assts = null;
        if (StringUtils.isBlank(asstsJson)) {
            assts = new VchTplAsst();
        } else {
            assts = (VchTplAsst) SerializationUtils.fromJsonString(asstsJson, VchTplAsst.class);
        }
        // Adds item maps for assist types of the chosen accounts that the current config lacks,
        // before the config is serialized for the form.
        updateAsstFromAcct(vchTempAccts, assts);
        showParameter.setCustomParam("sourcetype", vchTempAccts.getSourcetype());
        showParameter.setCustomParam("vchassts", SerializationUtils.toJsonString(assts));
        showParameter.setCustomParam("accttype", vchTempAccts.getSourcetype());
        // Assist type ids of the listed accounts, always looked up by account id, passed as
        // "origin".
        Set<String> set = updateAsstTypeId(vchTempAccts, "0");
        showParameter.setCustomParam("origin", SerializationUtils.toJsonString(set));
        String id = readSourceBill();
        String event = this.getPageCache().get("event");
        if (StringUtils.isNotBlank(event)) {
            showParameter.setCustomParam("event", event);
            this.getPageCache().remove("event");
        }

        showParameter.setCustomParam("build",id);
        DynamicObject createorg = (DynamicObject) this.getModel().getValue("org");
        if (createorg != null) {
            // The org is optional here; when it is missing no orgid parameter is sent.
            showParameter.setCustomParam("orgid", createorg.getPkValue());
        }
        showParameter.setCustomParam("ai_vchtemplatecachekey", null);
        showParameter.setCustomParam("ai_button_key", "ai_vchasst-fasstdesc");
        showParameter.getCustomParams().put("treenodes", null);
        // The action id Key_FAsstDesc routes the close result to receiveAsstsSet.
        CloseCallBack closeCallBack = new CloseCallBack(this, Key_FAsstDesc);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取窗口打开参数。</br>
     *
     *
     * @return FormShowParameter。
     */
    private FormShowParameter getFormShowParameter() {

        // Shared setup for both modal forms. It fails with a KDBizException when no bill type is
        // selected.
        Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
        DynamicObject sourceBill = sourceTuple.item2;
        if (sourceBill == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择来源单据！", "VchTemplateEdit_4", "fi-ai-formplugin", new Object[0]));
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("isevent", sourceTuple.item1);
        // 单据实体标识
        showParameter.setCustomParam("billEntityNumber", sourceTuple.item2.getPkValue().toString());
        showParameter.setCustomParam("entitynumber", sourceTuple.item2.getPkValue().toString());
        showParameter.setCustomParam("sourcebill", sourceTuple.item2.getPkValue().toString());
        return showParameter;
    }
    /**
     * 取来源单据。</br>
     *
     * @return 数据项（item1：是否事件，item2：单据类型）
     */
    private Tuple<Boolean, DynamicObject> getSourceTuple() {
        // item1 is always false here, so the bill type is treated as a normal bill rather than an
        // event, and item2 is the current billtype value, which may be null.
        return new Tuple<Boolean, DynamicObject>(false, (DynamicObject) this.getModel().getValue("billtype"));
    }

    /**
     * 从科目更新核算项目。</br>
     *
     * @param vchTempAccts 凭证模板科目集合配置。
     * @param assts        凭证模板核算项目集合配置。
     */
    private void updateAsstFromAcct(VchTplAccts vchTempAccts, VchTplAsst assts) {
        // Collects the assist type ids of the accounts reached by the chosen source type, then
        // adds any missing ones to assts as new item maps.
        String sourceType = vchTempAccts.getSourcetype();
        Set<String> allAsstTypeID = new HashSet<>();
        String handInput = vchTempAccts.getHandinput();
        // Fixed account: by constid when handInput is not "1", otherwise by number among leaf
        // accounts.
        if ("fix".equalsIgnoreCase(sourceType)) {
            if (!"1".equals(handInput)) {
                Long acctID = vchTempAccts.getConstid();
                DynamicObject acct = new DynamicObject();
                try {
                    // On a load failure a notification is shown and acct keeps the DynamicObject
                    // created above.
                    acct = BusinessDataServiceHelper
                            .loadSingle(acctID, "bd_accountview", "id,checkitementry.id,checkitementry.asstactitem");
                } catch (Exception ex) {
                    this.getView().showErrorNotification(ResManager.loadKDString("根据科目ID查询科目出错，请检查科目配置",
                            "VchTemplateEdit_26", "fi-ai-formplugin", new Object[0]));
                }
                DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
                for (DynamicObject assitem : checkitementry) {
                    DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
                    if (asstactitem != null) {
                        allAsstTypeID.add(Long.toString(asstactitem.getLong("id")));
                    }
                }
            } else {
                String accoutNumber = vchTempAccts.getAcctNumber();
                List<QFilter> filters = new ArrayList<>();
                filters.add(new QFilter("number", "=", accoutNumber));
                filters.add(new QFilter("isleaf", "=", Boolean.TRUE));
                // Lookup by number can match several leaf accounts, for example one per account
                // table, and the ids of all of them are merged.
                DynamicObject[] accts =
                        BusinessDataServiceHelper.load("bd_accountview", "id,checkitementry.id,checkitementry.asstactitem", filters.toArray(new QFilter[0]));
                for (DynamicObject acct : accts) {
                    DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
                    for (DynamicObject assitem : checkitementry) {
                        DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
                        if (asstactitem != null) {
                            allAsstTypeID.add(asstactitem.getString("id"));
                        }
                    }
                }
            }
        } else if ("mapping".equalsIgnoreCase(sourceType)) {
            // Mapping: takes the master ids of all accounts in the mapping entries, skipping empty
            // ones, then loads the accounts the org may use.
            Long mappingID = vchTempAccts.getMappingid();
            DynamicObject mapping = BusinessDataServiceHelper
                    .loadSingle(mappingID, "ai_accountmaptype", "id,entryentity.id,entryentity.accfield");
            DynamicObjectCollection entryentity = mapping.getDynamicObjectCollection("entryentity");
            Set<Object> accIds = new HashSet<>();
            for (DynamicObject mapEntry : entryentity) {
                DynamicObject acct = mapEntry.getDynamicObject("accfield");
                if(acct==null){
                    continue;
                }
                accIds.add(acct.get("masterid"));
            }
            QFilter qf = new QFilter("masterid", "in", accIds);
            DynamicObject createorg = (DynamicObject) this.getModel().getValue("org");
            // The base data filter limits the accounts to those visible to the org on this form;
            // it assumes org is set.
            qf.and(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", createorg.getLong("id")));
            DynamicObject[] accts = BusinessDataServiceHelper.load("bd_accountview",
                    "id,checkitementry.id,checkitementry.asstactitem", qf.toArray());
            if (accts != null && accts.length > 0){
                for (DynamicObject acct : accts) {
                    DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
                    for (DynamicObject assitem : checkitementry) {
                        DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
                        if (asstactitem != null) {
                            allAsstTypeID.add(Long.toString(asstactitem.getLong("id")));
                        }
                    }
                }
            }
        } else if ("conditionexp".equalsIgnoreCase(sourceType)) {
            // Condition expression: reuses updateAsstTypeId with the template's own hand-input
            // flag.
            allAsstTypeID = updateAsstTypeId(vchTempAccts, handInput);
        }
        // Expression-type accounts are left alone, because their accounts are only known once the
        // expression is evaluated on a bill.
        if (!"exp".equalsIgnoreCase(sourceType)) {
            boolean itemMapDeleteFlag = false;
            List<AbstractVchTplItemMap> acctItemMap = assts.getItemClassMaps();
            Iterator<AbstractVchTplItemMap> acctItemMapIt = acctItemMap.iterator();
            while (acctItemMapIt.hasNext()) {
                AbstractVchTplItemMap x = acctItemMapIt.next();
                if (!allAsstTypeID.contains(x.getItemClass())) {

                }
            }
            // 检查、增加新的数据
            Set<String> currentItemIDs = assts.getAllItemID();
            for (String acctItemID : allAsstTypeID) {
                if (!currentItemIDs.contains(acctItemID)) {
                    VchTplAcctItemMap itemMap = new VchTplAcctItemMap();
                    itemMap.setItemClass(acctItemID);
                    assts.getItemClassMaps().add(itemMap);
                }
            }
            // 删除失效的核算维度
            if (itemMapDeleteFlag) {
                Set<String> allFactorEntitys = new HashSet<>();
                for (AbstractVchTplItemMap itemMap : acctItemMap) {
                    if (itemMap.getAsstDimMapID() != 0) {
                        DynamicObject asstDimMap = BusinessDataServiceHelper
                                .loadSingle(itemMap.getAsstDimMapID(), "ai_asstdimmaptype", "id,fieldmapentry.entityid");
                        DynamicObjectCollection mapentry = asstDimMap.getDynamicObjectCollection("fieldmapentry");
                        for (DynamicObject map : mapentry) {
                            allFactorEntitys.add(map.getString("entityid"));
                        }
                    }
                }
                List<VchTplAsstDimFactorSource> asstFactors = assts.getAsstFactors();
                Iterator<VchTplAsstDimFactorSource> asstFactorsIt = asstFactors.iterator();
                while (asstFactorsIt.hasNext()) {
                    VchTplAsstDimFactorSource x = asstFactorsIt.next();
                    if (!allFactorEntitys.contains(x.getFactorKey())) {
                        asstFactorsIt.remove();
                    }
                }
            }
        }

    }

    /**
     * 根据多个科目查询所有的核算类型
     * @param vchTempAccts
     * @param handInput
     * @return 核算类型集合
     */
    private Set<String> updateAsstTypeId(VchTplAccts vchTempAccts, String handInput) {
        // Returns the assist type ids, as strings, of the leaf accounts listed in the template,
        // matched by number when handInput is "1" and by id otherwise.
        Set<String> asstTypeIds = new HashSet<String>();
        Set<String> accoutNumbers = new HashSet<>();
        List<QFilter> filters = new ArrayList<>();
        Set<Long> accountIds = new HashSet<>();
        // Reads the account list of the template; an empty list leaves the number or id set empty.
        List<VchTplAccount> vchTplAccounts = vchTempAccts.getVchTplAcccounts().getItems();
        if ("1".equals(handInput)) {
            for (VchTplAccount vchTplAccount : vchTplAccounts) {
                accoutNumbers.add(vchTplAccount.getAccountNumber());
            }
            filters.add(new QFilter("number", "in", accoutNumbers));
        } else {
            for (VchTplAccount vchTplAccount : vchTplAccounts) {
                accountIds.add(vchTplAccount.getAccountid());
            }
            filters.add(new QFilter("id", "in", accountIds));
        }
        // Only leaf accounts count, so a parent account in the list brings no assist types.
        filters.add(new QFilter("isleaf", "=", Boolean.TRUE));
        DynamicObject[] accts = BusinessDataServiceHelper.load("bd_accountview", "id,checkitementry.id,checkitementry.asstactitem,masterid", filters.toArray(new QFilter[0]));
        for (DynamicObject acct : accts) {
            DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
            for (DynamicObject assitem : checkitementry) {
                DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
                if (asstactitem != null) {
                    asstTypeIds.add(Long.toString(asstactitem.getLong("id")));
                }
            }
        }
        return asstTypeIds;
    }
    /**
     * 读取来源单据。</br>
     *
     * @return String。
     */
    private String readSourceBill() {
        // The event branch runs only when item1 is true. getSourceTuple sets it to false, so this
        // returns the bill type's primary key cast to String.
        Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
        DynamicObject sourceBill = sourceTuple.item2;
        // 创建数据的来源单据
        if (sourceTuple.item1) {
            if (sourceBill != null) {
                this.getPageCache().put("event", "true");
                return sourceBill.getLong("id") + ""; // ID
            }
        } else {
            if (sourceBill != null) {
                return (String) sourceBill.getPkValue();
            }
        }
        return null;
    }

    /**
     * 获取账簿会计科目表ID。</br>
     *
     * @return long。
     */
    private long getAcctTableId() {
        // Returns 0 when no account table is chosen, and showAcctsSetForm treats 0 as "not set".
        DynamicObject acctTabObj = (DynamicObject) this.getModel().getValue(Key_FAcctTableId);
        long acctTabId = 0;
        if (acctTabObj != null) {
            acctTabId = (long) acctTabObj.getPkValue();
        }
        return acctTabId;

    }
    /**
     * Builds the select string and the variable-to-alias map: the main primary key keeps its own
     * name, then the entry key and each field get aliases f0, f1 and so on in order.
     */
    private static void buildSelectString(SelectedSourceEntity selectedSourceEntity, MainEntityType mainEntityType) {
        List<String> selectFldStrings = new ArrayList<String>(selectedSourceEntity.getSelectedFields().size());
        int fldIndex = 0;
        String pkPropName = mainEntityType.getPrimaryKey().getName();
        // For example, with primary key "id" not yet mapped, "id" is added with no alias and
        // fldIndex becomes 1, so the entry key becomes f1 and two fields become f2 and f3.
        if (!selectedSourceEntity.getFldAlias().containsKey(pkPropName)) {
            selectedSourceEntity.getFldAlias().put(pkPropName, pkPropName);
            selectFldStrings.add(pkPropName);
            fldIndex++;
        }
        String entryPKPropName = selectedSourceEntity.getEntryPKPropName();
        // When the entry key equals the main primary key, for example for a header-level entity,
        // it is already mapped and no separate column is added.
        if (!selectedSourceEntity.getFldAlias().containsKey(entryPKPropName)) {
            String alias = "f" + Integer.toString(fldIndex);
            selectedSourceEntity.getFldAlias().put(entryPKPropName, alias);
            // For a sub-entry the entry key is prefixed with its parent's name, so the query
            // reaches the key through that parent.
            if (selectedSourceEntity.getEntityType() instanceof SubEntryType) {
                selectFldStrings.add(selectedSourceEntity.getEntityType().getParent().getName() + "." + entryPKPropName + " " + alias);
            } else {
                selectFldStrings.add(entryPKPropName + " " + alias);
            }
            fldIndex++;
        }
        for (Map.Entry<String, SourceBillFieldMode> fldItem : selectedSourceEntity.getSelectedFields().entrySet()) {
            SourceBillFieldMode fldMode = fldItem.getValue();
            String var = fldMode.getVar();
            // A variable already mapped, such as the primary key itself, is not selected twice.
            if (selectedSourceEntity.getFldAlias().containsKey(var)) { continue; }
            String fldAlias = "f" + Integer.toString(fldIndex);
            String selectFldString = fldMode.getFullPropName() + " " + fldAlias;
            selectFldStrings.add(selectFldString);
            selectedSourceEntity.getFldAlias().put(var, fldAlias);
            fldIndex++;
        }
        // Produces a comma-separated list such as "id,<entry key> f1,<field> f2", used as the
        // select list of queryDataSet.
        String selectString = StringUtils.join(selectFldStrings.toArray(new Object[selectFldStrings.size()]), ",");
        selectedSourceEntity.setSelectString(selectString);
    }
    /**
     * Uses the query result's row type to turn each alias back into a DynamicProperty keyed by
     * variable name, and records the entry key property for the handlers.
     */
    private static void buildSourceRowPropsDictory(SelectedSourceEntity sourceEntity, DynamicObjectType dType) {
        for (Map.Entry<String, String> fldAliasItem : sourceEntity.getFldAlias().entrySet()) {
            String var = fldAliasItem.getKey();
            String alias = fldAliasItem.getValue();
            // The primary key was selected without an alias, so looking it up by its own name
            // works.
            DynamicProperty property = dType.getProperty(alias);
            sourceEntity.getFldProperties().put(var, property);
        }
        String entryPKPropName = sourceEntity.getEntryPKPropName();
        String entryPKPropAlias = sourceEntity.getFldAlias().get(entryPKPropName);
        DynamicProperty entryPKProp = dType.getProperty(entryPKPropAlias);
        sourceEntity.setEntryPKProperty(entryPKProp);
    }

    /**
     * Finds the account for one bill row by its source type, loads the full account, reloads it
     * for the form's org if needed, gathers assist values and applies account versioning. Every
     * failure stores ERROR_MESSAGE and returns early.
     */
    private Map<String,Object> getacctGetHandle(ISingleTaskContext taskContext,
                                                Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        Map<String,Object> result = new HashMap<>(8);
        // The account table, org and date of this form drive every lookup by number and the
        // versioning step.
        Long tableId = Long.parseLong(((DynamicObject)this.getModel().getValue(Key_FAcctTableId)).getPkValue().toString());
        Long orgId =Long.parseLong( ((DynamicObject)this.getModel().getValue("org")).getPkValue().toString());
        Date date = (Date)this.getModel().getValue("date");
        StringBuilder sbf=new StringBuilder();
        // The trace is put into the result before any work, so each early return still carries
        // what was logged so far.
        result.put(JILU,sbf);
        long accountID = 0;
        long asstID = 0;
        Object[] accountArrayVal = null;
        String sourceType = acctGetHandle.getVchTempAccts().getSourcetype();
        // A missing source type cannot be evaluated, so the error is returned at once.
        if(sourceType==null){
            String msg =ResManager.loadKDString("获取科目出错，请检查凭证模板科目相关配置。----科目取值来源类型不存在。","AiAutoCheckBuildVoucherPlugin_17",
                    "fi-ai-formplugin",new Object[0]) + "\n";
            sbf.append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
            result.put(ERROR_MESSAGE, msg);
            return result;
        }
        // Fixed: handinput "0" uses the stored constid directly; otherwise the stored number is
        // looked up for this org, account table and date.
        if ("fix".equalsIgnoreCase(sourceType)) {
            sbf.append("\t | \t\t");
            sbf.append(ResManager.loadKDString("科目配置了固定值取值，正在执行固定值取数。",
                    "AiAutoCheckBuildVoucherPlugin_18",
                    "fi-ai-formplugin",new Object[0]));
            sbf.append("\n");
            if ("0".equals(acctGetHandle.getVchTempAccts().getHandinput())) {
               accountID = acctGetHandle.getVchTempAccts().getConstid();
            } else {
                Object number = acctGetHandle.getVchTempAccts().getAcctNumber();
                if (number != null && StringUtils.isNotEmpty(number.toString())) {
                    AccountView accountview = BaseDataLoader.loadAccountByNumAndOrg(taskContext.getBuildVchContext(), String.valueOf(number), orgId, tableId,date);
                    if (accountview != null) {
                        accountID = accountview.getId();
                    }
                }
            }
            sbf.append("\t | \t\t");
            sbf.append("\"··········");
            sbf.append(ResManager.loadKDString("固定值取数取出来的科目id为：","AiAutoCheckBuildVoucherPlugin_19",
                    "fi-ai-formplugin",new Object[0]));
            sbf.append(accountID);
            sbf.append("\"\n");
            // A zero id means the fixed account was not found for this org and table, so the error
            // is reported and processing stops.
            if (accountID == 0 || StringUtils.isBlank(accountID)) {
                StringBuilder msgsbf = new StringBuilder();
                msgsbf.append("\t | \t\t");
                msgsbf.append("\"!~!~!~!~!~!~!~!~!~!~!~");
                msgsbf.append(ResManager.loadKDString("通过固定值取数失败，请确认是否此科目数据异常，或者科目并非此科目表或者此组织有权限的数据。",
                        "AiAutoCheckBuildVoucherPlugin_45",
                        "fi-ai-formplugin",new Object[0]));
                msgsbf.append("!~!~!~!~!~!~!~!~!~!~!~!\"\n");
                result.put(ERROR_MESSAGE, msgsbf);

                sbf.append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
                return result;
            }
        } else if ("mapping".equalsIgnoreCase(sourceType)) {
            sbf.append("\t | \t\t");
            sbf.append(ResManager.loadKDString("科目配置了映射关系取值，正在执行映射关系取数。", "AiAutoCheckBuildVoucherPlugin_20",  "fi-ai-formplugin",new Object[0]));
            sbf.append("--------------------------------------");
            sbf.append(ResManager.loadKDString("下面是映射关系取数过程。",
                    "AiAutoCheckBuildVoucherPlugin_21",
                    "fi-ai-formplugin",new Object[0]));
            sbf.append("\n");
            // Mapping: evaluates the compiled mapping on this row. The cast below assumes that
            // mapping-type configs compile to AccountGetFromMapHandle.
            Object acctCompiler = acctGetHandle.GetVchFldValue(fldProperties, sourceRow, null);
            AccountGetFromMapHandle handler=(AccountGetFromMapHandle)acctGetHandle.getHandler();
            String info = handler.getInfo();
            sbf.append("\t | \t\t");
            sbf.append(ResManager.loadKDString("映射关系内部执行结果:",
                    "AiAutoCheckBuildVoucherPlugin_22",
                    "fi-ai-formplugin",new Object[0]));
            sbf.append("\n");
            sbf.append(info);
            // A null or zero result leaves accountID at 0, which is reported as a mapping failure
            // below.
            if (acctCompiler != null && (long) acctCompiler != 0) {
                accountID =(long)acctCompiler;
            }
            sbf.append("\t | \t\t");
            sbf.append("\"··········");
            sbf.append(ResManager.loadKDString("映射关系取数取出来的科目id为：","AiAutoCheckBuildVoucherPlugin_23", "fi-ai-formplugin",new Object[0]));
            sbf.append(accountID);
            sbf.append("\"\n");

            if (accountID == 0 || StringUtils.isBlank(accountID)) {
                StringBuilder msgsbf = new StringBuilder();
                msgsbf.append("\t | \t\t");
                msgsbf.append("\"!~!~!~!~!~!~!~!~!~!~!~");
                msgsbf.append(ResManager.loadKDString("通过映射关系取数失败，请查看前面映射关系内部执行结果是否有异常，如果没有那就是科目影响因素根据上面的影响因素结果没有匹配到数据，请检查科目影响因素是否配置，配置数据是否存在私有隔离或者数据配置异常。",
                        "AiAutoCheckBuildVoucherPlugin_46",
                        "fi-ai-formplugin",new Object[0]));
                msgsbf.append("!~!~!~!~!~!~!~!~!~!~!~!\"\n");
                result.put(ERROR_MESSAGE, msgsbf);
                sbf.append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
                return result;
            }
        } else if ("exp".equalsIgnoreCase(sourceType)) {
            sbf.append("\t | \t\t");
            sbf.append(ResManager.loadKDString("科目配置了表达式取值，正在执行表达式取数。",
                    "AiAutoCheckBuildVoucherPlugin_24",
                    "fi-ai-formplugin",new Object[0]));
            sbf.append("\n");
            // Expression: the result can be an array [accountId, asstId], a Long account id, or
            // something else that is treated as an account number.
            Object acctCompiler = acctGetHandle.GetVchFldValue(fldProperties, sourceRow, null);
            if(acctCompiler!=null&&acctCompiler.getClass().isArray()){
                // 数组结果：科目ID、核算维度ID
                accountArrayVal=((Object[])acctCompiler);
                // Index 0 is the account id and index 1 the assist id. The assist id is later
                // stored under ASSINFO.
                accountID=(long) accountArrayVal[0];
                asstID=(long) accountArrayVal[1];
            }else if (acctCompiler instanceof Long) {
                accountID=(long)acctCompiler;
            } else {
                // The formula is evaluated again as a plain value, and the result is looked up as
                // an account number for the form's org, table and date.
                String formula = acctGetHandle.getVchTempAccts().getExp();
                FormulaMode<Object> valueMode = new FormulaMode<>(taskContext, formula);
                Object number = valueMode.GetValue(fldProperties, sourceRow, null);
                if (number != null && StringUtils.isNotEmpty(number.toString())) {
                    AccountView accountview = BaseDataLoader.loadAccountByNumAndOrg(taskContext.getBuildVchContext(), String.valueOf(number), orgId, tableId,date);
                    if (accountview != null) {
                        accountID = accountview.getId();
                    }
                }
            }
            sbf.append("\t | \t\t");
            sbf.append("\"··········");
            sbf.append(ResManager.loadKDString("表达式取数取出来的科目id为",
                    "AiAutoCheckBuildVoucherPlugin_25",
                    "fi-ai-formplugin",new Object[0]));
            sbf.append(accountID);
            sbf.append("\"\n");

            if (accountID == 0 || StringUtils.isBlank(accountID)) {
                StringBuilder msgsbf = new StringBuilder();
                msgsbf.append("\t | \t\t");
                msgsbf.append("\"!~!~!~!~!~!~!~!~!~!~!~");
                msgsbf.append(ResManager.loadKDString("通过表达式取数异常，请检查表达式是否正确，如果是函数取数，请检查函数配置，或者检查上游单凭证是否有科目满足函数匹配条件。",
                        "AiAutoCheckBuildVoucherPlugin_47",
                        "fi-ai-formplugin",new Object[0]));
                msgsbf.append("!~!~!~!~!~!~!~!~!~!~!~!\"\n");
                result.put(ERROR_MESSAGE, msgsbf);
                sbf.append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
                return result;
            }
        } else if ("conditionexp".equalsIgnoreCase(sourceType)) {
            sbf.append("\t | \t\t");
            sbf.append(ResManager.loadKDString("科目配置了条件表达式取值，正在执行表达式取数。",
                    "AiAutoCheckBuildVoucherPlugin_26",
                    "fi-ai-formplugin",new Object[0]));
            sbf.append("\n");
            // Condition expression: the handler returns a two-element list. Handinput "0" uses
            // index 0 as the account id; otherwise index 1 is an account number that is looked up
            // for the org.
            if("0".equals(acctGetHandle.getVchTempAccts().getHandinput())) {
                List<Object> list = accountGetHandle.GetVchFldValue(fldProperties, sourceRow, null);
                // A list of any other size leaves accountID at 0. That is not reported here; it
                // surfaces as a failure in the full-account lookup below.
                if(!list.isEmpty()&& list.size() == 2) {
                    accountID = Long.parseLong(list.get(0).toString());
                }
            }else {
                List<Object> list = accountGetHandle.GetVchFldValue(fldProperties, sourceRow, null);

                if(!list.isEmpty()&& list.size() == 2) {
                    String number =list.get(1).toString();
                    sbf.append("\t | \t\t");
                    sbf.append(ResManager.loadKDString("科目根据配置取数成功，获取编码为：",
                            "AiAutoCheckBuildVoucherPlugin_27",
                            "fi-ai-formplugin",new Object[0]));
                    sbf.append(number);
                    sbf.append(ResManager.loadKDString(" ;---现在开始根据编码获取当前组织有权限的数据，组织id为：",
                            "AiAutoCheckBuildVoucherPlugin_28",
                            "fi-ai-formplugin",new Object[0]));
                    sbf.append(orgId);
                    sbf.append("\n");
                    AccountView accountview = BaseDataLoader.loadAccountByNumAndOrg(taskContext.getBuildVchContext(),
                            String.valueOf(number), orgId, tableId, date);
                    // The number came from the template but has no matching account that the org
                    // may use in this table and date, so checking stops.
                    if (accountview == null) {
                        StringBuilder msgsbf = new StringBuilder();
                        msgsbf.append("\t | \t\t");
                        msgsbf.append("\"!~!~!~!~!~!~!~!~!~!~!~");
                        msgsbf.append(ResManager.loadKDString("通过条件表达式获取到的编码进行重取数据失败，没有获取当前组织有权限的科目数据。",
                                "AiAutoCheckBuildVoucherPlugin_48",
                                "fi-ai-formplugin",new Object[0]));
                        msgsbf.append("!~!~!~!~!~!~!~!~!~!~!~!\"\n");
                        result.put(ERROR_MESSAGE, msgsbf);
                        sbf.append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
                        return result;
                    } else {
                        sbf.append("\t | \t\t");
                        sbf.append(ResManager.loadKDString("科目取数成功。",
                                "AiAutoCheckBuildVoucherPlugin_29",
                                "fi-ai-formplugin",new Object[0]));
                        sbf.append("\n");
                        accountID = accountview.getId();
                    }
                }
            }
            sbf.append("\t | \t\t");
            sbf.append("\"··········");
            sbf.append(ResManager.loadKDString("条件表达式取数取出来的科目id为：","AiAutoCheckBuildVoucherPlugin_30",
                    "fi-ai-formplugin",new Object[0]));
            sbf.append(accountID);
            sbf.append("\"\n");
        }
        // The assist map is put into the result before it is filled, so later entries appear in
        // the report without putting it again.
        Map<String,Object> assV = new HashMap<>(8);
        result.put(ASSCOL,assV);

        // Only expression results that return an array set this; otherwise loadGrpID may set it
        // further down.
        if(asstID!=0){
            assV.put(ASSINFO,String.valueOf(asstID));
        }
        sbf.append("\t | \t\t");
        sbf.append(ResManager.loadKDString("取数器根据取数规则获取的科目ID进行二次取数，获取科目的完整信息，正在执行二次取数。",
                "AiAutoCheckBuildVoucherPlugin_32",
                "fi-ai-formplugin",new Object[0]));
        sbf.append("\n");
        // 调用取数器根据id去查取科目的完整信息
        AccountView tpAccountView ;
        try{
            // Second lookup: loads the full account by id. A source type matching none of the four
            // branches reaches this with accountID still 0.
            tpAccountView = BaseDataLoader.loadAccount(taskContext.getBuildVchContext(), accountID);
            // An id of 0 on the loaded view means no account was found for the id.
            if(tpAccountView.getId()==0){
                StringBuilder msgsbf=new StringBuilder();
                msgsbf.append("\t | \t\t");
                msgsbf.append("\"!~!~!~!~!~!~!~!~!~!~!~");
                msgsbf.append(ResManager.loadKDString("根据获取到的科目ID进行取数失败，无法查到对应的科目信息，请检查配置的是否是科目的属性，或者对应的科目属性是否已经不存在。",
                        "AiAutoCheckBuildVoucherPlugin_49",
                        "fi-ai-formplugin",new Object[0]));
                msgsbf.append("!~!~!~!~!~!~!~!~!~!~!~!\"\n");
                result.put(ERROR_MESSAGE, msgsbf);
                sbf.append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
                return result;
            }
            // A non-detail account cannot be used, so checking stops with the id shown in the
            // message.
            if (!tpAccountView.isIsleft()) {
                String msg = String.format(ResManager.loadKDString("根据配置成功获取科目ID为:%s;-但是科目为非明细科目，请检查凭证模板科目相关配置。\n",
                        "AiAutoCheckBuildVoucherPlugin_33",
                        "fi-ai-formplugin",new Object[0]), accountID);
                result.put(ERROR_MESSAGE, msg);
                sbf.append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
                return result;
            }
        } catch(Exception ex){
            String msg = String.format(
                    ResManager.loadKDString("根据配置成功获取科目ID为:%1$s;-但是通过这个ID去查询科目具体信息抛异常了。异常信息为：%2$s。\n", "AiAutoCheckBuildVoucherPlugin_34",
                            "fi-ai-formplugin", new Object[0]),
                    accountID, ExceptionUtils.getExceptionStackTraceMessage(ex));
            result.put(ERROR_MESSAGE, msg);
            sbf.append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
            return result;
        }
        sbf.append("\t | \t\t");
        sbf.append("\"··········");
        sbf.append(ResManager.loadKDString("二次取数成功，取出完成的科目信息：",
                "AiAutoCheckBuildVoucherPlugin_35",
                "fi-ai-formplugin",new Object[0]));
        sbf.append("number:");
        sbf.append(tpAccountView.getNumber());
        sbf.append(";---longnumber:");
        sbf.append(tpAccountView.getLongNumber());
        sbf.append(";---accountOrgId:");
        sbf.append(tpAccountView.getOrgid());
        sbf.append(";---id:");
        sbf.append(tpAccountView.getId());
        sbf.append(";---accounttable:");
        sbf.append(tpAccountView.getAcctTableId());
        sbf.append("\"\n");


        // 科目的组织和模板的组织不同时，按模板组织重新取有权限的科目
        long tpOrgID = tpAccountView.getOrgid();
        // When the account belongs to another org, it is looked up again by number for the form's
        // org, table and date, and the id found replaces accountID.
        if (tpOrgID != orgId) {
            sbf.append("\t | \t\t");
            sbf.append(ResManager.loadKDString("科目的组织和模板的组织不同，进行三次取数，根据模板组织取出模板有权限的科目数据，开始执行取数。",
                    "AiAutoCheckBuildVoucherPlugin_36",
                    "fi-ai-formplugin",new Object[0]));
            sbf.append("\n");
            String tpNumber = tpAccountView.getNumber();
            AccountView newAccountView =
                BaseDataLoader.loadAccountByNumAndOrg(taskContext.getBuildVchContext(), tpNumber, orgId, tableId, date);
            if(newAccountView==null){
                Org acctOrg = BaseDataLoader.loadOrg(taskContext.getBuildVchContext(), orgId);
                String msg =String.format(ResManager.loadKDString("根据凭证模板获取到的科目编码[%1$s]在核算主体[%2$s]对应科目表中没有匹配的会计科目。\n",
                                "AiAutoCheckBuildVoucherPlugin_50", "fi-ai-mservice", new Object[0]),
                        tpNumber,acctOrg.getName());
                result.put(ERROR_MESSAGE, msg);
                sbf.append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
                return result;
            }
            accountID = newAccountView.getId();
            tpAccountView = newAccountView;
            sbf.append("\t | \t\t");
            sbf.append("\"··········");
            sbf.append(ResManager.loadKDString("三次取数成功，取出完成的科目信息：",
                    "AiAutoCheckBuildVoucherPlugin_37",
                    "fi-ai-formplugin",new Object[0]));
            sbf.append("number:");
            sbf.append(tpAccountView.getNumber());
            sbf.append(";---longnumber:");
            sbf.append(tpAccountView.getLongNumber());
            sbf.append(";---accountOrgId:");
            sbf.append(tpAccountView.getOrgid());
            sbf.append(";---id:");
            sbf.append(tpAccountView.getId());
            sbf.append(";---accounttable:");
            sbf.append(tpAccountView.getAcctTableId());
            sbf.append("\"\n");
        }

        /*
         * 从当前的科目表获取核算维度横表的信息
         */
        sbf.append("\t | \t\t");
        sbf.append(ResManager.loadKDString("科目取数完成，开始进行核算维度取数。",
                "AiAutoCheckBuildVoucherPlugin_38",
                "fi-ai-formplugin",new Object[0]));
        sbf.append("\n");
        sbf.append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
        sbf.append("\n\n┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
        // Evaluates the assist config on the same row, and its getInfo output is copied into the
        // trace.
        FlexEntireData flexEntireData = asstGetHandle.GetVchFldValue(fldProperties, sourceRow, null);
        String assinfo = asstGetHandle.getInfo();
        sbf.append("\t | \t\t");
        sbf.append(ResManager.loadKDString("核算维度内部取数：\n",
                "AiAutoCheckBuildVoucherPlugin_39",
                "fi-ai-formplugin",new Object[0]));
        sbf.append(assinfo);
        sbf.append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
        sbf.append("\n\n┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
        // Assist values are kept only when an account was found and the expression produced flex
        // data.
        if (accountID!=0 && flexEntireData.getFlexDatas().size() > 0) {
            AccountView acct = BaseDataLoader.loadAccount(taskContext.getBuildVchContext(), accountID);
            // 获取科目核算项目表的横表信息
            List<FlexEntireData.FlexData> flexList = new ArrayList<>();
            // Keeps only flex data whose property id matches one of the account's assist flex
            // fields, in the account's field order, and at most one per field.
            for (String flexField : acct.getAsstactitemFlexFields()) {
                for (FlexEntireData.FlexData fd : flexEntireData.getFlexDatas()) {
                    if (fd.getPropId().equalsIgnoreCase(flexField)) {
                        flexList.add(fd);
                        break;
                    }
                }
            }
            flexEntireData.setFlexDatas(flexList);
            // Resolves a group id from the filtered flex data; a non-zero result replaces any
            // assist id taken from the expression array.
            Long assgrpid = BaseDataLoader.loadGrpID(taskContext.getBuildVchContext(), flexEntireData);
            if (assgrpid != null && assgrpid != 0) {
                // 获取核算组id
                assV.put(ASSINFO, assgrpid.toString());
            }
            // Adds each kept flex value under its display name; a field with no zh_CN name is
            // stored under a null key.
            Map<String, String> flexName = getFlexName(flexList);
            for (FlexEntireData.FlexData flex : flexList) {
                assV.put(flexName.get(flex.getPropId()), flex.getValue());
            }
        }
        // 调用取数器，根据取出来的科目id和核算维度id，看匹配上了没有。如果没有匹配上，需要进行版本化。
        sbf.append("\t | \t\t");
        sbf.append(ResManager.loadKDString("开始进行科目版本化取数。",
                "AiAutoCheckBuildVoucherPlugin_40",
                "fi-ai-formplugin",new Object[0]));
        sbf.append("\n");
        sbf.append("\t | \t\t");
        sbf.append(ResManager.loadKDString("版本化之前获取到的取数结果为：科目Id：",
                "AiAutoCheckBuildVoucherPlugin_43",
                "fi-ai-formplugin",new Object[0]));
        sbf.append(accountID);
        sbf.append(ResManager.loadKDString(";  核算维度Id:",
                "AiAutoCheckBuildVoucherPlugin_41",
                "fi-ai-formplugin",new Object[0]));
        sbf.append(assV.get(ASSINFO));
        sbf.append("\n");
        // Loads the account record by the current id; its masterid and the form's book type and
        // period feed the versioning request.
        DynamicObject account = BusinessDataServiceHelper.loadSingle(accountID,"bd_accountview");
        DynamicObject booktype=(DynamicObject)this.getModel().getValue("booktype");
        DynamicObject period=(DynamicObject)this.getModel().getValue("period");

        // The assist group id is passed as a long when present and 0 otherwise.
        AccountVersionReplaceParam rep = new AccountVersionReplaceParam( orgId,
                account.getLong("masterid"), 0L,
                0L, "", period, Long.parseLong(booktype.getPkValue().toString()),
                account, assV.get(ASSINFO)!=null?Long.parseLong(assV.get(ASSINFO).toString()):0 );
        // Asks for the version of the account valid for the period; the result id and the group id
        // updated in rep are only logged.
        DynamicObject newAccount = AccountRefUtils.getCurAccountForDap(rep);
        long newAccountID = newAccount.getLong("id");
        long newAssgrpId = rep.getAssgrpId();
        sbf.append("\t | \t\t");
        sbf.append("\"··········");
        sbf.append(ResManager.loadKDString("进行版本化科目取数之后的结果：科目Id：",
                "AiAutoCheckBuildVoucherPlugin_42",
                "fi-ai-formplugin",new Object[0]));
        sbf.append(newAccountID);
        sbf.append(ResManager.loadKDString(";  核算维度Id:",
                "AiAutoCheckBuildVoucherPlugin_41",
                "fi-ai-formplugin",new Object[0]));
        sbf.append(newAssgrpId);
        sbf.append("\"\n");
        sbf.append("┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅┄┅\n");
        // Reports accountID from before versioning; the versioned id appears only in the trace.
        result.put(ACCTCOL, accountID);
        return result;


    }

    /**
     * 获取科目核算项目的名称（简体中文）
     * @param flexPropCol 科目的核算项目集合
     * @return id 对应的名称集合
     */
    private Map<String,String> getFlexName(List<FlexEntireData.FlexData> flexPropCol ){
        // Looks up zh_CN display names for the given flex fields in a single query, and returns a
        // map from field to name.
        Map<String, String> result = new HashMap<String, String>(flexPropCol.size());
        // Returns at once for an empty list, so the SQL never gets an empty "in ()".
        if (flexPropCol.isEmpty()) { return result; }
        // One "?" placeholder per flex field; for example three fields give "?,?,?". They are
        // bound to the property ids in the same order.
        List<String> collect = flexPropCol.stream().map(v -> "?")
                .collect(Collectors.toList());
        String join = String.join(",", collect);
        Object[] params = flexPropCol.stream().map(v -> v.getPropId()).toArray();
        // Joins each flex property to its localized row and keeps only zh_CN names. A field with
        // no such row is missing from the map.
        String sql="select a.fflexfield as flex,b.fname as fn from t_bas_flex_property a "+
                "left join t_bas_flex_property_L b on a.fentryid = b.fentryid " +
                "where b.flocaleid = 'zh_CN' and a.fflexfield in (" + join +")";
        // Runs on the "sys" route and closes the DataSet when done.
        try (DataSet dataSet = DB.queryDataSet(AiAutoCheckBuildVoucherPlugin.class.getName(),
                DBRoute.of("sys"), sql, params)) {
            for (Row row : dataSet) {
                // A field listed twice keeps the name of the last row read.
                result.put(row.getString("flex"), row.getString("fn"));
            }
        }
        return  result;
    }
}
