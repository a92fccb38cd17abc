/*
 * Resolves which accounting books a bill posts to. getSingleBillAcctBook reads each org field of
 * the bill, either from the header or, when written as entry.field, from every entry row.
 * getBookAndAddMap pairs each org id with the bill's book or book-type values, and
 * addOrgBookTypeMap turns each pair into AcctBook entries. On a cache miss it queries the app's
 * book entity and the GL account-book tables. The two caches are supplied by the caller, so
 * lookups persist across bills, while the result is rebuilt for every bill.
 */
package kd.fi.ai.dap;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AcctBook;
import kd.fi.ai.AppBookConfig;
import kd.fi.ai.BizBook;
import kd.fi.ai.util.DapUtil;

public class  DapBookHelper {
	/**
	 * Keyed by BizBook.toString(); null and empty sets are stored too, so a failed lookup is not
	 * repeated for the same key.
	 */
	private Map<String, Set<AcctBook>> bizBook2AcctBookCache;
	/**
	 * Maps an org id to the account org ids from DapUtil.getAcctOrgIncludeSelf; used only when a
	 * bill carries neither a book nor a book type.
	 */
	private Map<Long, Set<Long>> acctOrgCache;
	private BilBookResult result;
	public DapBookHelper(Map<String, Set<AcctBook>> bizBook2AcctBookCache, Map<Long, Set<Long>> acctOrgCache) {
		this.bizBook2AcctBookCache = bizBook2AcctBookCache;
		this.acctOrgCache = acctOrgCache;
		this.result = new BilBookResult();
	}
	
	/**
	 * An org field such as "entry.org" is read from every row of the collection named before the
	 * dot, so three entry rows give three lookups.
	 */
	public BilBookResult getSingleBillAcctBook(String billTypeKey, List<String> orgPropNames, String bookPropName, String bookTypePropName,
			DynamicObject bill) {
		this.result = new BilBookResult();
		for(String orgPropName: orgPropNames) {
			if (orgPropName.contains(".")) {
				String entryName = orgPropName.substring(0, orgPropName.indexOf("."));
				DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryName);
				for (DynamicObject entry : entries) {
					Long orgid = entry.getLong(orgPropName.substring(orgPropName.indexOf(".") + 1) + ".id");
					getBookAndAddMap(billTypeKey, bookPropName, bookTypePropName, bill, orgid,orgPropName);			
				}
			} else {
				Long orgid = bill.getLong(orgPropName + ".id");
				getBookAndAddMap(billTypeKey, bookPropName, bookTypePropName, bill, orgid,orgPropName);
			}
		}
		// Books with id 0 are placeholders made per account org; with one real book and one
		// placeholder, only the real book is returned, while a result holding only placeholders
		// keeps them.
		Set<AcctBook> acctBooks = result.getAcctBooks();
		boolean realBook = false;
		Set<AcctBook> fakeBook = new HashSet<>();
		for (AcctBook ab : acctBooks) {
			if (ab.getBookID() != 0)
				realBook = true;
			else
				fakeBook.add(ab);
		}
		// When real books exist, the placeholders are dropped from this result only; the shared
		// cache keeps them for later bills.
		if (realBook && fakeBook.size() > 0) {
			acctBooks.removeAll(fakeBook);
		}
		return result;
	}
	
	
	/**
	 * Picks book and book-type ids: neither property gives (0, 0); a book type alone comes from
	 * each entry row or the header; a book on an entry gives one book id per row with type 0; a
	 * header book adds the header book type if named.
	 */
	private void getBookAndAddMap(String billTypeKey, String bookPropName, String bookTypePropName,
			DynamicObject bill, Long orgid,String orgField) {
		if (StringUtils.isBlank(bookPropName)) {
			if (StringUtils.isBlank(bookTypePropName)) {
				addOrgBookTypeMap(billTypeKey, bill, orgid, 0L, 0L,orgField);
			} else {
				if (bookTypePropName.contains(".")) {
					String bEntryName = bookTypePropName.substring(0, bookTypePropName.indexOf("."));
					DynamicObjectCollection bEntries = bill.getDynamicObjectCollection(bEntryName);
					for (DynamicObject be : bEntries) {
						Long bookTypeID = be
								.getLong(bookTypePropName.substring(bookTypePropName.indexOf(".") + 1) + ".id");
						addOrgBookTypeMap(billTypeKey, bill, orgid, 0L, bookTypeID,orgField);
					}
				} else {
					Long bookTypeID = bill.getLong(bookTypePropName + ".id");
					addOrgBookTypeMap(billTypeKey, bill, orgid, 0L, bookTypeID,orgField);
				}
			}
		} else {
			if (bookPropName.contains(".")) {
				String bEntryName = bookPropName.substring(0, bookPropName.indexOf("."));
				DynamicObjectCollection bEntries = bill.getDynamicObjectCollection(bEntryName);
				for (DynamicObject be : bEntries) {
					Long bookID = be.getLong(bookPropName.substring(bookPropName.indexOf(".") + 1) + ".id");
					addOrgBookTypeMap(billTypeKey, bill, orgid, bookID, 0L,orgField);
				}
			} else {
				Long bookID = bill.getLong(bookPropName + ".id");
				Long bookTypeID = 0L;
				if (StringUtils.isNotBlank(bookTypePropName)) {
					bookTypeID = bill.getLong(bookTypePropName + ".id");
				}
				addOrgBookTypeMap(billTypeKey, bill, orgid, bookID, bookTypeID,orgField);
			}
		}		
	}
	
	

	private void addOrgBookTypeMap(String billTypeKey, DynamicObject bill, Long orgid, Long bookid, Long bookTypeid,String orgField) {
		// A null or zero org marks the whole result noOrg and adds nothing.
		if (orgid == null || orgid == 0L) {
			this.result.setNoOrg(true);
			return;
		}
		Set<AcctBook> bookSet = null;
		// Cost centers are swapped for their account org before the cache key is built, so cost
		// centers of one account org share entries for the same field.
		orgid = getOrgIdForCostcenter(bill, orgField, orgid);
		BizBook bizBook = new BizBook(orgid, bookTypeid, bookid, orgField);
		if (this.bizBook2AcctBookCache.containsKey(bizBook.toString())) {
			bookSet = this.bizBook2AcctBookCache.get(bizBook.toString());
		} else {
			// With a book or book type, the lookup result is final: an empty answer is not
			// replaced by placeholders, and the org lands in noBookOrgs.
			if (bookid != 0L || bookTypeid != 0L) {
				bookSet = getAcctBookFromBizBook(bizBook, billTypeKey,orgField);
			}

			// With neither id, one placeholder with book id 0 is made per account org, recording
			// the bill org and field; a null account-org set yields an empty set.
			if ((bookid == 0L && bookTypeid == 0L) && (bookSet == null || bookSet.size() == 0)) {
				Set<Long> acctOrgIDS;
				if (this.acctOrgCache.containsKey(orgid)) {
					acctOrgIDS = this.acctOrgCache.get(orgid);
				} else {
					acctOrgIDS = DapUtil.getAcctOrgIncludeSelf(orgid);
					this.acctOrgCache.put(orgid, acctOrgIDS);
				}
				bookSet = new HashSet<>();
				if (acctOrgIDS != null) {
					for (Long acctOrgID : acctOrgIDS) {
						bookSet.add(new AcctBook(acctOrgID, 0L, 0L,orgid,orgField));
					}
				}
			}
			this.bizBook2AcctBookCache.put(bizBook.toString(), bookSet);
		}
		if (bookSet == null || bookSet.size() == 0) {
			this.result.getNoBookOrgs().add(orgid);
		} else {
			for (AcctBook ab : bookSet) {
				result.getAcctBooks().add(ab);
			}
		}

	}
	
	// 根据核算维度bizBook查找实际账簿
	private Set<AcctBook> getAcctBookFromBizBook(BizBook bizBook, String billTypeKey,String orgField) {
		// The given book must belong to the account org in the app's book entity; otherwise null
		// is returned without querying GL tables.
		if (bizBook.getBookID() != 0L) { // 账簿维度|核算维度
			String appNumber = DapCache.getBillEntityAppNumber(billTypeKey);
			AppBookConfig appconfig = DapCache.appConfig.get(appNumber);
			QFilter orgFilter = new QFilter(appconfig.bookEntityOrgField, "=", bizBook.getAcctOrgID());
			QFilter idFilter = new QFilter("id", "=", bizBook.getBookID());
			boolean exist = QueryServiceHelper.exists(appconfig.bookEntity, new QFilter[] { idFilter, orgFilter });
			if (!exist)
				return null;
			return queryGLBook(bizBook.getBookID(), appconfig, bizBook.getAcctOrgID(),orgField);
		} else { // 核算组织|核算维度
			// A book type becomes a book by loading the book-entity row for that org and type; a
			// null row means no such book.
			String appNumber = DapCache.getBillEntityAppNumber(billTypeKey);
			AppBookConfig appconfig = DapCache.appConfig.get(appNumber);
			QFilter orgFilter = new QFilter(appconfig.bookEntityOrgField, "=", bizBook.getAcctOrgID());
			QFilter typeFilter = new QFilter(appconfig.bookEntityTypeField, "=", bizBook.getBookTypeID());
			DynamicObject bizBookObj = BusinessDataServiceHelper.loadSingle(appconfig.bookEntity, "id",
					new QFilter[] { orgFilter, typeFilter });
			if (bizBookObj != null) {
				return queryGLBook(bizBookObj.getLong("id"), appconfig, bizBook.getAcctOrgID(),orgField);
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Finds GL account books whose app-specific entry table references the business book, making
	 * one AcctBook per row with the GL book's org and id but the bill-side org and field.
	 */
	private Set<AcctBook> queryGLBook(long bizBookID, AppBookConfig appconfig, long bizOrgID,String orgField) {
		String sql = "SELECT A.FID,A.FORGID FROM T_BD_ACCOUNTBOOKS A LEFT JOIN "+appconfig.acctBookEnryTableName+" B on A.FID=B.FID WHERE fbasedataid=?";
		return DB.query(DBRoute.of("gl"), sql, new Object[] { bizBookID }, e -> {
			Set<AcctBook> res = new HashSet<>(16);
			while (e.next()) {
				long fid = e.getLong("fid");		
				res.add(new AcctBook(e.getLong("FORGID"), 0L, fid, bizOrgID,orgField));
			}
			return res;
		});
	}
	
	/**
	 * Reverse lookup from a GL book id to the business book ids in its entry table; returns null
	 * when the bill type names neither a book field nor a book-type field.
	 */
	public static Set<Long> getBizBooks(String billEntityKey, final long glBookID){
		String billBookTypeField = DapCache.getBillBookTypeField(billEntityKey);
		String billBookField = DapCache.getBillBookField(billEntityKey);
		if (!StringUtils.isNotBlank(billBookTypeField) && !StringUtils.isNotBlank(billBookField))
			return null;
		String appNumber = DapCache.getBillEntityAppNumber(billEntityKey);
		AppBookConfig appconfig = DapCache.appConfig.get(appNumber);
		return  DB.query(DBRoute.of("gl"), "select fbasedataid from " +appconfig.acctBookEnryTableName+" where fid = ?", new Object[] { glBookID }, e -> {
			Set<Long> res = new HashSet<>(16);
			while (e.next()) {
				long fid = e.getLong("fbasedataid");		
				res.add(fid);
			}
			return res;
		});		
	}

	/**
	 * Outcome for one bill: the books found, whether any org value was missing, and the orgs left
	 * without a book.
	 */
	public static class BilBookResult {
		private Set<AcctBook> acctBooks;
		private boolean noOrg;
		private Set<Long> noBookOrgs;

		public BilBookResult() {
			this.acctBooks = new HashSet<>();
			this.noOrg = false;
			this.noBookOrgs = new HashSet<>();
		}

		public Set<AcctBook> getAcctBooks() {
			return acctBooks;
		}

		public void setAcctBooks(Set<AcctBook> acctBooks) {
			this.acctBooks = acctBooks;
		}

		public boolean isNoOrg() {
			return noOrg;
		}

		public void setNoOrg(boolean noOrg) {
			this.noOrg = noOrg;
		}

		public Set<Long> getNoBookOrgs() {
			return noBookOrgs;
		}

		public void setNoBookOrgs(Set<Long> noBookOrgs) {
			this.noBookOrgs = noBookOrgs;
		}
	}
	
	
	/**
	 * For an entry field the property is looked up on the entry collection's type; a basedata
	 * property pointing at bos_costcenter has its id replaced by that cost center's accountorg.
	 */
	private long getOrgIdForCostcenter(DynamicObject bill, String orgField, Long orgid) {
		BasedataProp base;
		if (orgField.contains(".")) {
			int dot = orgField.indexOf(".");
			base = (BasedataProp) bill.getDynamicObjectCollection(orgField.substring(0, dot)).getDynamicObjectType()
					.getProperties().get(orgField.substring(dot + 1));
		} else {
			base = (BasedataProp) bill.getDataEntityType().getProperties().get(orgField);
		}
		if(base!=null&&"bos_costcenter".equals(base.getBaseEntityId())) {
			DynamicObject dyo= QueryServiceHelper.queryOne("bos_costcenter", "accountorg", new QFilter("id", "=", orgid).toArray());
			return dyo.getLong("accountorg");
		}else {
			return orgid;
		}
			
	}
}
