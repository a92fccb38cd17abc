/*
 * Supplies the data for the no-voucher report. It reads the organization, bill type, date range
 * and optional bill number conditions from the query filter. It then selects rows from the bill
 * type's _dapn table through that type's database route. The bill number conditions come from the
 * form's ai_dapbill filter grid, and toSql turns them into parameterized SQL.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class NoVoucherListPlugin extends AbstractReportListDataPlugin {

	public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
		return this.queryData(param);
	}

	public DataSet queryData(ReportQueryParam param) {
		// 获取查询条件
		Map<String, QFilter> filtermap = this.getQueryParam().getFilter().getCommFilter();
		// 从条件集合中获取条件
		QFilter temp = filtermap.get("ai_dapbill");
		DataSet dataSet = null;
		// 获取查询条件对象
		FilterInfo filterInfo = param.getFilter();

		// The org id is concatenated into the text as a number; all other filter values are bound
		// as parameters.
		long orgid = filterInfo.getLong("org");
		// 从动态对象中获取单据type
		String billType = ((DynamicObject) filterInfo.getValue("sourcebill")).getString("number");
		// 获取单据的元数据对象用于生成sql语句
		MainEntityType mEntityType = MetadataServiceHelper.getDataEntityType(billType);
		// 获取表名
		String table = mEntityType.getAlias();
		// 获取数据库路由
		DBRoute route = DBRoute.of(mEntityType.getDBRouteKey());
		
		// The table is the entity alias plus _dapn, for example alias t_x gives t_x_dapn.
		String querySql ="select fsourcebillid sourcebillid, fcreatetime createtime, fcreatorid createrid,fsourcebillno sourcebillno,fbilltype billtype from %s_dapn where forgid = "+orgid;
		querySql = String.format(querySql, table); 
		StringBuilder sBuilder = new StringBuilder(querySql);
		List<Object> params = new ArrayList<Object>();
		//添加单据编号过滤
		if (null != temp) {
			String billNoSql = toSql(temp, params);
			String billNoString = " and (" + billNoSql + ")";
			sBuilder.append(billNoString);
		}
		//添加日期过滤
		Date start = (Date)filterInfo.getValue("starttime");
		Date end =(Date)filterInfo.getValue("endtime");
		
		// Both date bounds are inclusive and are bound in the same order as their placeholders.
		String startString = " and fcreatetime >= ? and fcreatetime <= ?";
		sBuilder.append(startString);
		params.add(start);
		params.add(end);

		
		querySql = sBuilder.toString();
		dataSet = DB.queryDataSet("kd.fi.ai.formplugin.NoVoucherBillPlugin", route, querySql, params.toArray());
		// 增加单据类型名称列及组织名称列
		dataSet = dataSet.addField(
				"'" + ResManager.loadKDString(((DynamicObject) filterInfo.getValue("sourcebill")).getString("name"),
						"NoVoucherListPlugin_0", "fi-ai", new Object[0]) + "'",
				"billtypename").addField("'"
						+ ResManager.loadKDString(((DynamicObject) filterInfo.getValue("org")).getString("name"),
								"NoVoucherListPlugin_1", "fi-ai", new Object[0])
						+ "'",
						"orgname")
				.orderBy(new String[] { "createtime desc" });// 根据creattime直接降序排序
		return dataSet;
	}

	private String toSql(QFilter filter, List<Object> params) {
		// Renames billno to the fsourcebillno column and appends the operator. Collection values
		// become arrays so each element gets its own placeholder, and operators containing null
		// take no value.
		StringBuilder sql = new StringBuilder(filter.getProperty().replace("billno", "fsourcebillno")).append(' ').append(filter.getCP());
		Object value = filter.getValue() instanceof Collection ? ((Collection<?>) filter.getValue()).toArray() : filter.getValue();
		if (value instanceof Object[]) {
			sql.append(" (").append(String.join(",", Collections.nCopies(((Object[]) value).length, "?"))).append(')');
			params.addAll(Arrays.asList((Object[]) value));
		} else if (!filter.getCP().contains("null")) {
			sql.append(" ?");
			params.add(value);
		}
		// Each nested filter wraps what has been built so far in parentheses and joins its own
		// clause. For example, billno = A with a nested billno like B% gives (fsourcebillno = ?)
		// <op> (fsourcebillno like ?) with params [A, B%].
		for (QFilter nest : filter.getNests()) {
			sql.insert(0, '(').append(") ").append(nest.getJoinOp()).append(" (").append(toSql(nest, params)).append(')');
		}
		return sql.toString();
	}
}
