/*
 * Adds an error to each event whose status is "2". Separately, it checks the event's preceding
 * events with AiEventValidatorUtil.checkPreEvent and reports the message that comes back when that
 * check fails. Both messages can appear for the same event.
 */
package kd.fi.ai.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.ai.event.validator.AiEventValidatorUtil;
import kd.fi.ai.event.validator.ValidatorResultData;

/**
 * AiEventBeinvalidValidator.java
 * 
 *         事件失效校验
 *
 */
public class AiEventBeinvalidValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = getDataEntities();

        for (ExtendedDataEntity entity : entities) {
            // A new set holding only this event's id is made each time, so the preceding-event
            // check runs once per event.
            Set<Object> ids = new HashSet<>();
            Long pk = entity.getDataEntity().getLong("id");
            String status = entity.getDataEntity().getString("status");
            ids.add(pk);
            if ("2".equals(status)) {
                this.addMessage(entity, ResManager.loadKDString("已失效的事件不能生成凭证。", "AiEventSaveValidator_6", "fi-ai-opplugin", new Object[0]),
                    ErrorLevel.Error);
            }
            // 校验前置事件
            ValidatorResultData retData = AiEventValidatorUtil.checkPreEvent(ids);
            
            if (!retData.isStatus()) {
                // The text returned by the util is passed to loadKDString as the message.
                this.addMessage(entity, ResManager.loadKDString(retData.getMessage(), "AiEventSaveValidator_6", "fi-ai-opplugin", new Object[0]),
                    ErrorLevel.Error);
            }

        }
    }
}
