// Stand-in for the platform's bill operations nogenvoucher and backnogenvoucher: a bill is put into its no-voucher table (<table>_dapn), or taken out of it.
package kd.bos.ext.fi.ai.operation;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.service.operation.EntityOperateService;

public class NoGenVoucherOperateService extends EntityOperateService {
	private String billType;
	private boolean back;

	@Override
	public OperationResult invoke(String entityId, Map<String, Object> operation, DynamicObject[] dataEntities, OperateOption option) {
		billType = entityId;
		back = "backnogenvoucher".equals(operation.get("type"));
		DapBuildVoucherCommonUtil.createDapTableToBill(billType);
		return super.invoke(entityId, operation, dataEntities, option);
	}

	@Override
	protected void executeOperate(DynamicObject[] dataEntities) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(billType);
		DBRoute route = DBRoute.of(DapBuildVoucherCommonUtil.getDBRouteKey(billType));
		String table = DapBuildVoucherCommonUtil.getBlackTableName(billType);
		for (DynamicObject bill : dataEntities) {
			DB.update(route, "delete from " + table + " where fsourcebillid = ?", new Object[] { bill.getPkValue() });
			if (back)
				continue;
			DynamicObject org = type.getMainOrg() == null ? null : bill.getDynamicObject(type.getMainOrg());
			String billNo = type instanceof BillEntityType ? bill.getString(((BillEntityType) type).getBillNo()) : null;
			DB.update(route, "insert into " + table + " (fsourcebillid, forgid, fbilltype, fsourcebillno, fcreatetime, fcreatorid) values (?, ?, ?, ?, ?, ?)",
					new Object[] { bill.getPkValue(), org == null ? 0L : org.getPkValue(), billType, billNo, new Date(),
							Long.valueOf(RequestContext.get().getUserId()) });
		}
	}
}
