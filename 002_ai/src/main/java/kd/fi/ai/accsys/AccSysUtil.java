package kd.fi.ai.accsys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.enums.PermissonType;

/**
 * Reads the accounting system: the accounting organisations (members of the accounting view of the
 * organisation structure), their books (gl_accountbook) and what the current user may reach.
 */
public class AccSysUtil {

	private static final String ACCOUNTBOOK = "gl_accountbook";
	private static final String ORG_STRUCTURE = "bos_org_structure";
	/** Number of the organisation view that holds the accounting organisations. */
	private static final String ACCOUNTING_VIEW = "10";
	/** Account type of the main book type. */
	private static final String MAIN_BOOK = "1";
	private static final String BOOK_FIELDS = "bookstype.id bookstype,accounttable.id accounttable,curperiod.id curperiod,periodtype.id periodtype";

	/**
	 * The accounting organisations in which the current user holds the permission item on the entity;
	 * with onlyHasBook, only those that own an accounting book.
	 */
	public static List<Long> getAcctOrgPkList(String entityId, boolean onlyHasBook, PermissonType permType) {
		QFilter filter = new QFilter("view.number", "=", ACCOUNTING_VIEW);
		// The user id of the request context is parsed as a long, so a non-numeric id throws
		// NumberFormatException.
		HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(Long.parseLong(RequestContext.get().getUserId()),
				"ai", entityId, permType.getPermId());
		// With permission on all organisations no org filter is added, and every member of the
		// accounting view is returned.
		if (!perm.hasAllOrgPerm())
			filter.and(new QFilter("org", "in", perm.getHasPermOrgs()));
		// A LinkedHashSet keeps each organisation once, in the order of the structure query.
		Set<Long> orgIds = new LinkedHashSet<>();
		for (DynamicObject row : QueryServiceHelper.query(ORG_STRUCTURE, "org.id org", filter.toArray()))
			orgIds.add(row.getLong("org"));
		// The book query is skipped when there are no organisations, so it is never run with an
		// empty "in" list.
		if (onlyHasBook && !orgIds.isEmpty()) {
			Set<Long> withBook = new HashSet<>();
			for (DynamicObject row : QueryServiceHelper.query(ACCOUNTBOOK, "org.id org",
					new QFilter("org", "in", orgIds).toArray()))
				withBook.add(row.getLong("org"));
			// retainAll keeps the order of the structure query; the book query only decides
			// membership.
			orgIds.retainAll(withBook);
		}
		return new ArrayList<>(orgIds);
	}

	/**
	 * The organisations of getAcctOrgPkList as combo items: the name shown, the id as value.
	 */
	public static List<ComboItem> getAcctOrgComboItem(String entityId, boolean onlyHasBook, PermissonType permType) {
		List<Long> orgIds = getAcctOrgPkList(entityId, onlyHasBook, permType);
		List<ComboItem> items = new ArrayList<>(orgIds.size());
		// No organisations: the empty list is returned without querying bos_org.
		if (orgIds.isEmpty())
			return items;
		// Items come ordered by organisation number, not in the order of getAcctOrgPkList.
		for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", new QFilter("id", "in", orgIds).toArray(),
				"number"))
			items.add(new ComboItem(new LocaleString(org.getString("name")), org.getString("id")));
		return items;
	}

	/**
	 * The main book of the organisation: the one whose book type has account type "1"; null when it
	 * has none.
	 */
	public static AccountBookInfo getDefaultBookFromAccSys(long orgId) {
		return getBookFromAccSys(orgId, 0L);
	}

	/**
	 * The organisation's book of the given type, or its main book when the type is 0; null when
	 * there is none.
	 */
	public static AccountBookInfo getBookFromAccSys(long orgId, long bookTypeId) {
		QFilter filter = new QFilter("org", "=", orgId);
		// Book type 0 means the main book, so the filter is on the book type's account type
		// instead of its id.
		filter.and(bookTypeId == 0L ? new QFilter("bookstype.accounttype", "=", MAIN_BOOK)
				: new QFilter("bookstype", "=", bookTypeId));
		DynamicObject book = QueryServiceHelper.queryOne(ACCOUNTBOOK, BOOK_FIELDS, filter.toArray());
		if (book == null)
			return null;
		AccountBookInfo info = new AccountBookInfo();
		info.setBookTypeId(book.getLong("bookstype"));
		info.setAccountTableId(book.getLong("accounttable"));
		info.setCurPeriodId(book.getLong("curperiod"));
		info.setPeriodTypeId(book.getLong("periodtype"));
		return info;
	}

	/**
	 * The organisation view its books are kept in: the accounting view the organisation belongs to;
	 * 0 when it belongs to none.
	 */
	public static Long getMainViewByOrgAndBT(Long orgId, Long bookTypeId) {
		QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("view.number", "=", ACCOUNTING_VIEW));
		DynamicObject row = QueryServiceHelper.queryOne(ORG_STRUCTURE, "view.id view", filter.toArray());
		// 0 when the organisation is in no accounting view.
		return row == null ? 0L : row.getLong("view");
	}

	/**
	 * All superior organisations of the given ones in the view, nearest first; the given ones too
	 * when includeSelf is set.
	 */
	public static List<Long> getParentOrgId(Long viewId, Collection<Long> orgIds, boolean includeSelf) {
		// Walks up one level per query until no new superior turns up. For C under B under A,
		// given {C}: [B, A], or [C, B, A] with includeSelf.
		Set<Long> result = new LinkedHashSet<>();
		if (includeSelf)
			result.addAll(orgIds);
		Set<Long> level = new HashSet<>(orgIds);
		// The given organisations count as seen. So when one given organisation is a superior of
		// another given one, it is not added as a parent, and the walk never returns to it.
		Set<Long> seen = new HashSet<>(orgIds);
		while (!level.isEmpty()) {
			QFilter filter = new QFilter("view", "=", viewId).and(new QFilter("org", "in", level));
			Set<Long> parents = new HashSet<>();
			for (DynamicObject row : QueryServiceHelper.query(ORG_STRUCTURE, "parent.id parent", filter.toArray())) {
				long parent = row.getLong("parent");
				// Parent 0 means no superior, and the seen check keeps a cycle in the parent links
				// from looping forever.
				if (parent != 0L && seen.add(parent)) {
					parents.add(parent);
					result.add(parent);
				}
			}
			level = parents;
		}
		return new ArrayList<>(result);
	}

	/**
	 * The book types the current user may use in the organisations; null means no data permission
	 * limits them, which is so while no data permission rule is kept for book types.
	 */
	public static List<Long> getBookTypeDataPermission(List<Long> orgIds) {
		return null;
	}

	/**
	 * The accounting organisation to start with: the current organisation when it is among the given
	 * ones, otherwise the first; null when none are given.
	 */
	public static Long getDefaultAcctOrg(List<Long> orgIds) {
		if (orgIds == null || orgIds.isEmpty())
			return null;
		// The current organisation is boxed to Long so contains can match the Long values of the
		// list.
		long current = RequestContext.get().getOrgId();
		return orgIds.contains(current) ? Long.valueOf(current) : orgIds.get(0);
	}

	/**
	 * The account table the organisation's book of the type uses; 0 when it has no such book.
	 */
	public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {
		// bookTypeId 0 gives the main book's account table, as in getBookFromAccSys.
		AccountBookInfo book = getBookFromAccSys(orgId, bookTypeId);
		return book == null ? 0L : book.getAccountTableId();
	}
}
