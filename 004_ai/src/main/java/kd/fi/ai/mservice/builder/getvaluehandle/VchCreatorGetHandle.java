/*
 * Resolves the voucher creator as a Long id from a template setting, either a fixed id or a
 * formula over source-row fields. The constructor stores the setting and then compiles, so the
 * value mode and description exist before any row is evaluated. GetVchFldValue runs the compiled
 * mode for each row and turns any non-Long result into 0 plus a warning on that row.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.VchTplCreator;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 凭证制单人属性值取值
 */
public class VchCreatorGetHandle extends AbstractGetValueHandle<Long> {

    //region Variables
    private VchTplCreator vchTplCreator;

    /**
     * Null when the source type is neither "fix" nor "bill" with a field expression; getVars then
     * returns null.
     */
    protected IGetValueMode<Long> valueMode;
    //endregion

    //region Constructor

    public VchCreatorGetHandle(ISingleTaskContext taskContext, VchTplCreator vchTplCreator) {
        super(taskContext);
        // Must be set before compiling, since Compile reads this template setting.
        this.vchTplCreator = vchTplCreator;
        this.preCompile();
    }

    //endregion

    //region Properties
    @Override
    public List<IVariableMode> getVars() {
        return valueMode == null ? null : valueMode.getVars();
    }
    //endregion

    //region Methods

    @Override
    public void Compile() {
        /*
         * 制单人（取值类型为固定值）
         * 制单人（取值类型为源单属性值）
         */
        if ("fix".equalsIgnoreCase(vchTplCreator.getSourcetype())) {
            this.valueMode = new ConstMode<>(vchTplCreator.getConstid());
            this.description = getFixStr();
        } else if ("bill".equalsIgnoreCase(vchTplCreator.getSourcetype()) && vchTplCreator.getFieldExp() != null){

            // The formula comes from the field expression's text, and the description appends the
            // template's own description to the mapping label.
            this.valueMode =
                    new FormulaMode<>(this.taskContext, vchTplCreator.getFieldExp().getExpression());

            this.description = getMappingStr() + vchTplCreator.getDescription();
        }
    }

    private String getMappingStr() {
        return ResManager.loadKDString("制单人源单属性值：", "VchCreatorGetHandle_0",
                "fi-ai-mservice", new Object[]{});
    }

    private String getFixStr() {
        return ResManager.loadKDString("制单人取固定值", "VchCreatorGetHandle_1",
                "fi-ai-mservice", new Object[]{});
    }

    @Override
    public Long GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        Long result;
        Object value = this.valueMode.GetValue(fldProperties, sourceRow, extRow);
        // Only a Long result is accepted: a formula that yields a person number or name, such as
        // the String "1001", falls to the else branch, returns 0 and logs a warning against the
        // source row's id.
        if (value instanceof Long) {
            result = Long.parseLong(value.toString());
        } else {
            result = 0L;
            String msg = ResManager.loadKDString("制单人请选择人员的id，暂无法支持工号和姓名取值，请根据要求修改凭证模板。",
                    "VchCreatorGetHandle_2", "fi-ai-mservice", new Object[] {});
            this.writeReportDetail(sourceRow.getLong("id"),
                    VoucherCheckItem.Other,
                    VoucherErrLevel.Warning,
                    msg);
        }
        return result;
    }

    //endregion

    //region Private

    private void preCompile() {
        this.Compile();
    }

    /**
     * Lets callers inspect the compiled formula; returns null when the creator is a fixed id or
     * nothing was compiled.
     */
    public FormulaMode<Long> getFormulaMode() {
        if (valueMode instanceof FormulaMode) {
            return (FormulaMode<Long>) valueMode;
        }
        return null;
    }

    //endregion
}
