/*
 * Drives a report that lists source bills marked as not generating vouchers, and lets the user
 * cancel that mark. On new data it picks a default organization from the user's permissions. It
 * also builds the list of bill types whose blacklist table holds rows, keeps that list in a
 * distributed cache, and stores the matching filters in the page cache for the bill type picker.
 * Query validation stores the chosen bill type in the page cache. The cancel and cancel-all
 * operations store the chosen ids and a count there before asking for confirmation. The confirm
 * callback reads all three values, so a query must pass validation before it runs.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportRowSet;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.DistributeCache;
import kd.fi.ai.enums.CheckBoxEnum;

public class NoVoucherBillForm extends AbstractReportFormPlugin {

	// 缓存名称
	private DistributeCache cache = new DistributeCache(CacheModule.DAPNTABLEIDS);
	// 单据id缓存
	private static final String NOVOUCHERBILLIDS = "novoucherbill_ids";

	@Override
	public void initialize() {
		FilterGrid filterGrid = this.getControl("filtergridap");
		// Binding the filter grid to ai_dapbill makes its conditions reach the report's common
		// filters under that key, which NoVoucherListPlugin reads.
		filterGrid.setEntityNumber("ai_dapbill");
		this.setVoucherFilterFields(filterGrid);
	}

	private void setVoucherFilterFields(FilterGrid filterGrid) {
		List<String> filterFileds = new ArrayList<>();
		// Only the bill number is offered as a filter field; the list plugin maps billno to the
		// fsourcebillno column.
		filterFileds.add("billno");
		filterGrid.setFilterFieldKeys(filterFileds);
	}
	
	/**
	 * 设置缺省值
	 * <p>
	 * 将缺省组织设置为当前组织
	 * </p>
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Long orgid = RequestContext.get().getOrgId();
		HasPermOrgResult resutlt = PermissionServiceHelper
				.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
		// With all-org permission the current org is used as is. Otherwise the current org is kept
		// only if it is permitted, else the first permitted org is used, and nothing is set when
		// the permitted list is null or empty.
		if (resutlt.hasAllOrgPerm()) {//没有设置权限
			getModel().setValue("org", orgid);// 缺省的业务组织为当前组织
		} else {//有设置权限
			List<Long> orgIds = resutlt.getHasPermOrgs();
			if (orgIds != null && !orgIds.isEmpty()) {
				if(!orgIds.contains(orgid)) {
					orgid = orgIds.get(0);
				}
				getModel().setValue("org", orgid);
			}
		}
		List<Long> orgs = resutlt.getHasPermOrgs();
		if (orgs.size() > 0) {
		}

		List<QFilter> qFilters = new ArrayList<>(16);
		// These three filters pick bill form types flagged to generate vouchers whose app deploy
		// status equals "2". They query bos_entityobject here and are reused later for the bill
		// type picker.
		QFilter modeltypeQfilter = new QFilter("modeltype", QCP.equals, "BillFormModel");
		QFilter voucherQfilter = new QFilter("voucher", QCP.equals, CheckBoxEnum.TRUE.getValue());
		QFilter appFilter = new QFilter("bizappid.deploystatus", QCP.equals, "2");
		qFilters.add(modeltypeQfilter);
		qFilters.add(voucherQfilter);
		qFilters.add(appFilter);

		List<String> idList = new ArrayList<>(16);
		// 获取集团下可用的单据，多次使用可以利用缓存
		if (StringUtils.isNotBlank(cache.get(NOVOUCHERBILLIDS))) {
			idList = SerializationUtils.fromJsonString(cache.get(NOVOUCHERBILLIDS), List.class);
		} else {
			// 获取所有可用的单据类型
			DynamicObjectCollection dys = QueryServiceHelper.query("bos_entityobject", "id",
					qFilters.toArray(new QFilter[0]));
			// 遍历筛选出黑名单表中有数据记录的单据
			for (DynamicObject dynamicObject : dys) {
				// 获取单据编码
				String billType = dynamicObject.getString("id");
				// A failure for one bill type, whether in the route lookup, the table name or the
				// count query, skips only that type, so the rest are still checked.
				try {
					// 获取单据dbroute
					DBRoute route = DBRoute.of(DapBuildVoucherCommonUtil.getDBRouteKey(billType));
					// Counts the rows in the bill type's blacklist table; the table name is
					// formatted into the text because it cannot be a bound parameter.
					String querySql = "select count(1) num from %s";
					// 获得黑名单表表名
					String black = DapBuildVoucherCommonUtil.getBlackTableName(billType);
					querySql = String.format(querySql, black);
					// 判断是否创建黑名单表
					boolean result = DapBuildVoucherCommonUtil.getDistributeHasDapWBill(billType);
					// Types whose table has not been created are left out of the list, so they
					// never reach the picker.
					if (result) {// 表已创建
						// queryBlackTable returns the bill id passed as its last argument when the
						// count is above zero, else null, so only types with rows are collected.
						String hasDataTable = queryBlackTable(route, querySql, dynamicObject.getString("id"));
						if (StringUtils.isNotBlank(hasDataTable)) {
							idList.add(hasDataTable);
						}
					}
				} catch (Exception e2) {
					// 出错时跳过该单据
					continue;
				}
			}
			// 将可以使用的单据id放入缓存中
			cache.put(NOVOUCHERBILLIDS, SerializationUtils.toJsonString(idList));
		}

		// The id filter limits the picker to types with blacklist rows. The whole filter list is
		// serialized to the page cache because the sourcebill F7 listener rebuilds it from there.
		QFilter idFilter = new QFilter("id", QCP.in, idList);
		qFilters.add(idFilter);
		getPageCache().put("qFilters", SerializationUtils.toJsonString(qFilters));// 存pagecache
		// 设置单据类型缺省值
		if (idList.size() > 0) {
			// The first id becomes the default bill type; with an empty list the field stays unset
			// and verifyQuery stops the query.
			getModel().setValue("sourcebill", idList.get(0));
		}
		Date now = new Date();
		getModel().setValue("endtime", now);
		// 算出六个月前的今天
		Calendar c = Calendar.getInstance();
		c.setTime(now);
		// Calendar.add clamps the day to the target month, so 31 August becomes 28 or 29 February.
		c.add(Calendar.MONTH, -6);
		Date m3 = c.getTime();
		getModel().setValue("starttime", m3);

	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// The base result is ignored. This method returns false on the first missing org, bill
		// type or start time, or when the bill type's blacklist table does not exist.
		super.verifyQuery(queryParam);
		FilterInfo filterInfo = queryParam.getFilter();
		// An org id of 0 is treated as no selection.
		if (filterInfo.getLong("org") == 0L) {
			getView().showTipNotification(ResManager.loadKDString("请选择组织。",
					"NoVoucherBillForm_0", "fi-ai-formplugin", new Object[0]));
			return false;
		}
		if (null == filterInfo.getValue("sourcebill")) {
			getView().showTipNotification(ResManager.loadKDString("请选择单据类型。",
					"NoVoucherBillForm_1", "fi-ai-formplugin", new Object[0]));
			return false;
		}
		if (null == filterInfo.getValue("starttime")) {
			getView().showTipNotification(ResManager.loadKDString("请选择日期范围。",
					"NoVoucherListPlugin_3", "fi-ai-formplugin", new Object[0]));
			return false;
		}
		// This is always true here, since a null bill type was rejected above. The billType put in
		// the page cache is what confirmCallBack reads, so the cancel operations depend on a query
		// passing this check.
		if (null != filterInfo.getValue("sourcebill")) {
			String billType = ((DynamicObject) filterInfo.getValue("sourcebill")).getString("number");
			getPageCache().put("billType", billType);
			boolean result = DapBuildVoucherCommonUtil.getDistributeHasDapWBill(billType);
			if (!result) {
				getView().showTipNotification(ResManager.loadKDString("该单据不生成凭证数据表尚未创建。",
						"NoVoucherBillForm_2", "fi-ai-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		BasedataEdit org = this.getControl("org");
		// Users without all-org permission see only their permitted orgs in the org picker.
		org.addBeforeF7SelectListener(evt -> {
			// 进入该事件需要的getFormResult
			ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
			// 拿到过滤对象
			ListFilterParameter listFilterParameter = sp.getListFilterParameter();
			// 拿到已用的QFilter集合
			List<QFilter> qFilters = listFilterParameter.getQFilters();

			HasPermOrgResult resutlt = PermissionServiceHelper
					.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
			if (!resutlt.hasAllOrgPerm()) {
				qFilters.add(new QFilter("id", QCP.in, resutlt.getHasPermOrgs()));
			}
		});
		// 单据类型过滤
		BasedataEdit sourcebill = this.getControl("sourcebill");
		// Appends the filters saved in afterCreateNewData, so the picker lists only
		// voucher-enabled, deployed bill types whose blacklist table has rows.
		sourcebill.addBeforeF7SelectListener(evt -> {
			// 进入该事件需要的getFormResult
			ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
			// 拿到过滤对象
			ListFilterParameter listFilterParameter = sp.getListFilterParameter();
			// 拿到已用的QFilter集合
			List<QFilter> qFilters = listFilterParameter.getQFilters();
			// 从pageCache中取出qFilters
			List<QFilter> qFilters2 = SerializationUtils.fromJsonStringToList(getPageCache().get("qFilters"),
					QFilter.class);
			// 再将另一个集合添加到实性QFilter中
			qFilters.addAll(qFilters2);
		});

		// 添加表格点击事件响应
		ReportList control = this.getControl("reportlistap");
		// The row comes from the current row index. Only the sourcebillno column opens a bill, and
		// it uses the bill type in the current query filter as the form id.
		control.addHyperClickListener(evt -> {
			// 拿到当前行号
			int rowIndex = getModel().getEntryCurrentRowIndex("reportlistap");
			// 拿到一个动态对象
			DynamicObject rowData = control.getReportModel().getRowData(rowIndex);

			String name = evt.getFieldName();
			if ("sourcebillno".equals(name)) {
				// 从行对象中获取单据id
				Long billid = rowData.getLong("sourcebillid");
				// 获取当前FilterInfo
				String billType = ((DynamicObject) this.getQueryParam().getFilter().getValue("sourcebill"))
						.getString("number");
				// 根据billid跳转页面
				showBillEditForm(billid, billType);
			}

		});

	}

	/**
	 * 以查看状态在新页签中打开单据
	 */
	private void showBillEditForm(Long billid, String sourceBillTypeId) {
		// The bill type number serves as the form id, and the bill opens in view status in a new
		// main tab.
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId(sourceBillTypeId);
		showParameter.setPkId(billid);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.getOpenStyle().setTargetKey("_submaintab_");
		showParameter.setStatus(OperationStatus.VIEW);
		getView().showForm(showParameter);

	}
	
	/**
	 * 自定义操作事件.
	 * @param args the arguments
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		// 获得按钮点击标识
		String operateKey = op.getOperateKey();
		if ("exportexcel".equals(operateKey)) {// 导出数据
			ReportList control = this.getControl("reportlistap");
			int allcount = control.getReportModel().getRowCount();
			int[] selectRows = control.getEntryState().getSelectedRows();
			// Export is allowed with no rows selected or with every row selected. For example,
			// with 10 rows, selecting 3 cancels the export, while selecting 0 or 10 lets it
			// proceed.
			if(selectRows.length>0&&selectRows.length<allcount) {
				getView().showTipNotification(ResManager.loadKDString("报表数据仅支持全部引出。",
						"NoVoucherBillForm_6", "fi-ai-formplugin", new Object[0]));
				args.setCancel(true);//终止导出操作
				return;
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// 获得按钮点击标识
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// Selected rows' ids go into a set, so duplicates collapse. The confirm dialog hands
		// control to confirmCallBack through the shared callback id.
		if ("donothing".equals(operateKey)) {
			ReportList control = this.getControl("reportlistap");
			int[] selectRows = control.getEntryState().getSelectedRows();
			if (selectRows.length == 0) {
				getView().showTipNotification(ResManager.loadKDString("请至少选中一行数据。",
						"NoVoucherBillForm_3", "fi-ai-formplugin", new Object[0]));
				return;
			}
			IReportListModel reportModel = control.getReportModel();
			// 选中行的单据id集合
			Set<Long> set = new HashSet<Long>(12);
			// 收集选中行的单据id
			for (int i : selectRows) {
				DynamicObject rowData = reportModel.getRowData(i);
				set.add(rowData.getLong("sourcebillid"));
			}
			// The count later reported as successful is the number of selected rows, not the
			// number of distinct ids or of bills the operation changed.
			int successCount = selectRows.length;
			getPageCache().put("set", SerializationUtils.toJsonString(set));
			getPageCache().put("count", SerializationUtils.toJsonString(successCount));
			getView().showConfirm(ResManager.loadKDString("确定取消单据不生成凭证吗？",
					"NoVoucherBillForm_4", "fi-ai-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("contentChange1"));
		}
		// Works like donothing but covers every row of the current result, read through the report
		// task result from row 0 to rowCount.
		if ("alldonothing".equals(operateKey)) {
			ReportList control = this.getControl("reportlistap");
			ReportListModel reportModel = control.getReportModel();
			int rowCount = control.getReportModel().getRowCount();// 报表总行数
			Set<Long> set = new HashSet<Long>(12);
			if (rowCount == 0) {
				getView().showTipNotification(ResManager.loadKDString("查询无数据。",
						"NoVoucherBillForm_7", "fi-ai-formplugin", new Object[0]));
				return;
			}
			ReportRowSet data = reportModel.getReportTaskResult().getData(0, rowCount);
			while (data.next()) {
				set.add((Long) data.getObject("sourcebillid"));
			}
			getPageCache().put("set", SerializationUtils.toJsonString(set));
			getPageCache().put("count", SerializationUtils.toJsonString(rowCount));
			getView().showConfirm(ResManager.loadKDString("确定取消查询条件下的所有记录不生成凭证？",
					"NoVoucherBillForm_8", "fi-ai-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("contentChange1"));
		}
	}

	public void confirmCallBack(MessageBoxClosedEvent evt) {
		MessageBoxResult result = evt.getResult();
		// Runs only for the shared callback id and a Yes answer, and relies on billType, set and
		// count already being in the page cache.
		if ("contentChange1".equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(result)) {
			String billType = getPageCache().get("billType");
			// 获取黑名单表信息
			String tableName = DapBuildVoucherCommonUtil.getBlackTableName(billType);
			DBRoute route = DBRoute.of(DapBuildVoucherCommonUtil.getDBRouteKey(billType));
			// 获取缓存中集合项
			Set<Long> idSet = SerializationUtils.fromJsonString(getPageCache().get("set"), Set.class);
			QFilter qFilter = new QFilter("id", "in", idSet);
			OperateOption option = OperateOption.create();
			MainEntityType mEntityType = MetadataServiceHelper.getDataEntityType(billType);
			String org = mEntityType.getMainOrg();
			// Loads the bills that still exist, with their id, main org field and bill number
			// field, as the input for the backnogenvoucher operation.
			DynamicObject[] dyns = BusinessDataServiceHelper.load(billType,
					"id," + org + "," + kd.fi.ai.util.DapBuildVoucherCommonUtil.getBillNoFormBill(billType),
					qFilter.toArray());
			// 获取传入值id集合
			Set<Long> sourceidSet = new HashSet<Long>(16);
			for (DynamicObject dynamicObject : dyns) {
				sourceidSet.add(dynamicObject.getLong("id"));
			}
			// 删除黑名单表中无对应单据的数据
			Set<Long> deleteSet = new HashSet<Long>(16);
			// 加入缓存中的单据id
			deleteSet.addAll(idSet);
			// 将有对应单据的id剔除
			deleteSet.removeAll(sourceidSet);
			// Ids with no loaded bill cannot go through the operation, so their blacklist rows are
			// deleted by SQL. For example, ids {1,2,3} with bills loaded for {1,3} delete the row
			// with fsourcebillid 2.
			if (deleteSet.size() > 0) {
				String joinids = StringUtils.join(deleteSet.toArray(), ',');
				String string = "delete from %s where fsourcebillid in (" + joinids + ")";
				String deletesql = String.format(string, tableName);
				DB.execute(route, deletesql);
			}

			OperationResult opResult;
			try {
				// Any exception is rethrown as a business exception whose message starts with the
				// bill type.
				opResult = OperationServiceHelper.executeOperate("backnogenvoucher", billType, dyns, option);
			} catch (Exception e) {
				throw new KDBizException(String.format(ResManager.loadKDString("单据类型 ：%s  ",
						"NoVoucherBillForm_6", "fi-ai-formplugin", new Object[0]), billType) + e.getMessage());
			}
			int successCount = Integer.parseInt(getPageCache().get("count"));
			// The report refreshes before the result is shown, whether or not the operation
			// succeeded.
			getView().invokeOperation("refresh");
			if (!opResult.isSuccess()) {
				getView().showOperationResult(opResult);
				return;
			}
			getView().showSuccessNotification(String.format(ResManager.loadKDString("操作成功%s条。",
					"NoVoucherBillForm_9", "fi-ai-formplugin", new Object[0]), successCount));
		}
	}

	/**
	 * 判断黑名单表中是否有数据
	 */
	private String queryBlackTable(DBRoute route, String querySql, String table) {
		// Returns the third argument on the first row whose num is above zero; try-with-resources
		// closes the data set on every path.
		try (DataSet ds = DB.queryDataSet("kd.bos.ext.fi.ai.DapVoucherUtil", route, querySql)) {
			Iterator<Row> iterator = ds.iterator();
			while (iterator.hasNext()) {
				Row row = iterator.next();
				if (row.getLong("num") > 0) {
					return table;
				}
			}
		}
		return null;
	}
}
