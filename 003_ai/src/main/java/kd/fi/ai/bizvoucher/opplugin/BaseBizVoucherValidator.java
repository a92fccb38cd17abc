/*
 * Runs a two-stage check on each record of an operation. Subclasses write header errors into one
 * buffer in baseValidate and entry errors into another in entryValidate, and validateHandle turns
 * any text gathered into a single Error-level message on that record. Entry checks run only if the
 * header check left its buffer empty. init must run before validate, because it creates both
 * buffers, and they are cleared after every record so text never carries over to the next one.
 */
package kd.fi.ai.bizvoucher.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

public abstract class BaseBizVoucherValidator extends AbstractValidator {

    /**
     * Holds header messages; after the entry stage it also receives the entry text, so it becomes
     * the final message.
     */
    private StringBuffer bizMsgBuilder;
    private StringBuffer entryMsg;

    @Override
    public void init() {
        bizMsgBuilder = new StringBuffer();
        entryMsg = new StringBuffer();
    }

    StringBuffer getErrorMsg() {
        return bizMsgBuilder;
    }

    StringBuffer getEntryMsg() {
        return entryMsg;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // 单据头和分录校验处理
            validateHandle(dataEntity);
            bizMsgBuilder.setLength(0);
            entryMsg.setLength(0);
        }
    }

    /**
     * 校验处理逻辑：
     * 1、先进行单据头校验，不通过时提示错误信息，跳过该单据的后续校验
     * 2、单据头校验通过后，进行分录校验，分录不通过时提示错误信息，跳过该单据的后续校验
     */
    void validateHandle(ExtendedDataEntity dataEntity) {
        // 单据头校验
        baseValidate(dataEntity.getDataEntity());
        // 单据头不通过则提示错误信息，不进行该单据的后续校验
        if (bizMsgBuilder.length() > 0) {
            addMessage(dataEntity, bizMsgBuilder.toString(), ErrorLevel.Error);
            return;
        }
        // 单据头校验通过，进行分录校验
        entryValidate(dataEntity);

        // 单据头和分录合并，不通过则提示错误信息，不进行该单据的后续校验
        if (bizMsgBuilder.append(entryMsg).length() > 0) {
            addMessage(dataEntity, bizMsgBuilder.toString(), ErrorLevel.Error);
            return;
        }
    }

    /**
     * 单据头校验
     *
     * @param dataObject 当前数据
     */
    protected abstract void baseValidate(DynamicObject dataObject);

    /**
     * 单据体校验
     *
     * @param dataEntity 当前数据
     */
    public abstract void entryValidate(ExtendedDataEntity dataEntity);
}
