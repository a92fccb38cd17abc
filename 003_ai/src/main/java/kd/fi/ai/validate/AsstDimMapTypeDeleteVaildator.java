/*
 * Blocks deletion of assistant-dimension mapping records that a voucher template still refers to.
 * The fxml column of every ai_vchtemplate row is read, and each non-blank value is deserialized
 * into a VCHTemplate. The mapping IDs are then collected from both the assistant and
 * main-assistant item maps of every entry in every business group. Any entity being deleted whose
 * id is in that set gets an error.
 */
package kd.fi.ai.validate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplDcBinder;
import kd.fi.ai.VchTplEntry;

/**
 * AssDimMap数据删除校验
 */
public class AsstDimMapTypeDeleteVaildator extends AbstractValidator {
    @Override
    public void validate() {
        VchTplDcBinder binder = new VchTplDcBinder();
        DcJsonSerializer toJsonSerializer = new DcJsonSerializer(binder);
        binder.setLCId("zh-CN");

        // 收集所有凭证模板中引用的映射ID
        DynamicObjectCollection temps = QueryServiceHelper.query("ai_vchtemplate","fxml",null);
        Set<Long> mappings = new HashSet<>();
        for(DynamicObject temp:temps){
            // A template with blank fxml has nothing to deserialize and cannot reference any
            // mapping, so it is skipped.
            if(StringUtils.isBlank(temp.getString("fxml")))continue;
            VCHTemplate vchTemplate = (VCHTemplate) toJsonSerializer.deserializeFromString(temp.getString("fxml"), null);
            for(VchTplBizGroup group:vchTemplate.getBizGroups()){
                for(VchTplEntry entry:group.getVchEntrys()){
                    List<AbstractVchTplItemMap> itemMapList = entry.getAsst().getItemClassMaps();
                    for(AbstractVchTplItemMap itemMap:itemMapList){
                        mappings.add(itemMap.getAsstDimMapID());
                    }
                    List<AbstractVchTplItemMap> mainItemMapList = entry.getMainAsst().getItemClassMaps();
                    for(AbstractVchTplItemMap itemMap:mainItemMapList){
                        mappings.add(itemMap.getAsstDimMapID());
                    }
                }
            }
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // A match on either the assistant or the main-assistant map is enough to reject the
            // deletion.
            if(mappings.contains(dataEntity.getDataEntity().getLong("id"))){
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("数据被凭证模板引用，不能删除。", "AsstDimMapTypeDeleteVaildator_0",
                                "fi-ai-opplugin", new Object[0]));
            }
        }
    }
}
