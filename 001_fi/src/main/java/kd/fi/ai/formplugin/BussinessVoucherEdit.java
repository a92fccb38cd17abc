/*
 * Form plug-in for a business voucher bill. On load it writes a readable description of each entry
 * row's flex-field values, hides entry columns that are empty in every row, shows the linked
 * general-ledger voucher number and switches the generate/delete voucher buttons, and fills the
 * original-amount and rate-type columns. Selecting an entry row computes cash and profit-and-loss
 * totals once per binding, keeping counts in the page cache, and then decides which cash-flow
 * fields that row shows or enables. Clicking the description label opens a modal detail form, and
 * clicking the voucher number label opens the ledger voucher read-only.
 */
package kd.fi.ai.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.BussinessVoucher;
import kd.fi.ai.util.GLUtil;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;

public class BussinessVoucherEdit extends AbstractBillPlugIn implements ClickListener, RowClickEventListener,
		HyperLinkClickListener, CellClickListener, EntryGridBindDataListener {
	private static final String BUSINESSMSGDESC = "businessmsgdesc";
	/**
	 * Takes a business voucher id and returns the id and number of the ledger voucher that this
	 * business voucher references through FGLVOUCHERID.
	 */
	private static final String QUERY_GLNO_SQL = "SELECT FID,FNUMBER FROM T_GL_VOUCHER WHERE FID = (SELECT FGLVOUCHERID FROM T_AI_BIZVOUCHER WHERE FID = ?)";
	private static final String GLBILLNOLABEL = "glbillnolabel";
	private static final String AI_BUSINESS_MSGSHOW = "ai_business_msgshow";
	private static final String BAL_DEL = "delete";

	/**
	 * Connects the entry grid's row, cell, hyperlink and data-bind events to this plug-in, along
	 * with toolbar item clicks and plain clicks on the two labels that click() handles.
	 */
	@Override
	public void registerListener(EventObject e) {
		EntryGrid entryGrid = super.getView().getControl("entryentity");
		entryGrid.addRowClickListener(this);
		entryGrid.addCellClickListener(this);
		entryGrid.addHyperClickListener(this);
		entryGrid.addDataBindListener(this);
		super.addItemClickListeners(new String[] { "tbmain" });
		addClickListeners(new String[] { BUSINESSMSGDESC, GLBILLNOLABEL });
	}

	// 超链接单击事件
	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (BUSINESSMSGDESC.equals(key)) {
			// Relies on a current entry row being set. afterBindData selects row 0 for this
			// reason, and that row's sub-entries become the content of the detail form.
			int currentRowIndex = super.getModel().getEntryCurrentRowIndex("entryentity");
			DynamicObjectCollection dynsCollection = super.getModel().getEntryEntity("entryentity");
			DynamicObject entryRow = dynsCollection.get(currentRowIndex);
			DynamicObjectCollection subDynsCollection = entryRow.getDynamicObjectCollection("subentryentity");
			FormShowParameter showParameter = new FormShowParameter();
			// 设置显示业务事件描述表单
			showParameter.setFormId(AI_BUSINESS_MSGSHOW);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The sub-entry rows go to the modal form serialized, under the custom parameter
			// "info".
			showParameter.setCustomParam("info", GLUtil.toSerializedString(subDynsCollection));
			CloseCallBack closeCallBack = new CloseCallBack(this, "ai_business_msgshow");
			// 设置关闭回调
			showParameter.setCloseCallBack(closeCallBack);
			super.getView().showForm(showParameter);
		} else if (GLBILLNOLABEL.equals(key)) {
			BillShowParameter showParameter = new BillShowParameter();
			// 设置显示总账凭证
			showParameter.setFormId("gl_voucher");
			// glvoucherid is filled in by getGlFnumber when a ledger voucher exists, so this opens
			// that voucher in a new main tab in view-only status.
			showParameter.setPkId(super.getModel().getValue("glvoucherid"));
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setStatus(OperationStatus.VIEW);
			super.getView().showForm(showParameter);
		}
	}

	/**
	 * The description text, voucher label and hidden columns are all set before binding. The dirty
	 * flag is cleared last so that none of these programmatic setValue calls mark the bill as
	 * modified.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		BasedataEdit vouType = super.getView().getControl("vouchertype");
		vouType.setCaption(
				new LocaleString(ResManager.loadKDString("凭证字号", "BussinessVoucherEdit_0", "fi-ai-formplugin")));
		DynamicObjectCollection dynsCollection = super.getModel().getEntryEntity("entryentity");
		for (int index = 0; index < dynsCollection.size(); index++) {
			setDescription(index);
		}
		Object bizvoucherId = super.getModel().getValue("id");
		Label label = (Label) getControl(GLBILLNOLABEL);
		label.setText(getGlFnumber(bizvoucherId));
		setDisableField();
		super.getModel().setDataChanged(false);
	}

	// 判断哪一列的数据为空,则不显示该列
	private void setDisableField() {
		// A column is hidden only when no row has a value for it. Strings count as empty when
		// blank, unit and date when null, and quantity and price when null or zero. For example,
		// quantities 0 and null hide the column, while any row with 2 keeps it. Columns are hidden
		// here but never shown again.
		DynamicObjectCollection dynsCollection = super.getModel().getEntryEntity("entryentity");
		// 业务编号、计量单位、数量、单價、到期日（该5个字段判断是否存在不为空的值，如果存在则不隐藏，如果不存在则隐藏）
		boolean[] fields = { true, true, true, true, true };
		// Each flag starts true, meaning hide, and the first row holding a value clears it. The
		// order is business number, unit, quantity, price, expiry date.
		for (DynamicObject dynamic : dynsCollection) {
			String businessnum = dynamic.getString("businessnum");
			if (StringUtils.isNotEmpty(businessnum)) {
				fields[0] = false;
			}
			Object measureunit = dynamic.get("measureunit");
			if (null != measureunit) {
				fields[1] = false;
			}
			BigDecimal quantity = (BigDecimal) dynamic.get("quantity");
			if (null != quantity && quantity.signum() != 0) {
				fields[2] = false;
			}
			BigDecimal price = (BigDecimal) dynamic.get("price");
			if (null != price && price.signum() != 0) {
				fields[3] = false;
			}
			Object expiredate = dynamic.get("expiredate");
			if (null != expiredate) {
				fields[4] = false;
			}
		}
		if (fields[0]) {
			super.getView().setVisible(Boolean.FALSE, new String[] { "businessnum" });
		}
		if (fields[1]) {
			super.getView().setVisible(Boolean.FALSE, new String[] { "measureunit" });
		}
		if (fields[2]) {
			super.getView().setVisible(Boolean.FALSE, new String[] { "quantity" });
		}
		if (fields[3]) {
			super.getView().setVisible(Boolean.FALSE, new String[] { "price" });
		}
		if (fields[4]) {
			super.getView().setVisible(Boolean.FALSE, new String[] { "expiredate" });
		}
	}

	/**
	 * dealCFTotal returns early whenever cashAcctCount is cached. Removing the three keys here
	 * forces the totals to be recomputed for the newly bound data before row 0 is processed.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		super.getPageCache().remove("cashAcctCount");
		super.getPageCache().remove("plAcctCount");
		super.getPageCache().remove("adjustment");
		initOriAmountAndRateType();
		// 明细默认选中第一行
		EntryGrid eg = getControl("entryentity");
		// Runs the row-click logic directly for row 0. When the entry is empty, entryRowClick
		// returns without work because row 0 is not less than a count of 0.
		entryRowClick(new RowClickEvent(eg, 0));
		eg.selectRows(0);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String key = op.getOperateKey();
		switch (key) {
		// The delete operation only warns here. The event is not cancelled, so the delete goes
		// ahead after the message.
		case BAL_DEL:
		    // 删除凭证时,判断对应凭证是否由多个单据生成。
			Long glvoucherId = (Long) super.getModel().getValue("glvoucherid");
			if (null != glvoucherId && glvoucherId != 0L) {
				QFilter filter = new QFilter("glvoucherid", "=", glvoucherId);
				DynamicObject[] dynamics = BusinessDataServiceHelper.load("ai_bizvoucher", "FID", filter.toArray());
				// For example, two ai_bizvoucher records that share one glvoucherid give a length
				// of 2, and the warning is shown.
				if (null != dynamics && dynamics.length > 1) {
					super.getView().showMessage(
							ResManager.loadKDString("对应的凭证由多个事件生成，删除其中一个会导致其他事件及对应凭证同步删除。",
									"BussinessVoucherEdit_1", "fi-ai-formplugin"));
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// 删除或生成总账凭证后，刷新其生成凭证信息，前后按钮显示隐藏。
		if ("bizdeletevoucher".equals(operateKey) && args.getOperationResult().isSuccess()) {
			Label label = getControl(GLBILLNOLABEL);
			label.setText("");
			super.getModel().setValue("glvoucherid", 0L);
			super.getModel().setDataChanged(false);
			super.getView().setVisible(Boolean.TRUE, new String[] { "bizgeneratevoucher" });
			super.getView().setVisible(Boolean.FALSE, new String[] { "bizdeletevoucher" });

		}
		// This runs after a generate attempt whether or not it succeeded. getGlFnumber sets the
		// buttons according to whether a voucher number is now found.
		if ("bizgeneratevoucher".equals(operateKey)) {
			Object bizvoucherId = super.getModel().getValue("id");
			Label label = getControl(GLBILLNOLABEL);
			label.setText(getGlFnumber(bizvoucherId));
			super.getModel().setDataChanged(false);
		}
	}

	/**
	 * Queries the ledger voucher for the given business voucher id and returns its number, or ""
	 * when none is found. If several rows come back, the last one wins. As a side effect it stores
	 * glvoucherid when a number exists and swaps the generate/delete button visibility either way.
	 */
	private String getGlFnumber(Object id) {
		String number = "";
		Long glvoucherId = 0L;
		// The try-with-resources block closes the DataSet after it is iterated.
		try (DataSet sourceData = DB.queryDataSet(BussinessVoucherEdit.class.getName(), DBRoute.of("ai"),
				QUERY_GLNO_SQL, new Object[] { id })) {
			for (Row row : sourceData) {
				number = row.getString("FNUMBER");
				glvoucherId = row.getLong("FID");
			}
		}
		if (StringUtils.isNotEmpty(number)) {
			super.getModel().setValue("glvoucherid", glvoucherId);
			super.getView().setVisible(Boolean.FALSE, new String[] { "bizgeneratevoucher" });
			super.getView().setVisible(Boolean.TRUE, new String[] { "bizdeletevoucher" });
		}else {
			super.getView().setVisible(Boolean.TRUE, new String[] { "bizgeneratevoucher" });
			super.getView().setVisible(Boolean.FALSE, new String[] { "bizdeletevoucher" });
		}
		return number;
	}

	/**
	 * Only the rows counted by getPageSize are filled. oriamount takes the credit amount when the
	 * debit is zero and the debit amount otherwise. For example, debit 0 and credit 50 give 50.
	 */
	private void initOriAmountAndRateType() {
		IDataModel model = getModel();
		IFormView view = getView();
		DynamicObjectCollection entyDyns = model.getEntryEntity("entryentity");
		EntryGrid grid = view.getControl("entryentity");
		Date bookDate = (Date) model.getValue("bookeddate");
		int size = getPageSize(entyDyns, grid);
		for (int i = 0; i < size; i++) {
			DynamicObject dyn = entyDyns.get(i);

			if (dyn.getBigDecimal("debitori").compareTo(BigDecimal.ZERO) == 0) {
				model.setValue("oriamount", dyn.getBigDecimal("creditori"), i);
			} else {
				model.setValue("oriamount", dyn.getBigDecimal("debitori"), i);
			}
			model.setValue("ratetype", getRateType(i, model, bookDate), i);
		}
	}

	/**
	 * Returns null when the row's currency id is 0. Otherwise it asks the rate service for the
	 * rate type between the row currency and the bill's local currency on the booked date, and
	 * falls back to the direct rate when there is no local currency.
	 */
	private String getRateType(int rowIndex, IDataModel model, Date date) {
		long currencyId = ((Long) model.getValue(BussinessVoucher.id_("currency"), rowIndex)).longValue();
		if (currencyId == 0L) {
			return null;
		}
		DynamicObject locCurDyn = (DynamicObject) model.getValue("localcur");
		if (locCurDyn != null) {
			return RateServiceHelper.getRateType(currencyId, locCurDyn.getLong("id"), date).getStrValue();
		}
		return RateType.DIRECT_RATE.getStrValue();
	}

	/**
	 * When the grid pages, or the system property billmodel.splitpage parses as true, the size is
	 * the page row count capped by the collection size. For example, a page of 20 with 7 entries
	 * gives 7, and 50 entries give 20. Otherwise every row is counted.
	 */
	private int getPageSize(DynamicObjectCollection col, EntryGrid grid) {
		String split = System.getProperty("billmodel.splitpage");
		int size;
		if ((grid.isSplitPage()) || (Boolean.parseBoolean(split))) {
			size = grid.getPageRow();
			if (size > col.size()) {
				size = col.size();
			}
		} else {
			size = col.size();
		}
		return size;
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		Control ce = (Control) evt.getSource();
		String entryname = ce.getKey();
		// Continues only when the control key is a suffix of "entryentity", such as "entryentity"
		// itself. Rows at or beyond the entry count are ignored.
		if (!("entryentity".endsWith(entryname))) {
			return;
		}
		IDataModel model = getModel();
		int entryRowCount = model.getEntryRowCount("entryentity");
		if (evt.getRow() >= entryRowCount) {
			return;
		}
		// The totals must run first, because dealCashFlowPanel reads cashAcctCount, plAcctCount
		// and adjustment from the page cache.
		dealCFTotal();
		dealCashFlowPanel(evt.getRow());
		super.getModel().setDataChanged(false);
	}

	/**
	 * Computes, once per binding, the following values. The cash total is local debit minus credit
	 * over cash, bank and cash-equivalent accounts. The used cash is the main cash-flow amounts,
	 * signed by item direction, over all other accounts. The P&L total is the net local amount
	 * over profit-and-loss accounts. The used P&L is the supplementary amounts over every non-cash
	 * row. Each "unused" value is its total minus its used amount.
	 */
	private void dealCFTotal() {
		String cashAcctCount = super.getPageCache().get("cashAcctCount");
		if (cashAcctCount != null) {
			return;
		}
		IDataModel m = getModel();
		// Seeding the counts before the loop marks the totals as computed, so a repeated call
		// returns at the guard. The real counts overwrite these values after the loop.
		super.getPageCache().put("cashAcctCount", "0");
		super.getPageCache().put("plAcctCount", "0");
		BigDecimal cashtotalamt = BigDecimal.ZERO;
		BigDecimal pltotalamt = BigDecimal.ZERO;
		BigDecimal cashtotalused = BigDecimal.ZERO;
		BigDecimal pltotalused = BigDecimal.ZERO;
		DynamicObjectCollection entries = m.getEntryEntity("entryentity");
		int cashCount = 0;
		int plCount = 0;
		// Remembers GLUtil.isPLAcct per account id, so an account that repeats across rows is
		// classified only once.
		Map<Long, Boolean> plAcctMap = new HashMap(); // 科目是否为损益类科目的缓存
		for (DynamicObject entry : entries) {
			DynamicObject acct = entry.getDynamicObject("account");
			if (acct == null) {
				continue;
			}
			if ((acct != null) && ((acct.getBoolean("iscash")) || (acct.getBoolean("isbank"))
					|| (acct.getBoolean("iscashequivalent")))) {
				cashCount++;
				BigDecimal drLoc = entry.getBigDecimal("debitlocal");
				BigDecimal crLoc = entry.getBigDecimal("creditlocal");
				// For example, debitlocal 100 and creditlocal 30 raise the cash total by 70.
				cashtotalamt = cashtotalamt.add(drLoc).subtract(crLoc);
			} else {
				DynamicObject mainCF = entry.getDynamicObject("maincfitem");
				if (mainCF != null) {
					BigDecimal mainCfamt = entry.getBigDecimal("maincfamount");

					// An "o" direction subtracts. With a cash total of 70, an "o" item of 20 and
					// another item of 50, used is 30 and unused is 40.
					if ("o".equals(mainCF.getString("direction"))) {
						cashtotalused = cashtotalused.subtract(mainCfamt);
					} else {
						cashtotalused = cashtotalused.add(mainCfamt);
					}
				}
				// Supplementary amounts are added for every non-cash row, not only for
				// profit-and-loss rows.
				BigDecimal suppCfamt = entry.getBigDecimal("supfamount");
				pltotalused = pltotalused.add(suppCfamt);
				boolean isPLAcct;
				if (plAcctMap.get(acct.getLong("id")) == null) {
					isPLAcct = GLUtil.isPLAcct(acct);
					plAcctMap.put(acct.getLong("id"), isPLAcct);
				} else {
					isPLAcct = plAcctMap.get(acct.getLong("id")).booleanValue();
				}
				if (isPLAcct) {
					plCount++;
					BigDecimal drLoc = entry.getBigDecimal("debitlocal");
					BigDecimal crLoc = entry.getBigDecimal("creditlocal");
					pltotalamt = pltotalamt.add(drLoc).subtract(crLoc);
				}
			}
		}
		super.getPageCache().put("cashAcctCount", String.valueOf(cashCount));
		super.getPageCache().put("plAcctCount", String.valueOf(plCount));
		m.setValue("cashtotal", cashtotalamt);
		m.setValue("cashunused", cashtotalamt.subtract(cashtotalused));
		m.setValue("pltotal", pltotalamt);
		m.setValue("plunused", pltotalamt.subtract(pltotalused));
		// The adjustment flag is set only when there are no cash and no profit-and-loss accounts
		// and at least one row has a supplementary item. dealCashFlowPanel then shows the
		// supplementary fields read-only.
		if ((cashCount == 0) && (plCount == 0)) {
			for (DynamicObject entry : entries) {
				DynamicObject suppcf = entry.getDynamicObject("supcfitem");
				if (suppcf != null) {
					super.getPageCache().put("adjustment", "true");
					return;
				}
			}
		}
	}

	/**
	 * Builds text of the form "name:value;name:value" for one entry row from its flex-field
	 * sub-entries. The type definitions for all the row's flex fields are loaded in a single
	 * query. Values are then resolved by data type: "1" loads base data from the entity named by
	 * valuesource, "2" loads assistant data, "3" and "4" use the raw value, and any other type
	 * gives empty text.
	 */
	private void setDescription(int index) {
		DynamicObjectCollection dynsCollection = super.getModel().getEntryEntity("entryentity");
		DynamicObject entryRow = dynsCollection.get(index);
		DynamicObjectCollection subDynsCollection = entryRow.getDynamicObjectCollection("subentryentity");
		int size = subDynsCollection.size();
		Set<String> fieldSet = new HashSet<>(size);
		Map<String, String> fieldMap = new HashMap<>(size);
		String flexField = null;
		String flexValue = null;
		for (DynamicObject dynamicObject : subDynsCollection) {
			flexField = (String) dynamicObject.get("flexfield");
			flexValue = (String) dynamicObject.get("value");
			fieldSet.add(flexField);
			// If a flex field appears twice, the map keeps the last value, but each sub-entry row
			// still produces its own part of the text.
			fieldMap.put(flexField, flexValue);
		}
		QFilter filters = new QFilter("flexfiled", "in", fieldSet);
		DynamicObject[] asstacttypeList = BusinessDataServiceHelper.load("ai_asstacttype",
				"asstacttype,datatype,valuesource,assistanttype,displayproperty,flexfiled,number,name",
				filters.toArray());
		// 缓存辅助属性替换辅助名称
		Map<String, String> nameMap = new HashMap<>(size);
		// 缓存辅助属性id替换辅助名称
		Map<String, String> valueMap = new HashMap<>(size);
		for (DynamicObject dynamic : asstacttypeList) {
			String flexfiled = (String) dynamic.get("flexfiled");
			nameMap.put(flexfiled, dynamic.getLocaleString("name").getLocaleValue());
			// 判断辅助属性类型
			String datatype = (String) dynamic.get("datatype");
			// 确认值显示格式
			String property = (String) dynamic.get("displayproperty");
			String value = fieldMap.get(flexfiled);
			switch (datatype) {
			case "1":
				// 基础资料
				if (StringUtils.isNotBlank(value)) {
					DynamicObject dynObject = (DynamicObject) dynamic.get("valuesource");
					DynamicObject dynamicObject = BusinessDataServiceHelper
							.loadSingleFromCache(Long.parseLong(value),dynObject.getString("number"));
					if (dynamicObject != null) {
						valueMap.put(flexfiled, setNameByDisplay(dynamicObject, property));
					}
				}
				break;
			case "2":
				// 辅助资料
				if (StringUtils.isNotBlank(value)) {
					DynamicObject dynamicObject = BusinessDataServiceHelper
							.loadSingleFromCache(Long.parseLong(value), "bos_assistantdata_detail");
					if (dynamicObject != null) {
						valueMap.put(flexfiled, setNameByDisplay(dynamicObject, property));
					}
				}
				break;
			case "3":
				valueMap.put(flexfiled, fieldMap.get(flexfiled));
				break;
			case "4":
				valueMap.put(flexfiled, fieldMap.get(flexfiled));
				break;
			default:
				break;
			}
		}
		StringBuilder sb = new StringBuilder();
		for (DynamicObject dynamicObject : subDynsCollection) {
			flexField = (String) dynamicObject.get("flexfield");
			// Blank or unresolved values become empty text, which gives a part such as "name:".
			String fieldValue = StringUtils.isNotBlank(valueMap.get(flexField)) ? valueMap.get(flexField) : "";
			sb.append(nameMap.get(flexField)).append(":").append(fieldValue).append(";");
		}
		// The trailing ';' is dropped. For example, two sub-entries give "A:x;B:y", and no
		// sub-entries give "".
		if (sb.length() > 0) {
			super.getModel().setValue(BUSINESSMSGDESC, sb.substring(0, sb.length() - 1), index);
		} else {
			super.getModel().setValue(BUSINESSMSGDESC, "", index);
		}
		super.getModel().setDataChanged(false);
	}

	/**
	 * Display property "1" shows the number only, and "3" shows "number:name". Any other value
	 * shows the name.
	 */
	private String setNameByDisplay(DynamicObject dynamic, String property) {
		String display = "";
		switch (property) {
		case "1":
			display = dynamic.getString("number");
			break;
		case "3":
			display = dynamic.getString("number") + ":" + dynamic.getString("name");
			break;
		default:
			display = dynamic.getString("name");
			break;
		}
		return display;
	}

	// 处理现金流量字段显示
	private void dealCashFlowPanel(int index) {
		// A row index of -1 means no row, so both panels and their totals are hidden without
		// clearing any values.
		if (index == -1) {
			super.getView().setVisible(Boolean.FALSE,
					new String[] { "maincf", "maincfamt", "mcfassgrp", "cashtotal", "cashunused" });
			super.getView().setVisible(Boolean.FALSE, new String[] { "suppcf", "suppcfamt", "pltotal", "plunused" });
			return;
		}
		IDataModel model = getModel();
		DynamicObject acct = (DynamicObject) super.getModel().getValue("account", index);
		Object sourceType = model.getValue("sourcetype");
		// 科目为空或者来源类型为"1"时，现金流量内容不显示
		if (acct == null || "1".equals(sourceType)) {
			hideCashFlow(true, true);
			return;
		}
		String acctCount = super.getPageCache().get("cashAcctCount");
		// The bill has cash accounts. A cash-account row hides everything. Otherwise the
		// supplementary amount is disabled, and the main item's isdealactivity flag decides
		// between showing the main panel only and showing both panels. That choice is inverted
		// between profit-and-loss and other accounts.
		if ((acctCount != null) && (Integer.parseInt(acctCount) != 0)) {
			if (GLUtil.isCashAcct(acct)) {
				hideCashFlow(true, true);
			} else {
				super.getView().setEnable(Boolean.FALSE, new String[] { "suppcfamt" });
				if (GLUtil.isPLAcct(acct)) {
					DynamicObject mainCF = (DynamicObject) super.getModel().getValue("maincfitem", index);
					if ((mainCF != null) && (mainCF.getBoolean("isdealactivity"))) {
						showCashFlow(true, false);
						hideCashFlow(false, true);
					} else {
						showCashFlow(true, true);
						// The supplementary item is editable only when the row has a main
						// cash-flow item.
						super.getView().setEnable(Boolean.valueOf(mainCF != null), new String[] { "suppcf" });
					}
				} else {
					DynamicObject mainCF = (DynamicObject) super.getModel().getValue("maincfitem", index);
					if ((mainCF != null) && (!mainCF.getBoolean("isdealactivity"))) {
						showCashFlow(true, false);
						hideCashFlow(false, true);
					} else {
						showCashFlow(true, true);
						super.getView().setEnable(Boolean.valueOf(mainCF != null), new String[] { "suppcf" });
					}
				}
			}
		} else {
			// The bill has no cash accounts. If it has profit-and-loss accounts, a P&L row hides
			// everything and any other row shows only an editable supplementary panel. Otherwise
			// the adjustment case shows the supplementary panel read-only, and the remaining case
			// hides all.
			String plAcctCount = super.getPageCache().get("plAcctCount");
			if ((plAcctCount != null) && (Integer.parseInt(plAcctCount) != 0)) {
				if (GLUtil.isPLAcct(acct)) {
					hideCashFlow(true, true);
				} else {
					super.getView().setEnable(Boolean.TRUE, new String[] { "suppcf" });
					showCashFlow(false, true);
					hideCashFlow(true, false);
				}
			} else if (super.getPageCache().get("adjustment") != null) {
				hideCashFlow(true, true);
				showCashFlow(false, true);
				super.getView().setEnable(Boolean.FALSE, new String[] { "suppcf", "suppcfamt" });
			} else {
				hideCashFlow(true, true);
			}
		}
	}

	/**
	 * Hides the chosen panels, drops their cache flags and resets their values between beginInit
	 * and endInit. All five fields are then refreshed, whichever flags were passed.
	 */
	private void hideCashFlow(boolean hideMain, boolean hideSupp) {
		IDataModel model = getModel();
		model.beginInit();
		if (hideMain) {
			super.getPageCache().remove("isShowMain");
			super.getView().setVisible(Boolean.FALSE,
					new String[] { "maincf", "maincfamt", "mcfassgrp", "cashtotal", "cashunused" });
			model.setValue("maincf", null);
			model.setValue("mcfassgrp", null);
			model.setValue("maincfamt", Integer.valueOf(0));
		}
		if (hideSupp) {
			super.getPageCache().remove("isShowSupp");
			super.getView().setVisible(Boolean.FALSE, new String[] { "suppcf", "suppcfamt", "pltotal", "plunused" });
			model.setValue("suppcf", null);
			model.setValue("suppcfamt", Integer.valueOf(0));
		}
		model.endInit();
		super.getView().updateView("maincf");
		super.getView().updateView("mcfassgrp");
		super.getView().updateView("maincfamt");
		super.getView().updateView("suppcf");
		super.getView().updateView("suppcfamt");
	}

	/**
	 * Copies the current entry row's main and supplementary cash-flow data into the panel fields.
	 * The isShowMain and isShowSupp flags record which panels are open. The showCashFlow key is
	 * present only while this method runs.
	 */
	private void showCashFlow(boolean showMain, boolean showSupp) {
		IPageCache cache = getPageCache();
		cache.put("showCashFlow", "true");
		if (showMain) {
			cache.put("isShowMain", "true");
		}
		if (showSupp) {
			cache.put("isShowSupp", "true");
		}
		IDataModel m = getModel();
		// Reads the model's current entry row rather than taking a row index as a parameter.
		int index = m.getEntryCurrentRowIndex("entryentity");
		if (showMain) {
			super.getView().setVisible(Boolean.TRUE,
					new String[] { "maincf", "maincfamt", "mcfassgrp", "cashtotal", "cashunused" });
			Object mainCfItem = m.getValue("maincfitem", index);
			if (null == mainCfItem) {
				// The main amount is editable only when the row has a main cash-flow item.
				super.getView().setEnable(Boolean.FALSE, new String[] { "maincfamt" });
			} else {
				super.getView().setEnable(Boolean.TRUE, new String[] { "maincfamt" });
			}
			m.beginInit();
			m.setValue("maincf", mainCfItem);
			m.setValue("mcfassgrp", m.getValue("maincfassgrp"), index);
			m.setValue("maincfamt", m.getValue("maincfamount", index));
			m.endInit();
			super.getView().updateView("maincf");
			super.getView().updateView("mcfassgrp");
			super.getView().updateView("maincfamt");
		} else {
			super.getView().setEnable(Boolean.FALSE, new String[] { "maincfamt" });
		}
		if (showSupp) {
			// The P&L total and unused fields, and an editable supplementary amount, appear only
			// in the only-supplementary case.
			boolean isOnlySupp = isOnlySupp();
			if (isOnlySupp) {
				super.getView().setVisible(Boolean.TRUE, new String[] { "suppcf", "suppcfamt", "pltotal", "plunused" });
			} else {
				super.getView().setVisible(Boolean.TRUE, new String[] { "suppcf", "suppcfamt" });
				super.getView().setVisible(Boolean.FALSE, new String[] { "pltotal", "plunused" });
			}
			if (isOnlySupp) {
				super.getView().setEnable(Boolean.TRUE, new String[] { "suppcfamt" });
			}
			m.beginInit();
			m.setValue("suppcf", m.getValue("supcfitem", index));
			m.setValue("suppcfamt", m.getValue("supfamount", index));
			m.endInit();
			super.getView().updateView("suppcf");
			super.getView().updateView("suppcfamt");
		}

		cache.remove("showCashFlow");
	}

	/**
	 * Returns true when no cash accounts were counted (or no count is cached) and the
	 * profit-and-loss count is non-zero. For example, cash "0" and P&L "2" give true.
	 */
	private boolean isOnlySupp() {
		String cashAcctCount = getPageCache().get("cashAcctCount");
		String plAcctCount = getPageCache().get("plAcctCount");
		return ((cashAcctCount == null) || (Integer.parseInt(cashAcctCount) == 0)) && (plAcctCount != null)
				&& (Integer.parseInt(plAcctCount) != 0);
	}

	/**
	 * The cell and hyperlink handlers are empty. They exist only to satisfy the listener
	 * interfaces this class implements.
	 */
	public void cellClick(CellClickEvent arg0) {
	}

	public void cellDoubleClick(CellClickEvent arg0) {
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent arg0) {
	}
}
