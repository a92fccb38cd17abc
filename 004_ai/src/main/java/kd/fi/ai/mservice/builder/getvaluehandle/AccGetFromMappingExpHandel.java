/*
 * Evaluates an account mapping's value expression as a formula. The constructor hands the
 * mapping's source field key and a default of 0L to the parent and then compiles at once.
 * Compiling replaces the parent's value mode with a FormulaMode built from the mapping's
 * expression entity and sets a localized description from the expression description, and
 * evaluation is passed unchanged to the parent.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.VchTplAcctFactorMap;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;

public class AccGetFromMappingExpHandel extends FormulaGetHandle<Object> {
    private VchTplAcctFactorMap acctFactorMap;
    /**
     * 从映射取表达式
     */
    public AccGetFromMappingExpHandel(ISingleTaskContext taskContext, VchTplAcctFactorMap acctFactorMap) {
        super(taskContext, acctFactorMap.getSourceFieldKey(), 0L);
        this.acctFactorMap = acctFactorMap;
        // Must follow the field assignment above, because accMappingCompile reads acctFactorMap.
        preAccMappingCompile();
    }

    public void accMappingCompile() {
        valueMode = new FormulaMode<>(taskContext, acctFactorMap.getExpvalentity());
        this.description = String.format(ResManager.loadKDString("科目映射取值：取值表达式%s", "AccGetFromMappingExpHandel_0", "fi-ai-mservice", new Object[0]), acctFactorMap.getExpdescentity());
    }

    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        return super.GetVchFldValue(fldProperties, sourceRow, extRow);
    }

    // 预编译
    private void preAccMappingCompile() {
        accMappingCompile();
    }
}
