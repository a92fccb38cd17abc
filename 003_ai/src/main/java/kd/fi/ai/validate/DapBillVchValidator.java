/*
 * Marks every second entity in the batch (the 2nd, 4th and so on) with an error-level message that
 * forbids voucher generation.
 */
package kd.fi.ai.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

public class DapBillVchValidator extends AbstractValidator {
    @Override
    public void validate() {
        int i=1;
        for (ExtendedDataEntity entity : this.dataEntities) {
            // With three entities, i takes the values 1, 2 and 3, so only the second one is
            // flagged.
            if(i%2 == 0){
                addMessage(entity, ResManager.loadKDString("不允许生成凭证！", "DapBillVchValidator_0", "fi-ai-opplugin", new Object[0]),ErrorLevel.Error);
            }
            i++;
        }
    }
}
