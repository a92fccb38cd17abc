/*
 * Compiles the source-bill fields needed to evaluate a voucher expiry date setting. The
 * constructor creates the date get-handler and runs the inherited compilation. It then turns the
 * selected source-bill fields into a select string with short aliases; DoParseFields adds the
 * handler's variables to the parsed fields. Given a row type whose properties carry those aliases,
 * buildSourceRowPropsDictory maps each variable to its property.
 */
package kd.fi.ai.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.compiler.AbstractCompiler;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.getvaluehandle.VchExpireDateGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.mservice.builder.helper.BuildHelper;

public class VchDateComplier extends AbstractCompiler {

    private VchExpireDateGetHandle dateGetHandler;
    private SelectedSourceEntity selectedSourceEntity;

    public VchDateComplier(ISingleTaskContext taskContext, VchExpireDate vchExpireDate) {
        super(taskContext);
        // The handler is set before Compolier() so that it exists for the DoParseFields override,
        // which reads its variables.
        dateGetHandler = new VchExpireDateGetHandle(taskContext, vchExpireDate);
        Compolier();
        // compileSelectEntity reads getSelectedFields() and needs the entity type to get the
        // primary key name. So it runs after Compolier() and after setEntityType.
        selectedSourceEntity = new SelectedSourceEntity();
        selectedSourceEntity.setEntityType(taskContext.getSrcEntityType());
        compileSelectEntity(selectedSourceEntity);
    }

    @Override
    protected void DoParseFields() {
        super.DoParseFields();
        // Appends the expiry-date handler's variables to the fields parsed by the base class.
        BuildHelper.AddVarsToFldList(selectedFields, dateGetHandler.getVars());
    }

    public SelectedSourceEntity getSelectedSourceEntity() {
        return selectedSourceEntity;
    }

    public VchExpireDateGetHandle getDateGetHandler() {
        return dateGetHandler;
    }

    /**
     * Expects dType to use the aliases produced by compileSelectEntity as property names. Each
     * variable is mapped to the property found under its alias. The entry key property is then
     * looked up the same way, through the alias stored for its name.
     */
    public void buildSourceRowPropsDictory(DynamicObjectType dType) {
        for (Map.Entry<String, String> fldAliasItem : selectedSourceEntity.getFldAlias().entrySet()) {
            String var = fldAliasItem.getKey();
            String alias = fldAliasItem.getValue();
            DynamicProperty property = dType.getProperty(alias);
            selectedSourceEntity.getFldProperties().put(var, property);
        }
        String entryPKPropName = selectedSourceEntity.getEntryPKPropName();
        String entryPKPropAlias = selectedSourceEntity.getFldAlias().get(entryPKPropName);
        DynamicProperty entryPKProp = dType.getProperty(entryPKPropAlias);
        selectedSourceEntity.setEntryPKProperty(entryPKProp);
    }

    private void compileSelectEntity(SelectedSourceEntity selectedSourceEntity) {

        // Only fields taken from the bill itself (SourceBillFieldMode) enter the select string;
        // other variable modes are left out.
        for (Map.Entry<String, IVariableMode> varItem : getSelectedFields().entrySet()) {
            if (varItem.getValue() instanceof SourceBillFieldMode) {
                selectedSourceEntity.getSelectedFields().put(varItem.getKey(), (SourceBillFieldMode)varItem.getValue());
            }
        }

        List<String> selectFldStrings = new ArrayList<>(10);
        int fldIndex = 0;

        EntityType mainEntityType = selectedSourceEntity.getEntityType();
        String pkPropName = mainEntityType.getPrimaryKey().getName();
        // The primary key is added under its own name as alias unless an alias for it already
        // exists. When it is added it takes index 0, so the generated aliases start at f1.
        if (!selectedSourceEntity.getFldAlias().containsKey(pkPropName)) {
            selectedSourceEntity.getFldAlias().put(pkPropName, pkPropName);
            selectFldStrings.add(pkPropName);
            fldIndex++;
        }

        for (Map.Entry<String, IVariableMode> fldItem : getSelectedFields().entrySet()) {
            if (fldItem.getValue() instanceof SourceBillFieldMode) {
                selectedSourceEntity.getSelectedFields()
                    .put(fldItem.getKey(), (SourceBillFieldMode)fldItem.getValue());
            }
        }

        for (Map.Entry<String, SourceBillFieldMode> fldItem : selectedSourceEntity.getSelectedFields().entrySet()) {

            SourceBillFieldMode fldMode = fldItem.getValue();

            String var = fldMode.getVar();
            // Variables that already have an alias, such as the primary key, are skipped and do
            // not consume an index.
            if (selectedSourceEntity.getFldAlias().containsKey(var)) {
                continue;
            }

            // Example: with the key id added first and variables for billno and org.name, the
            // select string becomes id,billno f1,org.name f2, assigned in the map's iteration
            // order. The alias map then holds id to id, plus each variable to f1 or f2.
            String fldAlias = "f" + Integer.toString(fldIndex);
            String selectFldString = fldMode.getFullPropName() + " " + fldAlias;
            selectFldStrings.add(selectFldString);

            selectedSourceEntity.getFldAlias().put(var, fldAlias);
            fldIndex++;
        }

        // The collected fields are joined with commas into one string, which is stored on the
        // entity through setSelectString.
        String selectString =
            StringUtils.join(selectFldStrings.toArray(new Object[selectFldStrings.size()]), ",");

        selectedSourceEntity.setSelectString(selectString);
    }
}
