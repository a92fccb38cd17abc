/*
 * Collects the data a reconciliation result report needs about bills that can produce vouchers.
 * Some static helpers query bos_entityobject for voucher-enabled bill form models and keep only
 * those in DapUtil.getDapBillEntitys. Others count how many given bill IDs are linked through
 * ai_daptracker to gl_voucher rows of one org, or how many appear in a per-bill-type table read
 * with raw SQL. getBillIds ties these together: for each enabled voucher template of a bill type,
 * it reads the template's org and date fields, queries the period's bills, and drops IDs listed by
 * getNoGenCountBill. The helpers keep no shared state between calls.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.enums.CheckBoxEnum;
import kd.fi.ai.formplugin.dao.BillTypeReader;
import kd.fi.ai.util.DapUtil;

/**
 * <p>
 * Title: ReconciliationResultRptHelper
 * </p>
 * 对账结果报表辅助类
 */
public class ReconciliationResultRptHelper {


    /**
     * 获取任务下所有可生成凭证的单据
     *
     * @param algoKey app
     * @return 单据类型
     */
    public static DynamicObjectCollection getBillType(String algoKey) {
        return BillTypeReader.loadBillTypeCollection(algoKey, null);
    }


    /**
     * 校验是否可以生成凭证
     *
     * @param billNum 单据编码
     * @return 校验结果
     */
    public static boolean checkIsCanBuildvch(String billNum) {
        // The three filters are ANDed, so the result is true only when a row with this number is a
        // BillFormModel and its voucher flag equals CheckBoxEnum.TRUE.
        QFilter numberQfilter = new QFilter("number", "=", billNum);
        QFilter modeltypeQfilter = new QFilter("modeltype", "=", "BillFormModel");
        QFilter voucherQfilter = new QFilter("voucher", "=", CheckBoxEnum.TRUE.getValue());

        return QueryServiceHelper.exists("bos_entityobject", new QFilter[]{numberQfilter, modeltypeQfilter, voucherQfilter});
    }


    /**
     * 根据业务场景查找可以生成凭证的单据
     *
     * @param bizapp 业务场景
     * @return 可以生成凭证的单据
     */
    public static List<String> getBuildVchBillsByBizapp(String bizapp) {
        List<String> billCodeList = new ArrayList<>();

        // try-with-resources closes the DataSet even if iteration throws. Rows whose id is not in
        // the DapUtil list are dropped, and the output keeps the DataSet's row order.
        try (DataSet childDataSet = getBuildVchBillsDataSetByBizapp(bizapp)) {
            List<String> bills = DapUtil.getDapBillEntitys();
            Iterator<Row> childIte = childDataSet.iterator();
            while (childIte.hasNext()) {
                Row rowChild = childIte.next();
                String billCode = rowChild.getString("id");
                if (bills.contains(billCode)) {
                    billCodeList.add(billCode);
                }
            }
        }

        return billCodeList;
    }


    /**
     * 根据业务场景查找可以生成凭证的单据
     *
     * @param bizapp 业务场景
     * @return 可以生成凭证的单据集合 <单据编码，单据>
     */
    public static Map<String, String> getBillsIdAndNameByBizapp(String bizapp) {

        // The DapUtil list is read once, before the query. If two rows share an id, the later
        // row's name overwrites the earlier one in the map.
        List<String> bills = DapUtil.getDapBillEntitys();

        Map<String, String> billObjMap = new HashMap<>();
        try (DataSet childDataSet = getBuildVchBillsDataSetByBizapp(bizapp)) {
            Iterator<Row> childIte = childDataSet.iterator();
            while (childIte.hasNext()) {
                Row rowChild = childIte.next();
                String billCode = rowChild.getString("id");
                if (bills.contains(billCode)) {
                    billObjMap.put(billCode, rowChild.getString("name"));
                }
            }
        }

        return billObjMap;
    }

    /**
     * 快速查询支持生成凭证的单据 bos_entityobject
     */
    public static DataSet getBuildVchBillsDataSetByBizapp(String bizapp) {
        // The returned DataSet is open, so the caller must close it; both callers above do this
        // through try-with-resources.
        QFilter bizappidQfilter = new QFilter("bizappid", "=", bizapp);
        QFilter modeltypeQfilter = new QFilter("modeltype", "=", "BillFormModel");
        QFilter voucherQfilter = new QFilter("voucher", "=", CheckBoxEnum.TRUE.getValue());
        return QueryServiceHelper.queryDataSet("getBillNumsByBillType", "bos_entityobject", "id,name",
                new QFilter[]{bizappidQfilter, modeltypeQfilter, voucherQfilter}, null);
    }


    /**
     * 校验是否存在凭证模板
     *
     * @param billNo 单据类型
     * @return 校验结果
     */
    public static boolean checkIsExistsvchTemplate(String billNo) {
        // Only the source bill is checked here. Org visibility and the enable flag are ignored,
        // whereas getVchTemplate applies both.
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("fsourcebill", "=", billNo));
        return QueryServiceHelper.exists("ai_vchtemplate", qFilters.toArray(new QFilter[0]));
    }

    /**
     * 根据单据类型获取凭证模板
     *
     * @param nodeId 单据类型
     * @param org    组织
     */
    public static DynamicObjectCollection getVchTemplate(String nodeId, Long org) {
        // Templates are kept when they are visible to the org through the base-data filter and
        // their enable value is anything other than "0". Only ids are selected, and getBillIds
        // reloads each template by id.
        QFilter[] filterList = new QFilter[3];
        filterList[0] = new QFilter("fsourcebill", "=", nodeId);
        filterList[1] = BaseDataServiceHelper.getBaseDataFilter("ai_vchtemplate", org);
        filterList[2] = new QFilter("enable", "!=", "0");
        String selectFields = "id";
        return QueryServiceHelper.query("ai_vchtemplate", selectFields, filterList, null);
    }


    /**
     * 根据会计期间id查询会计期间
     */
    public static DynamicObject getPeriodByPkValue(long periodId) {
        // Returns the period's begin and end dates, which getBillIds uses as an inclusive date
        // range.
        String selectFields = "id,begindate,enddate";
        QFilter f = new QFilter("id", "=", periodId);
        return QueryServiceHelper.queryOne("bd_period", selectFields, new QFilter[]{f});
    }

    /**
     * 校验是否生成凭证
     *
     * @param billIds 单据ID
     * @param acctorgId 核算组织
     * @return 是否生成凭证
     */
    public static boolean checkIsBuildGlVch(Set<Long> billIds, Long acctorgId) {
        // True only when the vouchered count equals the set size. For example, if 2 of 3 bills are
        // vouchered in the org, 2 != 3 and the result is false.
        return billIds.size() == getVchedBillCount(billIds, acctorgId);
    }


    /**
     * 获取已生成凭证的单据数
     * @param billIds 单据ID
     * @param acctorgId 核算组织
     * @return 已生成凭证的单据数
     */
    public static int getVchedBillCount(Set<Long> billIds, Long acctorgId) {
        // Step one finds tracker rows for the given bills and collects their voucher ids into a
        // set, so a voucher shared by several bills appears once.
        List<QFilter> glQFilterArr = new ArrayList<QFilter>();
        glQFilterArr.add(new QFilter("sourcebillid", "in", billIds));
        DynamicObject[] daptrackers = BusinessDataServiceHelper.load("ai_daptracker", "id,voucherid,sourcebillid",
                glQFilterArr.toArray(new QFilter[0]));
        Set<Long> vchMap = new HashSet<>( daptrackers.length);
        for (DynamicObject track : daptrackers) {
            vchMap.add(track.getLong("voucherid"));
        }
        if (vchMap.size() > 0) {
            // Step two keeps only vouchers that exist in gl_voucher for acctorgId, capped at the
            // number of candidate voucher ids.
            QFilter glidFilter = new QFilter("id", "in", vchMap);
            QFilter glOrgFilter = new QFilter("org", "=", acctorgId);
            List<Object> glids = QueryServiceHelper.queryPrimaryKeys("gl_voucher", new QFilter[]{glidFilter, glOrgFilter}, null,  vchMap.size());
            if (glids != null) {
                // Step three maps the surviving vouchers back to source bills. A voucher may cover
                // bills outside billIds, so the stream below intersects with billIds. Example:
                // bills {1,2,3} map to vouchers v10, v11, v12, and v12 belongs to another org;
                // glids is {v10,v11}, sourceid is {1,2}, and the count is 2.
                DynamicObjectCollection sourceIds = QueryServiceHelper.query("ai_daptracker", "id,sourcebillid", new QFilter("voucherid", "in", glids).toArray());
                Set<Long> sourceid = new HashSet<>();
                for (DynamicObject source : sourceIds) {
                    sourceid.add(source.getLong("sourcebillid"));
                }
                Set<Long> buildVoucherBillIds = billIds.stream().filter(e -> sourceid.contains(e)).collect(Collectors.toSet());
                return buildVoucherBillIds.size();
            }
        }
        // Returned when no tracker row points to a voucher or the voucher query yields null.
        return 0;
    }

    /**
     * 查询不需生成凭证的单据ID
     */
    public static DataSet getNoGenVouchers(String key,String sql){
        // The route key selects the database for the SQL. The first argument only labels the
        // query.
        return DB.queryDataSet("kd.fi.ai.formplugin.ReconciliationResultRptHelper", DBRoute.of(key),sql);
    }

    /**
     * 查询不需生成凭证的单据数量
     *
     * @param billIds         单据
     * @param acctorgId       核算组织
     */
    public static int getNoGenCount(Set<Long> billIds,List<String> billNum, Long acctorgId) {
        // For each bill type whose getDistributeHasDapWBill flag is true, rows in that type's
        // table matching the org and bill IDs are counted and summed over all types. A bill ID
        // listed under two types is counted twice. An empty or null type list, or an empty ID set,
        // returns 0.
        int Allnum = 0;
        if(billNum != null && billNum.size() > 0) {
            for (int i = 0; i < billNum.size(); i++) {
                String type = billNum.get(i);
                if (DapBuildVoucherCommonUtil.getDistributeHasDapWBill(type) && billIds.size() > 0) {
                    int size = billIds.size();
                    // Above 5000 IDs the IN list is split into batches. At exactly 5000 IDs a
                    // single query is used.
                    if(size > 5000){
                        Set<Long> ids = new HashSet<Long>(5000);
                        // The counter is declared inside the type loop, so batching restarts for
                        // each bill type.
                        int a = 0;
                        for (Long billid : billIds) {
                            ids.add(billid);
                            a++;
                            // A batch is flushed every 5000 IDs and once more at the last ID.
                            // Example: 12000 IDs give batches of 5000, 5000 and 2000.
                            if (a % 5000 == 0 || a == size) {
                                String joinids = StringUtils.join(ids.toArray(), ',');
                                String sql = "SELECT COUNT(1) NUM FROM " + DapBuildVoucherCommonUtil.getBlackTableName(type) + " WHERE FORGID = " + acctorgId + " AND FSOURCEBILLID IN (" + joinids + ");";
                                try (DataSet noGenVouchers = getNoGenVouchers(DapBuildVoucherCommonUtil.getDBRouteKey(type), sql)) {
                                Iterator<Row> iterRow = noGenVouchers.iterator();
                                while (iterRow.hasNext()){
                                    Row row = iterRow.next();
                                    // COUNT yields one row per query. Compound assignment narrows
                                    // the Long into the int total.
                                    Long num = row.getLong("NUM");
                                    Allnum += num;
                                }
                                }
                                // Clearing after each flush keeps the next batch from resending
                                // earlier IDs.
                                ids.clear();
                            }
                        }
                    } else {
                        // Small sets are sent in a single IN list.
                        String joinids = StringUtils.join(billIds.toArray(), ',');
                        String sql = "SELECT COUNT(1) NUM FROM " + DapBuildVoucherCommonUtil.getBlackTableName(type) + " WHERE FORGID = " + acctorgId + " AND FSOURCEBILLID IN (" + joinids + ");";
                        try (DataSet noGenVouchers = getNoGenVouchers(DapBuildVoucherCommonUtil.getDBRouteKey(type), sql)) {
                        Iterator<Row> iterRow = noGenVouchers.iterator();
                        while (iterRow.hasNext()){
                            Row row = iterRow.next();
                            Long num = row.getLong("NUM");
                            Allnum += num;
                        }
                        }
                    }

                }
            }
        }
        return Allnum;
    }

    /**
     * 查询不需生成凭证的单据ID
     *
     * @param acctorgId       核算组织
     */
    public static List<Long> getNoGenCountBill(String billtype,Long acctorgId) {
        // Returns every source bill ID listed for the org in this type's table, with no period
        // limit. The list is empty when the type's flag is false.
        List<Long> list = new ArrayList<>(16);
        if (DapBuildVoucherCommonUtil.getDistributeHasDapWBill(billtype)) {
                String sql = "SELECT FSOURCEBILLID ID FROM " + DapBuildVoucherCommonUtil.getBlackTableName(billtype) + " WHERE FORGID = " + acctorgId + ";";
                DataSet noGenVouchers = DB.queryDataSet("kd.fi.ai.formplugin.ReconciliationResultRptHelper", DBRoute.of(DapBuildVoucherCommonUtil.getDBRouteKey(billtype)), sql);
                // The try alias refers to the same DataSet, so it is closed after iteration.
                try (DataSet noGenVoucher = noGenVouchers) {
                    Iterator<Row> iterRow = noGenVouchers.iterator();
                    while (iterRow.hasNext()) {
                        list.add(iterRow.next().getLong("ID"));
                    }
                }
        }
        return list;
    }

    /**
     * 查询对账方案
     *
     * @param algoKey      算法关键字
     * @param selectFields 查询字段
     * @param filters      过滤器
     */
    public static DynamicObjectCollection getReconciliations(String algoKey, String selectFields, QFilter[] filters) {
        // The entity is fixed to ai_reconciliation_scheme. algoKey only labels the query.
        return QueryServiceHelper.query(algoKey, "ai_reconciliation_scheme", selectFields, filters, null);
    }



    /**
     * Each template's filters are collected in a list of its own, so each template's query
     * carries only that template's org and date filters.
     */
    protected List<Map<String, Object>> getBillIds(String billNum, Long acctorgId, Long periodId) {
        // The exclusion list is loaded once and applied to the bills of every template.
        List<Long> list = getNoGenCountBill(billNum, acctorgId);
        List<Map<String, Object>> billObjList = new ArrayList<>();
        DynamicObjectCollection vchTemplateColl = getVchTemplate(billNum, acctorgId);
        // A null or empty template collection yields an empty list.
        if (null != vchTemplateColl && vchTemplateColl.size() != 0) {
            String vchDate = "";
            String bizorg = "";
            // vchDate and bizorg are reassigned for each template, and results are not
            // de-duplicated. A bill matched by two templates therefore appears twice.
            for (DynamicObject vchTemplate : vchTemplateColl) {
                Long vchTemplateId = vchTemplate.getLong("id");
                List<QFilter> qFilterArr = new ArrayList<>();
                // Both values come from the template's serialized definition. They are null when
                // that definition is blank.
                Map<String, Object> dataFromVchtemplate = getDataFromVchtemplate(vchTemplateId);
                vchDate = (String) dataFromVchtemplate.get("vchDate");
                bizorg = (String) dataFromVchtemplate.get("acctOrg");

                StringBuilder sf = new StringBuilder();
                sf.append("id,");
                // The select list becomes id, the bill-number field for this bill type, the org
                // field, and the date field when one is configured.
                sf.append(kd.fi.ai.util.DapBuildVoucherCommonUtil.getBillNoFormBill(billNum));
                sf.append(",").append(bizorg);

                // where 过滤条件
                QFilter acctOrgFilter = new QFilter((String)dataFromVchtemplate.get("acctOrg") , "in", DapUtil.getBizOrgIds(acctorgId));
                qFilterArr.add(acctOrgFilter);

                // 当且仅当凭证模板已经配置了会计日期时才添加会计日期过滤条件
                if(StringUtils.isNotEmpty(vchDate)) {
                    sf.append(",").append(vchDate);
                    // The period is looked up again for each template that has a date field. Both
                    // ends of the range are inclusive.
                    DynamicObject period = ReconciliationResultRptHelper.getPeriodByPkValue(periodId);
                    Date begindate =  period.getDate("begindate");
                    Date enddate =  period.getDate("enddate");
                    QFilter begindateFilter = new QFilter((String)dataFromVchtemplate.get("vchDate") , ">=", begindate);
                    QFilter enddateFilter = new QFilter((String)dataFromVchtemplate.get("vchDate"), "<=", enddate);
                    qFilterArr.add(begindateFilter);
                    qFilterArr.add(enddateFilter);
                }
                // 固定资产卡片：业务期间等于期间，且期间不为0
                if ("fa_card_fin".equals(billNum)) {
                    QFilter cardFiter = new QFilter("bizperiod", "=", "period", true);
                    QFilter cardFiter2 = new QFilter("period", "<>", 0);
                    qFilterArr.add(cardFiter);
                    qFilterArr.add(cardFiter2);
                }
                // 批量查出满足条件的单据
                DynamicObjectCollection billObjs = QueryServiceHelper.query(billNum, sf.toString(),
                        qFilterArr.toArray(new QFilter[0]));
                // Each matching bill becomes a map with id, billno, sourcebilltype, bizorg and,
                // when available, vchDate.
                for (DynamicObject billObj : billObjs) {
                    Map<String, Object> billObjMap = new HashMap<>();
                    // Bills listed in the exclusion table are skipped. The map built just above is
                    // simply discarded for them.
                    if (list.contains(billObj.get("id"))) {
                        continue;
                    }
                    billObjMap.put("id", billObj.get("id"));
                    billObjMap.put("billno", billObj.get(kd.fi.ai.util.DapBuildVoucherCommonUtil.getBillNoFormBill(billNum)));
                    billObjMap.put("sourcebilltype", billNum);
                    billObjMap.put("bizorg", billObj.get(bizorg));
                    // newdate、lastdate 为超出凭证生成开放期的标记，不取会计日期
                    if (StringUtils.isNotEmpty(vchDate) && !"newdate".equals(vchDate) && !"lastdate".equals(vchDate)) {
                        billObjMap.put("vchDate", billObj.get(vchDate));
                    }
                    billObjList.add(billObjMap);
                }
            }
            return billObjList;
        }
        return billObjList;
    }

    /**
     * 校验字符串是否为纯英文
     */
    private boolean is_a_word(String str){
        // The string is trimmed first. An empty or blank string fails because the pattern needs at
        // least one letter. The pattern is compiled on every call.
        str = str.trim();
        Pattern p = Pattern.compile("^[A-Za-z]+$");
        Matcher m = p.matcher(str);
        return m.matches();
    }
    private Map<String, Object> getDataFromVchtemplate(Long pkValue) {
        Map<String, Object> map = new HashMap<>();
        // The full template is loaded by primary key. Its fxml text, together with the localized
        // fxmllang values, is deserialized into a VCHTemplate.
        MainEntityType vchtemplateType = EntityMetadataCache.getDataEntityType("ai_vchtemplate");
        DynamicObject vchTempObj = BusinessDataReader.loadSingle(pkValue, vchtemplateType);
        String toJson = vchTempObj.getString("fxml");
        ILocaleValue<String> langJsons = (ILocaleValue<String>) vchTempObj.get("fxmllang");
        // When fxml is blank the map stays empty, and getBillIds then reads null for both keys.
        if (!StringUtils.isBlank(toJson)) {
            VCHTemplate vchTemplate = VCHTemplate.deserializeFromString(toJson, langJsons);
            // 获取会计日期
            String voucherdate =
                    vchTemplate.getVchDateSet2() == null ? null : vchTemplate.getVchDateSet2().getSingleField();
            // 获取核算组织字段
            String acctOrgSet = vchTemplate.getAcctOrgSet();
            map.put("vchDate", voucherdate);
            map.put("acctOrg", acctOrgSet);
        }
        return map;
    }

}
