/*
 * Adds a save validator for event classes that needs at least one row in fieldentryentity. Every
 * field row whose fieldtype is "entry" must also have a non-empty nested entryentity. Errors build
 * up without stopping early, so one event class can get several messages.
 */
package kd.fi.ai.eventclass;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * AiEventClassSaveOp.java
 *
 *         事件分类保存
 */
public class AiEventClassSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The event-class check is added after the validators that the base implementation
        // registers.
        e.addValidator(new EventClassSaveValidator());
    }

    // 事件数据结构保存校验器
    private static class EventClassSaveValidator extends AbstractValidator {
        @Override
        public void validate() {
            Arrays.stream(this.dataEntities).forEach(entity -> {
                // An empty field collection gets its error here, and the loop below then has
                // nothing to check.
                if (entity.getDataEntity().getDynamicObjectCollection("fieldentryentity").isEmpty()) {
                    this.addErrorMessage(entity, ResManager.loadKDString("分录不能为空，请填写后重新保存。",
                        "AiEventClassSaveOp_1", "fi-ai-opplugin", new Object[0]));
                }

                for (DynamicObject dyo : entity.getDataEntity()
                        .getDynamicObjectCollection("fieldentryentity")) {
                    // 如果字段类型选择了分录
                    if ("entry".equals(dyo.getString("fieldtype"))) {
                        // 判断是否填写了事件分录结构
                        DynamicObjectCollection entry = dyo.getDynamicObjectCollection("entryentity");
                        // A null or empty nested collection falls through to the error. Each field
                        // row that breaks the rule adds its own message.
                        if (null != entry && !entry.isEmpty()) {
                            continue;
                        }
                        this.addErrorMessage(entity, ResManager.loadKDString(
                            "“事件数据结构”存在字段类型为分录，但未填写“事件数据分录结构”，请填写后重新保存。", "AiEventClassSaveOp_0",
                            "fi-ai-opplugin", new Object[0]));
                    }
                }
            });
        }

    }
}
