/*
 * Turns one dotted property path into a single variable mode and reads a row value through it. The
 * constructor runs setPropName. setPropName resolves the path's first segment against the task's
 * source entity type and picks a source-bill-field, custom-field or unknown-variable mode.
 * GetValue then hands the field map and both rows to that mode.
 */
package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.plugin.events.PlugCustField;

// 自动规则模式
public class AutoMode<T> implements IGetValueMode<T> {
    protected String propName;
    protected ISingleTaskContext taskContext;

    // 一个变量
    protected List<IVariableMode> vars = new ArrayList<IVariableMode>();
    /**
     * The mode that GetValue delegates to; it stays null when the path is blank.
     */
    protected IVariableMode var;

    public AutoMode(ISingleTaskContext taskContext, String propName) {
        this.taskContext = taskContext;
        preSetPropName(propName);
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
        if (StringUtils.isBlank(propName))
            return;

        // 这里需要根据字段进行不同的处理，主要区分本表字段和分录
        String[] keyItems = StringUtils.split(propName, ".");
        // Only the first segment is looked up: for "entry.amount" the lookup uses "entry", and the
        // full keyItems go to the chosen mode.
        MainEntityType mainEntityType = taskContext.getSrcEntityType();
        IDataEntityProperty property = mainEntityType.findProperty(keyItems[0]);

        // 事件关联字段
        if (taskContext.getTemplate() != null && taskContext.getTemplate().getEventClassId() != 0
                && "number".equals(propName)) {
            // For a template with a nonzero event class, the exact path "number" is resolved
            // against the ai_event entity instead of the source bill.
            mainEntityType = MetadataServiceHelper.getDataEntityType("ai_event");
            property = mainEntityType.findProperty(keyItems[0]);
        }

        if (property != null) {
            var = new SourceBillFieldMode(propName, keyItems, property);
        } else {
            // When the first segment is not a bill field, a custom field registered on the task
            // context under that segment gives a CustFieldMode, and anything else gives an
            // UnknownVariableMode.
            if (taskContext.getCustFields().containsKey(keyItems[0]))
                var = new CustFieldMode(propName, keyItems, taskContext.getCustFields().get(propName));
            else
                var = new UnknownVariableMode(propName, keyItems);
        }

        // Each call appends, so calling setPropName again keeps the earlier modes in vars while
        // GetValue uses only the newest.
        vars.add(var);
    }

    @Override
    public List<IVariableMode> getVars() {
        return this.vars;
    }

    /**
     * 不设置变量，则直接返回空
     */
    @Override
    public T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        if (var == null)
            return null;

        // This is an unchecked cast of the delegate's Object result, so a type mismatch surfaces
        // only where the caller uses the result as T.
        return (T) var.GetValue(fldProperties, sourceRow, extRow);
    }

    private void preSetPropName(String propName) {
        setPropName(propName);
    }

}
