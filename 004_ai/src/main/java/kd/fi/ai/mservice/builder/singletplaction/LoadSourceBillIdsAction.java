/*
 * Gathers the IDs of source bills that match the voucher template's filters and stores them in the
 * shared templateResult, reading from templateContext, which the base class provides. For
 * templates bound to an event class, it takes IDs from ai_event records instead and stops there.
 * Otherwise it queries primary keys, batching large ID filters, and then checks whether one entry
 * table referenced by the amount formulas holds more rows than DapConfig.EntryMax. If it does,
 * entry IDs are loaded per bill for grouping. Requested bills that the filters dropped are saved
 * as error reports.
 */
package kd.fi.ai.mservice.builder.singletplaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.mservice.builder.helper.SourceBillHelper;
import kd.fi.ai.mservice.builder.reporter.DapReportUtil;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.StringUtil;

import org.apache.commons.collections4.ListUtils;

/**
 * 加载源单内码
 */
public class LoadSourceBillIdsAction extends AbstractSingleTemplateAction {

	@Override
	protected void DoAction() {
		super.DoAction();
		this.WriteInfoLog(ResManager.loadKDString("开始读取符合条件的源单内码", "LoadSourceBillIdsAction_0", "fi-ai-mservice", new Object[0]));
		// 加载源单内码
		MainEntityType mainEntityType = SourceBillHelper
				.getMainEntityType(templateContext.getSourceBill().getEntityNumber());
		String pkFieldName = mainEntityType.getPrimaryKey().getName();
		String entityNumber = templateContext.getSourceBill().getEntityNumber();
		QFilter[] qFilters;
		// The template's filters are copied into an array. With no filters the array is empty, so
		// the loop below never runs and billIds stays empty.
		if (templateResult.getQFilters().size() > 0) {
			qFilters = new QFilter[templateResult.getQFilters().size()];
			qFilters = templateResult.getQFilters().toArray(qFilters);
		} else {
			qFilters = new QFilter[0];
		}
		List<Object> billIds = new ArrayList<Object>();
		// Event-class templates return early, so they skip the entry-size check and the report on
		// excluded bills.
		if (templateContext.getVchTemplate().getEventClassId() != 0L) {
			this.getEventId();
			return;
		}
		// 分批加载单号
		for (QFilter qf : qFilters) {
			// Only the first filter on the primary-key field is used; the match ignores case, and
			// the break below stops after it.
			if (!pkFieldName.equalsIgnoreCase(qf.getProperty())) {
				continue;
			}
			Collection<Object> ids = (Collection<Object>) qf.getValue();
			int size = ids.size();
			// Past 1000 IDs, the filter's value is replaced in place by each batch and the whole
			// filter array is queried again, so the other filters still apply. For 2500 IDs,
			// queries run at the 1000th, 2000th and 2500th ID; the last one is caught by idIndex
			// == size.
			if (size > 1000) {
				Set<Object> idcache = new HashSet<Object>(1000);
				int idIndex = 0;// 每1000个内码查询一次
				for (Object id : ids) {
					idcache.add(id);
					idIndex++;
					if (idIndex % 1000 == 0 || idIndex == size) {
						qf.__setValue(idcache);
						billIds.addAll(QueryServiceHelper.queryPrimaryKeys(entityNumber, qFilters, null, -1));
						idcache.clear();
					}
				}
			} else {
				// With 1000 IDs or fewer, one query over the unchanged filters gives the result
				// list.
				billIds = QueryServiceHelper.queryPrimaryKeys(entityNumber, qFilters, null, -1);
			}
			break;
		}

		templateResult.getSrcBillIds().addAll(billIds);
		// 检测是否存在超大量分录
		DapConfig cfg = templateContext.getSourceBill().getConfig();
		int billsize = billIds.size();
		// The large-entry check runs only when bills were found and the configuration does not sum
		// entries.
		if (billsize > 0 && !cfg.isEntrysum()) {
			Map<String, EntityType> entryTypes = mainEntityType.getAllEntities();
			for (EntityType et : entryTypes.values()) {
				// 只处理数据分录
				if (!(et instanceof EntryType))// 只处理分录
					continue;
				if (et instanceof SubEntryType || et instanceof LinkEntryType)// 排除子分录及关联分录
					continue;
				if (StringUtils.isBlank(et.getAlias()))
					continue;
				// 判断模板中的金额公式是否引用了该分录的字段
				boolean hasProperty = false;
				// Both the original and the local amount formula of every template entry are
				// scanned, except those set to "@autoCal". If any extracted variable is a property
				// of this entry type, the labelled break leaves both loops.
				bugIntemplate: for (VchTplBizGroup bp : templateContext.getVchTemplate().getBizGroups())
					for (VchTplEntry tplentry : bp.getVchEntrys()) {
						String[] amtVars = null;
						if (!"@autoCal".equals(tplentry.getOriAmountSet())) {
							amtVars = FormulaEngine.extractVariables(tplentry.getOriAmountSet());
							for (String variable : amtVars)
								if (et.getProperties().containsKey(variable)) {
									hasProperty = true;
									break bugIntemplate;
								}
						}
						if (!"@autoCal".equals(tplentry.getLocalAmountSet())) {
							amtVars = FormulaEngine.extractVariables(tplentry.getLocalAmountSet());
							for (String variable : amtVars)
								if (et.getProperties().containsKey(variable)) {
									hasProperty = true;
									break bugIntemplate;
								}

						}
					}

				if (hasProperty) {

					String entryTable = et.getAlias();
					String entryPKName = et.getPrimaryKey().getAlias();

					long count = 0;
					// For more than 10000 bills the count query is skipped and 50001 is used as
					// the row count.
					if (billsize > 10000) {
						count = 50001;
					} else {
						// If the count query fails, the message is logged and count stays 0, so
						// this entry is not grouped.
						try {
							count = queryCount(mainEntityType.getDBRouteKey(), entryTable, billIds);
						} catch (Exception e) {
							this.WriteInfoLog(e.getMessage());
						}
					}
					// 分录数超过5万时，加载各单据的分录内码并按该分录分组
					if (count > DapConfig.EntryMax) {
						this.WriteInfoLog(String.format(ResManager.loadKDString("超大分录--共取到的源单分录数：%s",
								"LoadSourceBillIdsAction_1", "fi-ai-mservice", new Object[0]), count));
						// Same batching as the ID load: entry IDs are loaded for each 1000 bills
						// and merged into the result map, keyed by bill ID.
						if (billsize > 1000) {
							Set<Object> idcache = new HashSet<Object>(1000);
							int idIndex = 0;// 每1000个单据加载一次分录内码
							for (Object id : billIds) {
								idcache.add(id);
								idIndex++;
								if (idIndex % 1000 == 0 || idIndex == billsize) {
									Map<Object, List<Long>> billEntryIds = loadBillEntryIds(mainEntityType, idcache.toArray(),
											entryTable, entryPKName);
									templateResult.getBillEntryIds().putAll(billEntryIds);
									idcache.clear();
								}
							}
						} else {
							Map<Object, List<Long>> billEntryIds = loadBillEntryIds(mainEntityType, billIds.toArray(),
									entryTable, entryPKName);
							templateResult.getBillEntryIds().putAll(billEntryIds);
						}
						// The first qualifying entry over the limit becomes the grouping entry,
						// and the search stops.
						templateResult.setGroupEntryName(et.getName());
						break;
					}
				}
			}
		}

		this.WriteInfoLog(
				String.format(
						ResManager.loadKDString("共取到的源单数：%s", "LoadSourceBillIdsAction_2", "fi-ai-mservice", new Object[0]),
						Integer.toString(billsize)));
		Set<Object> sourceBillIds = templateContext.getSourceBill().getBillIds();
		// Fewer bills than requested means the filters removed some. Each requested ID missing
		// from billIds, which is a list lookup, is collected for reporting.
		if (billsize < sourceBillIds.size()) {// 找出已经剔除的单据
			Set<Object> invalidIds = new HashSet<Object>();
			for (Object id : sourceBillIds) {
				if (!billIds.contains(id))
					invalidIds.add(id);
			}

			// Only IDs that still exist in the source entity come back, so reports cover existing
			// bills only.
			DataSet billSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityNumber,
					"id," + DapBuildVoucherCommonUtil.getBillNoFormBill(entityNumber),
					new QFilter[] { new QFilter("id", "in", invalidIds) }, null);
			List<DapReportUtil.ReportData> reports = new ArrayList<DapReportUtil.ReportData>(invalidIds.size());
			try {
			for (Row row : billSet) {
				DapReportUtil.ReportData rep = new DapReportUtil.ReportData();
				rep.setBook(templateContext.getBook());
				rep.setSourceBill(templateContext.getSourceBill());
				rep.setSourceBillId(row.getLong("id"));
				rep.setSourceBillNo(row.getString("billno"));
				rep.setVchTemplateID(
						templateContext.getVchTemplate() == null ? null : templateContext.getVchTemplate().getId());

				rep.setCheckItem(VoucherCheckItem.Bill);
				rep.setErrLevel(VoucherErrLevel.Error);
				rep.setErrMessage(String.format(ResManager.loadKDString("单据不满足凭证模板配置条件：%s",
						"LoadSourceBillIdsAction_3", "fi-ai-mservice", new Object[0]), templateResult.getqFiltersAlias()));
				reports.add(rep);
			}
			} finally {
				billSet.close();
			}
			// A report is saved only when at least one excluded bill was found.
			if (reports.size() > 0)
				DapReportUtil.saveReport(reports.toArray(new DapReportUtil.ReportData[0]), "", "");
		}

	}

	/**
	 * Splits the bill IDs into lists of at most 1000. Each list gets a sharding hint on fid and
	 * its own count query, and the counts are summed. The try-with-resources closes each hint
	 * context before the next batch; 2300 IDs give three queries.
	 */
	private long queryCount(String RouteKey, String entryTable, List<Object> billIds) {
		List<List<Object>> keyLists = ListUtils.partition(billIds, 1000); // 每个批次的Id号集合
		long total = 0L;
		for (List<Object> keyList : keyLists) {
			HintCondition fidHint = new HintCondition("fid", "in", keyList);
			try (ShardingHintContext shardingHintContext = ShardingHintContext
					.createAndSet(entryTable, new HintCondition[]{fidHint}).prepareShardingIndex()) {
				total += getEntryCount(RouteKey, entryTable, keyList);
			}
		}

		return total;
	}

	/**
	 * The IDs are joined with commas into the IN clause. A result with no row gives 0.
	 */
	private Long getEntryCount(String routeKey, String entryTable, List<Object> ids) {
		return DB.query(DBRoute.of(routeKey),
				"select count(1) as c from " + entryTable + " where fid in(" + StringUtil.join(ids.toArray(), ",") + ")",
				new String[0], rh -> {
						if (rh.next()) {
							return rh.getLong("c");
						}
						return 0L;
				});
	}

	/**
	 * Collects the ai_event IDs among the requested bill IDs whose paging is not "uncommit". It
	 * then drops those that have a matching eventid row in ai_eventblock and adds the rest to the
	 * source bill IDs.
	 */
	private void getEventId() {
		Set<Object> evtIds = new HashSet<>();
		QFilter isPage = new QFilter("paging", "!=", "uncommit");
		QFilter ids = new QFilter("id", "in", templateContext.getSourceBill().getBillIds());
		DataSet dsEvent = QueryServiceHelper.queryDataSet(this.getClass() + ".getEventId", "ai_event", "id", new QFilter[] { ids, isPage },
				null);
		try {
			for (Row row : dsEvent) {
				evtIds.add(row.get("id"));
			}
		} finally {
			if (dsEvent != null)
				dsEvent.close();
		}
		Set<Object> evtBlockIds=new HashSet<>();
		QFilter blockIdFilter = new QFilter("eventid", "in", evtIds);
		DataSet dsBlockEvent = QueryServiceHelper.queryDataSet(this.getClass()+".getEventBlockId", "ai_eventblock", "eventid", new QFilter[]{blockIdFilter}, null);
		try {
			for (Row row : dsBlockEvent) {
				evtBlockIds.add(row.get("eventid"));
			}
		} finally {
			if (dsBlockEvent != null)
				dsBlockEvent.close();
		}
		// removeAll runs only when blocked events exist; an empty set would remove nothing anyway.
		if (!evtBlockIds.isEmpty()) {
			evtIds.removeAll(evtBlockIds);
		}
		templateResult.getSrcBillIds().addAll(evtIds);
	}

	/**
	 * Runs one query over the entry table and groups entry primary keys under their bill's fid.
	 * Bills with no entry rows are absent from the map, and rows are listed in the order the
	 * database returns them.
	 */
	private Map<Object, List<Long>> loadBillEntryIds(MainEntityType mainEntityType, Object[] billIds, String entryTable,
			String entryPKName) {
		return DB.query(DBRoute.of(mainEntityType.getDBRouteKey()),
				"select fid as id," + entryPKName + " as entryid from " + entryTable + " where fid in("
						+ StringUtil.join(billIds, ",") + ")",
				new String[0], rh -> {
					Map<Object, List<Long>> bes = new HashMap<Object, List<Long>>();
					while (rh.next()) {
						Object id = rh.getObject("id");
						long entryid = rh.getLong("entryid");
						// The first row for a bill creates its list; later rows append to it.
						if (bes.containsKey(id)) {
							List<Long> entryids = bes.get(id);
							entryids.add(entryid);
						} else {
							List<Long> entryids = new ArrayList<>();
							entryids.add(entryid);
							bes.put(id, entryids);
						}
					}
					return bes;
				});
	}

}
