/*
 * Decides whether one accounting item record of a base data entity may be used for a business
 * organization. isCommitCondition finds the org's accounting systems through its account books,
 * and adds the business orgs those systems map to this org as accounting org. It then runs one
 * existence query that combines base data sharing, audit, enable, open-org and account status
 * filters with the item id. isBank recognizes three account entity keys.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class AsstConditionUtil {

    /**
     * Throws so that this holder of static methods cannot be instantiated, even through
     * reflection.
     */
    private AsstConditionUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 判断核算项目在组织可用范围内是否存在且可用
     *
     * @param baseEntityKey 基础资料标识
     * @param orgId 业务组织
     * @param bookTypeId 账簿类型
     * @param acctItem 核算项目
     * @return boolean
     */
    public static boolean isCommitCondition(String baseEntityKey, Long orgId, Long bookTypeId, Object acctItem) {

        Set<Long> accountingSysIds = new HashSet<>();
        List<QFilter> qFilters = new ArrayList<>();

        if (orgId.longValue() != 0) {

            // The sharing filter for this entity and org is added only when one comes back.
            QFilter filter = BaseDataServiceHelper.getBaseDataFilter(baseEntityKey, orgId);
            if (filter != null) {
                qFilters.add(filter);
            }

            qFilters.add(new QFilter("status", QCP.equals, "C"));
            qFilters.add(new QFilter("enable", QCP.equals, "1"));

            // 根据组织和账簿类型（非零时）查询账簿
            List<QFilter> booksQfilters = new ArrayList<>();
            booksQfilters.add(new QFilter("org", QCP.equals, orgId));
            // A bookTypeId of 0 means books of any type for the org.
            if (bookTypeId.longValue() != 0) {
                booksQfilters.add(new QFilter("bookstype", QCP.equals, bookTypeId));
            }

            // 获取会计体系
            DynamicObjectCollection books =
                    QueryServiceHelper.query("gl_accountbook", "accountingsys.id id", booksQfilters.toArray(new QFilter[] {}));
            // The set keeps each accounting system once, even when several books of the org share
            // it.
            for (DynamicObject book : books) {
                accountingSysIds.add(book.getLong("id"));
            }

            // 收集会计体系中以该组织为核算组织的业务组织
            Set<Long> orgIdSet = new HashSet<>(16);
            orgIdSet.add(orgId);
            for (Long accountingSysId : accountingSysIds) {
                DynamicObject accountingsys = BusinessDataServiceHelper.loadSingleFromCache(accountingSysId, "bd_accountingsys",
                        "bizorgentry.bizacctorg,bizorgentry.bizorg");
                DynamicObjectCollection bizOrgEntry = accountingsys.getDynamicObjectCollection("bizorgentry");
                for (DynamicObject bizOrgRow : bizOrgEntry) {
                    if ((orgId != null) && orgId.equals(bizOrgRow.getLong("bizacctorg.id"))) {
                        orgIdSet.add(bizOrgRow.getLong("bizorg.id"));
                    }
                }
            }

            // 判断核算项目的openorg字段，是否在上述组织范围内
            QFilter orgFilter = new QFilter("openorg", QCP.in, orgIdSet);

            // The openorg condition is OR-ed into the first filter on property id, so a record
            // passes if the sharing filter allows it or if it is opened to one of the orgs.
            // Without such a filter, openorg becomes a separate condition. This loop must run
            // before the id equals acctItem filter is added, or that filter would receive the OR.
            boolean hasOrgFilterFlag = false;
            for (QFilter qFilter : qFilters) {
                if ("id".equals(qFilter.getProperty())) {
                    qFilter.or(orgFilter);
                    hasOrgFilterFlag = true;
                    break;
                }
            }

            if (!hasOrgFilterFlag) {
                qFilters.add(orgFilter);
            }

            // Cash accounts are checked by close status 0, and every other entity by acctstatus
            // normal.
            if (baseEntityKey.equals("cas_accountcash")) {
                // 现金账户按关闭状态过滤
                qFilters.add(new QFilter("closestatus", QCP.equals, "0"));
            } else {
                qFilters.add(new QFilter("acctstatus", QCP.equals, "normal"));
            }

            qFilters.add(new QFilter("id", QCP.equals, acctItem));

            // True only when one record of baseEntityKey meets every filter in the array.
            return QueryServiceHelper.exists(baseEntityKey, qFilters.toArray(new QFilter[] {}));

        }
        return false;
    }

    /**
     * True for the three bank and cash account entity keys; any other name, null included, gives
     * false.
     */
    public static boolean isBank(String entityName) {
        return ("bd_accountbanks".equals(entityName)) || ("cas_accountcash".equals(entityName))
                || ("am_accountbank".equals(entityName));
    }
}
