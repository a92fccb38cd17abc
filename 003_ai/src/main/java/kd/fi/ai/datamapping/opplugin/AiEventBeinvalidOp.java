/*
 * Invalidate operation for events that adds one AiEventBeinvalidValidator and asks for the status
 * field to be loaded with every record.
 */
package kd.fi.ai.datamapping.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.ai.validate.AiEventBeinvalidValidator;

/**
 * 事件作废
 */
public class AiEventBeinvalidOp extends AbstractOperationServicePlugIn {
    /**
     * 添加校验器
     *
     * @param e 事件参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is appended to the list directly, without calling the inherited method.
        e.getValidators().add(new AiEventBeinvalidValidator());
    }

    /**
     * 准备表属性时事件
     *
     * @param e 事件参数
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("status");
    }
}
