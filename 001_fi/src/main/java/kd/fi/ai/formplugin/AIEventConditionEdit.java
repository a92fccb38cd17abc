/*
 * Extends the BOTP condition editor so that a condition is edited against an entity type built
 * from an event class, not the editor's own type. The event class arrives serialized in the custom
 * parameter entityInfo, and getEventType rebuilds the entity type from it on each call. On new
 * data the filter grid columns and the field tree are filled from that type. getEntityType
 * substitutes the same type when the filter grid asks for its main entity type. On OK the formula
 * is translated, and its JSON is returned to the parent form.
 */
package kd.fi.ai.formplugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.ConditionEdit;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.DapEntityTypeUtil;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityTreeUtil;
import kd.fi.ai.util.StringUtil;

public class AIEventConditionEdit extends ConditionEdit {
    /**
     * Used only by click, which logs and swallows anything thrown while handling a button.
     */
    private static Log logger = LogFactory.getLog(AIEventConditionEdit.class);
    public AIEventConditionEdit() {
    }

    /**
     * The filter columns and the JSON field tree under treenodes are stored before
     * super.afterCreateNewData runs, so both are already set when the base handler executes.
     */
    public void afterCreateNewData(EventObject e) {
        MainEntityType entityType = this.getEventType();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Only the exact string "true" enables entry fields; a Boolean true or "TRUE" leaves
        // readEntry false.
        boolean readEntry = Objects.equals(customParams.get("readentry"), "true");
        List<Map<String, Object>> filterColumns = DapEntityTypeUtil.getFilterColumns(entityType, false, readEntry);
        customParams.put("treenodes", this.setFieldNodes(entityType, readEntry));
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl("ffiltergrid");
        filterGrid.setFilterColumns(filterColumns);
        super.afterCreateNewData(e);
    }

    /**
     * Inspects stack frames 1 to 9. Only when one of them starts with FilterGrid.getMainEntityType
     * is the type replaced with the event type; every other caller keeps the type chosen by the
     * base class.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        for(int i = 1; i < 10; ++i) {
            if (stackTrace[i].toString().indexOf("kd.bos.form.control.FilterGrid.getMainEntityType") == 0) {
                e.setNewEntityType(this.getEventType());
                break;
            }
        }

    }

    /**
     * When the model's type is not ai_condition, reflection sets the field mainEntityType,
     * declared on the model's superclass, to null before the click is handled. Any Throwable,
     * including a reflection failure, is logged and the click ends silently.
     */
    public void click(EventObject evt) {
        try {
            IDataModel model = this.getModel();
            Control ctlSource = (Control)evt.getSource();
            MainEntityType type = this.getModel().getDataEntityType();
            if (!type.getName().equals("ai_condition")) {
                Field field = model.getClass().getSuperclass().getDeclaredField("mainEntityType");
                ReflectionUtils.makeAccessible(field);
                field.set(model, null);
            }

            // Only btnok is handled here; every other button goes to the base editor.
            if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
                this.checkOutEntry();
            } else {
                super.click(evt);
            }
        }catch (Throwable e){
            logger.error(e);
        }

    }

    /**
     * A formula object is deserialized from an empty string and handed to the base editor's
     * getFormulaObj before translation. A FormulaException reports its cause's message when it has
     * one. On any error the form stays open; otherwise the JSON is returned and the form closes.
     */
    private void checkOutEntry() {
        String conditonJson = "";
        CRFormula formulaObj = this.deserialize(conditonJson);
        this.getFormulaObj(formulaObj);

        try {
            String tranExpr = this.tranFormula(formulaObj);
            formulaObj.setExprTran(tranExpr);
        } catch (FormulaException exp) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("表达式有语法错误：%s", "AIEventConditionEdit_0", "bos-designer-plugin", new Object[0]), exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage()));
            return;
        } catch (Throwable exp) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("表达式有语法错误：%s", "AIEventConditionEdit_0", "bos-designer-plugin", new Object[0]), exp.getMessage()));
            return;
        }

        this.getView().returnDataToParent(SerializationUtils.toJsonString(formulaObj));
        this.getView().close();
    }

    /**
     * Takes the first object deserialized against the ai_eventclass metadata. An empty number is
     * set to "001" before the entity type is built from it.
     */
    private MainEntityType getEventType() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DynamicObject dyo = (DynamicObject)DynamicObjectSerializeUtil.deserialize(customParams.get("entityInfo") + "", MetadataServiceHelper.getDataEntityType("ai_eventclass"))[0];
        if (StringUtil.isEmpty(dyo.get("number"))) {
            dyo.set("number", "001");
        }

        return AiEventMetaUtil.getEntityTypeForDyn(dyo);
    }

    /**
     * When the formula's condition has at least one filter row, the filter description
     * (scripts[1]) and the translated expression are joined with the localized " 且 ". Example:
     * description "A" and expression "B" give "A 且 B", and a blank expression gives just "A". The
     * cast requires the formula to be a CRCondition.
     */
    protected String tranFormula(CRFormula formulaObj) {
        String tranExpr = this.tranExpression(formulaObj.getExpression());
        MainEntityType mainType = this.getEventType();
        FilterCondition filterCondition = ((CRCondition)formulaObj).getFilterCondition();
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            String[] scripts = filterBuilder.buildFilterScript();
            List<String> descs = new ArrayList();
            if (StringUtils.isNotBlank(scripts[1])) {
                descs.add(scripts[1]);
            }

            if (StringUtils.isNotBlank(tranExpr)) {
                descs.add(tranExpr);
            }

            tranExpr = StringUtils.join(descs.toArray(), ResManager.loadKDString(" 且 ", "AIEventConditionEdit_1", "bos-designer-plugin", new Object[0]));
        }

        return tranExpr;
    }

    /**
     * Builds the condition field tree for every field type, since the type filter is null. Entry
     * fields are included only when readEntry is set, and the tree is returned as JSON.
     */
    private String setFieldNodes(MainEntityType entityType, boolean readEntry) {
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(entityType);
        option.setReadEntryEntity(readEntry);
        option.setExprType(ExpressionType.Condition);
        option.setFieldType(null);
        EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
        TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
        return SerializationUtils.toJsonString(tree);
    }
}
