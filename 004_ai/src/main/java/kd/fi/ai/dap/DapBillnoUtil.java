/*
 * Assigns voucher numbers from the platform code-rule service, along two paths. setGLVoucherBillNo
 * turns each voucher into a row of the given entity and groups the rows by org. It reads that
 * org's code rule to find its date segments (type "2") and field segments (type "8"), then
 * requests one batch of numbers per distinct segment value and writes each number to both the
 * row's billno and the voucher. SetGLVoucherBillNo instead groups vouchers by org, voucher type
 * and booked day, and numbers each group against the ai_bizvoucher rule through setNumber.
 */
package kd.fi.ai.dap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.ai.VoucherType;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;
import kd.fi.ai.mservice.dao.BaseDataLoader;

public class DapBillnoUtil {
	private static Log logger = LogFactory.getLog(DapBillnoUtil.class);
	private static final String FIELD_GL_ORG = "org";
	private static final String FIELD_GL_BILLSTAUS = "billstatus";
	private static final String FIELD_GL_BILLNO = "billno";
	private static final String FIELD_GL_SOURCEBILL = "sourcebill";

	public static void setGLVoucherBillNo(String entity, List<IVoucher<?>> vouchers, ISingleTaskContext taskContext) {
		logger.info("会计平台开始处理暂存凭证编码");
		Map<Long, IVoucher> dyVoucherMap = new HashMap<>();
		List<DynamicObject> glVouchers = convertToDynamicObject(entity, vouchers, taskContext, dyVoucherMap);
		if (glVouchers == null || glVouchers.isEmpty()) {
			return;
		}
		// Rows and vouchers are paired by position, so convertToDynamicObject must return one row
		// per voucher in input order; IdentityHashMap matches rows by reference rather than by
		// equals.
		Map<DynamicObject, IVoucher<?>> voucherOfRow = new IdentityHashMap<>();
		for (int i = 0; i < glVouchers.size(); i++) {
			voucherOfRow.put(glVouchers.get(i), vouchers.get(i));
		}
		Map<Long, List<DynamicObject>> orgMap = new HashMap<>();
		for (DynamicObject obj : glVouchers) {
			long orgId = obj.getLong("org.id");
			orgMap.computeIfAbsent(orgId, p -> new ArrayList<>()).add(obj);
		}
		// One template row is reused for every org: it carries only billstatus "A" and the org,
		// which is what getCodeRule receives when picking that org's rule.
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		ICodeRuleService crservice = ServiceFactory.getService(ICodeRuleService.class);
		obj.set(FIELD_GL_BILLSTAUS, "A");
		for (Map.Entry<Long, List<DynamicObject>> entry : orgMap.entrySet()) {
			obj.set(FIELD_GL_ORG, entry.getKey());
			CodeRuleInfo codeRule = crservice.getCodeRule(entity, obj, String.valueOf(entry.getKey()));
			List<DynamicObject> list = entry.getValue();
			// An org whose code rule is null gets no numbers at all.
			if (null != codeRule) {
				List<CodeRuleEntryInfo> codeRuleEntry = codeRule.getRuleEntry();
				Map<String, String> bizField = new HashMap<>(4);
				Map<String, SimpleDateFormat> dateFormat = new HashMap<>(4);
				// Only date segments (kept with their SimpleDateFormat) and field segments split
				// numbering into separate sequences; other segment types are ignored here.
				for (CodeRuleEntryInfo entryInfo : codeRuleEntry) {
					if (entryInfo.getAttributeType().equals("2")) {
						bizField.put(entryInfo.getValueAtribute(), entryInfo.getAttributeType());
						dateFormat.put(entryInfo.getValueAtribute(), new SimpleDateFormat(entryInfo.getFormat()));
					}
					if (entryInfo.getAttributeType().equals("8")) {
						bizField.put(entryInfo.getValueAtribute(), entryInfo.getAttributeType());
					}
				}
				setVoucherNumber(entity, list, dyVoucherMap, bizField, dateFormat, crservice);
				for (DynamicObject numbered : list) {
					voucherOfRow.get(numbered).setNumber(numbered.getString(FIELD_GL_BILLNO));
				}
			}
		}
		logger.info("会计平台设置暂存凭证编码结束");
	}

	/**
	 * Returns null for a null or empty list, which the caller treats as nothing to do; a later
	 * voucher with the same source bill id replaces the earlier map entry.
	 */
	public static List<DynamicObject> convertToDynamicObject(String entity, List<IVoucher<?>> vouchers,
			ISingleTaskContext taskContext, Map<Long, IVoucher> dyVoucherMap) {
		if (vouchers == null || vouchers.isEmpty()) {
			return null;
		}
		List<DynamicObject> ret = new ArrayList<>(vouchers.size());
		for (IVoucher glvoucher : vouchers) {
			DynamicObject DynamicObjectVoucher = glvoucher.toDynamicObjectVoucher(taskContext, entity);
			dyVoucherMap.put(glvoucher.getSourceBillId(), glvoucher);
			ret.add(DynamicObjectVoucher);
		}
		return ret;
	}

	private static void setVoucherNumber(String entity, List<DynamicObject> dataentity, Map<Long, IVoucher> dyVoucherMap,
			Map<String, String> bizField, Map<String, SimpleDateFormat> dateFormat, ICodeRuleService crservice) {
		if (dataentity.isEmpty()) {
			return;
		}
		// Rows are split by their segment values joined with "-": values A1 and B2 give the key
		// "A1-B2", and a null date contributes an empty part; with no segments every row falls
		// under "key".
		Map<String, List<DynamicObject>> keyMap = new HashMap<>();
		for (DynamicObject dt : dataentity) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> entry : bizField.entrySet()) {
				String field = entry.getKey();
				if ("2".equals(entry.getValue())) {
					if (null == dt.getDate(field)) {
						sb.append("-");
					} else {
						sb.append(dateFormat.get(field).format(dt.getDate(field))).append("-");
					}
				} else if (bizField.get(field).equals("8")) {
					sb.append(dt.getString(field)).append("-");
				}
			}
			String key = "key";
			if (sb.length() > 0) {
				key = sb.substring(0, sb.length() - 1);
			}
			if (keyMap.get(key) == null) {
				List<DynamicObject> subList = new ArrayList<>();
				subList.add(dt);
				keyMap.put(key, subList);
			} else {
				keyMap.get(key).add(dt);
			}
		}
		// One getBatchNumber call per key asks for exactly as many numbers as the group has rows;
		// the first row stands in for the group, and numbers are assigned by index in row order.
		for (Map.Entry<String, List<DynamicObject>> ety : keyMap.entrySet()) {
			List<DynamicObject> subList = ety.getValue();
			DynamicObject subObj = subList.get(0);
			subObj.set("billstatus", "A");
			String[] billNo = crservice.getBatchNumber(entity, subObj, subObj.getString("org.id"), subList.size());
			int i = 0;
			for (DynamicObject ext : subList) {
				ext.set("billno", billNo[i]);
				// The voucher is found through the row's source bill id, the same key
				// convertToDynamicObject used to fill the map.
				IVoucher glVoucher = dyVoucherMap.get(ext.get("sourcebill"));
				glVoucher.setNumber(billNo[i]);
				i++;
			}
		}
	}

	/**
	 * Groups by org id, voucher type id and booked date (yyyy-MM-dd), concatenated without a
	 * separator, and copies the first entry row's description onto each voucher.
	 */
	@SuppressWarnings("unchecked")
	public static void SetGLVoucherBillNo(List<IVoucher<?>> vouchers, ISingleTaskContext taskContext) {
		SimpleDateFormat bf = new SimpleDateFormat("yyyy-MM-dd");
		IVoucher<?> voucher;
		List<IVoucher<?>> vchList;
		Map<String, List<IVoucher<?>>> vchGroup = new HashMap<String, List<IVoucher<?>>>();
		// the group list is (re)registered under its org/type/date key after each voucher
		for (Iterator<?> voucherIt = vouchers.iterator(); voucherIt.hasNext(); vchGroup.put(
				(new StringBuffer()).append(voucher.getOrgId()).append(voucher.getVchTypeId())
						.append(bf.format(voucher.getBookedDate())).toString(),
				vchList)) {
			voucher = (IVoucher<?>) voucherIt.next();
			if (null != voucher.getEntryRows() && !voucher.getEntryRows().isEmpty())
				voucher.setVdescription(((IVoucherEntry) voucher.getEntryRows().get(0)).getDescription());
			String key = (new StringBuffer()).append(voucher.getOrgId()).append(voucher.getVchTypeId())
					.append(bf.format(voucher.getBookedDate())).toString();
			// continue still runs the loop's update clause, which puts the existing list back
			// under the same key; a new list is registered by that same clause.
			if (vchGroup.containsKey(key)) {
				vchList = vchGroup.get(key);
				vchList.add(voucher);
				continue;
			}
			vchList = new ArrayList<IVoucher<?>>();
			vchList.add(voucher);
		}

		// The update clause calls setNumber on each group after the body fetches it; every group
		// holds at least one voucher.
		List<IVoucher<?>> groupList;
		for (Iterator<List<IVoucher<?>>> groupIt = vchGroup.values().iterator(); groupIt
				.hasNext(); setNumber(taskContext, groupList))
			groupList = groupIt.next();
	}

	/**
	 * The template carries the first voucher's dates, org, period, source type, book type and
	 * voucher type so the ai_bizvoucher rule can resolve its segments; the whole group gets one
	 * consecutive batch.
	 */
	private static void setNumber(ISingleTaskContext taskContext, List<IVoucher<?>> vchList) {
		ORM orm = ORM.create();
		DynamicObject voucherObj = orm.newDynamicObject("ai_bizvoucher");
		IVoucher<?> voucher = vchList.get(0);
		voucherObj.set("bizdate", voucher.getBizDate());
		voucherObj.set("bookeddate", voucher.getBookedDate());
		voucherObj.set(FIELD_GL_ORG, BaseDataLoader.loadOrg(taskContext, Long.valueOf(voucher.getOrgId())));
		voucherObj.set("period", BaseDataLoader.loadPeriod(taskContext, Long.valueOf(voucher.getPeriodId())));
		voucherObj.set("sourcetype", voucher.getSourceType());
		voucherObj.set("booktype",
				BaseDataLoader.loadBooktype(taskContext, taskContext.getBookInfo().getBookTypeId()));
		DynamicObject vtp = orm.newDynamicObject("gl_vouchertype");
		VoucherType vt = BaseDataLoader.loadVchType(taskContext.getBuildVchContext(), voucher.getVchTypeId());
		vtp.set("id", vt.getId());
		vtp.set("name", vt.getName());
		vtp.set("number", vt.getNumber());
		voucherObj.set("vouchertype", vtp);
		voucherObj.set("billstatus", "A");
		String numbers[] = CodeRuleServiceHelper.getBatchNumber("ai_bizvoucher", voucherObj,
				Long.toString(voucher.getOrgId()), vchList.size());
		int i = 0;
		for (Iterator<IVoucher<?>> it = vchList.iterator(); it.hasNext();) {
			IVoucher<?> v = it.next();
			// The empty-result check runs before the first assignment and aborts with a
			// KDBizException carrying a localized message.
			if (numbers == null || numbers.length == 0)
				throw new KDBizException(
						ResManager.loadKDString("事件库未设置或未启用编码规则", "DapBillnoUtil_01", "fi-ai-mservice", new Object[0]));
			v.setNumber(numbers[i++]);
		}

	}
}
