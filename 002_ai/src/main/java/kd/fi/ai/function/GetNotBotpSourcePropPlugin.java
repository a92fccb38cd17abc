/*
 * Configures a function that reads a property of a source bill found by matching a relation
 * property against a value from the current bill. The user picks a current-bill field (defaulting
 * to id), a source entity, the relation property on the source and the property to read; each
 * picker is the same modal botp_selectfield form filled with an entity field tree. closedCallBack
 * writes the picked value back, qualifying source-side paths with their entry names through
 * getLongProp. checkSetting validates the four values in order, and getSetting turns them into
 * call text with four arguments. readEntryProp and getSourcePropertyValidateMsg are hooks that
 * subclasses can override.
 */
package kd.fi.ai.function;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.func.AbstractFuncParamPlugIn;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.util.DapUtil;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityTreeUtil;

/**
 * 未下推关联表单字段值
 */
public class GetNotBotpSourcePropPlugin extends AbstractFuncParamPlugIn {

    /**
     * Model and control keys for the four settings; the same strings also serve as close callback
     * action ids, so closedCallBack can tell the pickers apart.
     */
    private static final String CurrentBillID = "currentbillid";
    private static final String SourceEntityName = "sourceentityname";
    private static final String RelationPropertyName = "relationprop";
    private static final String SourcePropertyName = "propertyname";

    @Override
    public void initialize() {
        super.initialize();

        addClickListeners(CurrentBillID, SourcePropertyName, RelationPropertyName);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Defaults the current bill field to id, so a new setting passes the first check in
        // checkSetting without a pick.
        this.getModel().setValue(CurrentBillID, "id");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equalsIgnoreCase(source.getKey(), CurrentBillID)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("botp_selectfield");

            // The current bill picker always opens, built from the entity being configured rather
            // than the source entity.
            MainEntityType mainType = DapUtil.getEntityTypeByNumber(getEntityNumber());

            EntityFieldTreeResult result = getEntityFieldTreeResult(mainType);

            TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
            String treeJson = SerializationUtils.toJsonString(tree);
            showParameter.getCustomParams().put("treenodes", treeJson);
            showParameter.setCloseCallBack(new CloseCallBack(this, CurrentBillID));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(showParameter);
        } else if (StringUtils.equalsIgnoreCase(source.getKey(), SourcePropertyName)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("botp_selectfield");

            // Source-side pickers need a chosen source entity; without one the click does nothing.
            MainEntityType mainType = getSourceEntityType();

            if (mainType != null) {
                EntityFieldTreeResult result = getEntityFieldTreeResult(mainType);

                TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
                String treeJson = SerializationUtils.toJsonString(tree);
                showParameter.getCustomParams().put("treenodes", treeJson);
                showParameter.setCloseCallBack(new CloseCallBack(this, SourcePropertyName));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(showParameter);
            }
        } else if (StringUtils.equalsIgnoreCase(source.getKey(), RelationPropertyName)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("botp_selectfield");

            MainEntityType mainType = getSourceEntityType();

            if (mainType != null) {
                EntityFieldTreeResult result = getEntityFieldTreeResult(mainType);

                TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
                String treeJson = SerializationUtils.toJsonString(tree);
                showParameter.getCustomParams().put("treenodes", treeJson);
                showParameter.setCloseCallBack(new CloseCallBack(this, RelationPropertyName));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(showParameter);
            }
        }

    }

    /**
     * 获取实体字段树对象
     */
    private EntityFieldTreeResult getEntityFieldTreeResult(MainEntityType mainType) {
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(mainType);
        // Through readEntryProp, subclasses decide whether entry fields appear in the tree.
        option.setReadEntryEntity(this.readEntryProp());
        option.setExprType(ExpressionType.Condition);
        option.setIncludeID(true);
        return EntityTreeUtil.getEntityFieldNodes(option);
    }

    /**
     * 是否读取分录字段
     */
    protected boolean readEntryProp() {
        // By default only header fields are listed.
        return false;
    }

    /**
     * 获取源单实体类型
     */
    protected MainEntityType getSourceEntityType() {
        DynamicObject sourceEntity = (DynamicObject) this.getModel().getValue(SourceEntityName);
        if (sourceEntity == null)
            return null;
        // The selected base data object's primary key is used as the entity number when loading
        // metadata.
        return EntityMetadataCache.getDataEntityType(sourceEntity.getPkValue().toString());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Closing without a choice leaves every field unchanged.
        if (closedCallBackEvent.getReturnData() == null)
            return;
        if (StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(), CurrentBillID))
            this.getModel().setValue(CurrentBillID, closedCallBackEvent.getReturnData());
        else if (StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(), SourcePropertyName))
            this.getModel().setValue(SourcePropertyName, getLongProp(getSourceEntityType(), closedCallBackEvent.getReturnData()));
        else if (StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(), RelationPropertyName))
            this.getModel().setValue(RelationPropertyName, getLongProp(getSourceEntityType(), closedCallBackEvent.getReturnData()));
    }

    /**
     * Qualifies a picked path with the entry that holds it, or returns null when neither the
     * header nor any entry has it. A header match returns the text unchanged; otherwise each
     * entry's row type is searched recursively and a hit is prefixed with the entry name. Example:
     * amount missing from the header but present in entry entryentity gives entryentity.amount.
     */
    private String getLongProp(DynamicObjectType entityType, Object propObj) {
        if (propObj == null) return null;
        String prop = propObj.toString();

        if (StringUtils.isEmpty(prop)) return null;

        String prefix = prop;
        // Only the part before the first dot is looked up; a dot at index 0 is not treated as a
        // separator, so the whole text is used.
        if (prop.indexOf('.') > 0) {
            prefix = prop.split("\\.")[0];
        }
        DynamicProperty property = entityType.getProperty(prefix);
        if (property != null) return prop;

        List<IDataEntityProperty> entryProps = entityType.getProperties()
                .stream()
                .filter(v -> v instanceof EntryProp)
                .collect(Collectors.toList());

        for (IDataEntityProperty _entryProp : entryProps) {
            EntryProp entryProp = (EntryProp) _entryProp;
            String entryName = entryProp.getName();
            DynamicObjectType entryType = entryProp.getDynamicCollectionItemPropertyType();
            String propName = getLongProp(entryType, prop);
            if (propName != null) return entryName + "." + propName;
        }
        return null;
    }

    @Override
    public String getSetting() {
        String currentBillID = (String) this.getModel().getValue(CurrentBillID);
        if (StringUtils.isBlank(currentBillID))
            currentBillID = "0";
        DynamicObject sourceEntity = (DynamicObject) this.getModel().getValue(SourceEntityName);
        // The source entity is written by its number field, while getSourceEntityType loads
        // metadata by its primary key.
        String sourceEntityName = sourceEntity.getString("number");
        String relatpropertyname = (String)this.getModel().getValue(RelationPropertyName);
        String propertyname = (String) this.getModel().getValue(SourcePropertyName);
        // Example: id, source number srcbill, relation billno and property amount give
        // <funcId>(id, 'srcbill', 'billno', 'amount'); the current bill value stays unquoted.
        return String.format("%s(%s, '%s', '%s', '%s')", getFuncId(),  currentBillID, sourceEntityName,relatpropertyname, propertyname);
    }

    @Override
    public Boolean checkSetting(StringBuilder msgBuilder) {
        String currentBillID = (String) this.getModel().getValue(CurrentBillID);
        if (StringUtils.isBlank(currentBillID)) {
            msgBuilder.append(ResManager.loadKDString("请选择当前单据属性！", "GetNotBotpSourcePropValuePlugin_0", "fi-ai-common", new Object[0]));
            return Boolean.FALSE;
        }

        Object sourceEntity = this.getModel().getValue(SourceEntityName);
        if (sourceEntity == null) {
            msgBuilder.append(ResManager.loadKDString("请选择源单类型！", "GetNotBotpSourcePropValuePlugin_1", "fi-ai-common", new Object[0]));
            return Boolean.FALSE;
        }
        Object relatpropertyname = this.getModel().getValue(RelationPropertyName);
        // The relation property is checked for null and for blank text.
        if (relatpropertyname == null || StringUtils.isBlank(relatpropertyname.toString())) {
            msgBuilder.append(ResManager.loadKDString("请选择本单与源单关联属性！", "GetNotBotpSourcePropValuePlugin_2", "fi-ai-common", new Object[0]));
            return Boolean.FALSE;
        }
        String propertyname = (String) this.getModel().getValue(SourcePropertyName);
        if (StringUtils.isBlank(propertyname)) {
            // The final message comes from the overridable hook, so subclasses can reword it.
            msgBuilder.append(getSourcePropertyValidateMsg());
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 获取源单字段校验异常信息
     */
    protected String getSourcePropertyValidateMsg() {
        return ResManager.loadKDString("请选择源单属性！", "GetNotBotpSourcePropValuePlugin_3", "fi-ai-common", new Object[0]);
    }
}
