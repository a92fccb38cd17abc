/*
 * Checks the stored data of given events against conditional required-field rules for one event
 * class. The constructor builds a simulated task context: an event-type VCHTemplate for the class,
 * the class entity type and a fresh BuildVchContext. It compiles that context with
 * AiEventMustInputCompiler and fieldFilterMap, which yields field conditions and selected fields.
 * validateMustInput builds a select list from the primary key and the compiled source-bill fields,
 * then queries the event data. It binds each variable to its result property and tests the rows in
 * order. It returns an empty map, or one entry that maps the first failing row's "number" to its
 * message.
 */
package kd.fi.ai.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.event.AiEventData;
import kd.fi.ai.event.DataSourceFactory;
import kd.fi.ai.mservice.builder.compiler.AiEventMustInputCompiler;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.context.SingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.ConditionGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.util.AiEventMetaUtil;

/*
**
        * description：校验事件数据必录项
        *
 */
public class AiEventClassMustInputValidator {
    /**
     * The events whose rows are queried; this list is passed to the data source as it is.
     */
    private List<AiEventData> eventData = new ArrayList<>();  // 需要验证的事件数据
    private Long eventClassPK;  // 事件分类类型pk
    private MainEntityType eventType;  // 事件分类类型
    private AiEventMustInputCompiler compiler;
    /**
     * Used only to fill the second name in the error message, looked up by field key.
     */
    private Map<String, String> numberAndName;  // 字段编码与名称的映射

    public AiEventClassMustInputValidator(Map<String,String> fieldFilterMap, Long eventClassPK, List<AiEventData> eventData, Map<String,String> numberAndName) {
        this.eventData = eventData;
        this.numberAndName = numberAndName;
        this.eventClassPK = eventClassPK;
        // The entity type found from the class id is used both for the compiler context and for
        // choosing the columns to query.
        eventType = AiEventMetaUtil.getEntityType(eventClassPK);

        ISingleTaskContext simulateTaskContext = new SingleTaskContext();
        VCHTemplate simulateTemplate = new VCHTemplate();
        simulateTemplate.setEvent(true);
        simulateTemplate.setEventClassId(eventClassPK);
        simulateTaskContext.setTemplate(simulateTemplate);
        simulateTaskContext.setSrcEntityType(eventType);
        simulateTaskContext.setBuildVchContext(new BuildVchContext());

        compiler = new AiEventMustInputCompiler(simulateTaskContext, fieldFilterMap);
        // Compiling must finish here, because validateMustInput reads the compiler's field
        // conditions and selected fields.
        compiler.Compolier();
    }

    public Map<String, String> validateMustInput() {
        Map<String, String> validateResult = new HashMap<>(16);
        // 选择字段
        SelectedSourceEntity selectedSourceEntity = new SelectedSourceEntity();
        selectedSourceEntity.setEntityType(eventType);
        // 编译选择条件
        compileSelectEntity(selectedSourceEntity);

        // 查询事件数据
        DynamicObjectCollection rows = null;
        // try-with-resources closes the DataSet once it has been copied into a plain collection.
        try (DataSet ds = DataSourceFactory.getDataSource().getEventData(eventClassPK, selectedSourceEntity.getSelectString(), this.eventData);) {
            rows = ORM.create().toPlainDynamicObjectCollection(ds);
        }

        if ((rows != null) && (rows.size() > 0)) {
            DynamicObjectType dType = rows.getDynamicObjectType();
            // Each variable is mapped to the real property in the result type, found by its alias.
            // Condition handlers and the required check then read row values by variable name.
            for (Map.Entry<String, String> fldAliasItem : selectedSourceEntity.getFldAlias().entrySet()) {
                String var = fldAliasItem.getKey();
                String alias = fldAliasItem.getValue();

                DynamicProperty property = dType.getProperty(alias);
                selectedSourceEntity.getFldProperties().put(var, property);
            }

            // 遍历每一行，逐字段必录判断，遇到第一条不合法的数据即停止
            for (DynamicObject sourceRow : rows) {
                // 校验该单据字段必录项
                String validateMsg = fieldConditionMustInput(selectedSourceEntity, sourceRow);
                if (null != validateMsg) {
                    // The map key is the row's value under the property registered for variable
                    // "number".
                    validateResult.put(sourceRow.getString((IDataEntityProperty) selectedSourceEntity.getFldProperties().get("number")), validateMsg);
                    // Only the first failing row is recorded, so the map holds at most one entry.
                    break;
                }
            }

        }

        return validateResult;
    }

    /*
    **
    * description：字段必录项检验
    *
    */
    private String fieldConditionMustInput(SelectedSourceEntity selectedSourceEntity, DynamicObject sourceRow) {
        // Each condition handler is evaluated on the row. Only a true result makes its field
        // required; null or false skips it.
        for (Map.Entry<String, ConditionGetHandle> fieldConditionEntry : compiler.getFieldConditionMap().entrySet()) {
            String field = fieldConditionEntry.getKey();
            Object obj = fieldConditionEntry.getValue().GetVchFldValue(selectedSourceEntity.getFldProperties(), sourceRow, null);
            Boolean bool = (Boolean) obj;
            if ((bool != null) && (bool != false)) {
                DynamicProperty prop = selectedSourceEntity.getFldProperties().get(field);
                Object value = sourceRow.get(prop);
                // A field passes if its property type is Boolean, or if its value is non-null and
                // differs from what ObjectConverter.convert returns for null with that type and
                // nullability.
                if ((Boolean.class == prop.getPropertyType()) || !((value == null) || (value.equals(ObjectConverter.convert(null, prop.getPropertyType(), prop.isEnableNull()))))) {
                    continue;
                }
                // %1$s is the field key and %2$s is its entry in numberAndName; String.format
                // prints "null" if that entry is missing.
                return String.format(ResManager.loadKDString("字段%1$s和字段%2$s为必录字段，请检查必录的数据是否录入或录入的数据是否合法", "AiEventClassMustInputValidator_0", "fi-ai-opplugin", new Object[0]), field, numberAndName.get(field));
            }
        }
        return null;
    }

    private void compileSelectEntity(SelectedSourceEntity selectedSourceEntity) {
        List<String> selectFldStrings = new ArrayList<>(10);     //所有选择的字段的SQL语句组合
        // The alias number goes up after the primary key is added, so the first field alias is
        // "f1". For a key "id" and one field, the select list is "id,<fullPropName> f1".
        int fldIndex = 0;                                    //生成字段别名的序号

        //增加凭证模板使用了的字段
        EntityType mainEntityType = selectedSourceEntity.getEntityType();
        String pkPropName = mainEntityType.getPrimaryKey().getName();
        // The primary key is selected under its own name, with no alias, so it can be read by that
        // name.
        if (!selectedSourceEntity.getFldAlias().containsKey(pkPropName)) {
            selectedSourceEntity.getFldAlias().put(pkPropName, pkPropName);
            selectFldStrings.add(pkPropName);
            fldIndex++;
        }

        for (Map.Entry<String, IVariableMode> fldItem : compiler.getSelectedFields().entrySet()) {
            // Only SourceBillFieldMode variables map to source columns; other variable modes are
            // not selected.
            if (fldItem.getValue() instanceof SourceBillFieldMode) {
                selectedSourceEntity.getSelectedFields().put(fldItem.getKey(), (SourceBillFieldMode) fldItem.getValue());
            }
        }

        for (Map.Entry<String, SourceBillFieldMode> fldItem : selectedSourceEntity.getSelectedFields().entrySet()) {
            SourceBillFieldMode fldMode = fldItem.getValue();
            String var = fldMode.getVar();
            // A variable that already has an alias is skipped, so no column is selected twice.
            if (!selectedSourceEntity.getFldAlias().containsKey(var)) {
                String fldAlias = "f" + Integer.toString(fldIndex);
                String selectFldString = fldMode.getFullPropName() + " " + fldAlias;

                selectFldStrings.add(selectFldString);
                selectedSourceEntity.getFldAlias().put(var, fldAlias);
                fldIndex++;
            }
        }

        //选择字段
        String selectString = StringUtils.join(selectFldStrings.toArray(new Object[selectFldStrings.size()]), ",");
        selectedSourceEntity.setSelectString(selectString);
    }

}
