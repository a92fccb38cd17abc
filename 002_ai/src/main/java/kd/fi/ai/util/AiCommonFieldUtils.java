/*
 * Helper routines for voucher generation. They build combo-box options from base-data rows and
 * find bill form numbers that have no entity. They also drop source bill ids that already have
 * vouchers or sit in status A or B, and group related bill ids by bill type so each type can be
 * locked in one batch. A voucher-related bill key is the bill type plus a "-voucher" suffix, which
 * getRebillEntityName and getRebillVoucherName split apart again. The map built by
 * multiRelationGroupMap is the grouping input batchTryLockData expects, and the locks it acquires
 * are added to the task context.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.ext.fi.lock.IShareLock;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.lock.AiDistributedLockHelper;

public class AiCommonFieldUtils {

    /**
     * Class name used as the algorithm key for the DataSet queries below.
     */
    private static final String algoKey = AiCommonFieldUtils.class.getName();

    private static Log logger = LogFactory.getLog(AiCommonFieldUtils.class);

    /**
     * Rows without an fbasedataid object are skipped. The value read through propValue must be
     * non-null, because toString is called on it.
     */
    public static List<ComboItem> returnComboItem(DynamicObjectCollection datas, String propValue) {
        List<ComboItem> result = new ArrayList<>();
        for (DynamicObject tar : datas) {
            ComboItem item = new ComboItem();
            DynamicObject data = tar.getDynamicObject("fbasedataid");
            if (data == null) {
                continue;
            }
            item.setValue(data.get(propValue).toString());
            item.setCaption(new LocaleString(data.getString("name")));
            result.add(item);
        }
        return result;
    }

    /**
     * Emits two options per row: the plain one and a voucher one whose value goes through
     * getRebillEntityKey. For example, value "abc" becomes "abc-voucher", and its caption is the
     * name plus a dot and a localized suffix.
     */
    public static List<ComboItem> returnComboItemWithVoucher(DynamicObjectCollection datas, String propValue) {
        List<ComboItem> result = new ArrayList<>();
        for (DynamicObject tar : datas) {
            ComboItem item = new ComboItem();
            DynamicObject data = tar.getDynamicObject("fbasedataid");
            if (data == null) {
                continue;
            }
            item.setValue(data.get(propValue).toString());
            item.setCaption(new LocaleString(data.getString("name")));
            result.add(item);

            ComboItem itema = new ComboItem();
            itema.setValue(getRebillEntityKey(data.get(propValue).toString()));
            String name = ResManager.loadKDString("凭证", "AiCommonFieldUtils_0", "fi-ai-common");
            itema.setCaption(new LocaleString(data.getString("name") + "." + name));
            result.add(itema);

        }
        return result;
    }

    /**
     * 获取没有实体元数据的单据编码
     * @param isext 为true时只查询非扩展单据
     * @return
     */
    public static List<String> getNotEntityBillId(Boolean isext) {
        String qs = "select fnumber from t_meta_formdesign where fmodeltype = 'BillFormModel'";
        // isext is unboxed here, so a null argument throws. When true, only rows whose fmasterid
        // is a single space are kept.
        if (isext) {
            qs += " and fmasterid = ' '";
        }
        List<String> allEntityNumber = new ArrayList<>(16);
        try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("sys.meta"), qs)) {
            Iterator<Row> iteratorc = dataSet.iterator();
            while (iteratorc.hasNext()) {
                Row next = iteratorc.next();
                allEntityNumber.add(next.getString("fnumber"));
            }
        }
        // The second query finds which of the form numbers have a row in t_meta_entity.
        SqlBuilder sbd = new SqlBuilder();
        // 查询真实单据剔除非正式单据实体
        sbd.append("select fnumber from t_meta_entity where", new Object[0]).appendIn("fnumber",
                allEntityNumber.toArray());
        List<String> result = new ArrayList<>(16);
        try (DataSet queryDataSet = DB.queryDataSet(algoKey, DBRoute.of("sys.meta"), sbd)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                if (!result.contains(next.getString("fnumber"))) {
                    result.add(next.getString("fnumber"));
                }
            }
        }
        // What remains are the form numbers with no entity row: numbers [A, B, C] with entity rows
        // for A and C return [B].
        allEntityNumber.removeAll(result);
        return allEntityNumber;
    }

    // 检查并排除掉已经生成凭证的信息
    public static Map<Long, List<Long>> checkNeedBuildVoucherBillStatus(Map<Long, Set<Long>> batchSecondCol,
                                                                        List<String> billtypes
    ) {
        // Runs the same check with book type 0.
        return checkNeedBuildVoucherBillStatus(batchSecondCol, billtypes, 0L);
    }
    // 检查并排除掉已经生成凭证的信息
	public static Map<Long, List<Long>> checkNeedBuildVoucherBillStatus(Map<Long, Set<Long>> batchSecondCol, List<String> billtypes,Long booktype) {
		// Null or empty input gives a new empty map. Otherwise the sets inside batchSecondCol are
		// changed in place, and the result is built as list copies of them.
		if (batchSecondCol == null || billtypes == null || batchSecondCol.isEmpty() || billtypes.isEmpty()) {
			return new HashMap<>();
		}
		// 已经生成凭证
		QFilter typeQF = new QFilter("billtype", "in", billtypes);
		// Collects all source bill ids across the groups, so one tracker query covers every group.
		Set<Long> qfcol = new HashSet<>();
		batchSecondCol.values().forEach(v -> {
			if(v!=null) {
				qfcol.addAll(v);
			}
		});
		QFilter sourcebillidsQF = new QFilter("sourcebillid", "in", qfcol);
		QFilter bookTypeQF = new QFilter("booktype", "=", booktype);
		try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(algoKey, "ai_daptracker",
				"sourcebillid", new QFilter[] { sourcebillidsQF, typeQF, bookTypeQF },
				null)) {
			Iterator<Row> iterator = queryDataSet.iterator();
			while (iterator.hasNext()) {
				Row next = iterator.next();
				Object object = next.get("sourcebillid");
				// A tracked id is removed from every group, not only from the one it came from.
				batchSecondCol.entrySet().stream().forEach(v -> {
					if(v.getValue()!=null) {
						v.getValue().remove(object);
					}
				});
			}
		}
		// Rebuilds the id list from what survived the tracker step, so the status queries leave
		// out ids already removed.
		qfcol.clear();
		batchSecondCol.values().forEach(v -> {
			if(v!=null) {
				qfcol.addAll(v);
			}
		});
		// 进一步判断单据状态
		QFilter idsQF = new QFilter("id", "in", qfcol);
		List<String> billstatuscol = new ArrayList<>(2);
		billstatuscol.add("A");
		billstatuscol.add("B");
		QFilter statusQF = new QFilter("billstatus", "in", billstatuscol);
		for (String billtype : billtypes) {
			// Bill types containing fa_lease_contract hold their state in a field named status;
			// all others use billstatus.
			if(billtype.contains("fa_lease_contract")) {
				 statusQF = new QFilter("status", "in", billstatuscol);
			} else {
				 statusQF = new QFilter("billstatus", "in", billstatuscol);
			}
			// Ids found in status A or B under any listed bill type are removed from all groups.
			Set<Long> checkbills = checkbills(new QFilter[] { idsQF, statusQF }, billtype);
			batchSecondCol.entrySet().stream().forEach(v -> {
				if(v.getValue()!=null) {
					v.getValue().removeAll(checkbills);
				}
			});
		}
        Map<Long, List<Long>> result = new HashMap<>(batchSecondCol.size());
        // Groups keep their keys even when emptied, and a null set becomes an empty list. Example:
        // {1: {10, 11, 12}}, with 10 tracked and 11 in status A, gives {1: [12]}.
        result = batchSecondCol.entrySet().stream()
                              .collect(Collectors.toMap(v -> v.getKey(),v -> v.getValue()!=null?new ArrayList<>(v.getValue()):new ArrayList<>()));
        return result;
    }

    private static Set<Long> checkbills(QFilter[] QFCol, String billtype) {
        Set<Long> result = new HashSet<>();
        // A blank bill type names no entity to query, so nothing is excluded.
        if (StringUtils.isBlank(billtype)) {
            return result;
        }
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(algoKey, billtype, "id", QFCol,null)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                result.add(next.getLong("id"));
            }
        }
        return result;
    }

    public static Map<Long, Set<Long>> batchTryLockData(ISingleTaskContext taskContext,
                                                        Map<Object, List<Long>> secondBillId,
                                                        Map<String, List<Long>> multiRelationGroupMap
    ) {
        Map<Long, Set<Long>> result = new HashMap<>(secondBillId.size());
        Long book = taskContext.getBookInfo().getBookId();
        // With no bill-type groups there is nothing to lock, so every main id is left out of the
        // result.
        if (multiRelationGroupMap.isEmpty()) {
            return result;
        }
        // 一个id只取其所在的第一个关联单据类型
        Iterator<Map.Entry<Object, List<Long>>> reiterator = secondBillId.entrySet().iterator();
        // 遍历单据，加锁
        while (reiterator.hasNext()) {
            Map.Entry<Object, List<Long>> billAndRebill = reiterator.next();
            // Each list must be non-null, because its size and stream are used directly.
            List<Long> reIds = billAndRebill.getValue();
            // Its text must parse as a long when it is stored as the result key, and the stored
            // set holds only ids whose lock succeeded.
            Object mainId = billAndRebill.getKey();
            Map<String, List<Long>> newGroupRebillMap = new HashMap<>(reIds.size());
            // For each id, finds the bill types whose id list contains it and uses only the first
            // in the map's iteration order, so each id is locked under a single type.
            reIds.stream().forEach(v -> {
                // <billtype,List<Long> ids>
                List<String> collect = multiRelationGroupMap.entrySet().stream()
                                                            .filter(c -> c.getValue().contains(v))
                                                           .map(n -> n.getKey())
                                                           .collect(Collectors.toList());
                // Ids found in no bill type are dropped and never appear in the result.
                if (!collect.isEmpty()) {
                	String billtype1 = collect.get(0);
                	// 按billtype合并id，避免重复加锁
                	newGroupRebillMap.computeIfAbsent(billtype1, b->new ArrayList<>(16)).add(v);
                }
            });

			List<Long> getLockSuccessBillIds = new ArrayList<>(16);
			Iterator<Map.Entry<String, List<Long>>> iterator = newGroupRebillMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, List<Long>> next = iterator.next();
				// 同一个关联单据类型
				String billtype = next.getKey();
				List<Long> ids = next.getValue();
				if(taskContext.getShowInfo()) {
					logger.info("--DAP--batchTryLockData:begin------oldIds:" + ids +";billtype:"+billtype);
				}
				// Makes one batch call per bill type. The returned map carries the acquired locks
				// under dlocks and the ids that were locked under succids.
				Map<String, Object> batchTryDLockSuccess = AiDistributedLockHelper.batchTryDLockSuccess(ids, book,
						billtype);
				List<IShareLock> dLockCol = (List<IShareLock>) batchTryDLockSuccess.get("dlocks");
				List<Long> sids = (List<Long>) batchTryDLockSuccess.get("succids");
				if(taskContext.getShowInfo()) {
					logger.info("--DAP--batchTryLockData:end------getLockIds:" + sids);
				}
				getLockSuccessBillIds.addAll(sids);
				// The locks are handed to the task context, which keeps them after this method
				// returns.
				taskContext.getReBillLock().addAll(dLockCol);
			}
			// 结果
			result.put(Long.parseLong(mainId.toString()), new HashSet<>(getLockSuccessBillIds));
		}
		return result;
	}

    public static Map<String, List<Long>> multiRelationGroupMap(Map<Object, List<Long>> secondBillId,
                                                                List<String> relationshipSourcebillcol
    ) {
        if (secondBillId == null || relationshipSourcebillcol == null ||  secondBillId.isEmpty() || relationshipSourcebillcol.isEmpty()) {
            return new HashMap<>();
        }
        // Every related id of every main bill goes into one list, so each bill type needs only a
        // single query.
        List<Long> ids = new ArrayList<>(16);
        secondBillId.entrySet().stream().forEach(v -> {
			if(v.getValue()!=null) {
				ids.addAll(v.getValue());
			}
		});
        // 结果list
        Map<String, List<Long>> result = new HashMap<>(16);
        // 判断id包含在哪个关联类型中
        relationshipSourcebillcol.stream().forEach(v -> {
            // Maps each bill type to the ids that exist as that entity, so one id can land under
            // several types. The value returned by put is not used.
            List<Long> parseHasBillid = result.put(v, parseHasBillid(v, ids));
        });
        return result;
    }

    private static List<Long> parseHasBillid(String billname, List<Long> ids) {
        List<Long> result = new ArrayList<>();
        // Queries the named entity for the given ids and returns those it holds.
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.fi.ai.mservice.builder.singletaskaction.SaveBookTasksResult",
                billname, "id", new QFilter("id", "in", ids)
                .toArray(), null)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                result.add(row.getLong("id"));
            }
        }
        return result;
    }

    public static Long getRootOrgId() {
        return OrgUnitServiceHelper.getRootOrgId();
    }

    public static String getRebillEntityName(String rebillEntityName) {
        String billtype = rebillEntityName;
        // Keeps the text before the first hyphen, so "abc-voucher" gives "abc"; a name without a
        // hyphen is returned unchanged.
        if (rebillEntityName.contains("-")) {
            String[] split = rebillEntityName.split("-");
            billtype = split[0];
        }
        return billtype;
    }

    public static String getRebillVoucherName(String rebillEntityName) {
        String billtype = rebillEntityName;
        // Any hyphen marks a voucher key, so gl_voucher is returned instead of the bill type.
        if (rebillEntityName.contains("-")) {
            billtype = "gl_voucher";
        }
        return billtype;
    }

    public static String getRebillEntityKey(String entityName) {
        return entityName + "-voucher";
    }

    //根据单据获取凭证，一张单据可能对应多张凭证所以返回结构为Map结构
    public static Map<Long, List<Long>> getBuildVchIds(String billtype, List<Long> sids) {
        // Tracker rows are grouped by source bill id. A bill with several vouchers yields several
        // ids, and a bill with none has no key.
        Map<Long, List<Long>> result = new HashMap<>();
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(AiCommonFieldUtils.class.getName(),
                "ai_daptracker", "sourcebillid,voucherid",
                new QFilter[] { new QFilter("billtype", "=", billtype),
                        new QFilter("sourcebillid", "in", sids) }, null)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long sid = row.getLong("sourcebillid");
                Long vid = row.getLong("voucherid");
                result.computeIfAbsent(sid, m -> new ArrayList<>()).add(vid);
            }
        }
        return result;
    }

}
