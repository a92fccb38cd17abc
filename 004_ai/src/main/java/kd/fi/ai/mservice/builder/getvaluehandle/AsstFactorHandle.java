/*
 * Every method passes straight through to SourceFieldGetHandle. Compiling, listing variables and
 * fetching a value all return exactly what the parent gives for propName. The constructor hands
 * defValue to the parent as it is.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * <p>
 * 因子主表取值
 * </p>
 */
public class AsstFactorHandle<T> extends SourceFieldGetHandle<T> {

    public AsstFactorHandle(ISingleTaskContext taskContext, String propName, T defValue) {
        // Nothing is added here: propName and defValue reach the parent unchanged.
        super(taskContext, propName, defValue);
    }

    /**
     * 编译模板科目表达式
     */
    @Override
    public void Compile() {
        super.Compile();
    }

    /**
     * 获取表达式变量列表
     *
     * @return 变量列表
     */
    @Override
    public List<IVariableMode> getVars() {
        return super.getVars();
    }

    /**
     * 获取科目值
     *
     * @param userProps 用户属性集合
     * @param srcEntity 凭证源对象数据行
     * @param rowData   其它数据行对象，如分录条件使用分录行对象；默认为null
     * @return 计算结果
     */
    @Override
    public T GetVchFldValue(Map<String, DynamicProperty> userProps, DynamicObject srcEntity, DynamicObject rowData) {
        // The row arguments pass through as given, so rowData may stay null here whenever the
        // parent accepts null.
        return super.GetVchFldValue(userProps, srcEntity, rowData);
    }


}
