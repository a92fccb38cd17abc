/*
 * Stops deletion of account mapping types that voucher templates use. It reads the fxml of every
 * ai_vchtemplate row, with no filter, once for the whole batch. Each fxml is deserialized into a
 * VCHTemplate, and the mapping id from each entry's account set in each business group is
 * collected. Any entity being deleted whose id is in that set gets an error. Templates with blank
 * fxml are skipped.
 */
package kd.fi.ai.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplDcBinder;
import kd.fi.ai.VchTplEntry;

/**
 * 检查科目映射类型删除时的凭证模板是否有使用此的
 *
 */
public class AccountMapTypeDeleteVaildator extends AbstractValidator{

	@Override
	public void validate() {
		VchTplDcBinder binder = new VchTplDcBinder();
		DcJsonSerializer toJsonSerializer = new DcJsonSerializer(binder);
		// The binder's locale is set before any template is deserialized.
		binder.setLCId("zh-CN");
		DynamicObjectCollection temps = QueryServiceHelper.query("ai_vchtemplate", "fxml", null);
		// 存在的科目映射类型
		Set<Long> mappings = new HashSet<Long>();
		for(DynamicObject temp : temps) {
			if(StringUtils.isBlank(temp.getString("fxml"))) {
				continue;
			}
			VCHTemplate vchTemplate = (VCHTemplate)toJsonSerializer.deserializeFromString(temp.getString("fxml"), null);
			// 遍历业务分组
			for(VchTplBizGroup group : vchTemplate.getBizGroups()) {
				// 遍历分录
				for(VchTplEntry entry : group.getVchEntrys()) {
					// 科目映射类型id
					mappings.add(entry.getAcctsSet().getMappingid());
				}
			}
		}
		// 遍历当前单据
		for(ExtendedDataEntity dataEntity : dataEntities) {
			// The entity's id is looked up as a Long in the set of collected mapping ids.
			if(mappings.contains(dataEntity.getDataEntity().getLong("id"))) {
				addErrorMessage(dataEntity, ResManager.loadKDString("数据被凭证模板引用，不能删除。",
                           "AccountMapTypeDeleteVaildator_0",
                           "fi-ai-opplugin", new Object[0]));
			}
		}
	}
}
