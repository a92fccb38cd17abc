/*
 * Checks voucher change-field rules on save, limited to base data visible to the rule's create
 * org. A rule with no applyapp entries applies to all apps, and it is rejected when another such
 * rule already exists. A rule that lists bills is rejected when another rule already lists any of
 * the same bills. Both errors can be added to the same entity.
 */
package kd.fi.ai.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class VchChangeFieldSaveVaildator extends AbstractValidator {
    @Override
    public void validate() {

        for(ExtendedDataEntity dataEntity : dataEntities ){

            DynamicObjectCollection appList = dataEntity.getDataEntity().getDynamicObjectCollection("applyapp");
            DynamicObjectCollection billList = dataEntity.getDataEntity().getDynamicObjectCollection("applybill");
            // 判断是否不能重复创建应用所有领域的规则
            QFilter appQF = new QFilter("applyapp.pkid","is null",null);
            // This excludes the record being saved, so editing an existing rule does not collide
            // with itself.
            QFilter idQF = new QFilter("id","!=",dataEntity.getBillPkId());
            // This limits the match to rules that the create org of the current entity can see for
            // this validator's entity.
            QFilter userIdQF = BaseDataServiceHelper.getBaseDataFilter(entityKey,dataEntity.getDataEntity().getLong("createorg.id"));
            DynamicObjectCollection appinfo = QueryServiceHelper.query("ai_vchchangefield","id,applyapp.fbasedataid",new QFilter[]{appQF,idQF,userIdQF});
            // The stored rules are queried for every entity, but the error is raised only when the
            // current rule itself has an empty applyapp.
            if(appList.isEmpty() && !appinfo.isEmpty()){
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("不能重复创建适用所有领域的规则", "VchChangeFieldSaveVaildator_0", "fi-ai-opplugin", new Object[0]));
            }
            // 判断是否不能重复创建适用相同单据的规则
            if(!billList.isEmpty()){
                Set<String> billid = new HashSet<>();
                for(DynamicObject bill : billList){
                    billid.add(bill.getString("fbasedataid_id"));
                }
                // 判断相同单据是否保存过
                if(QueryServiceHelper.exists("ai_vchchangefield",new QFilter[]{new QFilter("applybill.fbasedataid","in",billid),idQF,userIdQF})){
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("不能重复创建适用相同单据的规则", "VchChangeFieldSaveVaildator_1", "fi-ai-opplugin", new Object[0]));

                }
            }
        }
    }
}
