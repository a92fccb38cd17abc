/*
 * Shows a preview of a general-ledger voucher passed in as JSON, and on save generates the real
 * voucher for the source bills. When the form is created, each entry's account is first replaced
 * with the account valid for the voucher's period. The header fields and all entry rows are then
 * filled in one batch, and only the entry columns that the accounts need are shown. On save, a
 * single non-event bill is checked for existence and audit status. The "generatevoucher" operation
 * then runs with the template id as an option variable. The resulting voucher ids are read from
 * the tracker table and opened as one voucher or as a list.
 */
package kd.fi.ai.formplugin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;
import kd.fi.ai.util.SetExpandFieldValueUtil;
import kd.fi.ai.util.TraceSingleVoucherUtil;

public class PreViewFomrPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering "save" here is what routes clicks on that control to click() below.
		addClickListeners("save");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 首先获取传过来的凭证参数并赋值到单据头
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// changeAccount must run before the model is filled, because it rewrites the account and
		// assgrp ids that genVoucherEntry later writes into the rows.
		GLVoucher voucher = SerializationUtils.fromJsonString(customParams.get("voucher") + "", GLVoucher.class);
		// 换科目
		changeAccount(voucher);
		IDataModel model = this.getModel();
		model.setValue("org", voucher.getOrgId());
		model.setValue("period", voucher.getPeriodId());
		model.setValue("booktype", voucher.getBookTypeId());
		model.setValue("vouchertype", voucher.getVchTypeId());
		model.setValue("bizdate", voucher.getBizDate());
		model.setValue("bookeddate", voucher.getBookedDate());
		model.setValue("attachment", voucher.getAttachment());
		model.setValue("localcur", voucher.getLocalcur());
		String templateId = voucher.getTemplateId();
		model.setValue("templateid", templateId);
		DynamicObject dataEntity = model.getDataEntity(true);
		// 设置扩展字段值
		SetExpandFieldValueUtil.setExpandFieldValue(dataEntity, voucher.getExpandFieldValue(), voucher.getOrgId());
		List<GLVoucherEntry> voucherentry = voucher.getEntryRows();
		genVoucherEntry(dataEntity, voucherentry, voucher.getOrgId());
		// This must follow genVoucherEntry, which loads the referenced account objects whose flags
		// setEntryVisable reads.
		setEntryVisable(dataEntity.getDynamicObjectCollection("entries"));
		Object vpre = customParams.get("vchtemplateprevoucher");
		// Any non-null "vchtemplateprevoucher" value hides the save button, so the form stays a
		// read-only preview.
		if (vpre != null) {
			this.getView().setVisible(false, "save");
		}
	}

	
	/**
	 * 换科目
	 * @param voucher
	 */
	private void changeAccount(GLVoucher voucher) {
		// The period is loaded once and shared by every entry; the cast requires getPeriodId to
		// yield a Long.
		Long periodId = (Long) voucher.getPeriodId();
		// The set removes duplicate account ids, so each account is loaded once. The resulting map
		// returns null for an id that is not found, and doChangeAccRef then leaves that entry as
		// it is.
		Set<Long> accountIds = new HashSet<Long>(100);
		DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
		List<GLVoucherEntry> entrys = voucher.getEntryRows();
		for (IVoucherEntry entry : entrys) {
			accountIds.add(entry.getAccountId());
		}
		Map<Object, DynamicObject> account = BusinessDataServiceHelper.loadFromCache(accountIds.toArray(),
				"bd_accountview");
		for (IVoucherEntry entry : voucher.getEntryRows()) {
			doChangeAccRef(entry, voucher.getOrgId(), period, voucher.getBookTypeId(), account.get(entry.getAccountId()));
		}

	}
	
	/**
	 * 换科目
	 * @param voucherEntry
	 * @param orgid
	 * @param period
	 * @param bookTypeId
	 * @param account
	 */
	private void doChangeAccRef(IVoucherEntry voucherEntry, long orgid, DynamicObject period, long bookTypeId,
			DynamicObject account) {
		// Without an account or a period there is nothing to resolve, so the entry keeps its
		// original account and assgrp.
		if (null == account || null == period) {
			return;
		}
		// The lookup is keyed by the account's masterid and the period. The entry then takes both
		// the returned account's id and the assgrp id read back from the param.
		AccountVersionReplaceParam rep = new AccountVersionReplaceParam(orgid, account.getLong("masterid"), 0L, 0L, "",
				period, bookTypeId, account, voucherEntry.getAssgrpId());
		DynamicObject newAccount = AccountRefUtils.getCurAccountForDap(rep);
		voucherEntry.setAccountId(newAccount.getLong("id"));
		voucherEntry.setAssgrpId(rep.getAssgrpId());
	}

	private void genVoucherEntry(DynamicObject dataEntity, List<GLVoucherEntry> voucherentry, long orgId) {
		// 分录数据
		AbstractFormDataModel formModel = (AbstractFormDataModel) this.getModel();
		// Rows are created between beginInit and endInit as one batch, rather than row by row
		// through setValue.
		formModel.beginInit();
		// Each addRow array must list its values in the same order as these addField calls: 16
		// columns from edescription to businessnum.
		TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField("edescription", new Object[0]);
		vs.addField("account", new Object[0]);
		vs.addField("assgrp", new Object[0]);
		vs.addField("measureunit", new Object[0]);
		vs.addField("quantity", new Object[0]);
		vs.addField("price", new Object[0]);
		vs.addField("currency", new Object[0]);
		vs.addField("oriamount", new Object[0]);
		vs.addField("localrate", new Object[0]);
		vs.addField("debitlocal", new Object[0]);
		vs.addField("creditlocal", new Object[0]);
		vs.addField("maincfitem", new Object[0]);
		vs.addField("maincfassgrp", new Object[0]);
		vs.addField("maincfamount", new Object[0]);
		vs.addField("expiredate",new Object[0]);
		vs.addField("businessnum",new Object[0]);
		voucherentry.stream().forEach(dynamic -> {
			// A single original amount column is used: oriDebit when oriCredit is zero, else
			// oriCredit. For example, debit 100 with credit 0 gives 100, and debit 0 with credit
			// 50 gives 50.
			BigDecimal amo = dynamic.getOriCredit().compareTo(BigDecimal.ZERO) == 0 ? dynamic.getOriDebit()
					: dynamic.getOriCredit();
			vs.addRow(new Object[] { dynamic.getDescription(),dynamic.getAccountId(), dynamic.getAssgrpId(), dynamic.getUnitId(),
					dynamic.getQty(), dynamic.getPrice(), dynamic.getOriCurrencyId(), amo, dynamic.getLocalExchangeRate(),
					dynamic.getLocalDebit(), dynamic.getLocalCredit(), dynamic.getMaincfitemID(),
					dynamic.getMaincfassgrp(), dynamic.getMaincfamount(),dynamic.getExpireDate(),dynamic.getBusinessNum()});
			//给显示出来的扩展属性设置上值
			setExpandField(dynamic.getExpandFieldValue(),vs,orgId);
		});
		// All collected rows are written into the "entries" entry in one call.
		formModel.batchCreateNewEntryRow("entries", vs);
		formModel.endInit();
		//对entries分录内的对象进行预加载
		BusinessDataServiceHelper.loadRefence(new DynamicObject[] { dataEntity }, this.getModel().getDataEntityType());
		
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctlSource = (Control) evt.getSource();
		String key = ctlSource.getKey();
		if ("save".equals(key)) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			Object billId = customParams.get("billId");
			String isevent = (String) customParams.get("isevent");
			// 业务单据id，事件id
			Set<Long> billIds = SerializationUtils.fromJsonString((String) billId, Set.class);
			String entityName = customParams.get("entityname") + "";
			// A non-empty message stops the save before any operation runs.
			String message = getErrorMsg(entityName, billIds, isevent);
			if (StringUtils.isNotEmpty(message)) {
				this.getView().showTipNotification(message);
				return;
			}
			Object tempId = customParams.get("tempId");
			// 注册变量
			OperateOption create = OperateOption.create();
			// Only the first id in the set is mapped to the template id. The map is serialized to
			// JSON and passed as the "tempId" option variable.
			Map<Object, List<Object>> map = new HashMap<>();
			List<Object> ids = new ArrayList<>();
			ids.add(tempId);
			Object id = billIds.iterator().next();
			map.put(id, ids);
			create.setVariableValue("tempId", SerializationUtils.toJsonString(map));
			// For events the same ids are run against ai_event. entityName then also drives the
			// tracker lookup in getVoucherIds.
			if (Boolean.parseBoolean(isevent)) {
				entityName = "ai_event";
			}
			OperationResult result = OperationServiceHelper.executeOperate("generatevoucher", entityName, billIds.toArray(), create);
			if (result.isSuccess()) {
				List<Object> successIds = result.getSuccessPkIds();
				// 根据单据id获取凭证id
				Set<Long> voucherids = getVoucherIds(successIds, entityName);
				showVoucher(voucherids);
			} else {
				// The operation's overall message is preferred. Otherwise each error message is
				// appended followed by a comma, so the text ends with a trailing comma.
				StringBuilder errorMsg = new StringBuilder();
				if (StringUtils.isNotEmpty(result.getMessage())) {
					errorMsg.append(result.getMessage());
				} else {
					List<OperateErrorInfo> errorInfos = result.getAllErrorInfo();
					for (OperateErrorInfo errorInfo : errorInfos) {
						errorMsg.append(errorInfo.getMessage()).append(',');
					}
				}
				this.getView().showTipNotification(errorMsg.toString());
			}
		}
	}

	/**
	 * 获取错误信息
	 * 
	 * @param entityName
	 * @param billIds
	 * @return
	 */
	private String getErrorMsg(String entityName, Set<Long> billIds, String isevent) {
		String msg = null;
		// 只有当前台选中一张单据,并且非事件时需要校验
		if (billIds.size() == 1 && !Boolean.parseBoolean(isevent)) {
			// If the bill no longer exists, the method returns before the record is loaded.
			boolean exists = QueryServiceHelper.exists(entityName, billIds.toArray()[0]);
			if (!exists) {
				return msg = ResManager.loadKDString("数据已不存在，可能被其他人删除了", "PreViewFomrPlugin_0", "fi-ai-formplugin");
			}
			// "C" is the default audited status. If the entity's audit operation has a parameter
			// map, its "value" entry replaces the default.
			List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(entityName);
			String status = "C";
			for (Map<String, Object> map : dataEntityOperate) {
				if ("audit".equals(map.get("type"))) {
					if (map.get("parameter") instanceof Map) {
						Map<String, String> m = (Map<String, String>) map.get("parameter");
						status = m.get("value");
						break;
					}
				}
			}
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(billIds.iterator().next(), entityName,
					"id,billstatus");
			// A null or empty billstatus skips the status comparison.
			String sta = bill.getString("billstatus");
			if (null != sta && sta.length() > 0) {
				// When sta is below status, the test becomes sta < 'C'; otherwise it is false. So
				// the error needs both conditions. With status "C" and sta "A", 'A' < 'C' gives
				// the error. With status "D" and sta "C", 'C' < 'D' holds but 'C' < 'C' does not,
				// so no error.
				if ((sta.charAt(0) < status.charAt(0)) ? sta.charAt(0) < 'C' : (sta.charAt(0) < status.charAt(0))) {
					return msg = ResManager.loadKDString("请先审核单据", "PreViewFomrPlugin_1", "fi-ai-formplugin");
				}
			}
		}
		return msg;
	}

	/**
	 * 根据事件或者业务单据的id来获取对应的凭证id(可能是多个id)
	 * @param successIds
	 * @param entityName
	 * @return
	 */
	private Set<Long> getVoucherIds(List<Object> successIds, String entityName) {
		// Collects tracker rows whose billtype id equals the entity name and whose sourcebillid is
		// among the successful ids. The set removes repeated voucher ids.
		Set<Long> set = new HashSet<Long>(100);
		QFilter[] qFilters = new QFilter[2];
		qFilters[0] = new QFilter("billtype.id", "=", entityName);
		qFilters[1] = new QFilter("sourcebillid", "in", successIds);
		String algoKey = "kd.fi.ai.formplugin.PreViewFomrPlugin.getVoucherIds";
		// try-with-resources closes the DataSet even if reading a row throws.
		try (DataSet dataset = QueryServiceHelper.queryDataSet(algoKey, "ai_daptracker", "voucherid", qFilters,
				null)) {
			for (Row row : dataset) {
				set.add(row.getLong("voucherid"));
			}
		}
		return set;
	}

	/**
	 * 打开并查看一张凭证或多张凭证
	 * @param voucherids
	 */
	private void showVoucher(Set<Long> voucherids) {
		// Exactly one voucher opens directly. Any other count, including an empty set, goes to the
		// list branch.
		if (voucherids.size() == 1) {
			long billId = voucherids.iterator().next();
			long orgId = 0L;
			// If no voucher row is found, orgId stays 0 when it is passed on.
			try (DataSet ds = QueryServiceHelper.queryDataSet("TraceVoucher_queryvoucher", "gl_voucher", "org", 
					new QFilter[]{new QFilter("id", "=", billId)},null);) {
				for (Row row : ds) {
					orgId = row.getLong("org");
				}
			}
			TraceSingleVoucherUtil.showVoucher(billId,orgId, this.getView());
		} else {
			ListShowParameter showParameter = new ListShowParameter();
			// 设置单据标识
			showParameter.setBillFormId("gl_voucher");
			// 设置打开到新标签页
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// The filter panels are hidden, so the list shows only the linked voucher ids added
			// below.
			showParameter.setShowFilter(false);
			showParameter.setShowQuickFilter(false);
			for (Long pkid : voucherids) {
				showParameter.addLinkQueryPkId(pkid);
			}
			showParameter.getCustomParams().put("org", "");
			showParameter.getCustomParams().put("booktype", "");
			// 打开到新标签上
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * 设置分录行是否展示
	 * @param voucherentry
	 */
	private void setEntryVisable(DynamicObjectCollection voucherentry) {
		// Each flag becomes true once any entry's account has that feature. The loop stops early
		// when all four are set.
		boolean isQty = false, isCash = false, currency = false, isaccheck = false;
		DynamicObject account = null;
		for (DynamicObject entry : voucherentry) {
			//如果都查询到了,直接返回
			if (isQty && isCash && currency && isaccheck) {
				break;
			}
			account = entry.getDynamicObject("account");
			// An entry without an account returns before any setVisible call, so no column
			// visibility is changed and later entries are not checked.
			if (account == null) {//如果没有选择科目,后面的都不用走了
				return;
			}
			if (!isQty) {//是否设置数量单价
				if (account.getBoolean("isqty")) {
					isQty = true;
				}
			}
			if (!isCash) {//是否设置现金流量
				if (account.getBoolean("iscash") || account.getBoolean("isbank")
						|| account.getBoolean("iscashequivalent")) {
					isCash = true;
				}
			}
			// 是否核算外币
			if (!currency) {
				// Foreign-currency columns are shown when any account's acctcurrency is something
				// other than "nocurrency".
				if (!"nocurrency".equals(account.getString("acctcurrency"))) {
					currency = true;
				}
			}
			if (!isaccheck) {//是否显示到期日和业务编号
				if (account.getBoolean("accheck")) {
					isaccheck = true;
				}
			}
		}
		this.getView().setVisible(isQty, "measureunit", "quantity", "price");
		this.getView().setVisible(isCash, "maincfitem", "maincfassgrp", "maincfamount");
		this.getView().setVisible(currency, "localrate", "currency", "oriamount");
		this.getView().setVisible(isaccheck, "expiredate", "businessnum");
		// The supplementary cash-flow columns are hidden in every case.
		this.getView().setVisible(false, "suppcfitem", "suppcfamount");
	}
	
	/**
	 * 给分录赋上扩展字段
	 * @param expandFieldValue
	 * @param vs
	 * @param orgId
	 */
	private void setExpandField(Map<String, Object> expandFieldValue, TableValueSetter vs, long orgId) {
		// The property set comes from the item type of the "entries" entry property. Expand keys
		// not found there are ignored.
		IDataEntityType voucherType = getModel().getDataEntityType();
		DataEntityPropertyCollection propertys1 = voucherType.getProperties();
		EntryProp entryProp = (EntryProp) propertys1.get("entries");
		DataEntityPropertyCollection propertys = entryProp._collectionItemPropertyType.getProperties();
		for (Map.Entry<String, Object> entry : expandFieldValue.entrySet()) {
			String fieldKey = entry.getKey();
			if (propertys.containsKey(fieldKey)) {
				IDataEntityProperty prop = propertys.get(fieldKey);
				Class<?> type = prop.getPropertyType();
				Object value = entry.getValue();
				if (type.equals(DynamicObject.class)) {
					// A String for a base-data field is treated as a number. The number filter is
					// combined with the org base-data filter when one exists, at most one key is
					// queried, and null is used if there is no match.
					if(value instanceof String) {
						BasedataProp baseProp = (BasedataProp) prop;
						String entityId = baseProp.getBaseEntityId();
						String numberProp = baseProp.getNumberProp();
						List<QFilter> filterList = new ArrayList<>(2);
						QFilter numberFilter = new QFilter(numberProp, "=", value);
						filterList.add(numberFilter);
						QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
						if (orgFilter != null) {
							filterList.add(orgFilter);
						}
						List<Object> id = QueryServiceHelper.queryPrimaryKeys(entityId, filterList.toArray(new QFilter[0]),
								numberProp,  1);
						vs.addField(fieldKey, new Object[] { id.isEmpty() ? null : id.get(0) });
					}else {
						vs.addField(fieldKey, new Object[] { value });
					}
				} else if(type.equals(Date.class)){
					// A new formatter is created on each call, since SimpleDateFormat is not
					// thread-safe.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					Date date = null;
					if(value instanceof String) {
						try {
							date = sdf.parse(value + "");
						} catch (ParseException e) {
							// A String in any other pattern fails parsing and is rethrown as a
							// KDException with systemError.
							throw new KDException(e,BosErrorCode.systemError);
						}
					}else if(value instanceof Long) {
						// A Long is taken as epoch milliseconds; any other value is cast to Date,
						// and null stays null.
						date = new Date((Long)value);
					}else {
						date = (Date)value;
					}
					if (date != null) {
						try {
							// Formatting and then reparsing drops the time of day in the default
							// time zone. For example, a value at 14:30 becomes 00:00 on the same
							// day.
							date = sdf.parse(sdf.format(date));
						} catch (ParseException e) {
							throw new KDException(e,BosErrorCode.systemError);
						}
					}
					vs.addField(fieldKey, new Object[] {date});
				}else {
					vs.addField(fieldKey, new Object[] { value });
				}
			}
		}
	}
	
	
}
