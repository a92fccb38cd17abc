/*
 * Drives a modal editor for the exchange rate of a voucher template line, where the rate is either
 * a fixed combo choice or a formula over decimal fields of a source entity. On creation it
 * resolves the source entity type and caches a JSON tree of its decimal fields and the combo items
 * in the page cache. It then restores any rate the caller passed in and shows the matching panel.
 * Switching the source type toggles panels and clears the other mode's values. Clicking the
 * description opens the formula designer, whose close callback writes the expression back, and OK
 * validates the built VchTplRate before returning it as JSON to the parent.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.util.StringUtils;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplRate;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.EntityTreeUtil;

public class VchTemplateRateEdit extends AbstractFormPlugin {

    //固定值Panel
    private static final String FixPanel = "fixpanel";
    //字段值Panel
    private static final String ExpPanel = "fieldpanel";

    //确定
    private static final String Key_btnOK = "btnok";
    //取消
    private static final String Key_btnCancel = "btncancel";

    //字段类型-固定值
    private static final String FIELD_FIX = "fix";
    //字段类型-字段值
    private static final String FIELD_EXP = "field";

    /**
     * Page-cache key for the Base64-serialized combo item list, which lets initCombo build the
     * items only once per page; the companion map key stores value-to-caption pairs.
     */
    private static final String Cache_SourceFieldCombo = "sourceComboList";
    private static final String Cache_SourceFieldComboMap = "sourceComboMap";
    //源单对象
    private static final String CACHE_ENTITY = "entity";

    /**
     * Model field holding the raw formula text; RATE_EXP_DESC holds its readable form and also
     * serves as the page-cache key of the field tree and as the callback action id.
     */
    private static final String RATE_EXP = "expression";
    private static final String RATE_EXP_DESC = "expressiondesc";

    private static final String RATE = "rate";

    /**
     * Page-cache key of a JSON set of names the field tree builder reported as non-fields, merged
     * across fillFields calls.
     */
    private static final String NON_FIELDS = "nonFields";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicking the description field, not just the two buttons, routes to click, which opens
        // the formula designer.
        this.addClickListeners(Key_btnOK, Key_btnCancel, RATE_EXP_DESC);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The entity number is cached under "entity"; when isevent is true the same parameter is
        // read as an event id and parsed with Long.valueOf, so it must then be numeric.
        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
        this.getPageCache().put(CACHE_ENTITY, sourceBill);
        MainEntityType mainEntityType = null;
        boolean isevent = (boolean) this.getView().getFormShowParameter().getCustomParam("isevent");
        if (!StringUtils.isBlank(sourceBill)) {
            if(isevent) {
                mainEntityType = AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill));
            } else {
                mainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
            }
        }

        // Builds the tree of decimal fields only, including entry-entity fields, and stores it
        // under the description key.
        fillFields(mainEntityType, RATE_EXP_DESC, ExpressionType.Formula, true, DecimalProp.class);

        // Fills the fixed-rate combo before any saved value is set on it.
        initCombo();

        // A serialized VchTplRate in "data" takes precedence over a bare "rate" parameter.
        String data = (String) this.getView().getFormShowParameter().getCustomParam("data");
        if (StringUtils.isNotEmpty(data)) {
            VchTplRate vchTplRateDate = SerializationUtils.fromJsonString(data, VchTplRate.class);
            String srcType = vchTplRateDate.getSourcetype();
            // 未设置来源类型时按固定值处理
            if (srcType == null) {
                srcType = FIELD_FIX;
                vchTplRateDate.setSourcetype(srcType);
            }
            // Shows the panel for the saved type and clears the other mode's fields before the
            // saved values are set below.
            acctTypeChange(vchTplRateDate.getSourcetype());
            this.getModel().setValue("sourcetype", vchTplRateDate.getSourcetype());

            // A non-empty fixed value wins; the expression and its name are restored only when
            // there is no fixed value, e.g. fix "1" with an expression also present restores just
            // "1".
            if (StringUtils.isNotEmpty(vchTplRateDate.getFix())) {
                this.getModel().setValue(RATE, vchTplRateDate.getFix());
            } else if (vchTplRateDate.getExp() != null ) {
                this.getModel().setValue(RATE_EXP, vchTplRateDate.getExp());
                this.getModel().setValue(RATE_EXP_DESC,vchTplRateDate.getName());
            }

        } else {
            String rate = (String) this.getView().getFormShowParameter().getCustomParam(RATE);

            if (StringUtils.isNotEmpty(rate)) {
                // Only the two combo values "1" and "@autoCal" count as fixed; any other string,
                // e.g. "rate*2", is treated as readable formula text and put in the description,
                // while the raw expression field stays empty.
                if ("1".equals(rate) || "@autoCal".equals(rate)) {
                    this.getModel().setValue("sourcetype", FIELD_FIX);
                    this.getModel().setValue(RATE, rate);
                    // Panels are toggled directly here rather than through acctTypeChange, so no
                    // field values are cleared.
                    this.getView().setVisible(false, ExpPanel, RATE_EXP_DESC);
                    ((ComboEdit) this.getView().getControl(RATE)).setMustInput(true);
                } else {
                    this.getModel().setValue("sourcetype", FIELD_EXP);
                    this.getModel().setValue(RATE_EXP_DESC, rate);
                    this.getView().setVisible(false, FixPanel, RATE);
                    ((TextEdit) this.getView().getControl(RATE_EXP_DESC)).setMustInput(true);
                }

            } else {
                // With neither data nor rate passed in, the form opens in fixed-value mode.
                acctTypeChange(FIELD_FIX);
            }
        }
        // Hands the show parameter and the page cache to CacheBuildTree only after every cache
        // entry above has been written.
        CacheBuildTree.setPageCache(this.getView().getFormShowParameter(), this.getPageCache());
    }

    /**
     * Caches under key the JSON tree of srcMainET fields matching the expression type and field
     * class, or an empty string when there is no entity, so the key is set either way.
     */
    private void fillFields(MainEntityType srcMainET, String key, ExpressionType type, boolean readChildEntity, Class<?> cls) {

        if (srcMainET == null) {
            this.getPageCache().put(key, "");
        } else {
            EntityFieldTreeOption option = EntityFieldTreeOption.create();
            option.setEntityType(srcMainET);
            option.setReadEntryEntity(readChildEntity);
            option.setExprType(type);
            option.setFieldType(cls);
            EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);

           TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
            String toJson = SerializationUtils.toJsonString(tree);
            this.getPageCache().put(key, toJson);
            // Non-field names accumulate: an existing cached set is deserialized, extended with
            // this result's names and written back, so repeated calls union them; e.g. cached {a}
            // plus result {b} gives {a, b}.
            String nonFdStr = this.getPageCache().get(NON_FIELDS);
            if(nonFdStr != null) {
                Set<String> nonSet = SerializationUtils.fromJsonString(nonFdStr, Set.class);
                nonSet.addAll(result.getNonFields());
                this.getPageCache().put(NON_FIELDS, SerializationUtils.toJsonString(nonSet));
            } else {
                this.getPageCache().put(NON_FIELDS, SerializationUtils.toJsonString(result.getNonFields()));
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        Control ctlSource = (Control) evt.getSource();
        if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
            // The rate is checked together with the button key, the source bill and the template
            // cache value; only a passing result is returned to the parent as JSON, after which
            // the dialog closes.
            VchTplRate rate = getVchTempRateTable();
            String currentFormId = (String) this.getView().getFormShowParameter().getCustomParam("ai_button_key");
            String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("sourcebill");
            String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(this.getView());
            VchReturnData returnData = EntityFieldUtil.validateDiffEntry(rate, currentFormId, entitynumber, cacheValue);
            if (returnData.isStatus()) {
                this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
                this.getView().close();
            } else if(!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())){
                this.getView().showTipNotification(returnData.getMessage());
            }
        } else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();

        } else if (RATE_EXP_DESC.equalsIgnoreCase(ctlSource.getKey())) {
            // Opens the formula designer for the source bill, targeting the raw expression field
            // and its description field.
            this.showFormulaForm((String) this.getView().getFormShowParameter().getCustomParam("sourcebill"), RATE_EXP, RATE_EXP_DESC, this.getPageCache().get(RATE_EXP_DESC));
        }
    }

    /**
     * Packs the current expression and its description, stored under the default language, into a
     * Formula-type VchTplExpression and opens the ai_formula form modally with it, the entity
     * number and the function list.
     */
    private void showFormulaForm(String entityKey, String expressionFldKey, String sourceCtrlKey, String fieldNodes) {

        FormShowParameter showParameter = new FormShowParameter();

        showParameter.setFormId("ai_formula");
        String expression = (String) this.getModel().getValue(expressionFldKey);
        String descFldValue = (String) this.getModel().getValue(sourceCtrlKey);
        VchTplExpression exprObj = new VchTplExpression();
        exprObj.setExprType(ExpressionType.Formula);

        exprObj.setExpression(expression);
        LocaleString description = new LocaleString();
        description.put(Lang.defaultLang().toString(), descFldValue);
        exprObj.setDescription(description);

        String formulaJson = SerializationUtils.toJsonString(exprObj);
        showParameter.getCustomParams().put("formula", formulaJson);
        showParameter.getCustomParams().put("entitynumber", entityKey);

        // The function-type XML is built once per page and reused from the page cache on later
        // openings.
        String funcsXML = this.getPageCache().get("functiontypes");
        if (StringUtils.isEmpty(funcsXML)) {
            FunctionTypes functionTypes = DapFunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            this.getPageCache().put("functiontypes", funcsXML);
        }
        showParameter.getCustomParams().put("functiontypes", funcsXML);

        // Passes the template cache key on and names this caller to the designer with a fixed
        // button key.
        showParameter.setCustomParam("ai_vchtemplatecachekey", EntityFieldUtil.getCacheValueFromFormParameter(this.getView()));
        showParameter.setCustomParam("ai_button_key", "ai_vchtemplate_rate-fratedesc");

        // Records this editor's name under srcMainEntityType in the page cache before the cache
        // goes to CacheBuildTree.setBuild.
        this.getPageCache().put("srcMainEntityType", "VchTemplateRateEdit");
        CacheBuildTree.setBuild(showParameter, this.getPageCache());
        //设置回调
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    //获取页面汇率，返回VchTplRate
    private VchTplRate getVchTempRateTable() {
        // Builds the rate from the current source type: fixed mode stores the combo value and a
        // display name, expression mode stores the raw expression and its readable text, and any
        // other type yields a rate with only sourcetype set.
        VchTplRate tplRate = new VchTplRate();
        String sourcetype = (String) this.getModel().getValue("sourcetype");
        tplRate.setSourcetype(sourcetype);
        if (FIELD_FIX.equalsIgnoreCase(sourcetype)) {
            String fix = (String) this.getModel().getValue(RATE);
            // An empty combo leaves fix and name unset.
            if (fix != null) {
                tplRate.setFix(fix);
                // The name is the literal "1" for value "1", and the localized default ledger rate
                // caption for any other value such as "@autoCal", matching the combo captions.
                tplRate.setName(fix.equals("1") ? "1" : ResManager.loadKDString("账簿默认汇率", "VchTemplateRateEdit_0", "fi-ai-formplugin", new Object[0]));
            }
        } else if (FIELD_EXP.equalsIgnoreCase(sourcetype)) {
            String sourcefield = (String) this.getModel().getValue(RATE_EXP);
            String name = (String) this.getModel().getValue(RATE_EXP_DESC);
            tplRate.setExp(sourcefield);
            tplRate.setName(name);
        }
        return tplRate;
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty prop = e.getProperty();
        ChangeData[] change = e.getChangeSet();
        if (prop.getName().equals("sourcetype")) {
            // Only the first change entry is read; its new value selects the panel.
            String type = change[0].getNewValue().toString();
            acctTypeChange(type);
        }
    }

    /**
     * 汇率类型切换
     */
    private void acctTypeChange(String type) {
        // Each branch shows one mode, hides the other and moves the must-input flag; the fixed
        // branch clears both expression fields, the expression branch clears the combo value, and
        // unknown types change nothing.
        switch (type) {
            case FIELD_FIX:
                this.getView().setVisible(true, RATE, FixPanel);
                this.getView().setVisible(false, RATE_EXP_DESC, RATE_EXP, ExpPanel);
                this.getModel().setValue(RATE_EXP, null);
                this.getModel().setValue(RATE_EXP_DESC, null);
                ((ComboEdit) this.getView().getControl(RATE)).setMustInput(true);
                ((TextEdit) this.getView().getControl(RATE_EXP)).setMustInput(false);
                break;
            case FIELD_EXP:
                this.getView().setVisible(false, RATE, FixPanel);
                this.getView().setVisible(true, RATE_EXP_DESC, ExpPanel);
                this.getModel().setValue(RATE, null);
                ((ComboEdit) this.getView().getControl(RATE)).setMustInput(false);
                ((TextEdit) this.getView().getControl(RATE_EXP_DESC)).setMustInput(true);
                break;
            default:
                break;
        }
    }

    /**
     * Loads the combo items from the page cache, or on the first call builds the "1" and default
     * ledger rate items and caches the list and a value-to-caption map in Base64; it does nothing
     * when sourcebill resolves to no entity.
     */
    private void initCombo() {

        MainEntityType srcMainET = null;
        String formNumber = (String) this.getView().getFormShowParameter().getCustomParam("sourcebill");
        boolean isevent = (boolean) this.getView().getFormShowParameter().getCustomParam("isevent");
        if (!StringUtils.isBlank(formNumber)) {
            if(isevent) {
                srcMainET = AiEventMetaUtil.getEntityType(Long.valueOf(formNumber));
            } else {
                srcMainET = EntityMetadataCache.getDataEntityType(formNumber);
            }
        }

        if (srcMainET == null)
            return;

        // Captions are created in the current UI language, so cached items keep the language of
        // the first call.
        String currLCId = Lang.get().toString();

        List<ComboItem> items = new ArrayList<>();

        String fields = this.getPageCache().get(Cache_SourceFieldCombo);

        if (StringUtils.isNotEmpty(fields)) {

            items = (List<ComboItem>) SerializationUtils.deSerializeFromBase64(fields);

        } else {
            items = new ArrayList<>();

            ComboItem item1 = new ComboItem();
            item1.setValue("1");
            item1.setCaption(new LocaleString(currLCId, "1"));
            items.add(item1);

            ComboItem autoCalItem = new ComboItem();
            autoCalItem.setValue("@autoCal");
            autoCalItem.setCaption(new LocaleString(currLCId, ResManager.loadKDString("账簿默认汇率", "VchTemplateRateEdit_0", "fi-ai-formplugin", new Object[0])));
            items.add(autoCalItem);

            ComboEdit fieldEditor = (ComboEdit) this.getView().getControl(RATE);
            fieldEditor.setComboItems(items);


            Map<String, String> comboMap = new HashMap<>(items.size());
            for (ComboItem combo : items) {
                comboMap.put(combo.getValue(), combo.getCaption().getLocaleValue());
            }

            this.getPageCache().put(Cache_SourceFieldComboMap, SerializationUtils.serializeToBase64(comboMap));
            this.getPageCache().put(Cache_SourceFieldCombo, SerializationUtils.serializeToBase64(items));
        }

        ComboEdit comboEditor = (ComboEdit) this.getView().getControl(RATE);

        comboEditor.setComboItems(items);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only callbacks whose action id is the description key, as set when the formula designer
        // is opened, are handled.
        if (RATE_EXP_DESC.equalsIgnoreCase(actionId)) {
            receiveExpression(closedCallBackEvent);
        }
    }

    /**
     * 接收来自值表达式的返回值
     */
    private void receiveExpression(ClosedCallBackEvent closedCallBackEvent) {
        // A null return keeps the current values, while a blank string clears both fields.
        if (closedCallBackEvent.getReturnData() != null) {
            String returnStr = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isBlank(returnStr)) {
                this.getModel().setValue(RATE_EXP, "");
                this.getModel().setValue(RATE_EXP_DESC, "");
            } else {
                VchReturnData retData = SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                // The returned envelope carries the expression as JSON in its data string, which
                // is parsed a second time into a VchTplExpression.
                VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
                this.getModel().setValue(RATE_EXP, filterObj.getExpression());
                String desp = filterObj.getDescription().toString();
                // The shown text is the translated expression when it is non-blank after trimming
                // and is empty otherwise; the description read just above is not what ends up
                // displayed.
                if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                    desp = filterObj.getExprTran();
                } else {
                    desp = "";
                }
                this.getModel().setValue(RATE_EXP_DESC, desp);
            }
        }
    }
}
