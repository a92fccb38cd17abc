/*
 * Drives a modal form for pairing a field of a source bill with a field of each related target
 * bill, storing the pairings as nested JSON in the INFO field. The form is filled from its parent
 * view and from a "recommonfield" parameter. The user picks a target bill, then uses the source
 * and target buttons to open the ai_formula form. closedCallBack writes the chosen description and
 * expression, and propertyChanged merges them into INFO. INFO maps "<source number>-<target>" to
 * an inner JSON map from bill key to "<display>-<expression>", plus a "str" entry of readable
 * summaries. OK returns INFO to the parent; Cancel closes without returning.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityTreeUtil;

public class VchReCommonFieldPlugin extends AbstractFormPlugin {


    private static final String NON_FIELDS = "nonFields";
    /**
     * 确定按钮
     */
    private static final String KEY_BTNOK = "btnok";
    /**
     * 取消按钮
     */
    private static final String KEY_BTNCANCEL = "btncancel";
    /**
     * 源单据
     */
    private static final String SOURCEBILL = "sourcebill";
    /**
     * 目标单据
     */
    private static final String TARGETBILL = "targetbill";
    /**
     * 源单据字段
     */
    private static final String SOURCEDATA = "sourcedata";
    /**
     * 目标单据字段
     */
    private static final String TARGETDATA = "targetdata";
    /**
     * 第一步单据
     */
    private static final String TARGETFIR = "targetfir";
    /**
     * 源单据字段信息
     */
    private static final String SOURCEDATAINFO = "sourcedatainfo";
    /**
     * 目标单据字段信息
     */
    private static final String TARGETDATAINFO = "targetdatainfo";
    /**
     * 配置信息
     */
    private static final String INFO = "info";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both field buttons and both dialog buttons are routed through click by control key.
        this.addClickListeners(new String[]{SOURCEDATA, TARGETDATA, KEY_BTNOK, KEY_BTNCANCEL});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Reads fsourcebill and relationbills from the parent's model, so this form only works
        // when opened from a parent that has both fields.
        DynamicObject source = (DynamicObject) this.getView().getParentView().getModel().getValue("fsourcebill");
        DynamicObjectCollection target =
                (DynamicObjectCollection) this.getView().getParentView().getModel().getValue("relationbills");
        // Previously saved INFO JSON handed over by the opener; it may be absent.
        Object commonfield = this.getView().getFormShowParameter().getCustomParam("recommonfield");
        setValueToForm(source, target, commonfield);
    }

    /**
     * @Description: 单据信息写到界面
     * @Param: [source, target, commonfield]
     */
    private void setValueToForm(DynamicObject source, DynamicObjectCollection target, Object commonfield) {
        IDataModel model = this.getModel();
        model.setValue(SOURCEBILL, source.getPkValue());
        // Target combo items are built from the relation bills using their "id" property.
        List<ComboItem> newitems = AiCommonFieldUtils.returnComboItem(target, "id");
        ComboEdit cmedit = this.getView().getControl(TARGETBILL);
        cmedit.setComboItems(newitems);
        // Preselects the first target; relationbills and the combo list must be non-empty, or
        // get(0) throws.
        model.setValue(TARGETBILL, newitems.get(0).getValue());
        // TARGETFIR gets the id of the object at property index 1 of the first relation row; the
        // target field button reads its entity from here.
        model.setValue(TARGETFIR, target.get(0).getDynamicObject(1).get("id"));
        // Only when saved config was passed in is it stored and the pairing for the preselected
        // pair shown, using the same key format as updateInfoData.
        if (StringUtils.isNotBlank(commonfield)) {
            model.setValue(INFO, commonfield);
            String value = (String) model.getValue(TARGETBILL);
            DynamicObject srcbill = (DynamicObject) model.getValue(SOURCEBILL);
            setInfoData(srcbill.getString("number") + "-" + value);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        String key = ctlSource.getKey();
        if (Objects.equals(SOURCEDATA, key)) {
            DynamicObject source = (DynamicObject) this.getModel().getValue(SOURCEBILL);
            // The source bill's number names the entity whose field tree is shown; the target side
            // uses TARGETFIR, not the combo text.
            getField(MetadataServiceHelper.getDataEntityType(source.getString("number")), SOURCEDATA);
        } else if (Objects.equals(TARGETDATA, key)) {
            DynamicObject target = (DynamicObject) this.getModel().getValue(TARGETFIR);
            getField(MetadataServiceHelper.getDataEntityType(target.getString("number")), TARGETDATA);
        } else if (Objects.equals(KEY_BTNOK, key)) {
            returnCommonInfo();
        } else if (Objects.equals(KEY_BTNCANCEL, key)) {
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change is read, since these fields change one value at a time.
        ChangeData changeData = e.getChangeSet()[0];
        switch (name) {
            // Changing the target keeps TARGETFIR in step and reloads the shown pairing; example:
            // source number "A" and target "B" look up the key "A-B".
            case TARGETBILL:
                Object newValue = changeData.getNewValue();
                if (newValue != null) {
                    this.getModel().setValue(TARGETFIR, newValue);
                    DynamicObject srcbill = (DynamicObject) this.getModel().getValue(SOURCEBILL);
                    setInfoData(srcbill.getString("number") + "-" + newValue);
                }
                break;
            // Fires when closedCallBack sets the expression; SOURCEDATA is set first, so the
            // display read here is already current.
            case SOURCEDATAINFO:
                DynamicObject srcbill = (DynamicObject) this.getModel().getValue(SOURCEBILL);
                String srcdata = (String) this.getModel().getValue(SOURCEDATA);
                updateInfoData(srcbill.getString("number"), srcdata, changeData.getNewValue());
                break;
            // The target side is stored under the combo's value rather than a bill number.
            case TARGETDATAINFO:
                String tarbill = (String) this.getModel().getValue(TARGETBILL);
                String tardata = (String) this.getModel().getValue(TARGETDATA);
                updateInfoData(tarbill, tardata, changeData.getNewValue());
                break;
            default:
        }
    }

    /**
     * @Description: 展示对应配置信息
     * @Param: [key]
     */
    private void setInfoData(String key) {
        IDataModel model = this.getModel();
        // Clearing inside beginInit/endInit keeps these resets from raising propertyChanged;
        // updateView then repaints the two display fields.
        model.beginInit();
        model.setValue(SOURCEDATA, "");
        model.setValue(SOURCEDATAINFO, "");
        model.setValue(TARGETDATA, "");
        model.setValue(TARGETDATAINFO, "");
        model.endInit();
        this.getView().updateView(SOURCEDATA);
        this.getView().updateView(TARGETDATA);
        // Without a key or saved config, the fields stay cleared.
        if (key == null) {
            return;
        }
        Object info = model.getValue(INFO);
        // Empty text holds no configuration.
        if (info == null || "".equals(info)) {
            return;
        }
        Map<String, String> infoData = SerializationUtils.fromJsonString((String) info, Map.class);
        String result = infoData.get(key);
        if (result == null) {
            return;
        }
        Map<String, String> data = SerializationUtils.fromJsonString(result, Map.class);
        DynamicObject srcbill = (DynamicObject) model.getValue(SOURCEBILL);
        String tarbill = (String) model.getValue(TARGETBILL);
        // The inner map is keyed by the source bill's number and by the target combo value,
        // matching what updateInfoData writes.
        String srcstr = data.get(srcbill.getString("number"));
        String tarstr = data.get(tarbill);
        model.beginInit();
        if (srcstr != null && !"".equals(srcstr)) {
            // Stored values are "<display>-<expression>"; the expression, a field key, follows the
            // last hyphen, so a hyphen inside the display stays in the display.
            int srcSplit = srcstr.lastIndexOf('-');
            model.setValue(SOURCEDATA, srcstr.substring(0, srcSplit));
            model.setValue(SOURCEDATAINFO, srcstr.substring(srcSplit + 1));
        }
        if (tarstr != null && !"".equals(tarstr)) {
            // Example: "Name-A-fk" splits into display "Name-A" and expression "fk".
            int tarSplit = tarstr.lastIndexOf('-');
            model.setValue(TARGETDATA, tarstr.substring(0, tarSplit));
            model.setValue(TARGETDATAINFO, tarstr.substring(tarSplit + 1));
        }
        model.endInit();
        // The values were set in init mode, so the fields are refreshed explicitly.
        this.getView().updateView(SOURCEDATA);
        this.getView().updateView(TARGETDATA);
    }

    /**
     * @Description: 更新配置信息
     * @Param: [dataKey, showdata, dataValue]
     */
    private void updateInfoData(String dataKey, String showdata, Object dataValue) {
        // Null or empty values return early, so the clears done in setInfoData never erase saved
        // entries.
        if (dataKey == null || dataValue == null || dataValue == "") {
            return;
        }
        DynamicObject srcbill = (DynamicObject) this.getModel().getValue(SOURCEBILL);
        String tarbill = (String) this.getModel().getValue(TARGETBILL);
        Object info = this.getModel().getValue(INFO);
        // Same pair key that setInfoData looks up, so a saved entry is found again when the same
        // target is selected.
        String key = srcbill.getString("number") + "-" + tarbill;
        Map<String, String> result;
        if (info == null || "".equals(info)) {
            result = new HashMap<>();
        } else {
            result = SerializationUtils.fromJsonString((String) info, Map.class);
        }
        String datas = result.get(key);
        Map<String, String> data;
        if (datas == null || "".equals(datas)) {
            data = new HashMap<>();
        } else {
            data = SerializationUtils.fromJsonString(datas, Map.class);
        }
        // Overwrites this bill's previous entry. Example: display "Name" and expression "fk" give
        // "Name-fk", which setInfoData splits at the last hyphen.
        data.put(dataKey, showdata + "-" + (String) dataValue);
        result.put(key, SerializationUtils.toJsonString(data));
        // The summary goes under "str" in the same outer map as the pair keys, before the map is
        // serialized.
        addShowData(result);
        // INFO is not one of the names handled in propertyChanged, so this write does not re-enter
        // updateInfoData.
        this.getModel().setValue(INFO, SerializationUtils.toJsonString(result));
    }

    /**
     * @Description: 字段显示到界面上
     * @Param: [result]
     */
    private void addShowData(Map<String, String> result) {
        DynamicObject srcbill = (DynamicObject) this.getModel().getValue(SOURCEBILL);
        DynamicObject tarbill = (DynamicObject) this.getModel().getValue(TARGETFIR);
        Object src = this.getModel().getValue(SOURCEDATA);
        Object tar = this.getModel().getValue(TARGETDATA);
        // Example: source name "S" with SOURCEDATA "f1" and target name "T" with TARGETDATA null
        // give "S-f1:T". An empty display is not null and still adds a hyphen: "S-".
        String sn = srcbill.getString("name");
        String tn = tarbill.getString("name");
        if (src != null) {
            sn = sn + "-" + src;
        }
        if (tar != null) {
            tn = tn + "-" + tar;
        }
        String msg = sn + ":" + tn;
        String strs = result.get("str");
        Map<String, String> str = new HashMap<>();
        if (strs != null && !"".equals(strs)) {
            str = SerializationUtils.fromJsonString(strs, Map.class);
        }
        // The summary key joins the two bill names, so each name pair keeps one summary that is
        // replaced on every update.
        String key = srcbill.getString("name") + "and" + tarbill.getString("name");
        str.put(key, msg);
        result.put("str", SerializationUtils.toJsonString(str));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    private void getField(IDataEntityType entityType, String key) {

        // The tree lists only the main entity's fields, because entry entities are not read, and
        // is built for formula expressions.
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(entityType);
        option.setReadEntryEntity(false);
        option.setExprType(ExpressionType.Formula);
        EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
        TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
        String toJson = SerializationUtils.toJsonString(tree);
        showFormulaForm(entityType.getName(), toJson, key);
    }


    private void showFormulaForm(String entityName, String fieldNodes, String key) {
        FormShowParameter showParameter = new FormShowParameter();
        // The same entity name goes in as billEntityNumber, entitynumber and sourcebill.
        showParameter.setCustomParam("billEntityNumber", entityName);
        showParameter.setFormId("ai_formula");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 记录主实体
        showParameter.setCustomParam("entitynumber", entityName);
        showParameter.setCustomParam("sourcebill", entityName);
        // These page cache entries are written before CacheBuildTree.setBuild is handed the cache.
        this.getPageCache().put("srcMainEntityType", VchReCommonFieldPlugin.class.getSimpleName());
        this.getPageCache().put("build", entityName);

        CacheBuildTree.setBuild(showParameter, this.getPageCache());
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        // The button key is the action id, so closedCallBack can tell which side the result
        // belongs to.
        showParameter.setCloseCallBack(new CloseCallBack(this, key));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        IDataModel model = this.getModel();
        // If the formula form returns nothing, neither branch runs and the fields keep their
        // values. The description is set before the expression, so propertyChanged reads the new
        // display.
        if (returnData != null && SOURCEDATA.equals(actionId)) {
            VchReturnData data = SerializationUtils.fromJsonString(returnData.toString(), VchReturnData.class);
            VchTplExpression filterObj =
                    (VchTplExpression) SerializationUtils.fromJsonString(data.getDataStr(), VchTplExpression.class);
            model.setValue(SOURCEDATA, filterObj.getExprDesc());
            model.setValue(SOURCEDATAINFO, filterObj.getExpression());
        } else if (returnData != null && TARGETDATA.equals(actionId)) {
            VchReturnData data = SerializationUtils.fromJsonString(returnData.toString(), VchReturnData.class);
            VchTplExpression filterObj =
                    (VchTplExpression) SerializationUtils.fromJsonString(data.getDataStr(), VchTplExpression.class);
            model.setValue(TARGETDATA, filterObj.getExprDesc());
            model.setValue(TARGETDATAINFO, filterObj.getExpression());
        }
    }

    /**
    * @Description: 返回公共字段信息
    * @Param: []
    */
    private void returnCommonInfo() {
        IDataModel model = this.getModel();
        // INFO goes back as it stands and may be null if nothing was configured.
        this.getView().returnDataToParent(model.getValue(INFO));
        this.getView().close();
    }
}
