/*
 * Computes an entry amount as a BigDecimal. Compile picks a constant zero marked autoCal when the
 * formula is blank or equals "@autoCal" in any letter case, and a FormulaMode that evaluates the
 * formula otherwise; each branch sets a localized description. Evaluation converts whatever the
 * parent returns to a BigDecimal and falls back to zero.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

public class AmountGetHandle extends FormulaGetHandle<BigDecimal> {
    private boolean autoCal;

    /**
     * 取金额
     */
    public AmountGetHandle(ISingleTaskContext taskContext, String formula) {
        super(taskContext, formula, new BigDecimal(Integer.toString(0)));
    }

    public boolean isAutoCal() {
        return autoCal;
    }

    /**
     * 编译
     */

    public void Compile() {
        // The match ignores case, so "@AUTOCAL" also selects this branch; evaluation then returns
        // zero and isAutoCal reports true.
        if (StringUtils.isBlank(this.formula) || "@autoCal".equalsIgnoreCase(formula)) {
            valueMode = new ConstMode<>(new BigDecimal(0));
            autoCal = true;
            description = ResManager.loadKDString("自动计算", "AmountGetHandle_0", "fi-ai-mservice", new Object[0]);
        } else {
            valueMode = new FormulaMode<>(taskContext, this.formula);
            description = String.format(ResManager.loadKDString("取计算公式的值：%s", "AmountGetHandle_1", "fi-ai-mservice", new Object[0]), this.formula);
        }


    }

    public java.util.List<IVariableMode> getVars() {
        return super.getVars();
    }

    public BigDecimal GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject factorData) {
        // Conversion rules: null gives 0, and a BigDecimal is returned as is. Any other value is
        // parsed from its toString, so Integer 12 gives 12 and Double 1.5 gives 1.5, while text
        // such as "abc" throws NumberFormatException, which is caught and gives 0.
        Object o = super.GetVchFldValue(fldProperties, sourceRow, factorData);
        if (o == null) {
            return BigDecimal.ZERO;
        }
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        try {
            return new BigDecimal(o.toString());
        } catch (NumberFormatException ex) {
        }

        return BigDecimal.ZERO;
    }
}
