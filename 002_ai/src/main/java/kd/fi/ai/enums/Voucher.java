/*
 * Holds the field keys of the general ledger voucher entity and wraps read queries against it.
 * Each public query method first calls an overloaded private queryHelper, which validates the
 * arguments and builds a filter array. The leading entries of that array restrict by organization
 * set and book type, then by one period, a period range or a booked-date range, and any caller
 * filters follow them. The getCollection overloads pass the array to QueryServiceHelper.query and
 * return a DynamicObjectCollection, while the getDataSet overloads use queryDataSet and return a
 * DataSet. The two exists overloads build the same filters inline and report only whether a match
 * exists. Every member is static, so calls share no state.
 */
package kd.fi.ai.enums;

import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 总账凭证
 */

public class Voucher {

    /**
     * Entity key that every query and exists call in this class runs against.
     */
    public static final String K = "gl_voucher";

    public static final String ORG = "org";//核算组织
    /**
     * The dotted forms such as org.id address a property of the referenced object, for use in
     * selectors and filters, while the plain key names the reference field itself.
     */
    public static final String ORG_ID = "org.id";//核算组织
    public static final String ATTS = "attachment";//附件数

    public static final String BIZ_D = "bizdate";//业务日期
    public static final String BOOKED_D = "bookeddate";//记账日期

    public static final String VT = "vouchertype";//凭证类型
    public static final String VT_ID = "vouchertype.id";//凭证类型

    public static final String NO = "billno";//单据编号
    public static final String SYS = "sourcesys";//来源系统
    public static final String SYS_T = "sourcetype";//来源单据系统耦合
    public static final String SYS_B = "sourcebilltype";//来源单据类型
    public static final String STATUS = "billstatus";//单据状态

    public static final String CTIME = "createtime";//创建时间
    public static final String MTIME = "modifytime";//修改时间

    public static final String AUDIT_D = "auditdate";//审核日期
    public static final String MODIFIER = "modifier";//修改人
    public static final String CANCELLER = "canceller";//作废人

    public static final String ISCHECK = "ischeck";//审核状态
    public static final String ISPOST = "ispost";//记账状态

    public static final String VDESC = "vdescription";//凭证摘要
    public static final String DESC = "description";

    public static final String DR_LOCA = "debitlocamount";//本位币金额借
    public static final String CR_LOCA = "creditlocamount";//本位币金额贷

    public static final String CURRENCY_L = "localcur";//本位币
    public static final String ISREVERSE = "isreverse";//手工冲销
    public static final String HASREVERSE = "hasreverse";//已被冲销
    public static final String SOURCEBILL = "sourcebill";//来源单据ID

    public static final String CREATOR = "creator";//创建人
    public static final String SUBMITTER = "submitter";//提交
    public static final String AUDITOR = "auditor";//审核
    public static final String CASHIER = "cashier";//出纳
    public static final String POSTER = "poster";//记账

    public static final String PERIOD = "period";//会计期间
    public static final String PERIOD_ID = "period.id";
    public static final String BOOK = "book";//会计主体
    public static final String BOOK_ID = "book.id";
    public static final String BOOKTYPE = "booktype";//账簿类型
    public static final String BOOKTYPE_ID = "booktype.id";

    /**
     * Key of the voucher's entry collection, whose fields are the direction, entry description,
     * currency, account and amounts listed below it.
     */
    public static final String E_K = "entries";//分录明细
    public static final String DC = "entrydc";//借贷方向标识
    public static final String EDESC = "edescription";//分录摘要
    public static final String CURRENCY = "currency";//原币种


    public static final String ACCT = "account";//科目
    public static final String ACCT_ID = "account.id";

    public static final String CURRENCY_ID = "currency.id";

    public static final String DR_ORI = "debitori";//原币金额-借
    public static final String CR_ORI = "creditori";//原币金额-贷


    public static final String ORI_AMO = "oriamount";//原币金额合计
    public static final String DR_LOC = "debitlocal";//本位币金额-借
    public static final String CR_LOC = "creditlocal";//本位币金额-贷
    public static final String RATE_L = "localrate";//汇率
    public static final String QTY = "quantity";//数量
    public static final String PRICE = "price";//单价


    public static final String UNIT = "measureunit";//计量单位
    public static final String UNIT_ID = "measureunit.id";

    public static final String ASSGRP = "assgrp";//辅助核算核算项目类型
    public static final String ASSGRP_ID = "assgrp.id";//辅助核算核算项目类型ID

    /**
     * 现金流量
     */
    public static final String MAINCF = "maincfitem";//主要现金流量项目ID
    public static final String MAINCF_ID = "maincfitem.id";//主要现金流量项目ID
    public static final String SUPPCF = "suppcfitem";//补充资料项目ID
    public static final String SUPPCF_ID = "suppcfitem.id";//补充资料项目ID
    public static final String MAINCF_ASSGRP="maincfassgrp";//主要资料核算项目ID
    public static final String MAINCF_ASSGRP_ID="maincfassgrp.id";//主要资料核算项目ID

    public static final String MAINCF_AMT = "maincfamount";//主要现金流量项目金额
    public static final String SUPPCF_AMT = "suppcfamount";//补充资料项目金额

    public static final String MAINSTATUS = "mainstatus";//主要现金流量状态
    public static final String SUPPSTATUS = "suppstatus";//补充更多资料状态

    public static final String bizAppID = "83bfebc8000017ac";

    /**
     * Returns vouchers of the given organizations and book type in one period, loaded as a
     * collection. The query is named "Voucher." plus algoKey, so a key of "sum" gives
     * "Voucher.sum", and selector and orderBys go to the query service unchanged.
     */
    public static DynamicObjectCollection getCollection(String algoKey, String selector, long[] orgIds, long booTypeId, long periodId, QFilter[] qFilter, String orderBys) {
        qFilter = queryHelper(selector, orgIds, booTypeId, periodId, qFilter);
        return QueryServiceHelper.query("Voucher."+algoKey, K, selector, qFilter, orderBys);
    }

    /**
     * Throws KDBizException when the selector is empty, orgIds has no elements, or either ID is 0.
     * A null selector or orgIds fails with NullPointerException on the first check that touches
     * it. The returned array is always new, and the caller's filters keep their order behind the
     * three fixed ones.
     */
    private static QFilter[] queryHelper(String selector, long[] orgIds, long booTypeId, long periodId, QFilter[] qFilter) {
        if (selector.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("selector 不允许为空！", "Voucher_0", "fi-ai-common"));
        }
        if (orgIds.length == 0) {
            throw new KDBizException(ResManager.loadKDString("至少一个组织ID!", "Voucher_1", "fi-ai-common"));
        }
        if (booTypeId == 0L || periodId == 0L) {
            throw new KDBizException(ResManager.loadKDString("传入参数ID中有0L!", "Voucher_2", "fi-ai-common"));
        }
        QFilter orgF = new QFilter(ORG, "in", orgIds);
        QFilter booTypeF = new QFilter(BOOKTYPE, "=", booTypeId);
        QFilter periodF = new QFilter(PERIOD, "=", periodId);
        // With no extra filters, the result holds exactly the organization, book type and period
        // conditions.
        if (null == qFilter) {
            qFilter = new QFilter[3];
            qFilter[0] = orgF;
            qFilter[1] = booTypeF;
            qFilter[2] = periodF;
        } else {
            // Two caller filters give an array of five, with the fixed filters at positions 0 to 2
            // and the caller's at 3 and 4. Only references are copied, so the caller's array
            // itself is left unchanged.
            final int len = qFilter.length;
            final QFilter[] temp = new QFilter[len + 3];
            temp[0] = orgF;
            temp[1] = booTypeF;
            temp[2] = periodF;
            System.arraycopy(qFilter, 0, temp, 3, len);
            qFilter = temp;
        }
        return qFilter;
    }

    /**
     * Same filters and query name as the single-period getCollection, but the rows come back as a
     * DataSet from queryDataSet instead of a collection.
     */
    public static DataSet getDataSet(String algoKey,String selector, long[] orgIds, long booTypeId, long periodId, QFilter[] qFilter, String orderBys) {
        qFilter = queryHelper(selector, orgIds, booTypeId, periodId, qFilter);
        return QueryServiceHelper.queryDataSet("Voucher."+algoKey, K, selector, qFilter, orderBys);
    }

    /**
     * Range form of getCollection: vouchers whose period value lies between fromPeriodId and
     * toPeriodId, both bounds included, under the same organization and book type rules.
     */
    public static DynamicObjectCollection getCollection(String algoKey,String selector, long[] orgIds, long booTypeId, long fromPeriodId, long toPeriodId, QFilter[] qFilter, String orderBys) throws Exception {
        qFilter = queryHelper(selector, orgIds, booTypeId, fromPeriodId, toPeriodId, qFilter);
        return QueryServiceHelper.query("Voucher."+algoKey, K, selector, qFilter, orderBys);
    }

    /**
     * Of the IDs, only booTypeId is checked for 0 here. The period bounds go into the filters as
     * given, so with from 5 and to 7 the period must satisfy ">= 5" and "<= 7".
     */
    private static QFilter[] queryHelper(String selector, long[] orgIds, long booTypeId, long fromPeriodId, long toPeriodId, QFilter[] qFilter) {
        if (selector.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("selector 不允许为空！", "Voucher_0", "fi-ai-common"));
        }
        if (orgIds.length == 0) {
            throw new KDBizException(ResManager.loadKDString("至少一个组织ID!", "Voucher_1", "fi-ai-common"));
        }
        if (booTypeId == 0L) {
            throw new KDBizException(ResManager.loadKDString("账簿类型不允许为0L!", "Voucher_3", "fi-ai-common"));
        }
        QFilter orgF = new QFilter(ORG, "in", orgIds);
        QFilter booTypeF = new QFilter(BOOKTYPE, "=", booTypeId);
        QFilter periodF = new QFilter(PERIOD, ">=", fromPeriodId);
        QFilter periodT = new QFilter(PERIOD, "<=", toPeriodId);
        if (null == qFilter) {
            qFilter = new QFilter[4];
            qFilter[0] = orgF;
            qFilter[1] = booTypeF;
            qFilter[2] = periodF;
            qFilter[3] = periodT;
        } else {
            // Same append as the single-period helper, but shifted by four because two period
            // conditions lead the array.
            final int len = qFilter.length;
            final QFilter[] temp = new QFilter[len + 4];
            temp[0] = orgF;
            temp[1] = booTypeF;
            temp[2] = periodF;
            temp[3] = periodT;
            System.arraycopy(qFilter, 0, temp, 4, len);
            qFilter = temp;
        }
        return qFilter;
    }

    /**
     * DataSet counterpart of the period-range getCollection, using the same filters and query
     * name.
     */
    public static DataSet getDataSet(String algoKey,String selector, long[] orgIds, long booTypeId, long fromPeriodId, long toPeriodId, QFilter[] qFilter, String orderBys) throws Exception {
        qFilter = queryHelper(selector, orgIds, booTypeId, fromPeriodId, toPeriodId, qFilter);
        return QueryServiceHelper.queryDataSet("Voucher."+algoKey, K, selector, qFilter, orderBys);
    }

    /**
     * Filters on booked date instead of period, so the result can span periods and is bounded by
     * the two dates inclusively.
     */
    public static DynamicObjectCollection getCollection(String algoKey,String selector, long[] orgIds, long booTypeId, Date fromBookedDate, Date toBookedDate, QFilter[] qFilter, String orderBys) throws Exception {
        qFilter = queryHelper(selector, orgIds, booTypeId, fromBookedDate, toBookedDate, qFilter);
        return QueryServiceHelper.query("Voucher."+algoKey, K, selector, qFilter, orderBys);
    }

    /**
     * DataSet counterpart of the booked-date getCollection.
     */
    public static DataSet getDataSet(String algoKey,String selector, long[] orgIds, long booTypeId, Date fromBookedDate, Date toBookedDate, QFilter[] qFilter, String orderBys) throws Exception {
        qFilter = queryHelper(selector, orgIds, booTypeId, fromBookedDate, toBookedDate, qFilter);
        return QueryServiceHelper.queryDataSet("Voucher."+algoKey, K, selector, qFilter, orderBys);
    }

    /**
     * Checks the selector, orgIds and booTypeId like the other helpers and passes both dates into
     * ">=" and "<=" filters on the booked date.
     */
    private static QFilter[] queryHelper(String selector, long[] orgIds, long booTypeId, Date fromBookedDate, Date toBookedDate, QFilter[] qFilter) throws Exception {
        if (selector.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("selector 不允许为空！", "Voucher_0", "fi-ai-common"));
        }
        if (orgIds.length == 0) {
            throw new KDBizException(ResManager.loadKDString("至少一个组织ID!", "Voucher_1", "fi-ai-common"));
        }
        if (booTypeId == 0L) {
            throw new KDBizException(ResManager.loadKDString("账簿类型不允许为0L!", "Voucher_3", "fi-ai-common"));
        }
        QFilter orgF = new QFilter(ORG, "in", orgIds);
        QFilter booTypeF = new QFilter(BOOKTYPE, "=", booTypeId);
        // The two date conditions sit at positions 2 and 3, so the caller's filters again start at
        // position 4.
        QFilter dateF = new QFilter(BOOKED_D, ">=", fromBookedDate);
        QFilter dateT = new QFilter(BOOKED_D, "<=", toBookedDate);
        if (null == qFilter) {
            qFilter = new QFilter[4];
            qFilter[0] = orgF;
            qFilter[1] = booTypeF;
            qFilter[2] = dateF;
            qFilter[3] = dateT;
        } else {
            final int len = qFilter.length;
            final QFilter[] temp = new QFilter[len + 4];
            temp[0] = orgF;
            temp[1] = booTypeF;
            temp[2] = dateF;
            temp[3] = dateT;
            System.arraycopy(qFilter, 0, temp, 4, len);
            qFilter = temp;
        }
        return qFilter;
    }

    /**
     * Reports whether any voucher matches the organizations, book type and single period plus the
     * extra filters. It takes no selector, and it rejects only a 0 book type or period ID,
     * building the same three leading filters as queryHelper.
     */
    public static boolean exists(long[] orgIds, long booTypeId, long periodId, QFilter[] qFilter) {
        if (booTypeId == 0L || periodId == 0L) {
            throw new KDBizException(ResManager.loadKDString("传入参数ID中有0L!", "Voucher_2", "fi-ai-common"));
        }
        QFilter orgF = new QFilter(ORG, "in", orgIds);
        QFilter booTypeF = new QFilter(BOOKTYPE, "=", booTypeId);
        QFilter periodF = new QFilter(PERIOD, "=", periodId);
        if (null == qFilter) {
            qFilter = new QFilter[3];
            qFilter[0] = orgF;
            qFilter[1] = booTypeF;
            qFilter[2] = periodF;
        } else {
            final int len = qFilter.length;
            final QFilter[] temp = new QFilter[len + 3];
            temp[0] = orgF;
            temp[1] = booTypeF;
            temp[2] = periodF;
            System.arraycopy(qFilter, 0, temp, 3, len);
            qFilter = temp;
        }
        // QueryServiceHelper.exists receives only the entity key and filters, so nothing is named
        // by algoKey here.
        return QueryServiceHelper.exists(K, qFilter);
    }

    /**
     * Range form of exists, which rejects a 0 book type, a 0 start period or a 0 end period. Its
     * period bounds are inclusive like the range queries, so from 5 and to 5 tests exactly one
     * period.
     */
    public static boolean exists(long[] orgIds, long booTypeId, long fromPeriodId, long toPeriodId, QFilter[] qFilter) {
        if (booTypeId == 0L|| fromPeriodId == 0L ||toPeriodId==0l) {
            throw new KDBizException(ResManager.loadKDString("传入参数ID中有0L!", "Voucher_2", "fi-ai-common"));
        }
        QFilter orgF = new QFilter(ORG, "in", orgIds);
        QFilter booTypeF = new QFilter(BOOKTYPE, "=", booTypeId);
        QFilter periodF = new QFilter(PERIOD, ">=", fromPeriodId);
        QFilter periodT = new QFilter(PERIOD, "<=", toPeriodId);
        // With no extra filters, the four fixed conditions make up the whole filter.
        if (null == qFilter) {
            qFilter = new QFilter[4];
            qFilter[0] = orgF;
            qFilter[1] = booTypeF;
            qFilter[2] = periodF;
            qFilter[3] = periodT;
        } else {
            final int len = qFilter.length;
            final QFilter[] temp = new QFilter[len + 4];
            temp[0] = orgF;
            temp[1] = booTypeF;
            temp[2] = periodF;
            temp[3] = periodT;
            System.arraycopy(qFilter, 0, temp, 4, len);
            qFilter = temp;
        }
        return QueryServiceHelper.exists(K, qFilter);
    }
}
