/*
 * Extends the template event args with a source bill scenario type and a flag, both of which a
 * handler can change during initialization.
 */
package kd.fi.ai.builder.plugin.events;

import kd.fi.ai.builder.SourceBillCyType;

/**
 * 初始化区分业务场景/会计政策事件参数
 *
 */
public class InitBillInfoEventArgs extends SingleTplEventArgs{
    // 可选业务场景
    private SourceBillCyType billCyType = SourceBillCyType.UnKnown;

    // 是否启动核算辅助数量参与运算的功能
    private boolean hsCalculate = false;

    public SourceBillCyType getBillCyType() {
        return billCyType;
    }

    public void setBillCyType(SourceBillCyType billCyType) {
        this.billCyType = billCyType;
    }

    public boolean isHsCalculate() {
        return hsCalculate;
    }

    public void setHsCalculate(boolean hsCalculate) {
        this.hsCalculate = hsCalculate;
    }

}
