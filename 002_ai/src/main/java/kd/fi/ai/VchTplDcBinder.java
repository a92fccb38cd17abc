/*
 * Resolves type names read from a voucher template's serialized form into platform entity types
 * and passes each accepted name on to the parent binder.
 */
package kd.fi.ai;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.KDBizException;

/**
 * 凭证模板（fxml）反序列化用的类型绑定：无类型名时为 VCHTemplate，类型名只接受 kd.fi.ai 下的类（可不带包名）
 */
public class VchTplDcBinder extends DynamicObjectSerializationBinder {

	private String lcId;// 读取的语言；模板 JSON 含各语言文本，读取时不按语言取舍

	/**
	 * Only stores the value; bindToType does not read it.
	 */
	public void setLCId(String lcId) {
		this.lcId = lcId;
	}

	@Override
	public IDataEntityType bindToType(String typeName) {
		if (typeName == null) {
			return OrmUtils.getDataEntityType(VCHTemplate.class);
		}
		if (typeName.indexOf('.') < 0) {
			// 类型名不带包名（如升级服务写入的 "VchExpireDate"）时为 kd.fi.ai 下的类
			typeName = "kd.fi.ai." + typeName;
		}
		// Always reached with a qualified name. A dotted name outside the package, such as
		// "java.util.HashMap", is rejected with a localized message quoting it, and the parent
		// binder is never asked.
		if (!typeName.startsWith("kd.fi.ai.")) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("凭证模板中不能有类型<%s>", "VchTplDcBinder_0", "fi-ai-common", new Object[0]),
					typeName));
		}
		return super.bindToType(typeName);
	}
}
