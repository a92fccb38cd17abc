/*
 * Save plugin for the bill configuration form that, once the save transaction ends, clears the
 * cached configuration of the business entity referenced by each saved record.
 */
package kd.fi.ai.dap.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.ai.dap.DapCache;

/**
 *  单据配置 表单的保存插件
 *
 */
public class DapConfigsSaveOp extends AbstractOperationServicePlugIn {

	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> keys = e.getFieldKeys();
		// Asks for billentity.id to be loaded with each record so endOperationTransaction can read
		// the entity key directly.
		keys.add("billentity.id");
	}

	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] tps = e.getDataEntities();
		for (DynamicObject tp : tps) {
			// Records that share an entity key clear the same cache entry more than once, which
			// has no further effect.
			String entityKey = tp.getString("billentity.id");
			// 清除对应业务实体下面的单据缓存
			DapCache.clearDapConfigCacheByEntity(entityKey);
		}
	}
}
