/*
 * Drives the cash flow item dialog that a voucher template entry opens, in one of three modes
 * picked by the source type field: fixed cash flow items, base data mapping, or a formula
 * expression. When the form is created it reads the caller's custom parameters (org, a serialized
 * VchTplCashflow, the source bill, the isevent flag), restores the saved setting into the matching
 * panel, and puts the source entity's field tree into the page cache. propertyChanged switches
 * panels and rebuilds the main or supplementary mapping entry rows whenever a mapping is picked.
 * click opens a modal ai_formula form for a description field, and closedCallBack writes the
 * result back using that field name as action id. On OK the rows are checked, a VchTplCashflow is
 * rebuilt from the model, EntityFieldUtil.validateDiffEntry judges it, and the result goes back to
 * the parent as JSON.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchMainDataMapping;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchSupDataMapping;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.DapUtil;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.EntityTreeUtil;

/**
 * 现金项目表
 */
public class CashflowitemEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
    // 常量字段
    private static final String Field_SourceType = "sourcetype";

    //现金流量数据字段映射
    private static final String Field_FiledMapping = "fieldmapping";

    //现金流量固定项目
    private static final String Field_Const = "const";

    //现金流量数据映射面板
    private static final String MappingPanel = "mappingpanel";

    //现金流量固定项目面板
    private static final String FixPanel = "fixpanel";

    //编辑表单ID
    public static final String CashflowEditFormID = "ai_cashflowitem";

    //键值：现金流量对象
    public static final String CacheKey_VchCashflowJson = "vchcashflowset";// 模板现金流量

    /**
     * Button keys registered in registerListener and matched case-insensitively in click; OK
     * validates and returns data, Cancel only closes.
     */
    private static final String Key_btnOK = "btnok";
    private static final String Key_btnCancel = "btncancel";
    /**
     * Source type value that getVchCashflow reads as expression mode; propertyChanged and
     * setVchCashflow show the expression panel for any value that is neither fix nor mapping.
     */
    private static final String FIELD_EXP = "exp";
    private static final String EXP_PLANE = "expplane";
    /**
     * Plays four roles: the model field for the main expression description, a click target, a
     * close-callback action id, and the page cache key that holds the source entity's field tree
     * JSON.
     */
    private static final String EXP_DESC = "expdesc";
    //现金流量项目表达式
    private static final String EXP = "expval";

    /**
     * Page cache key under which fillAcctItemExprFields stores, as JSON, the fields that the tree
     * builder reported as unsupported.
     */
    private static final String NON_FIELDS = "nonFields";
    /**
     * Advanced condition panels for the main and supplementary mappings; setVisistAble decides
     * their visibility from which mapping fields hold a value.
     */
    private static final String MAINADVCONAP = "mainadvconap";
    private static final String SUPADVCONAP = "supadvconap";


    // 参数：来源单据编码
    private static final String BILLENTITYNUMBER = "billEntityNumber";
    /**
     * Custom parameter that says whether billEntityNumber holds an event id to parse as a long
     * rather than an entity number.
     */
    private static final String ISEVENT = "isevent";

    //现金流量项目key
    private static final String GL_CASHFLOWITEM = "gl_cashflowitem";
    /**
     * Source type value for fixed items; when a restored setting has a null source type,
     * setVchCashflow treats it as this value.
     */
    private static final String FIX = "fix";
    //补充资料固定项目
    private static final String SUPPCFITEM = "suppcfitem";
    //数据映射取值
    private static final String MAPPING = "mapping";
    //补充资料表达式
    private static final String SUPDESC = "supdesc";
    /**
     * Model field holding the supplementary expression text, paired with SUPDESC, which shows its
     * readable description.
     */
    private static final String SUPVAL = "supval";

    //补充资料数据映射
    private static final String SUPPCFMAPPING = "suppcfmapping";

    //主表项目映射分录字段
    private static final String MAINENTRYENTITY = "mainentryentity";
    /**
     * Main mapping entry fields: the factor key and name come from the mapping definition, the
     * source is a combo filled by fillSelectFields, and the expression key and description are set
     * through the formula dialog.
     */
    private static final String MAINFACTORKEY = "mainfactorkey";
    private static final String MAINFACTORNAME = "mainfactorname";
    private static final String MAINFACTORSOURCE = "mainfactorsource";
    private static final String MAINEXPKEY = "mainexpkey";
    private static final String MAINEXPDESCENTITY = "mainexpdescentity";

    /**
     * Supplementary mapping entry fields, laid out and used the same way as the main entry fields
     * above.
     */
    private static final String SUPENTRYENTITY = "supentryentity";
    private static final String SUPFACTORKEY = "supfactorkey";
    private static final String SUPFACTORNAME = "supfactorname";
    private static final String SUPFACTORSOURCE = "supfactorsource";
    private static final String SUPEXPKEY = "supexpkey";
    private static final String SUPEXPDESCENTITY = "supexpdescentity";
    /**
     * Property names read from base data objects to build display descriptions such as "number
     * name".
     */
    private static final String NAME = "name";
    private static final String NUMBER = "number";

    public CashflowitemEdit() {
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    /**
     * The steps run in order: org first, then restore the setting and panels, then fill the
     * formula field tree, then cache the tree options.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // vch凭证模板，凭证分录配置order获取传递过来的凭证分录表现金流分录信息
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();

        // Set before anything else, because getFieldMapFilter reads org_id to scope both mapping
        // pickers.
        Object orgId = customParams.get("orgid");//传递的凭证模板中的业务单元
        getModel().setValue("org", orgId);

        // A stored setting restores its mode and values; with no setting the dialog opens in fixed
        // mode with every other panel hidden.
        String cashflowJson = (String) customParams.get(CacheKey_VchCashflowJson);
        if (StringUtils.isNotBlank(cashflowJson)) {
            VchTplCashflow cashflow = SerializationUtils.fromJsonString(cashflowJson, VchTplCashflow.class);
            setVchCashflow(cashflow);
        } else {
            getView().setVisible(Boolean.TRUE, FixPanel);
            getView().setVisible(Boolean.FALSE, MappingPanel);
            getView().setVisible(Boolean.FALSE, EXP_PLANE);
            getView().setVisible(Boolean.FALSE, MAINADVCONAP);
            getView().setVisible(Boolean.FALSE, SUPADVCONAP);

        }

        // 处理单据内码上的科目公式字段
        String sourceBill = (String) getView().getFormShowParameter().getCustomParam(BILLENTITYNUMBER);
        // The unboxing cast needs a non-null Boolean, so every caller that opens this form has to
        // pass isevent.
        boolean isevent = (Boolean) getView().getFormShowParameter().getCustomParam(ISEVENT);

        if (StringUtils.isNotBlank(sourceBill)) {
            MainEntityType srcMainEntityType = null;
            // For events the source bill is parsed with Long.valueOf as an event id; otherwise it
            // is looked up as an entity number in the metadata cache.
            if (isevent) {
                srcMainEntityType = AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill));
            } else {
                srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
            }
            // Puts the field tree JSON into the page cache under EXP_DESC; showFormulaForm later
            // hands it to the formula dialog as treenodes.
            fillAcctItemExprFields(srcMainEntityType);
        }

        // 在缓存中存储树的级次和常用公式
        CacheBuildTree.setPageCache(getView().getFormShowParameter(), getPageCache());
    }

    /**
     * @return QFilter
     * @Description: 数据映射增加过滤条件
     */
    public QFilter getFieldMapFilter() {
        // Both mapping F7 pickers use this filter, which starts from the org's base data
        // visibility filter for ai_basedatamapping; the Long cast means org must already be set on
        // the model.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("ai_basedatamapping", (Long) getModel().getValue("org_id"));

        // Narrows the list to mappings whose target base data is the cash flow item entity and
        // which are enabled, for example an enabled mapping from materials to gl_cashflowitem.
        QFilter cashFlowfilter = new QFilter("destbasedata.number", "=", GL_CASHFLOWITEM);
        // 引入启用状态
        QFilter enableFilter = new QFilter("enable", "=", "1");
        orgFilter = orgFilter
                .and(cashFlowfilter)
                .and(enableFilter);
        return orgFilter;
    }

    /**
     * @Description: 模板带回现金流量信息
     */
    private void setVchCashflow(VchTplCashflow cashflow) {
        // 设值给指定的内容
        IDataModel model = getModel();
        // A null source type is written to the model as fix, so the combo and the panel chosen
        // below agree.
        model.setValue(Field_SourceType, cashflow.getSourcetype() == null ? FIX : cashflow.getSourcetype());
        // Both advanced condition panels start hidden; only the mapping branch turns them back on,
        // through setInitMapping and setVisistAble.
        getView().setVisible(Boolean.FALSE, MAINADVCONAP);
        getView().setVisible(Boolean.FALSE, SUPADVCONAP);

        if (cashflow.getSourcetype() == null || FIX.equalsIgnoreCase(cashflow.getSourcetype()))//固定值
        {
            getView().setVisible(Boolean.TRUE, FixPanel);
            getView().setVisible(Boolean.FALSE, MappingPanel);
            getView().setVisible(Boolean.FALSE, EXP_PLANE);

            // Fixed mode needs only the two base data ids, one for the main cash flow item and one
            // for the supplementary item.
            model.setValue(Field_Const, cashflow.getConstid());
            model.setValue(SUPPCFITEM, cashflow.getSuppcfid());
        } else if (MAPPING.equalsIgnoreCase(cashflow.getSourcetype()))//数据映射
        {
            getView().setVisible(Boolean.TRUE, MappingPanel);
            getView().setVisible(Boolean.FALSE, FixPanel);
            getView().setVisible(Boolean.FALSE, EXP_PLANE);

            setInitMapping(cashflow);
        } else {
            // Every other source type, including exp, lands here, and both description and value
            // fields are restored so the formula dialog can reopen with the saved expression.
            getView().setVisible(Boolean.FALSE, MappingPanel);
            getView().setVisible(Boolean.FALSE, FixPanel);
            getView().setVisible(Boolean.TRUE, EXP_PLANE);

            getModel().setValue(EXP_DESC, cashflow.getCashFName());
            getModel().setValue(EXP, cashflow.getExp());

            getModel().setValue(SUPDESC, cashflow.getSupCashName());
            getModel().setValue(SUPVAL, cashflow.getSupexp());
        }
    }

    /**
     * @Description: 初始化分录的映射关系
     */
    private void setInitMapping(VchTplCashflow cashflow) {
        IDataModel model = getModel();
        // The ids are primitive longs, and 0 means no mapping was chosen; that mapping's rows are
        // then left untouched.
        long fieldmappingid = cashflow.getFieldmappingid();
        // 补充资料数据映射ID
        long supmappingid = cashflow.getSupmappingid();

        model.setValue(Field_FiledMapping, fieldmappingid);
        model.setValue(SUPPCFMAPPING, supmappingid);

        // Rows are rebuilt first and combo items filled afterwards, because fillSelectFields works
        // out its entity ids from the factor keys already in the rows.
        if (0 != fieldmappingid) {
            // 主映射的分录设值
            setMainEntryRowData(cashflow);
            // 获取可以选择的元数据字段，并进行填充
            fillSelectFields(MAINENTRYENTITY, Field_FiledMapping, MAINFACTORKEY, MAINFACTORSOURCE);
        }
        if (0 != supmappingid) {
            // 补充资料映射分录设值
            setSupEntryRowData(cashflow);
            // 获取可以选择的元数据字段，并进行填充
            fillSelectFields(SUPENTRYENTITY, SUPPCFMAPPING, SUPFACTORKEY, SUPFACTORSOURCE);
        }
        // Runs after both mappings are set, so the advanced panels match the restored values.
        setVisistAble();
    }

    /**
     * @Description: 主表项目数据映射分录设值
     */
    private void setMainEntryRowData(VchTplCashflow cashflow) {
        // 支持带出原来的配置，以及新增出变更的因素
        boolean exists = QueryServiceHelper.exists("ai_basedatamapping", cashflow.getFieldmappingid());
        if (!exists) {
            getView().showTipNotification(ResManager.loadKDString("原来的数据映射关系已不存在，请重新配置", "CashflowitemEdit_01", "fi-ai-formplugin"));
            return;
        }
        DynamicObject fieldMapping = BusinessDataServiceHelper.loadSingle(cashflow.getFieldmappingid(), "ai_basedatamapping");
        // 获取字段映射的内容
        Map<String, String> entities = getFieldAndNameMapping(fieldMapping);
        List<VchMainDataMapping> vchMainDataMapping = cashflow.getVchMainDataMapping();
        // Saved per-factor settings are indexed by factor key; if the saved list repeats a key,
        // the last one wins.
        if (null != vchMainDataMapping && !vchMainDataMapping.isEmpty()) {
            Map<String, VchMainDataMapping> mainInfo = new HashMap<>(vchMainDataMapping.size());
            for (VchMainDataMapping vchMapping : vchMainDataMapping) {
                mainInfo.put(vchMapping.getFactorkey(), vchMapping);
            }
            // 清理原来存在的数据
            getModel().deleteEntryData(MAINENTRYENTITY);
            for (Map.Entry<String, String> entry : entities.entrySet()) {
                int factorRow = getModel().createNewEntryRow(MAINENTRYENTITY);
                String factKey = entry.getKey();
                getModel().setValue(MAINFACTORKEY, factKey, factorRow);
                getModel().setValue(MAINFACTORNAME, entry.getValue(), factorRow);
                VchMainDataMapping vchMainData = mainInfo.get(factKey);
                //赋值
                if (null != vchMainData) {
                    getModel().setValue(MAINFACTORSOURCE, vchMainData.getFactorsource(), factorRow);
                    getModel().setValue(MAINEXPKEY, vchMainData.getExpkey(), factorRow);
                    getModel().setValue(MAINEXPDESCENTITY, vchMainData.getExpdescentity(), factorRow);
                }
            }
        } else {
            getModel().deleteEntryData(MAINENTRYENTITY);
            for (Map.Entry<String, String> entry : entities.entrySet()) {
                int factorRow = getModel().createNewEntryRow(MAINENTRYENTITY);
                String factKey = entry.getKey();
                getModel().setValue(MAINFACTORKEY, factKey, factorRow);
                getModel().setValue(MAINFACTORNAME, entry.getValue(), factorRow);
                getModel().setValue(MAINFACTORSOURCE, cashflow.getSourcefield(), factorRow);
                getModel().setValue(MAINEXPKEY, cashflow.getExp(), factorRow);
                getModel().setValue(MAINEXPDESCENTITY, cashflow.getCashFName(), factorRow);
            }
        }
    }

    /**
     * @Description: 补充资料数据映射分录设值
     */
    private void setSupEntryRowData(VchTplCashflow cashflow) {
        // Same flow as setMainEntryRowData, but for the supplementary mapping id and entry.
        boolean exists = QueryServiceHelper.exists("ai_basedatamapping", cashflow.getSupmappingid());
        if (!exists) {
            getView().showTipNotification(ResManager.loadKDString("原来的数据映射关系已不存在，请重新配置", "CashflowitemEdit_01", "fi-ai-formplugin"));
            return;
        }
        DynamicObject fieldMapping = BusinessDataServiceHelper.loadSingle(cashflow.getSupmappingid(), "ai_basedatamapping");
        // 获取字段映射的内容
        Map<String, String> entities = getFieldAndNameMapping(fieldMapping);

        List<VchSupDataMapping> vchSupDataList = cashflow.getVchSupDataMapping();
        if (null != vchSupDataList && !vchSupDataList.isEmpty()) {
            Map<String, VchSupDataMapping> supInfo = new HashMap<>(vchSupDataList.size());
            for (VchSupDataMapping vchMapping : vchSupDataList) {
                supInfo.put(vchMapping.getFactorkey(), vchMapping);
            }
            // 清理原来存在的数据
            getModel().deleteEntryData(SUPENTRYENTITY);

            for (Map.Entry<String, String> entry : entities.entrySet()) {
                int factorRow = getModel().createNewEntryRow(SUPENTRYENTITY);
                String factKey = entry.getKey();
                getModel().setValue(SUPFACTORKEY, factKey, factorRow);
                getModel().setValue(SUPFACTORNAME, entry.getValue(), factorRow);
                VchSupDataMapping vchSupData = supInfo.get(factKey);
                //赋值
                if (null != vchSupData) {
                    getModel().setValue(SUPFACTORSOURCE, vchSupData.getFactorsource(), factorRow);
                    getModel().setValue(SUPEXPKEY, vchSupData.getExpkey(), factorRow);
                    getModel().setValue(SUPEXPDESCENTITY, vchSupData.getExpdescentity(), factorRow);
                }
            }
        } else {
            getModel().deleteEntryData(SUPENTRYENTITY);
            for (Map.Entry<String, String> entry : entities.entrySet()) {
                int factorRow = getModel().createNewEntryRow(SUPENTRYENTITY);
                String factKey = entry.getKey();
                getModel().setValue(SUPFACTORKEY, factKey, factorRow);
                getModel().setValue(SUPFACTORNAME, entry.getValue(), factorRow);
                //赋值空处理
                getModel().setValue(SUPFACTORSOURCE, "", factorRow);
                getModel().setValue(SUPEXPKEY, cashflow.getSupexp(), factorRow);
                getModel().setValue(SUPEXPDESCENTITY, cashflow.getSupCashName(), factorRow);
            }
        }
    }

    /**
     * OK runs a fixed sequence: row check, assembly, cross-entry validation, then return; the four
     * description keys each open the formula dialog for their paired value field.
     */
    @Override
    public void click(EventObject evt) {
        Control ctlSource = (Control) evt.getSource();
        if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
            // A message that is non-blank after trimming stops OK before anything is assembled or
            // returned.
            String message = validateBaseDatEntry();
            if(message!=null && message.trim().length()>0){
                getView().showErrorNotification(message);
                return;
            }
            // 组裝数据，进行单分录和多分录的验证
            VchTplCashflow cashflow = getVchCashflow();
            // The button key from the caller and the template cache value read from the form
            // parameters go to validateDiffEntry together with the source bill, and that call
            // decides the status and message.
            String currentFormId = (String) getView().getFormShowParameter().getCustomParam("ai_button_key");
            String entitynumber = (String) getView().getFormShowParameter().getCustomParam(BILLENTITYNUMBER);
            String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(this.getView());
            VchReturnData returnData = EntityFieldUtil.validateDiffEntry(cashflow, currentFormId, entitynumber, cacheValue);
            if (returnData.isStatus()) {
                // The whole VchReturnData is serialized for the parent, and the dialog closes only
                // after that.
                getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
                getView().close();
            } else {
                // A failed status with an empty message keeps the dialog open and shows nothing.
                if (!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())) {
                    getView().showTipNotification(returnData.getMessage());
                    return;
                }
            }
        } else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
            getView().close();
        } else if (EXP_DESC.equalsIgnoreCase(ctlSource.getKey())) {
            // The description key also becomes the callback action id, which is how closedCallBack
            // knows which pair of fields to fill.
            showFormulaForm(EXP_DESC, EXP);
        } else if (SUPDESC.equalsIgnoreCase(ctlSource.getKey())) {
            showFormulaForm(SUPDESC, SUPVAL);
        }else if (MAINEXPDESCENTITY.equalsIgnoreCase(ctlSource.getKey())) {
           showFormulaForm(MAINEXPDESCENTITY, MAINEXPKEY);
        }else if (SUPEXPDESCENTITY.equalsIgnoreCase(ctlSource.getKey())) {
            showFormulaForm(SUPEXPDESCENTITY, SUPEXPKEY);
        }
    }

    //返回主表项目或补充资料映射分录的校验结果
    private String validateBaseDatEntry() {
        //主表项目的判断
        int rowCount = getModel().getEntryRowCount(MAINENTRYENTITY);
        for (int row = 0; row < rowCount; row++) {
            String factorKey = (String) getModel().getValue(MAINFACTORKEY, row);
            String factorSource = (String) getModel().getValue(MAINFACTORSOURCE, row);
            String entityexpdesc = (String) getModel().getValue(MAINEXPDESCENTITY, row);
            //为空判断，不能都为空的情况
            if (StringUtils.isNotBlank(factorKey)) {
                if (StringUtils.isBlank(factorSource) && StringUtils.isBlank(entityexpdesc)) {
                    return ResManager.loadKDString("请检查主表项目字段映射关系配置，来源字段和表达式不允许都为空！", "CashflowitemEdit_0", "fi-ai-formplugin");
                }
            }
        }
        //补充资料的判断
        int rowSupCount = getModel().getEntryRowCount(SUPENTRYENTITY);
        for (int row = 0; row < rowSupCount; row++) {
            String supfactorkey = (String) getModel().getValue(SUPFACTORKEY, row);
            String supfactorsource = (String) getModel().getValue(SUPFACTORSOURCE, row);
            String supexpdescentity = (String) getModel().getValue(SUPEXPDESCENTITY, row);
            //为空判断，不能都为空的情况
            if (StringUtils.isNotBlank(supfactorkey)) {
                if (StringUtils.isBlank(supfactorsource) && StringUtils.isBlank(supexpdescentity)) {
                    return ResManager.loadKDString("请检查补充资料字段映射关系配置，来源字段和表达式不允许都为空！", "CashflowitemEdit_1", "fi-ai-formplugin");
                }
            }
        }
        return null;
    }

    /**
     * @return VchCashflow
     * @Description: 页面获取现金流量配置的内容
     */
    private VchTplCashflow getVchCashflow() {
        VchTplCashflow cashflow = new VchTplCashflow();
        IDataModel model = getModel();

        // toString requires the source type field to hold a value; its value decides which of the
        // three blocks below fill the result.
        String sourceType = model.getValue(Field_SourceType).toString();
        cashflow.setSourcetype(sourceType);
        // In fixed mode the description is "number name" of the chosen item, for example number
        // CF01 and name Sales receipts give "CF01 Sales receipts"; an empty field leaves its id
        // and description unset.
        if (FIX.equalsIgnoreCase(sourceType)) {
            DynamicObject constcf = (DynamicObject) model.getValue(Field_Const);
            if (constcf != null) {
                cashflow.setConstid(constcf.getLong("id"));
                if (FIX.equalsIgnoreCase(sourceType)) {
                    // 显示只获取现金项目,code 现金名称
                    cashflow.setDescription(constcf.getString(NUMBER) + " " + constcf.getString(NAME));
                }
            }
            DynamicObject suppcfitem = (DynamicObject) model.getValue(SUPPCFITEM);
            if (suppcfitem != null) {
                cashflow.setSuppcfid(suppcfitem.getLong("id"));
                if (FIX.equalsIgnoreCase(sourceType)) {
                    // 显示只获取补充资料项目,code 项目名称
                    cashflow.setSupdescription(suppcfitem.getString(NUMBER) + " " + suppcfitem.getString(NAME));
                }
            }
        }
        // In mapping mode the description is the mapping's name, and rows are collected only when
        // their mapping field holds a value.
        if (MAPPING.equalsIgnoreCase(sourceType)) {
            DynamicObject fieldmapping = (DynamicObject) model.getValue(Field_FiledMapping);
            if (fieldmapping != null) {
                cashflow.setFieldmappingid(fieldmapping.getLong("id"));
                cashflow.setDescription(fieldmapping.getString(NAME));

                int rowCount = getModel().getEntryRowCount(MAINENTRYENTITY);
                for (int row = 0; row < rowCount; row++) {
                    String factorKey = (String) getModel().getValue(MAINFACTORKEY, row);
                    if (StringUtils.isNotBlank(factorKey)) {
                        // 获取对应的在数据对象中的数据
                        VchMainDataMapping mainDataMapping = new VchMainDataMapping();
                        mainDataMapping.setFactorkey(factorKey);
                        String factorSource = (String) getModel().getValue(MAINFACTORSOURCE, row);
                        // A non-blank source field takes precedence and marks the factor as
                        // field-sourced; otherwise the expression key and description are copied
                        // as they are, even when blank.
                        if (StringUtils.isNotBlank(factorSource)) {
                            mainDataMapping.setFactorsource(factorSource);
                            mainDataMapping.setField(true);
                        } else {
                            //其他情况都按照表达式处理
                            String entityexpval = (String) getModel().getValue(MAINEXPKEY, row);
                            String entityexpdecs = (String) getModel().getValue(MAINEXPDESCENTITY, row);
                            mainDataMapping.setExpkey(entityexpval);
                            mainDataMapping.setExpdescentity(entityexpdecs);
                        }
                        cashflow.getVchMainDataMapping().add(mainDataMapping);
                    }
                }
            }
            //补充资料
            DynamicObject suppcfmapping = (DynamicObject) model.getValue(SUPPCFMAPPING);
            if (suppcfmapping != null) {
                cashflow.setSupmappingid(suppcfmapping.getLong("id"));
                cashflow.setSupdescription(suppcfmapping.getString(NAME));

                int rowCount = getModel().getEntryRowCount(SUPENTRYENTITY);
                for (int row = 0; row < rowCount; row++) {
                    String factorKey = (String) getModel().getValue(SUPFACTORKEY, row);
                    if (StringUtils.isNotBlank(factorKey)) {
                        // 获取对应的在数据对象中的数据
                        VchSupDataMapping supDataMapping = new VchSupDataMapping();
                        supDataMapping.setFactorkey(factorKey);

                        String factorSource = (String) getModel().getValue(SUPFACTORSOURCE, row);
                        if (StringUtils.isNotBlank(factorSource)) {
                            supDataMapping.setFactorsource(factorSource);
                            supDataMapping.setField(true);
                        } else {
                            //其他情况都按照表达式处理
                            String entityexpval = (String) getModel().getValue(SUPEXPKEY, row);
                            String entityexpdecs = (String) getModel().getValue(SUPEXPDESCENTITY, row);
                            supDataMapping.setExpkey(entityexpval);
                            supDataMapping.setExpdescentity(entityexpdecs);
                        }
                        cashflow.getVchSupDataMapping().add(supDataMapping);
                    }
                }
            }
        }
        // In expression mode the description field fills both the cash flow name and the
        // description, and the same goes for the supplementary pair.
        if (FIELD_EXP.equalsIgnoreCase(sourceType)) {
            cashflow.setExp((String) getModel().getValue(EXP));
            cashflow.setCashFName((String) getModel().getValue(EXP_DESC));
            cashflow.setDescription((String) getModel().getValue(EXP_DESC));

            //补充的属性字段
            cashflow.setSupexp((String) getModel().getValue(SUPVAL));
            cashflow.setSupCashName((String) getModel().getValue(SUPDESC));
            cashflow.setSupdescription((String) getModel().getValue(SUPDESC));
        }


        return cashflow;
    }



    /**
     * The four description fields are registered as click targets so clicking them opens the
     * formula dialog instead of allowing direct editing.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加对按钮的监听
        addClickListeners(Key_btnOK, Key_btnCancel, EXP_DESC, SUPDESC,MAINEXPDESCENTITY,SUPEXPDESCENTITY);

        BasedataEdit fieldMapping = (BasedataEdit) getControl(Field_FiledMapping);
        // Both mapping fields get this listener, so beforeF7Select filters either picker.
        fieldMapping.addBeforeF7SelectListener(this);
        BasedataEdit supMapping = (BasedataEdit) getControl(SUPPCFMAPPING);
        supMapping.addBeforeF7SelectListener(this);
    }

    /**
     * Only the first entry of the change set is read; each branch is chosen by the changed
     * property's name.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty prop = e.getProperty();
        ChangeData[] change = e.getChangeSet();

        if (prop.getName().equals(Field_SourceType)) {
            getView().setVisible(Boolean.FALSE, MAINADVCONAP);
            getView().setVisible(Boolean.FALSE, SUPADVCONAP);
            // Each mode switch hides the advanced panels first, and only mapping mode brings them
            // back through setVisistAble.
            if (FIX.equalsIgnoreCase(change[0].getNewValue().toString()))//固定值
            {
                getView().setVisible(Boolean.TRUE, FixPanel);
                getView().setVisible(Boolean.FALSE, MappingPanel);
                getView().setVisible(Boolean.FALSE, EXP_PLANE);
            } else if (MAPPING.equalsIgnoreCase(change[0].getNewValue().toString())) {
                getView().setVisible(Boolean.TRUE, MappingPanel);
                getView().setVisible(Boolean.FALSE, FixPanel);
                getView().setVisible(Boolean.FALSE, EXP_PLANE);

                setVisistAble();
            } else {
                getView().setVisible(Boolean.FALSE, MappingPanel);
                getView().setVisible(Boolean.FALSE, FixPanel);
                getView().setVisible(Boolean.TRUE, EXP_PLANE);
            }
        } else if (prop.getName().equals(Field_FiledMapping)) {
            // 数据映射取值的话
            DynamicObject fieldMapping = (DynamicObject) change[0].getNewValue();
            // 获取字段映射的内容
            Map<String, String> entities = getFieldAndNameMapping(fieldMapping);
            // 清理原来存在的数据
            getModel().deleteEntryData(MAINENTRYENTITY);
            // The model already holds the new mapping value here, so setVisistAble sees the
            // change.
            setVisistAble();
            for (Map.Entry<String, String> entry : entities.entrySet()) {
                int factorRow = getModel().createNewEntryRow(MAINENTRYENTITY);
                getModel().setValue(MAINFACTORKEY, entry.getKey(), factorRow);
                getModel().setValue(MAINFACTORNAME, entry.getValue(), factorRow);
            }
            // Combo items are rebuilt after the rows exist, because their entity ids come from the
            // new factor keys.
            fillSelectFields(MAINENTRYENTITY, Field_FiledMapping, MAINFACTORKEY, MAINFACTORSOURCE);

        } else if (prop.getName().equals(SUPPCFMAPPING)) {
            // 数据映射取值的话
            DynamicObject fieldMapping = (DynamicObject) change[0].getNewValue();
            // 获取字段映射的内容
            Map<String, String> entities = getFieldAndNameMapping(fieldMapping);
            // 清理原来存在的数据
            getModel().deleteEntryData(SUPENTRYENTITY);
            setVisistAble();
            for (Map.Entry<String, String> entry : entities.entrySet()) {
                int factorRow = getModel().createNewEntryRow(SUPENTRYENTITY);
                getModel().setValue(SUPFACTORKEY, entry.getKey(), factorRow);
                getModel().setValue(SUPFACTORNAME, entry.getValue(), factorRow);
            }
            fillSelectFields(SUPENTRYENTITY, SUPPCFMAPPING, SUPFACTORKEY, SUPFACTORSOURCE);
        } else if (EXP_DESC.equalsIgnoreCase(prop.getName())) {
            // 如果值进行了清空
            if (StringUtils.isBlank(change[0].getNewValue())) {
                getModel().setValue(EXP, "");
            }
        } else if (SUPDESC.equalsIgnoreCase(prop.getName())) {
            if (StringUtils.isBlank(change[0].getNewValue())) {
                getModel().setValue(SUPVAL, "");
            }
        }
    }

    /**
     * Outcomes: both mappings set shows both panels; main only shows main; supplementary only
     * shows supplementary; neither set shows main and hides supplementary, because the last block
     * forces main visible whenever the supplementary mapping is empty.
     */
    private void setVisistAble() {
        if (null != getModel().getValue(Field_FiledMapping)) {
            getView().setVisible(Boolean.TRUE, MAINADVCONAP);
        } else {
            getView().setVisible(Boolean.FALSE, MAINADVCONAP);
        }
        if (null != getModel().getValue(SUPPCFMAPPING)) {
            getView().setVisible(Boolean.TRUE, SUPADVCONAP);
        } else {
            getView().setVisible(Boolean.FALSE, SUPADVCONAP);
        }
        //未选择补充资料映射时，显示主表高级条件面板并隐藏补充资料面板
        if (null == getModel().getValue(SUPPCFMAPPING)) {
            getView().setVisible(Boolean.TRUE, MAINADVCONAP);
            getView().setVisible(Boolean.FALSE, SUPADVCONAP);
        }
    }

    /**
     * Builds an entityid to fieldname map from the mapping's fieldmapentry rows; a null mapping or
     * a missing collection gives an empty map, a repeated entityid keeps the last name, and
     * HashMap iteration means rows need not follow the mapping's row order.
     */
    private Map<String, String> getFieldAndNameMapping(DynamicObject fieldMapping) {
        Map<String, String> fieldMap = new HashMap<String, String>(10);
        if (fieldMapping != null) {
            DynamicObjectCollection fieldMapEntry = fieldMapping.getDynamicObjectCollection("fieldmapentry");
            if (fieldMapEntry != null) {
                for (DynamicObject mapEntry : fieldMapEntry) {
                    fieldMap.put(mapEntry.getString("entityid"), mapEntry.getString("fieldname"));
                }
            }
        }
        return fieldMap;
    }

    // 填充单据内码实体上的科目公式字段
    private void fillAcctItemExprFields(MainEntityType srcMainET) {
        // With no entity type the tree entry is an empty string, so the formula dialog gets empty
        // treenodes rather than a missing key.
        if (srcMainET == null) {
            // 设置表达式设计界面可以为空
            getPageCache().put(EXP_DESC, "");
        } else {
            // The tree covers entry entities as well as the header, is built for formula
            // expressions, and includes field keys in the nodes.
            EntityFieldTreeOption option = EntityFieldTreeOption.create();
            option.setEntityType(srcMainET);
            option.setReadEntryEntity(true);
            option.setExprType(ExpressionType.Formula);
            // 显示FieldKey
            option.setIncludeID(true);
            // 获取完整的单据内码实体
            EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);

            //不支持的字段
            getPageCache().put(NON_FIELDS, SerializationUtils.toJsonString(result.getNonFields()));
            // 创建属性树节点
            TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
            String toJson = SerializationUtils.toJsonString(tree);
            getPageCache().put(EXP_DESC, toJson);
        }
    }


    /**
     * Packs the current expression and its description (stored under the default language) into a
     * VchTplExpression for the dialog. It passes the cached tree, the source bill, the isevent
     * flag and function types, and sets the button key to "ai_formula-" plus desc, for example
     * "ai_formula-expdesc".
     */
    private void showFormulaForm(String desc, String val) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_formula");

        String expression = (String) getModel().getValue(val);
        String descFldValue = (String) getModel().getValue(desc);
        VchTplExpression exprObj = new VchTplExpression();
        exprObj.setExprType(ExpressionType.Formula);
        exprObj.setExpression(expression);

        LocaleString description = new LocaleString();
        description.put(Lang.defaultLang().toString(), descFldValue);
        exprObj.setDescription(description);
        String formulaJson = SerializationUtils.toJsonString(exprObj);
        showParameter
                .setCustomParam("ai_vchtemplatecachekey",
                        EntityFieldUtil.getCacheValueFromFormParameter(getView()));
        showParameter.setCustomParam("ai_button_key", "ai_formula" + "-" + desc);
        showParameter.getCustomParams().put("formula", formulaJson);
        showParameter.getCustomParams().put("treenodes", getPageCache().get(EXP_DESC));

        // 在缓存中存储树的级次和常用公式
        CacheBuildTree.setBuildByType(showParameter, getPageCache());

        // 填充单据内码
        String sourceBill = (String) getView().getFormShowParameter().getCustomParam(BILLENTITYNUMBER);
        // The same non-null precondition on isevent as in afterCreateNewData applies, since this
        // cast also unboxes.
        boolean isEvent = (Boolean) getView().getFormShowParameter().getCustomParam(ISEVENT);
        showParameter.getCustomParams().put("entitynumber", sourceBill);
        showParameter.getCustomParams().put("isevent", isEvent);

        // Function types are serialized to XML once per page cache and reused by later formula
        // dialogs.
        String funcsXML = getPageCache().get("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = DapFunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            getPageCache().put("functiontypes", funcsXML);
        }
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        // The callback action id is the description key, which closedCallBack uses to choose which
        // fields to update.
        showParameter.setCloseCallBack(new CloseCallBack(this, desc));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);

    }

    /**
     * Header-level pairs go through receiveExpressionSet, and mapping-entry pairs through
     * receiveSourceExpressionSet; any other action id is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (EXP_DESC.equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, EXP_DESC, EXP);
        } else if (SUPDESC.equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, SUPDESC, SUPVAL);
        }else if(MAINEXPDESCENTITY.equalsIgnoreCase(actionId))
        {
            receiveSourceExpressionSet(closedCallBackEvent,MAINEXPDESCENTITY,MAINEXPKEY);
        }else if(SUPEXPDESCENTITY.equalsIgnoreCase(actionId))
        {
            receiveSourceExpressionSet(closedCallBackEvent,SUPEXPDESCENTITY,SUPEXPKEY);
        }
    }

    /**
     * A null return, as when the dialog closes without returning data, changes nothing; a blank
     * string clears both fields. Otherwise the JSON is unwrapped twice, VchReturnData first and
     * then its dataStr as a VchTplExpression, and the description takes the trimmed exprTran, or
     * empty when it is empty.
     */
    private void receiveSourceExpressionSet(ClosedCallBackEvent closedCallBackEvent, String desc, String val) {
        if (null != (String) closedCallBackEvent.getReturnData()) {
            String returnData = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isBlank(returnData)) {
                getModel().setValue(desc, "");
                getModel().setValue(val, "");
                return;
            }
            VchReturnData vchData = SerializationUtils.fromJsonString(returnData, VchReturnData.class);
            VchTplExpression vchTplExp = SerializationUtils.fromJsonString(vchData.getDataStr(), VchTplExpression.class);

            getModel().setValue(val, vchTplExp.getExpression());
            String sourcefieldDesc = StringUtils.isNotEmpty(vchTplExp.getExprTran()) ? vchTplExp.getExprTran().trim() : "";
            // 表达式描述设值
            getModel().setValue(desc, sourcefieldDesc);
        }
    }

    /**
     * Null data changes nothing and blank data clears both fields; otherwise the expression is
     * set, and the description becomes exprTran when it is non-blank after trimming, or empty when
     * it is not.
     */
    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String desc, String val) {
        if (closedCallBackEvent.getReturnData() != null) {
            String returnJson = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isBlank(returnJson)) {
                getModel().setValue(val, "");
                getModel().setValue(desc, "");
            } else {
                VchReturnData retData = SerializationUtils.fromJsonString(returnJson, VchReturnData.class);
                VchTplExpression filterObj = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                getModel().setValue(val, filterObj.getExpression());
                String desp = filterObj.getDescription().toString();
                if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                    desp = filterObj.getExprTran();
                } else {
                    desp = "";
                }
                getModel().setValue(desc, desp);

            }

        }
    }

    /**
     * Both mapping pickers get the same org, target and enable filter added to their list filters;
     * other base data fields open with their default filters.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit edit = (BasedataEdit) e.getSource();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        ListFilterParameter filterParam = showParameter.getListFilterParameter();
        String key = edit.getKey();
        switch (key) {
            case Field_FiledMapping:
                filterParam.getQFilters().add(getFieldMapFilter());
                break;
            case SUPPCFMAPPING:
                filterParam.getQFilters().add(getFieldMapFilter());
                break;
            default:
                break;
        }
    }

    /**
     * 获取数据映射中，与该元数据可能相关的字段
     */
    private void fillSelectFields(String entryentity, String fieldmapping, String souceKey, String selectKey) {
        String sourceBill = (String) getView().getFormShowParameter().getCustomParam("sourcebill");
        if (StringUtils.isBlank(sourceBill)) {
            return;
        }
        // 基础资料、辅助资料
        Set<String> entityIds = getMainEntityIds(entryentity, souceKey);

        // 父子档合并成一个辅助资料
        Set<String> assEntityIds = getAssEntityIDs(fieldmapping);
        if (assEntityIds.size() > 0) {
            entityIds.removeAll(assEntityIds);
            entityIds.add("bos_assistantdata_detail");
        }
        // Parsing through string concatenation turns a missing flag into "null", which parses as
        // false, so this path does not require the parameter.
        boolean isevent = Boolean.parseBoolean(getView().getFormShowParameter().getCustomParam("isevent") + "");
        MainEntityType srcMainEntityType = null;
        if (isevent) {
            srcMainEntityType = AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill));
        } else {
            srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
        }
        List<ComboItem> items = DapUtil.buildPropComboItems(entityIds, srcMainEntityType, true, true, true);

        ComboEdit fieldEditor = getView().getControl(selectKey);
        fieldEditor.setComboItems(items);
    }

    /**
     * 获取数据映射中的可能实体
     */
    private Set<String> getMainEntityIds(String entryentity, String souceKey) {
        // Collects the non-empty factor key values from every row of the given entry; duplicates
        // collapse in the set.
        int rowCount = getModel().getEntryRowCount(entryentity);
        Set<String> entityIds = new HashSet<>(rowCount);
        for (int row = 0; row < rowCount; row++) {
            String factorKey = (String) getModel().getValue(souceKey, row);
            if (StringUtils.isNotEmpty(factorKey)) {
                entityIds.add(factorKey);
            }
        }
        return entityIds;
    }

    /**
     * Reads the mapping held in the given model field and collects the entity ids of fieldmapentry
     * rows whose datatype is 1; it returns an empty set when the field is empty.
     */
    private Set<String> getAssEntityIDs(String fieldmapping) {
        Set<String> fieldSet = new HashSet<String>(5);
        DynamicObject acctMapping = (DynamicObject) getModel().getValue(fieldmapping);
        if (acctMapping != null) {
            DynamicObjectCollection fieldMapEntry = acctMapping
                    .getDynamicObjectCollection("fieldmapentry");
            if (fieldMapEntry != null) {
                for (DynamicObject mapEntry : fieldMapEntry) {
                    if ("1".equals(mapEntry.getString("datatype"))) {
                        fieldSet.add(mapEntry.getString("entityid"));
                    }
                }
            }
        }
        return fieldSet;
    }

}
