/*
 * Resolves a bill's business-book settings into the IDs of the accounting books they map to,
 * caching each lookup in a map the caller supplies. getSingleBillAcctBook checks the cache first.
 * On a miss it calls getAcctBookFromBizBook, which finds one book record either by explicit book
 * ID or by book type plus accounting org, using the bill's app configuration. queryGLBook then
 * reads every matching entry row from the gl database. A lookup that finds nothing is cached too,
 * so it is not repeated.
 */
package kd.fi.ai.dap;

import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AcctBook;
import kd.fi.ai.AppBookConfig;
import kd.fi.ai.BizBook;

/**
 * <h1>方案集获取帮助类</h1>
 * <p>用于单据拓展参数中，直接填写方案集ID的情况与根据业务核算组织与方案类型ID获取数据集.</p>
 *
 */
public class DapBookHelper4BizBook {


    /**
     * Shared cache keyed by BizBook.toString(). A null value is a valid entry and means the lookup
     * already ran and found nothing. The map is supplied by the caller, so its lifetime and
     * sharing are decided outside this class.
     */
    private Map<String, Set<AcctBook>> bizBook2AcctBookCache;

    public DapBookHelper4BizBook(Map<String, Set<AcctBook>> bizBook2AcctBookCache){
        this.bizBook2AcctBookCache = bizBook2AcctBookCache;
    }

    /**
     * 根据业务方案信息获取单据对应的方案集ID，结果按业务方案缓存
     * @param billTypeKey
     * @param billid
     * @param billNo
     * @param bizBook
     * @param orgField
     * @return
     */
    public Set<Long> getSingleBillAcctBook(String billTypeKey, Long billid, String billNo, BizBook bizBook, String orgField)
    {
        Set<AcctBook> bookSet = null;
        // The check uses containsKey rather than a null test from get. That way cached null
        // results are honoured instead of being queried again.
        if(bizBook2AcctBookCache.containsKey(bizBook.toString())){
            bookSet = bizBook2AcctBookCache.get(bizBook.toString());
        }else{
            //方案ID与方案类型ID均未填写时返回空，不影响后面的逻辑
            if(bizBook.getBookID() != 0 || bizBook.getBookTypeID() != 0){
                bookSet = getAcctBookFromBizBook(bizBook, billTypeKey, orgField);
            }
            // The result is stored even when it is null, including when both book ID and book type
            // ID are 0. Later calls with an equal key then skip the database entirely.
            bizBook2AcctBookCache.put(bizBook.toString(), bookSet);
        }
        // Both "not found" and an empty entry set collapse to null. Callers cannot tell these two
        // cases apart.
        if (bookSet == null || bookSet.size() == 0) {
            return null;
        }
        Set<Long> bookIdSet = new HashSet<>(16);
        for(AcctBook ab:bookSet){
            bookIdSet.add(ab.getBookID());
        }
        return bookIdSet;
    }

    /**
     * 根据业务方案信息构建方案集容器AcctBook
     * @param bizBook
     * @param billTypeKey
     * @param orgField
     * @return
     */
    private Set<AcctBook> getAcctBookFromBizBook(BizBook bizBook, String billTypeKey, String orgField) {
        //优先验证方案ID
        if(bizBook.getBookID() != 0){
            // Both branches resolve the app configuration the same way: first the bill entity's
            // app number, then the AppBookConfig registered for it.
            String appNumber =  DapCache.getBillEntityAppNumber(billTypeKey);
            //获取预配置文件
            AppBookConfig appconfig = DapCache.appConfig.get(appNumber);

            QFilter orgFilter = new QFilter(appconfig.bookEntityOrgField, "=", bizBook.getAcctOrgID());
            QFilter idFilter = new QFilter("id", "=", bizBook.getBookID());
            // The explicit book ID is only trusted if a record with that ID also belongs to the
            // bill's accounting org. Otherwise the result is null.
            boolean exist = QueryServiceHelper.exists(appconfig.bookEntity, new QFilter[]{idFilter,orgFilter});
            if(! exist){
                return null;
            }
            return queryGLBook(bizBook.getBookID(),appconfig, bizBook.getAcctOrgID(), orgField);
        }else{
            //按方案类型ID与对应的会计主体ID查找方案
            String appNumber =  DapCache.getBillEntityAppNumber(billTypeKey);
            //获取预配置文件
            AppBookConfig appconfig = DapCache.appConfig.get(appNumber);
            QFilter orgFilter = new QFilter(appconfig.bookEntityOrgField, "=", bizBook.getAcctOrgID());
            QFilter typeFilter = new QFilter(appconfig.bookEntityTypeField, "=", bizBook.getBookTypeID());
            // With no book ID, the book record is found by org plus book type. Only its id is
            // loaded, and that id is then used exactly as an explicit book ID would be.
            DynamicObject bizBookObj = BusinessDataServiceHelper.loadSingle(appconfig.bookEntity, "id", new QFilter[] {orgFilter,typeFilter});
            if (bizBookObj == null) {
                return null;
            }
            return queryGLBook(bizBookObj.getLong("id"),appconfig, bizBook.getAcctOrgID(), orgField);
        }
    }

    /**
     * 查询业务方案对应的方案集合(一个方案可能对应多个方案集)
     * @param bizBookID
     * @param appconfig
     * @param bizOrgID
     * @param orgField
     * @return
     */
    private Set<AcctBook> queryGLBook(final long bizBookID, final AppBookConfig appconfig, final long bizOrgID, String orgField ) {
        // 这里只用方案，不需要会计主体字段
        return DB.query(DBRoute.of("gl"),
                "select fid from " + appconfig.acctBookEnryTableName + " where fbasedataid = ?",
                new Object[] { bizBookID },
                (final ResultSet e) -> {
                    // Each row of the entry table whose fbasedataid equals the book ID adds one
                    // AcctBook built from that row's fid. No rows yields an empty set, which the
                    // caller treats as no books.
                    final Set<AcctBook> res = new HashSet<>(16);
                    while (e.next()) {
                        final long fid = e.getLong("fid");
                        res.add(new AcctBook(0, 0, fid, bizOrgID, orgField));
                    }
                    return res;
                });
    }
}
