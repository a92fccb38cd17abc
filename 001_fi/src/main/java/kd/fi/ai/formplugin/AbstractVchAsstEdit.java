/*
 * Edits the auxiliary accounting dimensions of an AbstractVchTplAsst. The upper entry holds
 * dimension rows whose value comes from a fixed record, a bill field, a formula, a dimension
 * mapping or the ai_asstset form; the lower entry holds mapping factors. On creation it converts
 * the passed JSON through transToIVchTplAsst, transObj and setVchTempAssts. After binding it fills
 * the field combos and caches a field tree of the bill. Clicks open child forms whose close
 * callback carries the control key, and closedCallBack uses that key to write results into the
 * current row. propertyChanged keeps one value source per row, and OK validates and returns JSON
 * to the parent.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.AbstractVchTplAsst;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAgrs;
import kd.fi.ai.VchTplAgrss;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.event.AiEventProp;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.CreateFormList;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.EntityTreeUtil;

/**
 * Per-form state lives in the origins list, the set field and the page cache; the cache keys used
 * here include booktype, orgid, vchTempAsstsSize, asstJson plus a row index, asstfieldexpdesc,
 * nonFields and functiontypes.
 */
public class AbstractVchAsstEdit extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * 辅助项来源字段标识
     */
    protected static final String Key_FFactorSourceFieldKey = "ffactorsource_asst";

    /**
     * Column of the factor entry that holds the data type copied from a mapping's datatype; the
     * value "1" makes getAsstFactorEntityIds use the auxiliary data entity instead of the row's
     * factor key.
     */
    protected static final String Key_FFACTORKEY_ASSTTYPE = "ffactorkey_assttype";

    /**
     * 辅助项分录对象
     */
    protected static final String Key_AsstFactorSubEntry = "asstfactorentity";

    /**
     * 辅助项值
     */
    protected static final String Key_AsstItemSubEntry = "asstitemsubentry";

    /**
     * 基础资料特征来源字段公式描述
     */
    protected static final String Key_AsstFieldExpDesc = "asstfieldexpdesc";
    /**
     * 基础资料特征来源字段公式
     */
    protected static final String Key_AsstFieldExp = "asstfieldexp";

    /**
     * 辅助项值公式
     */
    protected static final String Key_Entity_Exp = "expdescentity";

    /**
     * 公式值
     */
    protected static final String Key_Entity_Exp_Desc = "expvalentity";

    /**
     * 辅助项值的字段
     */
    protected static final String Key_AsstBillField = "asstbillfield";

    /**
     * 固定取值
     */
    protected static final String Key_AsstFixed = "asstfixed";
    /**
     * 固定取值的ID
     */
    protected static final String Key_AsstFixedID = "asstfixedid";
    /**
     * 来源单据
     */
    public static final String CacheKey_SourceBill = "sourcebill";
    /**
     * 取辅助核算组的键
     */
    protected static final String Key_FFactorKey_Asst = "ffactorkey_asst";
    /**
     * 取辅助核算组的名称
     */
    protected static final String Key_FFactorName_Asst = "ffactorname_asst";
    /**
     * 取取辅助核算维度描述
     */
    protected static final String Key_Asst_Exp_Desc = "asstexpdesc";
    /**
     * 取取辅助核算维度公式
     */
    protected static final String Key_Asst_Exp = "asstexp";
    /**
     * 确定按钮
     */
    protected static final String Key_btnOK = "btnok";
    /**
     * 取消按钮
     */
    protected static final String Key_btnCancel = "btncancel";

    /**
     * 辅助核算 映射列表
     */
    protected static final String Key_AsstMap = "asstmap";

    /**
     * Page cache key under which fillAcctItemExprFields stores, as JSON, the fields that
     * EntityTreeUtil returned outside the tree.
     */
    protected static final String NON_FIELDS= "nonFields";

    /**
     * Prefix of a per-row page cache key and custom parameter, so row 0 gives asstJson0;
     * receiveExpressionSet writes the returned dimension setting under it, and showVchAsst reads
     * it back before falling back to the asstexp cell.
     */
    protected static final String CacheKey_asstJson= "asstJson";

    // 打开时已有的核算维度，用于区分新增的维度
    protected List<String>  origins = new ArrayList<String>(16);

    @Override
    public void initialize() {
        super.initialize();

    }

    /**
     * Runs when the form's data is created and writes the vchTempAsstsSize entry that
     * beforeDeleteRow parses later.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The dimension setting arrives as a JSON string, and origin is a JSON list of the
        // dimension ids the line already had.
        String str = (String) this.getView().getFormShowParameter().getCustomParam("vchassts");
        String origin = (String) this.getView().getFormShowParameter().getCustomParam("origin");
        if (kd.bos.util.StringUtils.isNotEmpty(origin)) {
            // This field belongs to this form instance; it is replaced when the form is opened
            // with a non-empty "origin".
            origins = SerializationUtils.fromJsonStringToList(origin,String.class);
        }
        this.getView().setVisible(Boolean.TRUE, new String[]{"advcontoolbarap_factor1"}); // 显示分录工具栏

        // Values are stored with +"", so a missing parameter is cached as the text null rather
        // than left out.
        getPageCache().put("booktype", this.getView().getFormShowParameter().getCustomParam("booktype")+"");
        getPageCache().put("orgid", this.getView().getFormShowParameter().getCustomParam("orgid")+"");

        if (StringUtils.isNotBlank(str)) {
            AbstractVchTplAsst vchTempAssts = transToIVchTplAsst(str);

            int size = vchTempAssts.getItemClassMaps().size(); // 分录维度个数
            // The cached size is the number of original dimensions, not the number of item maps;
            // beforeDeleteRow protects that many leading rows, so two origins lock rows 0 and 1.
            getPageCache().put("vchTempAsstsSize", origins.size()+"");
            String accttype = (String) this.getView().getFormShowParameter().getCustomParam("accttype");
            // For accttype conditionexp, the assttype cell of each of the first size rows is
            // locked, so an existing dimension cannot be switched to another type.
            if ("conditionexp".equals(accttype)){
                for (int i = 0; i < size; ++i) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{"assttype"}); // 设置辅助核算不可改变
                }
            }
            // Conversion happens before setVchTempAssts so that constant values reach the form as
            // a VchTplAgrss rather than as const fields.
            vchTempAssts = transObj(vchTempAssts);

            setVchTempAssts(vchTempAssts);
            // Fills the asstbillfield combo once the dimension rows and their assttype values are
            // loaded.
            fillAsstSourceFields();
        }
        // Hands the show parameter and this page cache to CacheBuildTree; showVchAsst and
        // showFormulaForm later pass the cache on through CacheBuildTree.setBuild.
        CacheBuildTree.setPageCache(this.getView().getFormShowParameter(), getPageCache());
    }

    /**
     * Blocks deletion of dimension rows that came with the line. Only the first selected index is
     * tested: with vchTempAsstsSize 2, a deletion starting at index 1 is cancelled with a tip, and
     * one starting at index 2 goes ahead.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        if (Key_AsstItemSubEntry.equals(e.getEntryProp().getName())) {
            int vchTempAsstsSize = Integer.parseInt(getPageCache().get("vchTempAsstsSize"));
            if (e.getRowIndexs()[0] <= (vchTempAsstsSize - 1)) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("科目自带核算维度不允许删除。", "AbstractVchAsstEdit_2", "bos-designer-plugin", new Object[0]));
            }
        }

    }

    /**
     * Rewrites, in place, every item map that has a non-empty constant value. The constant id and
     * name become the single VchTplAgrs of a new VchTplAgrss, the display name is copied, and both
     * const fields are set to empty. Maps without a constant are left unchanged, and the same
     * object is returned.
     */
    private AbstractVchTplAsst transObj(AbstractVchTplAsst vchTempAssts){
        List<AbstractVchTplItemMap> list = vchTempAssts.getItemClassMaps();
        for (AbstractVchTplItemMap vchitem : list) {
            if(!StringUtils.isEmpty(vchitem.getConstValue())){
                VchTplAgrss vchTplAgrss = new VchTplAgrss();
                VchTplAgrs  vchTplAgrs = new VchTplAgrs();
                vchTplAgrs.setAsstid(vchitem.getConstValue());
                vchTplAgrs.setAsstName(vchitem.getConstName());
                vchTplAgrss.getItems().add(vchTplAgrs);
                vchitem.setVchTplAgrss(vchTplAgrss);
                vchitem.setVchTplAgrssName(vchitem.getConstName());
                vchitem.setConstValue("");
                vchitem.setConstName("");

            }
        }
        return vchTempAssts;
    }

    /**
     * Hook that turns the vchassts JSON into the dimension object used by afterCreateNewData; its
     * body here returns null.
     */
    public AbstractVchTplAsst transToIVchTplAsst(String s) {
        return null;
    }

    /**
     * Hook that receives the converted dimension object to load into the form; its body here does
     * nothing.
     */
    public void setVchTempAssts(AbstractVchTplAsst vchTempAssts) {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicking any of the three description fields opens the formula form or ai_asstset, and
        // clicking asstfixed opens a record list; see click.
        this.addClickListeners(new String[]{Key_btnOK, Key_btnCancel, Key_AsstFixed, Key_AsstFieldExpDesc, Key_Entity_Exp_Desc, Key_Asst_Exp_Desc
        });
        // 订阅辅助项说明 切换单击分录行 事件
        EntryGrid  asstItemEntry = (EntryGrid)this.getView().getControl(Key_AsstItemSubEntry);

        // Moving the current row on each click matters because showBaseDataList, showVchAsst,
        // showFormulaForm and closedCallBack all act on the current row of asstitemsubentry.
        asstItemEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                RowClickEventListener.super.entryRowClick(evt);
                asstItemEntry.getModel().setEntryCurrentRowIndex(Key_AsstItemSubEntry, evt.getRow());
            }
        });

        // 辅助核算映射组 添加过滤监听
        BasedataEdit bd = (BasedataEdit)getControl("asstmap");
        // The org id is read once here and captured by the F7 listener below.
        Object orgid = this.getView().getFormShowParameter().getCustomParams().get("orgid");
        bd.addBeforeF7SelectListener(evt ->{
            ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
            // Without an org id the mapping list is unfiltered. Otherwise the org id is turned to
            // text, parsed as a long, and used to restrict ai_asstdimmaptype records through the
            // base data filter for that org.
            if (StringUtils.isNotBlank(orgid)) {
                list.getListFilterParameter().getQFilters().add(BaseDataServiceHelper.getBaseDataFilter("ai_asstdimmaptype",Long.parseLong(orgid + "")));
            }
        });

    }

    /**
     * Fills the combos again after binding and builds the field tree that the formula popups
     * receive as their tree nodes.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        fillAsstSourceFields();
        String sourceBill =  (String)this.getView().getFormShowParameter().getCustomParam(CacheKey_SourceBill);
        // isevent is unboxed from the custom parameter. When it is true, sourcebill holds a
        // numeric event id parsed with Long.valueOf; otherwise it is an entity number read from
        // the metadata cache.
        boolean isevent = (boolean)this.getView().getFormShowParameter().getCustomParam("isevent");
        if (StringUtils.isNotBlank(sourceBill)) {
            MainEntityType srcMainEntityType = null;
            if (isevent) {
                srcMainEntityType = AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill));
            } else {
                srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
            }
            // Caches the field tree under asstfieldexpdesc, which click later passes to both
            // formula forms.
            fillAcctItemExprFields(srcMainEntityType);
        }
        fillAsstMapFields();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        if (ctlSource.getKey().equalsIgnoreCase(Key_btnOK)) {
            AbstractVchTplAsst vchTempAsst = getVchTempAssts();
            if (vchTempAsst == null) {
                return;
            }

            // Any duplicate dimension stops the OK path with the combined message, before
            // validation runs.
            String s = hasDuplicateVchTempAsst(vchTempAsst);
            if (s.length() > 0) {
                this.getView().showTipNotification(s);
                return;
            }

            // 请求服务校验分录约束
            String currentFormId = (String)this.getView().getFormShowParameter().getCustomParam("ai_button_key");

            String entitynumber = (String)this.getView().getFormShowParameter().getCustomParam(CacheKey_SourceBill);
            String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(this.getView());
            // Removing the original ids leaves only the dimensions added in this session; for
            // example, origins A and B with items A, B and C leave C.
            Set<String> set = vchTempAsst.getAllItemID();
            set.removeAll(origins); // 获取新添加的那个

            List<AbstractVchTplItemMap> list = vchTempAsst.getItemClassMaps();
            // Only the first element yielded by the set's iterator is compared, so only item maps
            // of that one id get setNewAdd(true); with two new ids, just one of them is flagged.
            if (list != null && list.size() > 0 && set != null && set.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    AbstractVchTplItemMap vchTplItemMap = vchTempAsst.getItemClassMaps().get(i);
                    if (vchTplItemMap.getItemClass().equals(set.iterator().next())){
                        vchTplItemMap.setNewAdd(true);
                    }
                }
            }

            // validateDiffEntry checks the result against the bill's entry constraints, using the
            // button key, the source entity and the template cache value. On success the whole
            // VchReturnData goes to the parent as JSON and the form closes. A failure with an
            // empty message leaves the form open with no tip.
            VchReturnData returnData = EntityFieldUtil.validateDiffEntry(vchTempAsst,currentFormId,entitynumber,cacheValue);
            if (returnData.isStatus()) {
                this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
                this.getView().close();
            } else if (!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())) {
                this.getView().showTipNotification(returnData.getMessage());
            }

        } else if (ctlSource.getKey().equalsIgnoreCase(Key_btnCancel)) {
            // Cancel closes the form without returning data.
            this.getView().close();
        } else if (ctlSource.getKey().equalsIgnoreCase(Key_AsstFixed)) {
            showBaseDataList();
        } else if (ctlSource.getKey().equalsIgnoreCase(Key_AsstFieldExpDesc)) {
            // Both formula branches pass the same cached field tree; they differ only in the entry
            // and fields the result is written to.
            showFormulaForm(Key_AsstItemSubEntry, Key_AsstFieldExp, Key_AsstFieldExpDesc, getPageCache().get(Key_AsstFieldExpDesc));
        } else if (ctlSource.getKey().equalsIgnoreCase(Key_Entity_Exp_Desc)) {
            showFormulaForm(Key_AsstFactorSubEntry, Key_Entity_Exp, Key_Entity_Exp_Desc, getPageCache().get(Key_AsstFieldExpDesc));
        }  else if (ctlSource.getKey().equalsIgnoreCase(Key_Asst_Exp_Desc)) {
            showVchAsst(Key_Asst_Exp_Desc);
        }
    }
    /**
     * Counts item maps per item class and, for each class seen more than once, appends a localized
     * message naming that class's item. Messages are joined without a separator, and an empty
     * string means no duplicates. The name map keeps the last map of a class, so items A, A and B
     * give A a count of 2 and one message naming A.
     */
    protected String hasDuplicateVchTempAsst(AbstractVchTplAsst vchTempAsst) {
        List<AbstractVchTplItemMap> itemClassMaps = vchTempAsst.getItemClassMaps();
        Map<String, AbstractVchTplItemMap> itemClassName = itemClassMaps.stream().collect(Collectors.toMap(AbstractVchTplItemMap::getItemClass, a -> a, (k1, k2) -> k2));
        Map<String, Long> itemClassCount = itemClassMaps.stream().collect(Collectors.groupingBy(a -> a.getItemClass(), Collectors.counting()));
        StringBuilder msg = new StringBuilder();
        for (Map.Entry<String, Long> entry : itemClassCount.entrySet()) {
            String key = entry.getKey();
            Long value = entry.getValue();
            if (value > 1) {
                // 某个 key 出现次数大于 1，表示存在相同的 key
                msg.append(String.format(ResManager.loadKDString("%s不允许重复添加", "AbstractVchAsstEdit_3", "fi-ai-formplugin", new Object[0]), itemClassName.get(key).getItemName()));
            }
        }
        return msg.toString();
    }

    /**
     * Opens the ai_asstset form modally for the current dimension row. It passes the bill, org,
     * account table, button and cache keys, plus the row's current setting, so the popup can start
     * from that setting.
     */
    private void showVchAsst(String asstExp) {
        FormShowParameter showParameter = new FormShowParameter();
        String sourceBill =  (String)this.getView().getFormShowParameter().getCustomParam(CacheKey_SourceBill);
        showParameter.setCustomParam("billEntityNumber", sourceBill);
        showParameter.setCustomParam("entitynumber", sourceBill);
        showParameter.setCustomParam(CacheKey_SourceBill, sourceBill);
        showParameter.setFormId("ai_asstset"); // 辅助核算表单
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int subindex = this.getModel().getEntryCurrentRowIndex(Key_AsstItemSubEntry);
        // A setting returned earlier in this session takes precedence over the model value; when
        // neither exists, the model's null becomes the text null through +"".
        String vchAsstJson = getPageCache().get(CacheKey_asstJson + subindex);
        String asstExpDesc  ="";
        if (!StringUtils.isEmpty(vchAsstJson)) {
            asstExpDesc  = vchAsstJson;
        } else {
            asstExpDesc  = this.getModel().getValue(Key_Asst_Exp,subindex) + "";
        }
        showParameter.setCustomParam("accttableid", this.getView().getFormShowParameter().getCustomParam("accttableid"));
        showParameter.setCustomParam("orgid", this.getView().getFormShowParameter().getCustomParam("orgid"));
        // The setting is passed under asstJson plus the row index, together with index; the second
        // row, for example, gives asstJson1 and 1.
        showParameter.setCustomParam(CacheKey_asstJson + subindex, asstExpDesc);
        showParameter.setCustomParam("index", subindex);
        showParameter.getCustomParams().put("isevent", this.getView().getFormShowParameter().getCustomParam("isevent"));
        CacheBuildTree.setBuild(showParameter, getPageCache());
        showParameter.setCustomParam("ai_button_key", this.getView().getFormShowParameter().getCustomParam("ai_button_key"));
        showParameter.setCustomParam("ai_vchtemplatecachekey", this.getView().getFormShowParameter().getCustomParam("ai_vchtemplatecachekey"));
        showParameter.setCustomParam("treenodes", this.getView().getFormShowParameter().getCustomParam("treenodes"));
        // The row's accounting type id goes to the popup, or 0 when the row has no type yet.
        if(getModel().getValue("assttype",subindex) != null){
            String assttype = ((DynamicObject)getModel().getValue("assttype",subindex)).getString("id");
            showParameter.getCustomParams().put("assttype",assttype);
        }else{
            showParameter.getCustomParams().put("assttype","0");
        }
        // The action id is the argument, which click sets to Key_Asst_Exp_Desc; closedCallBack
        // routes it to receiveExpressionSet with asstexp and asstexpdesc.
        CloseCallBack closeCallBack = new CloseCallBack(this, asstExp);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Hook that builds the dimension object from the form for OK; its body here returns null,
     * which makes the OK path return without doing anything.
     */
    public AbstractVchTplAsst getVchTempAssts() {
        return null;
    }

    /**
     * 处理弹出界面关闭后的回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the first selected record is used: its primary key goes to asstfixedid and its name
        // to asstfixed on the current dimension row. An empty selection changes nothing.
        if (Key_AsstFixed.equalsIgnoreCase(actionId)) { // 固定值
            if (closedCallBackEvent.getReturnData() != null) {
                ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if (rows == null || rows.size() == 0) {
                    return;
                }
                int subindex = this.getModel().getEntryCurrentRowIndex(Key_AsstItemSubEntry);
                this.getModel().setValue(Key_AsstFixedID, rows.get(0).getPrimaryKeyValue().toString(), subindex);
                this.getModel().setValue(Key_AsstFixed, rows.get(0).getName(), subindex);
            }
        } else if (Key_AsstFieldExpDesc.equalsIgnoreCase(actionId)) {// 辅助项值
            receiveExpressionSet(closedCallBackEvent, Key_AsstItemSubEntry, Key_AsstFieldExp, Key_AsstFieldExpDesc);
        } else if (Key_Entity_Exp_Desc.equalsIgnoreCase(actionId)) {// 辅助项值公式
            receiveExpressionSet(closedCallBackEvent, Key_AsstFactorSubEntry, Key_Entity_Exp, Key_Entity_Exp_Desc);
        } else if (Key_Asst_Exp_Desc.equalsIgnoreCase(actionId)) {// 辅助核算标识
            receiveExpressionSet(closedCallBackEvent, Key_AsstItemSubEntry, Key_Asst_Exp, Key_Asst_Exp_Desc);
        }
    }

    /**
     * 接收公式的设置数据
     *
     * @param closedCallBackEvent
     * @param entityKey           要设置值的分录标识
     * @param expressionFldKey    表达式字段
     * @param descFldKey          表达式描述字段
     */
    protected void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String entityKey, String expressionFldKey, String descFldKey) {
        if (closedCallBackEvent.getReturnData() != null) {
            VchReturnData retData ;
            // The popup returns a JSON string; a blank string clears both the expression and its
            // description on the current row of the given entry.
            String str = (String) closedCallBackEvent.getReturnData();
            int row = this.getModel().getEntryCurrentRowIndex(entityKey);
            if (StringUtils.isBlank(str)) {
                this.getModel().setValue(expressionFldKey, "", row);
                this.getModel().setValue(descFldKey, "", row);
            } else {
                // For asstexp the returned data string is a VchTplAgrss. It is cached per row even
                // when it has no items, so reopening ai_asstset starts from the last returned
                // setting.
                if (Key_Asst_Exp.equals(expressionFldKey)) { // 弹出辅助项
                    retData = (VchReturnData) SerializationUtils.fromJsonString(str, VchReturnData.class);
                    VchTplAgrss vchTplAgrss = (VchTplAgrss) SerializationUtils.fromJsonString(retData.getDataStr(),VchTplAgrss.class);
                    getPageCache().put(CacheKey_asstJson + row,retData.getDataStr());
                    if (vchTplAgrss.getItems().size() == 0) {
                        getModel().setValue(expressionFldKey, "", row);
                        this.getModel().setValue(descFldKey, "", row);
                    } else {
                        // The description joins the non-empty names with '/'. Only names actually
                        // written are counted, so skipped names leave no stray slash: A, an empty
                        // name and B give A/B. The raw JSON itself is stored as the expression.
                        StringBuilder desp = new StringBuilder();
                        int i = 0;
                        for (VchTplAgrs vchTplAgrs : vchTplAgrss.getItems()) {
                            if (StringUtils.isEmpty(vchTplAgrs.getAsstName())) {
                                continue;
                            }
                            if (i>0) {
                                desp.append('/');
                            }
                            desp.append(vchTplAgrs.getAsstName());
                            i++;
                        }
                        getModel().setValue(descFldKey, desp.toString(), row);
                        getModel().setValue(expressionFldKey, retData.getDataStr(), row);
                    }
                } else {
                    // Other fields receive a VchTplExpression. The expression text is stored, and
                    // the description becomes exprTran when that has non-whitespace text,
                    // otherwise empty; the description read first is always replaced.
                    retData = (VchReturnData) SerializationUtils.fromJsonString(str, VchReturnData.class);
                    VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                    this.getModel().setValue(expressionFldKey, filterObj.getExpression(), row);
                    String desp = filterObj.getDescription().toString();
                    if(StringUtils.isNotEmpty(filterObj.getExprTran().trim())){  // 公式说明为空时不取公式。
                        desp = filterObj.getExprTran();
                    }else{
                        desp = "";
                    }

                    this.getModel().setValue(descFldKey, desp, row);
                }
            }
        }
    }

    /**
     * 构建数据项下拉列表填充数据
     *
     * @param entityIds       数据实体标识集合
     * @param srcMainEntityET 来源实体数据模型
     * @return List
     */
    protected List<ComboItem> buildPropComboItems(Set<String> entityIds, final MainEntityType srcMainEntityET) {
        // Builds the source field combo for the given entity ids: a blank first item, then each
        // matching field that searchBDField finds from the top entity, with both sub-entity and
        // sub-entry search on. The shared set is cleared first, so type ids from a previous search
        // add no items.
        final List<ComboItem> items = new ArrayList<>();

        ComboItem blankItem = new ComboItem();
        blankItem.setValue("");
        blankItem.setCaption(new LocaleString());
        items.add(blankItem);
        this.set.clear();
        searchBDField(entityIds, srcMainEntityET, items, null, null, true, true);
        // Walking backwards keeps the last item for each value and drops earlier items with the
        // same value, so [blank, x, y, x] becomes [blank, y, x]. The local set hides the field of
        // the same name.
        if (items.size() > 1) {
            final HashSet<String> set = new HashSet<String>(items.size());
            for (int i = items.size() - 1; i >= 0; --i) {
                if (!set.add(items.get(i).getValue())) {
                    items.remove(i);
                }
            }
        }
        return items;
    }

    /**
     * This set belongs to this form instance and is cleared by buildPropComboItems before each
     * search. Type ids collected by searchBDFieldSecond add to the combo items of that search.
     */
    private HashSet<String> set = new HashSet<>(16);

    /**
     * 收集类型属性中与数据实体标识集合重合的基础资料实体标识
     *
     * @param entityIds           基础资料实体标识集合
     * @param entityType          数据实体类
     * @param items               下拉列表数据集合
     * @param parentName          父级名称
     * @param parentKey           父级键
     * @param searchSubEntity     是否搜索下级数据实体
     * @param searchSubEntry      是否搜索分录字段
     * @param typePropName        类型属性名称
     */
    protected void searchBDFieldSecond(Set<String> entityIds, final EntityType entityType, List<ComboItem> items, final String parentName, final String parentKey, final boolean searchSubEntity, final boolean searchSubEntry,String typePropName) {
        // Finds the property named typePropName, treats it as an ItemClassTypeProp, and adds to
        // the shared set each of its base entity ids that is also in entityIds. The set therefore
        // holds only ids from entityIds and grows over the whole recursive search.
        for (IDataEntityProperty prop : entityType.getProperties()) {
            if (typePropName.equals(prop.getName())){ // 通过typePropName得到 typeProp
                ItemClassTypeProp typeProp = (ItemClassTypeProp) prop;
                for (String typeId : typeProp.getBaseEntityIds()) {
                    if (entityIds.contains(typeId)) { // 判断typeProp中的基础资料实体id 是否与entityIds中的数据实体有重合的
                        set.add(typeId);
                    }
                }
            }
        }
    }

    /**
     * Walks the properties of one entity and adds a combo item for each base data field that
     * points at one of entityIds, recursing into entries, sub entries and referenced base data.
     * Item values are property paths and captions are display-name paths, both joined by '.'.
     */
    protected void searchBDField(Set<String> entityIds, final EntityType entityType, List<ComboItem> items, final String parentName, final String parentKey, final boolean searchSubEntity, final boolean searchSubEntry) {
        for (IDataEntityProperty prop : entityType.getProperties()) {
            if (prop instanceof ItemClassProp) { // 判断是不是 ItemClassProp 类型的 对象
                ItemClassProp itemClassProp = (ItemClassProp) prop;
                String typePropName = itemClassProp.getTypePropName();
                // Type ids are collected before the same property is checked as a base data field
                // below, so that check already sees them.
                searchBDFieldSecond(entityIds,entityType,items,parentName,parentKey,searchSubEntity,searchSubEntry,typePropName);
            }
            if (prop instanceof EntryProp) { // 分录
                // Sub entries are entered only when searchSubEntry is set, and ordinary entries
                // only at the top, where parentKey is null. A field in a top-level entry keeps its
                // plain name as its value: material in an entry shown as Detail gives value
                // material and caption Detail.Material.
                if ((prop instanceof SubEntryProp && searchSubEntry)
                        || (!(prop instanceof SubEntryProp) && parentKey == null)) {
                    EntityType subEntityType = (EntityType) ((EntryProp) prop).getItemType();
                    String parentKeySub = null;
                    String parentNameSub = subEntityType.getDisplayName().toString();
                    // A sub entry's key is its parent entry name plus its own name, joined by '.',
                    // and that key prefixes the values of fields found inside it.
                    if (prop instanceof SubEntryProp) {
                        parentKeySub = prop.getParent().getName() + '.' + prop.getName();
                        parentNameSub = parentName + '.' + parentNameSub;
                    } else if (parentKey != null) {
                        parentKeySub = parentKey + '.' + prop.getName();
                        parentNameSub = parentName + '.' + parentNameSub;
                    }
                    this.searchBDField(entityIds, subEntityType, items, parentNameSub, parentKeySub, true, searchSubEntry);
                }
            } else if (prop instanceof BasedataProp && StringUtils.isNotBlank(prop.getAlias())) { // 基础资料 和要匹配的类别
                // Only base data fields with a non-blank alias are considered. At the top level
                // parentName is null, and the caption becomes the entity name plus the field name.
                BasedataProp bdProp = (BasedataProp) prop;
                String parentNameNext;
                if (StringUtils.isEmpty(parentName)) {
                    parentNameNext = bdProp.getDisplayName().toString();
                } else {
                    StringBuilder sbName = new StringBuilder();
                    sbName.append(parentName).append('.').append(bdProp.getDisplayName());
                    parentNameNext = sbName.toString();
                }

                // An item class field is offered once per type id in the set, with the same value
                // each time, and buildPropComboItems removes the repeats. The set holds ids
                // gathered from every item class field visited so far in this search, not only
                // from this field.
                if (prop instanceof ItemClassProp && StringUtils.isNotEmpty(prop.getAlias())) {
                    if (set != null && set.size()>0) {
                        for (String s : set) {
                            if (entityIds.contains(s)) {
                                ComboItem item = new ComboItem();
                                if (parentKey != null) {
                                    item.setValue((parentKey + '.') + bdProp.getName());
                                }
                                else {
                                    item.setValue(bdProp.getName());
                                }
                                if (parentName != null) {
                                    item.setCaption(new LocaleString(Lang.get().toString(), parentNameNext));
                                }
                                else {
                                    StringBuilder sbName2 = new StringBuilder();
                                    sbName2.append(entityType.getDisplayName()).append('.').append(bdProp.getDisplayName());
                                    parentNameNext = sbName2.toString();
                                    item.setCaption(new LocaleString(Lang.get().toString(), parentNameNext));
                                }
                                items.add(item);
                            }
                        }
                    }
                }else if (entityIds.contains(bdProp.getBaseEntityId())
                        && StringUtils.isNotEmpty(prop.getAlias())) {
                    // An ordinary base data field matches when its base entity is one of
                    // entityIds.
                    ComboItem item = new ComboItem();
                    if (parentKey != null) {
                        item.setValue((parentKey + '.') + bdProp.getName());
                    }
                    else {
                        item.setValue(bdProp.getName());
                    }
                    if (parentName != null) {
                        item.setCaption(new LocaleString(Lang.get().toString(), parentNameNext));
                    }
                    else {
                        StringBuilder sbName2 = new StringBuilder();
                        sbName2.append(entityType.getDisplayName()).append('.').append(bdProp.getDisplayName());
                        parentNameNext = sbName2.toString();
                        item.setCaption(new LocaleString(Lang.get().toString(), parentNameNext));
                    }
                    items.add(item);
                }
                else if (searchSubEntity && !(bdProp instanceof FlexProp)) {
                    // Other non-flex base data fields are expanded one level: the call passes
                    // false for both flags, and the key is the field name alone. For example,
                    // customer pointing at an entity with a matching group field gives value
                    // customer.group and caption Customer.Group.
                    if (bdProp instanceof AiEventProp) {// 事件
                        String eventName = bdProp.getName();
                        // For event properties the event class is looked up by the complex type
                        // name; when no ai_eventclass row matches, the field is skipped.
                        DynamicObject one =QueryServiceHelper.queryOne("ai_eventclass", "id", new QFilter("number", "=", bdProp.getComplexType().getName()).toArray());
                        if (one != null) {
                            EntityType eventEntityType = AiEventMetaUtil.getEntityType(one.get("id"));
                            this.searchBDField(entityIds, eventEntityType, items, parentNameNext, bdProp.getName(), false, false);
                        }

                    } else {
                        EntityType subEntityType2 = EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getComplexType().getName());
                        this.searchBDField(entityIds, subEntityType2, items, parentNameNext, bdProp.getName(), false, false);

                    }
                }
            }
        }
    }

    /**
     * Keeps a single value source per row by clearing the other sources of a row when one is set.
     * Only the first entry of the change set is read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        if ("accountmap".equals(propertyName)) {
        }else if (Key_AsstMap.equals(propertyName)) {
            // Rebuilds the factor entry to match the entity ids used by the mappings of all
            // dimension rows. For the changed row it takes the new value; that row is the one
            // whose seq minus one equals the change row index, since seq counts from 1.
            DynamicObjectCollection assitemSubs = this.getModel().getEntryEntity(Key_AsstItemSubEntry);
            int row = changeData.getRowIndex();
            DynamicObject asstMap = (DynamicObject) changeData.getNewValue();
            Set<String> allFactorEntitys = new HashSet<>();
            for (DynamicObject assitem:assitemSubs) {
                int seq = assitem.getInt("seq");
                DynamicObject asstMapRowData = assitem.getDynamicObject(Key_AsstMap);
                if (seq-1 == row){
                    asstMapRowData = asstMap;
                }
                if(asstMapRowData != null){
                     DynamicObjectCollection mapentry = asstMapRowData.getDynamicObjectCollection("fieldmapentry");
                     for (DynamicObject map : mapentry) {
                         allFactorEntitys.add(map.getString("entityid"));
                     }
                }
            }
            boolean  needRefresh = false;
            // 删除辅助项取值里不需要的分录行
            int factorsubcount = this.getModel().getEntryRowCount(Key_AsstFactorSubEntry);
            // Factor rows whose key no mapping uses are deleted in one call. For example, mappings
            // using customer and supplier, with factor rows customer and material, delete material
            // and then add supplier.
            List<Integer>  deleterows = new ArrayList<>();
            for (int i = 0; i < factorsubcount; i++) {
                DynamicObject factorsubrow = this.getModel().getEntryRowEntity(Key_AsstFactorSubEntry,i);
                if (!allFactorEntitys.contains(factorsubrow.getString(Key_FFactorKey_Asst))){
                    deleterows.add(i);
                }
            }
            if(deleterows.size() > 0){
                int[] deleteArray = new int[deleterows.size()];
                int k = 0;
                for (Integer j:deleterows) {
                    deleteArray[k++] = j;
                }
                this.getModel().deleteEntryRows(Key_AsstFactorSubEntry,deleteArray);
                needRefresh = true;
            }
            for (DynamicObject assitem:assitemSubs) {
                int seq = assitem.getInt("seq");
                DynamicObject asstMapRowData = assitem.getDynamicObject(Key_AsstMap);
                if (seq-1 == row){
                    asstMapRowData = asstMap;
                }
                if(asstMapRowData != null){
                    DynamicObjectCollection mapentry = asstMapRowData.getDynamicObjectCollection("fieldmapentry");
                    // Existing keys are read again for each dimension row, so a key added for one
                    // row is not added again for a later row.
                    HashSet<String> entityIds = getAllAsstFactorEntityIds();
                    // 补充辅助项取值里的分录行
                    for (DynamicObject map : mapentry) {
                        if (!entityIds.contains(map.getString("entityid"))){
                            this.getModel().createNewEntryRow(Key_AsstFactorSubEntry);
                            int rowCount = this.getModel().getEntryRowCount(Key_AsstFactorSubEntry);
                            this.getModel().setValue(Key_FFactorKey_Asst,map.getString("entityid"),rowCount-1);
                            this.getModel().setValue(Key_FFactorName_Asst,map.getString("fieldname"),rowCount-1);
                            this.getModel().setValue(Key_FFACTORKEY_ASSTTYPE,map.getString("datatype"),rowCount-1);
                            needRefresh = true;
                        }
                    }
                }
            }
            // The factor source combo depends on the factor rows, so it is rebuilt only when rows
            // were removed or added.
            if (needRefresh) {
             fillAsstMapFields();
            }
            // Choosing a mapping clears the fixed value, bill field, field formula and nested
            // setting of that row; clearing the mapping clears nothing.
            if (changeData.getNewValue() != null) {// 选定辅助核算映射后清空其他取值方式
                getModel().setValue(Key_AsstFixedID, null, row);
                getModel().setValue(Key_AsstFixed, null, row);
                getModel().setValue(Key_AsstBillField, null, row);
                getModel().setValue(Key_AsstFieldExpDesc, null, row);
                getModel().setValue(Key_AsstFieldExp, null, row);
                getModel().setValue(Key_Asst_Exp, null, row);
                getModel().setValue(Key_Asst_Exp_Desc, null, row);
            }
        }
        else if (Key_AsstFieldExpDesc.equals(propertyName)) {// 基础资料特征
            int row = changeData.getRowIndex();
            String newDesc = (String) changeData.getNewValue();
            // An empty description also empties the formula, and any non-null description, even an
            // empty one, clears the row's other sources.
            if (StringUtils.isBlank(newDesc)) {
                getModel().setValue(Key_AsstFieldExp, null, row);
            }
            if (changeData.getNewValue() != null) {
                getModel().setValue(Key_AsstMap, null, row);
                getModel().setValue(Key_AsstFixedID, null, row);
                getModel().setValue(Key_AsstFixed, null, row);
                getModel().setValue(Key_AsstBillField, null, row);
                getModel().setValue(Key_Asst_Exp, null, row);
                getModel().setValue(Key_Asst_Exp_Desc, null, row);
            }
        } else if (Key_AsstBillField.equals(propertyName)) {// 主页面取值
            if (changeData.getNewValue() != null) {
                int row = changeData.getRowIndex();
                getModel().setValue(Key_AsstFixedID, null, row);
                getModel().setValue(Key_AsstFixed, null, row);
                getModel().setValue(Key_AsstFieldExpDesc, null, row);
                getModel().setValue(Key_AsstFieldExp, null, row);
                getModel().setValue(Key_AsstMap, null, row);
                getModel().setValue(Key_Asst_Exp, null, row);
                getModel().setValue(Key_Asst_Exp_Desc, null, row);
            }
        } else if (Key_AsstFixed.equals(propertyName)) {// 固定值
            if (changeData.getNewValue() != null) {
                int row = changeData.getRowIndex();
                getModel().setValue(Key_AsstBillField, null, row);
                getModel().setValue(Key_AsstFieldExpDesc, null, row);
                getModel().setValue(Key_AsstFieldExp, null, row);
                getModel().setValue(Key_AsstMap, null, row);
                getModel().setValue(Key_Asst_Exp, null, row);
                getModel().setValue(Key_Asst_Exp_Desc, null, row);
            }
        } else if (Key_Entity_Exp_Desc.equals(propertyName)) {// 辅助项值公式
            // In the factor entry, the formula and the source field exclude each other in the same
            // way.
            if (changeData.getNewValue() != null) {
                int row = changeData.getRowIndex();
                getModel().setValue(Key_FFactorSourceFieldKey, null, row);
            }
        } else if (Key_FFactorSourceFieldKey.equals(propertyName)) {//  辅助项值
            if (changeData.getNewValue() != null) {
                int row = changeData.getRowIndex();
                getModel().setValue(Key_Entity_Exp_Desc, null, row);
                getModel().setValue(Key_Entity_Exp, null, row);
            }
        } else if (Key_Asst_Exp_Desc.equals(propertyName)) {//  辅助核算
            if (changeData.getNewValue() != null) {
                int row = changeData.getRowIndex();

                getModel().setValue(Key_AsstBillField, null, row);
                getModel().setValue(Key_AsstFieldExpDesc, null, row);
                getModel().setValue(Key_AsstFieldExp, null, row);
                getModel().setValue(Key_AsstMap, null, row);
                getModel().setValue(Key_AsstFixedID, null, row);
                getModel().setValue(Key_AsstFixed, null, row);
            }
        }
        else if ("assttype".equals(propertyName)) {// 辅助核算类型
            // A new accounting type changes the entity ids that getAsstEntityIds returns, so the
            // bill field combo is rebuilt.
            fillAsstSourceFields();
        }
    }

    /**
     * 填充辅助项取值分录的来源字段下拉列表
     */
    protected void fillAsstMapFields() {
        // Builds the ffactorsource_asst combo from the factor rows' entity ids; nothing happens
        // when sourcebill is blank.
        String sourceBill =  (String)this.getView().getFormShowParameter().getCustomParam(CacheKey_SourceBill);
        boolean isevent = (boolean)this.getView().getFormShowParameter().getCustomParam("isevent");
        if (StringUtils.isBlank(sourceBill)) { // 源实体标识为空
            return;
        }
        HashSet<String> entityIds = getAsstFactorEntityIds();
        MainEntityType srcMainEntityType = null;
        if (isevent) {
            srcMainEntityType = AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill));
        } else {
            srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
        }
        List<ComboItem> items = buildPropComboItems(entityIds, srcMainEntityType);
        ComboEdit fieldEditor = (ComboEdit) this.getView().getControl(Key_FFactorSourceFieldKey);
        fieldEditor.setComboItems(items);
        // Two items means the blank item plus one candidate, so that candidate is selected and
        // written with setValue without a row index.
        int setDefValSize = 2;
        if (items.size() == setDefValSize) {
            fieldEditor.selectedStore(items.get(setDefValSize-1));
            getModel().setValue(Key_FFactorSourceFieldKey, items.get(setDefValSize-1).getValue());
        }
    }

    /**
    * 辅助项值分录中的所有的辅助组类型的收集
    * @return
     */
    protected HashSet<String> getAllAsstFactorEntityIds() {
        // Collects distinct non-blank factor keys. Unlike getAsstFactorEntityIds, it does not map
        // type 1 rows to the auxiliary data entity; propertyChanged uses it to compare against
        // mapping entity ids.
        HashSet<String> entityIds = new HashSet<>();
        int rowCount = this.getModel().getEntryRowCount(Key_AsstFactorSubEntry);
        for (int row = 0; row < rowCount; row++) {
            String factorKey = (String) getModel().getValue(Key_FFactorKey_Asst, row);
            if (StringUtils.isBlank(factorKey)) {
                continue;
            } else if (!entityIds.contains(factorKey)) {
                entityIds.add(factorKey);
            }
        }
        return entityIds;
    }

    /**
     * 辅助项值分录中的所有的辅助项辅组类型的收集
     * @return
     */
    protected HashSet<String> getAsstFactorEntityIds() {
        // Rows of type 1 contribute bos_assistantdata_detail whatever their key; other rows
        // contribute their non-blank key once.
        HashSet<String> entityIds = new HashSet<>();
        int rowCount = this.getModel().getEntryRowCount(Key_AsstFactorSubEntry);
        for (int row = 0; row < rowCount; row++) {
            String factorKey = (String) getModel().getValue(Key_FFactorKey_Asst, row);
            String factorType = (String)getModel().getValue(Key_FFACTORKEY_ASSTTYPE, row);
            if ("1".equals(factorType)) {// 辅助资料
                entityIds.add("bos_assistantdata_detail");
            } else if (StringUtils.isBlank(factorKey)) {
                continue;
            } else if (!entityIds.contains(factorKey)) {
                entityIds.add(factorKey);
            }
        }
        return entityIds;
    }

    /**
     * 填充辅助核算字段
     */
    protected void fillAsstSourceFields() {
        String sourceBill =  (String)this.getView().getFormShowParameter().getCustomParam(CacheKey_SourceBill);
        boolean isevent = (boolean)this.getView().getFormShowParameter().getCustomParam("isevent");
        if (StringUtils.isBlank(sourceBill)) { // 源实体标识为空
            return;
        }
        HashSet<String> entityIds = getAsstEntityIds();
        MainEntityType srcMainEntityType = null;
        if (isevent) {
            srcMainEntityType = AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill));
        } else {
            srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
        }
        List<ComboItem> items = buildPropComboItems(entityIds, srcMainEntityType);
        ComboEdit fieldEditor = (ComboEdit) this.getView().getControl(Key_AsstBillField); // 辅助核算值的控件
        fieldEditor.setComboItems(items);
    }

    /**
     * 目前辅助核算维度里面的值
     * @return entityIds
     */
    protected HashSet<String> getAsstEntityIds() {
        // Collects the value source of each row's accounting type: a referenced record contributes
        // its number, and a text source its non-empty value. bos_adminorg also adds bos_org, so
        // fields of either entity are offered.
        HashSet<String> entityIds = new HashSet<>();
        DynamicObjectCollection assts = this.getModel().getEntryEntity(Key_AsstItemSubEntry);
        for (DynamicObject asst:assts) {
            DynamicObject asstItem = asst.getDynamicObject("assttype");
            if(asstItem != null){
                Object valueSource = asstItem.get("valuesource");
                if (valueSource instanceof DynamicObject){
                    DynamicObject typeSource = asstItem.getDynamicObject("valuesource");
                    if(typeSource != null){
                        String number = typeSource.getString("number");
                        entityIds.add(number);
                        if("bos_adminorg".equals(number)){
                            entityIds.add("bos_org");
                        }
                    }
                }else if(valueSource instanceof String){
                    if(StringUtils.isNotEmpty((String)valueSource)){
                        entityIds.add((String)valueSource);
                    }
                }
            }
        }
        return entityIds;
    }



    /**
     * 显示基础资料列表
     */
    protected void showBaseDataList() {
        // Opens a list for picking a fixed value of the current row's accounting type. Valuetype 1
        // lists the entity of valuesource.number. Valuetype 2 lists auxiliary data filtered by the
        // type's assistant type id, with that type's name as caption. Other types, or a blank
        // number, open nothing.
        int subindex = this.getModel().getEntryCurrentRowIndex(Key_AsstItemSubEntry);
        DynamicObject assttype = (DynamicObject) this.getModel().getValue("assttype", subindex);
        // Nothing is shown when the current row has no accounting type.
        if (assttype == null) {
            return;
        }
        String valueType = assttype.getString("valuetype");
        FormShowParameter showParameter ;
        if ("1".equals(valueType)) { // 1 基础资料，2 辅助资料
            String srcEntityNumber = assttype.getString("valuesource.number");
            if (StringUtils.isBlank(srcEntityNumber)) {
                return;
            }
            showParameter = CreateFormList.createShowListForm(srcEntityNumber,getPageCache());
        } else if ("2".equals(valueType)) {// 辅助数据
            showParameter = CreateFormList.createShowListForm("bos_assistantdata_detail",getPageCache());
            ListShowParameter listShowParameter = (ListShowParameter)showParameter;
            ListFilterParameter filterParam = new ListFilterParameter();
            filterParam.setFilter(new QFilter("group","=",assttype.getString("assistanttype.id")));
            listShowParameter.setListFilterParameter(filterParam);
            listShowParameter.setCaption(assttype.getString("assistanttype.name"));
        } else {
            return;
        }
        // The close callback uses asstfixed as its action id, which closedCallBack matches in
        // order to write the picked record.
        CloseCallBack closeCallBack = new CloseCallBack(this, Key_AsstFixed);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 显示公式设置界面
     *
     * @param entityKey        要设置值的分录标识
     * @param expressionFldKey 表达式字段
     * @param sourceCtrlKey    表达式描述的控件标识
     * @param fieldNodes
     */
    protected void showFormulaForm(String entityKey, String expressionFldKey, String sourceCtrlKey, String fieldNodes) {
        // Opens ai_formula modally with the current row's expression and description wrapped in a
        // VchTplExpression; the description is stored under the current language.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_formula");
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
        String expression = (String) this.getModel().getValue(expressionFldKey, rowIndex);
        String descFldValue = (String) this.getModel().getValue(sourceCtrlKey, rowIndex);
        VchTplExpression exprObj = new VchTplExpression();
        exprObj.setExprType(ExpressionType.Formula);
        exprObj.setExpression(expression);
        LocaleString description = new LocaleString();
        description.put(Lang.get().toString(), descFldValue);
        exprObj.setDescription(description);

        String formulaJson = SerializationUtils.toJsonString(exprObj);
        // asstypekey always comes from the current dimension row, even when the formula belongs to
        // the factor entry.
        DynamicObject assttype = (DynamicObject) getModel().getValue("assttype", this.getModel().getEntryCurrentRowIndex(Key_AsstItemSubEntry));
        if (assttype != null) {
            showParameter.getCustomParams().put("asstypekey",assttype.getPkValue());
        }
        showParameter.getCustomParams().put("formula", formulaJson);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        CacheBuildTree.setBuild(showParameter, getPageCache());
        String sourceBill =  (String)this.getView().getFormShowParameter().getCustomParam(CacheKey_SourceBill);
        boolean isevent = (boolean)this.getView().getFormShowParameter().getCustomParam("isevent");
        if (StringUtils.isNotBlank(sourceBill)) {
            showParameter.getCustomParams().put("entitynumber", sourceBill);
            showParameter.getCustomParams().put("isevent", isevent);
        }

        // The function type XML is built from DapFunctionTypes once per page and then reused from
        // the page cache.
        String funcsXML = this.getPageCache().get("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = DapFunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            this.getPageCache().put("functiontypes", funcsXML);
        }
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.setCustomParam("ai_vchtemplatecachekey", EntityFieldUtil.getCacheValueFromFormParameter(this.getView()));
        // The button key is ai_formula- plus the control key, and the same control key is the
        // close callback's action id. For example, expvalentity routes the result to the factor
        // entry's Key_Entity_Exp and Key_Entity_Exp_Desc fields.
        showParameter.setCustomParam("ai_button_key",("ai_formula-"+sourceCtrlKey));
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 构建来源单据的字段树并放入页面缓存
     *
     * @param srcMainET
     */
    protected void fillAcctItemExprFields(final MainEntityType srcMainET) {
        // Builds the bill's field tree, including entry fields and ids, for formula editing; with
        // no entity type, the cached tree is an empty string.
        if (srcMainET == null) {
            this.getPageCache().put(Key_AsstFieldExpDesc, "");
        } else {
            EntityFieldTreeOption option = EntityFieldTreeOption.create();
            option.setEntityType(srcMainET);
            option.setReadEntryEntity(true);
            option.setExprType(ExpressionType.Formula);
            option.setIncludeID(true);
            EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
            getPageCache().put(NON_FIELDS, SerializationUtils.toJsonString(result.getNonFields()));  // 把非树节点放入缓存
            TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
            String toJson = SerializationUtils.toJsonString(tree);
            // The tree is stored under the same key as Key_AsstFieldExpDesc, which click reads for
            // both formula forms.
            this.getPageCache().put("asstfieldexpdesc", toJson);
        }
    }

}
