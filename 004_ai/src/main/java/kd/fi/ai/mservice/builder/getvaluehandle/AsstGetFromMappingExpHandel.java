/*
 * Reads one accounting-dimension mapping factor through a formula. The constructor hands the
 * factor's source field key and a default of 0L to FormulaGetHandle. It then compiles the factor's
 * entity expression into a FormulaMode and builds a readable description. Fetching a value is left
 * entirely to the parent.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;

/**
 * <p>
 * 核算维度映射-取值表达式取值
 * </p>
 */
public class AsstGetFromMappingExpHandel extends FormulaGetHandle<Object> {
    private VchTplAsstDimFactorSource acctFactorMap;

    public AsstGetFromMappingExpHandel(ISingleTaskContext taskContext,
                                       VchTplAsstDimFactorSource acctFactorMap) {
        // The default passed up is the Long 0, not null.
        super(taskContext, acctFactorMap.getSourceFieldKey(), 0L);
        this.acctFactorMap = acctFactorMap;
        // The factor must be stored before this call, because compiling reads its entity
        // expression and its description.
        preAccMappingCompile();
    }

    /**
     * 编译模板科目表达式
     */
    public void accMappingCompile() {
        //编译表达式
        valueMode = new FormulaMode<>(taskContext, acctFactorMap.getEntityExp());
        // The description embeds the expression's display text, not the raw expression.
        description = String.format(ResManager.loadKDString("核算维度映射取值：取值表达式%s",
                "AsstGetFromMappingExpHandel_0", "fi-ai-mservice"), this.acctFactorMap.getEntityExpDesc());
    }

    @Override
    public Object GetVchFldValue(Map<String, DynamicProperty> userProps, DynamicObject srcEntity, DynamicObject rowData) {
        return super.GetVchFldValue(userProps, srcEntity, rowData);
    }

    private void preAccMappingCompile() {
        accMappingCompile();

    }

}
