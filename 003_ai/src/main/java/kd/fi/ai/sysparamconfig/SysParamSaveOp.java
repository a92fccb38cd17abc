/*
 * Keeps the SysParamConfig cache in line with saved ai_sysparam records, and checks them with
 * SysParamSaveValidator. Before the transaction, the key stored in the database for each existing
 * record is removed from the cache, so a changed key leaves no old entry. When the transaction
 * ends, each record's current key and value are put into the cache. Records with a blank key are
 * not cached.
 */
package kd.fi.ai.sysparamconfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.ai.validate.SysParamSaveValidator;

public class SysParamSaveOp extends AbstractOperationServicePlugIn{

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new SysParamSaveValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// This runs before the save, so the query below still returns the key stored before the
		// edit.
		DynamicObject[] dataEntities = e.getDataEntities();
		for(DynamicObject dataEntity : dataEntities) {
			clearCache(dataEntity);
		}
	}

	private void clearCache(DynamicObject dataEntity) {
		// A new record has a null or zero id, so it has no old key to remove.
		Long id = (Long)dataEntity.getPkValue();
		// 修改
		if(null != id && 0 != id) {
			// 获取旧值， 删除缓存的key
			QFilter idQFilter = new QFilter("id", "=", id);
			DynamicObject old = QueryServiceHelper.queryOne("ai_sysparam", "id,key", new QFilter[] {idQFilter});
			if(null != old) {
				String oldKey = old.getString("key");
				if(null != oldKey) {
					SysParamConfig.remove(oldKey);
				}
			}
		}
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for(DynamicObject dataEntity : dataEntities) {
			// The value is put even when it is null; only a blank key is skipped.
			String key = dataEntity.getString("key");
			String value = dataEntity.getString("value");
			if(StringUtils.isNotBlank(key)) {
				SysParamConfig.put(key, value);
			}
		}
	}
}
