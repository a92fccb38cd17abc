/*
 * Copies each voucher template's nonzero FBOOKTYPEID into T_AI_VCHBOOKTYPES as a separate row.
 * Inside a new transaction it reads id and book-type pairs from T_AI_VCHTEMPLATE and asks
 * queryData whether the target table already holds any row. Only when there is source data and the
 * target is empty does it insert one row per template with a generated FPKID. A failure marks the
 * transaction for rollback and returns the stack trace in a failed UpgradeResult.
 */
package kd.fi.ai.upgradeservice;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

/*
 *  将凭证模板中的账簿类型(FBOOKTYPEID)历史数据升级到 T_AI_VCHBOOKTYPES
 */
public class VchTemplateBooktypeUpgradeService implements IUpgradeService {
	private static final Log log = LogFactory.getLog("kd.fi.ai.upgradeservice.VchTemplateBooktypeUpgradeService");

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		try (TXHandle handle = TX.requiresNew()) {
			try {
				// ai库
				DBRoute aiRoute = DBRoute.of("ai");
				// 查询AI库查询数据
				String querySql = "SELECT A.FID ID, A.FBOOKTYPEID FBOOKTYPEID FROM T_AI_VCHTEMPLATE A where A.FBOOKTYPEID <>0";
				List<Map<String, Long>> queryResult = DB.query(aiRoute, querySql,
						new ResultSetHandler<List<Map<String, Long>>>() {
							@Override
							public List<Map<String, Long>> handle(ResultSet rs) throws Exception {
								List<Map<String, Long>> resultMap = new ArrayList<>(100);
								while (rs.next()) {
									// The columns are read by their aliases ID and FBOOKTYPEID.
									long fid = rs.getLong("id");
									long fbooktypeid = rs.getLong("fbooktypeid");
									Map<String, Long> map = new HashMap<>(2);
									map.put("id", fid);
									map.put("booktypeid", fbooktypeid);
									resultMap.add(map);
								}
								return resultMap;
							}
						});
				// Any existing row counts as already upgraded, so a table holding even one row
				// skips the whole insert.
				boolean isExsit = queryData(aiRoute);
				if (queryResult != null && !queryResult.isEmpty() && !isExsit) {
					List<Object[]> params = new ArrayList<>(queryResult.size());
					// 主键
					long[] ids = DB.genLongIds("T_AI_VCHBOOKTYPES", queryResult.size());
					int pkIndex = 0;
					for (int i = 0; i < queryResult.size(); i++) {
						Object[] objs = new Object[3];
						// pkIndex advances in step with i, giving each template its own generated
						// primary key.
						objs[0] = ids[pkIndex++];
						objs[1] = queryResult.get(i).get("id");
						objs[2] = queryResult.get(i).get("booktypeid");
						params.add(objs);
					}
					String sql = "INSERT INTO T_AI_VCHBOOKTYPES(FPKID,FID,FBASEDATAID) VALUES (?,?,?)";
					// 批量插入
					DB.executeBatch(aiRoute, sql, params);
				}
			} catch (Exception e) {
				result.setSuccess(false);
				log.info("更新凭证模板账簿类型历史数据失败");
				result.setErrorInfo("VchTemplateBooktypeUpgradeService_ERROR"
						+ ExceptionUtils.getExceptionStackTraceMessage(e));
				// The exception is not rethrown; the caller sees the failure only through the
				// result.
				handle.markRollback();
			}
		}

		return result;
	}

	// 判断是否已经升级过
	private Boolean queryData(DBRoute aiRoute) {
		String querySql = "SELECT A.FID ID FROM T_AI_VCHBOOKTYPES A";
		boolean exsit = DB.query(aiRoute, querySql, new ResultSetHandler<Boolean>() {
			@Override
			public Boolean handle(ResultSet rs) throws Exception {
				// rs.next() returns true as soon as one row exists, so the table is not read past
				// its first row.
				return rs.next();
			}
		});
		return exsit;
	}

}
