/*
 * Save plugin for voucher templates that works once the save transaction ends. For each saved
 * template it drops the cached template and fetches it again with the saved fxml. It then applies
 * that template's business fields to the config cache of its source bill entity and writes the
 * config back under the same key.
 */
package kd.fi.ai.dap.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapConfig;

/**
 * 模板配置的保存插件，清除模板缓存，初始化缓存
 *
 *
 *
 */
public class VchTemplateSaveOp extends AbstractOperationServicePlugIn {

	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> keys = e.getFieldKeys();
		// fsourcebill.id is the entity key used below to read and write the config cache.
		keys.add("fsourcebill");
		keys.add("fsourcebill.id");
	}

	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] tps = e.getDataEntities();
		for (DynamicObject tp : tps) {

			// The old entry is removed first, and only then is the template fetched again with the
			// new fxml.
			DapCache.clearTemplateCache(tp.getLong("id"));
			VCHTemplate template = DapCache.getTemplate(tp.getLong("id"), tp.getString("fxml"));
			String entityKey = tp.getString("fsourcebill.id");
			DapConfig cfg = DapCache.getDapConfigCache(entityKey);
			DapCache.loadingBizField(template, cfg);
			DapCache.updateDapConfigCache(entityKey, cfg);
		}
	}
}
