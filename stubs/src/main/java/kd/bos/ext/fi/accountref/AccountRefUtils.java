// Stand-in for the platform class kd.bos.ext.fi.accountref.AccountRefUtils: the version of an account valid in a period: the account of the same masterid in the book's account table whose validity (startdate to enddate) covers the period's end.
package kd.bos.ext.fi.accountref;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountRefUtils {

	/** The account version for the period; the given account when no other version applies. */
	public static DynamicObject getCurAccountForDap(AccountVersionReplaceParam param) {
		long tableId = param.getAccountTableId();
		if (tableId == 0L) {
			DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "accounttable.id table",
					new QFilter("org", "=", param.getOrgId()).and(new QFilter("bookstype", "=", param.getBookTypeId())).toArray());
			tableId = book == null ? param.getAccount().getLong("accounttable.id") : book.getLong("table");
		}
		Date date = param.getPeriod().getDate("enddate");
		QFilter filter = new QFilter("masterid", "=", param.getMasterId()).and(new QFilter("accounttable", "=", tableId))
				.and(new QFilter("startdate", "<=", date)).and(new QFilter("enddate", ">", date));
		DynamicObject version = QueryServiceHelper.queryOne("bd_accountview", "id", filter.toArray());
		if (version == null || version.getLong("id") == param.getAccount().getLong("id"))
			return param.getAccount();
		return BusinessDataServiceHelper.loadSingle(version.get("id"), "bd_accountview");
	}
}
