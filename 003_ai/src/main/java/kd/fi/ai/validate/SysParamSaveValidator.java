/*
 * Checks system parameters before saving. For each entity, the key and value must both be
 * non-blank, and no other ai_sysparam record may already use the same key. Each entity gets at
 * most one error, because the checks stop at the first failure.
 */
package kd.fi.ai.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 系统参数保存校验
 */
public class SysParamSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            String key = (String)dataEntity.getValue("key");
            String value = (String)dataEntity.getValue("value");
            if(StringUtils.isBlank(key)){
                addErrorMessage(dataEntity,ResManager.loadKDString("key不能为空。",
                        "SysParamSaveValidator_0", "fi-ai-opplugin", new Object[0]));
                continue;
            }
            if(StringUtils.isBlank(value)){
                addErrorMessage(dataEntity,ResManager.loadKDString("value不能为空。",
                        "SysParamSaveValidator_1", "fi-ai-opplugin", new Object[0]));
                continue;
            }
            //校验key是否存在
            boolean exists = isKeyExists((Long)dataEntity.getBillPkId(),key);
            if(exists){
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("key：[%s]已存在。",
                        "SysParamSaveValidator_2", "fi-ai-opplugin", new Object[0]),key));
                continue;
            }
        }
    }
    //校验key是否存在，true存在 false不存在
    private boolean isKeyExists(Long id,String key){
        // A non-null, non-zero id means the record is already stored, so it is left out and
        // re-saving it with its own key passes. For a new record with id 0, any row holding the
        // key counts as a duplicate.
        QFilter qFilter = new QFilter("key","=",key);
        if(null != id && 0L != id){
            qFilter.and(new QFilter("id","!=",id));
        }
        return QueryServiceHelper.exists("ai_sysparam",qFilter.toArray());
    }
}
