/*
 * Converts voucher template entries (VchTplEntry) between objects and XML. marshal takes one entry
 * and fills one element. unmarshal takes a list of entry elements and returns a list of entries.
 * marshal writes plain text and JSON fields, amount, explanation, business number, quantity and
 * price settings with their localized descriptions, and booleans. It delegates the account,
 * measure unit, assist, main assist, expire date and cash flow to converters looked up by type
 * name through the context. unmarshalAcct must run before unmarshalAsst, because it leaves the
 * parsed account in the context under "acct" and unmarshalAsst uses it to decide whether the
 * assist is kept.
 */
package kd.fi.ai.convert.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.StringUtils;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplDcs;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplMainAsst;
import kd.fi.ai.VchTplMeasureUnit;
import kd.fi.ai.convert.core.MarshallingContext;
import kd.fi.ai.convert.core.UnmarshallingContext;

import org.jdom.Element;

public class VchTplEntryConverter extends AbstractConverter {

	@Override
	public String getType() {
		return "tpl_entry";
	}

	@Override
	public Object marshal(String field, Object source, MarshallingContext context) {
		super.marshal(field, source, context);
		VchTplEntry entry = (VchTplEntry) source;
		// A null entry yields the root from the superclass with no child fields.
		if (entry == null) {
			return root;
		}
		marshalText(root, entry, context);
		marshalLocale(root, entry, context);
		marshalAcct(root, entry, context);
		marshalMeasureunit(root, entry, context);
		marshalAsst(root, entry, context);
		marshalMainAsst(root, entry, context);
		marshalExpireDate(root, entry, context);
		marshalBoolean(root, entry, context);
		marshalCashflow(root, entry, context);
		return root;
	}

	@Override
	public Object unmarshal(Object source, UnmarshallingContext context) {
		// Unlike marshal, the input here is the list of entry elements for one group. The result
		// has one VchTplEntry per element, in the same order.
		List<Element> datas = (List<Element>) source;
		List<VchTplEntry> entrys = new ArrayList<VchTplEntry>(datas.size());
		VchTplEntry entry = null;
		for (Element data : datas) {
			entry = new VchTplEntry();
			unmarshalText(data, entry, context);
			unmarshalLocale(data, entry, context);
			ummarshalBoolean(data, entry, context);
			unmarshalAcct(data, entry, context);
			unmarshalMeasureunit(data, entry, context);
			unmarshalAsst(data, entry, context);
			unmarshalMainAsst(data, entry, context);
			unmarshalExpireDate(data, entry, context);
			unmarshalCashflow(data, entry, context);
			// The marshalled "id" is not read back; each entry gets a new random UUID, so ids
			// differ between the export and the import.
			entry.setId(UUID.randomUUID().toString());
			entrys.add(entry);
		}
		return entrys;
	}

	/**
	 * marshal 文本属性
	 * 
	 * @param root
	 * @param entry
	 * @param context
	 */
	private void marshalText(Element root, VchTplEntry entry, MarshallingContext context) {
		addChild(root, "id", entry.getId());
		addChild(root, "seq", entry.getSeq());
		// The data scope and debit/credit settings are embedded as JSON text. unmarshalText parses
		// them back with the same SerializationUtils.
		addChild(root, "fdatascope", SerializationUtils.toJsonString(entry.getDataScope()));
		addChild(root, "dc", SerializationUtils.toJsonString(entry.getDcs()));
		addChild(root, "oriCurrencySet", entry.getOriCurrencySet());
		addChild(root, "rateSet", entry.getRateSet());
		addChild(root, "rateNew", entry.getRateNew());
		addChild(root, "rateDesc", entry.getRateDesc());
		addChild(root, "extVchTplEntryField", entry.getExtVchTplEntryFieldJson());
		addChild(root, "belongsource", entry.getBelongSource());
		addChild(root, "belongsources", entry.getBelongSources());
	}

	/**
	 * 将Element转化为VchTplEntry--文本属性及其他
	 * 
	 * @param root
	 * @param entry
	 * @param context
	 */
	private void unmarshalText(Element root, VchTplEntry entry, UnmarshallingContext context) {
		// seq must be present and hold an integer, such as "3" giving 3. Otherwise parseInt throws
		// and the whole import fails.
		entry.setSeq(Integer.parseInt(getElementText(root.getChild("seq"))));
		String datascope = getElementText(root.getChild("fdatascope"));
		// When the text is empty or missing, the entry keeps its default data scope instead of
		// parsing an empty string.
		if (StringUtils.isNotEmpty(datascope)) {
			entry.setDataScope(
					SerializationUtils.fromJsonString(datascope, VchTplExpression.class));
		}
		String dc = getElementText(root.getChild("dc"));
		if (StringUtils.isNotEmpty(dc)) {
			entry.setDcs(SerializationUtils.fromJsonString(dc, VchTplDcs.class));
		}
		entry.setOriCurrencySet(getElementText(root.getChild("oriCurrencySet")));
		entry.setRateSet(getElementText(root.getChild("rateSet")));
		entry.setRateNew(getElementText(root.getChild("rateNew")));
		entry.setRateDesc(getElementText(root.getChild("rateDesc")));
		entry.setExtVchTplEntryFieldJson(getElementText(root.getChild("extVchTplEntryField")));
		entry.setBelongSource(getElementText(root.getChild("belongsource")));
		entry.setBelongSources(getElementText(root.getChild("belongsources")));
	}

	/**
	 * marshal 多语言属性
	 * 
	 * @param root
	 * @param entry
	 * @param context
	 */
	private void marshalLocale(Element root, VchTplEntry entry, MarshallingContext context) {
		// Each setting is stored as a plain text element, and each description goes through the
		// "locale" converter, named with the suffix "Desc". unmarshalLocale reads them back in the
		// same pairs.
		addChild(root, "oriAmount", entry.getOriAmountSet());
		addChild(root, (Element) context.marshall("oriAmountDesc", "locale", entry.getOriAmountDesc()));
		addChild(root, "localAmount", entry.getLocalAmountSet());
		addChild(root, (Element) context.marshall("localAmountDesc", "locale", entry.getLocalAmountDesc()));
		addChild(root, "explanation", entry.getExplanationSet());
		addChild(root, (Element) context.marshall("explanationDesc", "locale", entry.getExplanationDesc()));
		addChild(root, "businessNum", entry.getBusinessNumSet());
		addChild(root, (Element) context.marshall("businessNumDesc", "locale", entry.getBusinessNumDesc()));
		addChild(root, "quantity", entry.getQuantitySet());
		addChild(root, (Element) context.marshall("quantityDesc", "locale", entry.getQuantityDesc()));
		addChild(root, "price", entry.getPriceSet());
		addChild(root, (Element) context.marshall("priceDesc", "locale", entry.getPriceDesc()));
	}

	/**
	 * unmarshal 多语言属性
	 * 
	 * @param root
	 * @param entry
	 * @param context
	 */
	private void unmarshalLocale(Element root, VchTplEntry entry, UnmarshallingContext context) {
		entry.setOriAmountSet(getElementText(root.getChild("oriAmount")));
		// A null result from the locale converter is kept as null. Anything else must be a
		// LocaleString, or the cast fails.
		Object orgAmount = context.unmarshall("locale", root.getChild("oriAmountDesc"));
		entry.setOriAmountDesc(orgAmount == null ? null : (LocaleString) orgAmount);
		entry.setLocalAmountSet(getElementText(root.getChild("localAmount")));
		Object localAmount = context.unmarshall("locale", root.getChild("localAmountDesc"));
		entry.setLocalAmountDesc(localAmount == null ? null : (LocaleString) localAmount);
		entry.setExplanationSet(getElementText(root.getChild("explanation")));
		Object desc = context.unmarshall("locale", root.getChild("explanationDesc"));
		entry.setExplanationDesc(desc == null ? null : (LocaleString) desc);
		entry.setBusinessNumSet(getElementText(root.getChild("businessNum")));
		Object businessNumdesc = context.unmarshall("locale", root.getChild("businessNumDesc"));
		entry.setBusinessNumDesc(businessNumdesc == null ? null : (LocaleString) businessNumdesc);
		entry.setQuantitySet(getElementText(root.getChild("quantity")));
		Object quant = context.unmarshall("locale", root.getChild("quantityDesc"));
		entry.setQuantityDesc(quant == null ? null : (LocaleString) quant);
		entry.setPriceSet(getElementText(root.getChild("price")));
		Object price = context.unmarshall("locale", root.getChild("priceDesc"));
		entry.setPriceDesc(price == null ? null : (LocaleString) price);
	}

	/**
	 * marshal 布尔属性
	 * 
	 * @param root
	 * @param entry
	 * @param context
	 */
	private void marshalBoolean(Element root, VchTplEntry entry, MarshallingContext context) {
		// All four flags use the "boolean" converter. ummarshalBoolean casts each result back to
		// Boolean.
		addChild(root, (Element) context.marshall("needMerge", "boolean", entry.isNeedMerge()));
		addChild(root, (Element) context.marshall("autobal", "boolean", entry.isAutoBal()));
		addChild(root, (Element) context.marshall("canChargeAgainst", "boolean", entry.isCanChargeAgainst()));
		addChild(root, (Element) context.marshall("isuse", "boolean", entry.getIsuse()));
	}

	/**
	 * unmarshal 布尔属性
	 * 
	 * @param root
	 * @param entry
	 * @param context
	 */
	private void ummarshalBoolean(Element root, VchTplEntry entry, UnmarshallingContext context) {
		// This runs before unmarshalAcct, and it does not depend on the account stored in the
		// context.
		entry.setNeedMerge((Boolean) context.unmarshall("boolean", root.getChild("needMerge")));
		entry.setAutoBal((Boolean) context.unmarshall("boolean", root.getChild("autobal")));
		entry.setCanChargeAgainst((Boolean) context.unmarshall("boolean", root.getChild("canChargeAgainst")));
		entry.setIsuse((Boolean) context.unmarshall("boolean", root.getChild("isuse")));
	}

	/**
	 * marshal 科目属性
	 * 
	 * @param root
	 * @param entry
	 * @param context
	 */
	private void marshalAcct(Element root, VchTplEntry entry, MarshallingContext context) {
		// The whole account set is handed to the "bd_accountview" converter under the element name
		// "acct".
		addChild(root, (Element) context.marshall("acct", "bd_accountview", entry.getAcctsSet()));
	}

	/**
	 * unmarshal 科目属性
	 * 
	 * @param root
	 * @param entry
	 * @param context
	 */
	private void unmarshalAcct(Element root, VchTplEntry entry, UnmarshallingContext context) {
		Object accts = context.unmarshall("bd_accountview", root.getChild("acct"));
		entry.setAcctsSet(accts == null ? null : (VchTplAccts) accts);
		// The value is stored even when null and replaces the previous entry's account, so
		// unmarshalAsst for this entry always sees this entry's own account.
		context.put("acct", accts);
	}

	private void marshalMeasureunit(Element root, VchTplEntry entry, MarshallingContext context) {
		addChild(root, (Element) context.marshall("measureunit", "bd_measureunits", entry.getMeasureunit()));
	}

	private void unmarshalMeasureunit(Element root, VchTplEntry entry, UnmarshallingContext context) {
		// The measure unit uses the "bd_measureunits" converter. A null result leaves the entry
		// without a measure unit.
		Object accts = context.unmarshall("bd_measureunits", root.getChild("measureunit"));
		entry.setMeasureunit(accts == null ? null : (VchTplMeasureUnit) accts);
	}

	/**
	 * marshal 核算项属性
	 * 
	 * @param root
	 * @param entry
	 * @param context
	 */
	private void marshalAsst(Element root, VchTplEntry entry, MarshallingContext context) {
		addChild(root, (Element) context.marshall("acctAsst", "bd_accountasst", entry.getAsst()));
	}

	/**
	 * unmarshal 核算项属性
	 * 
	 * @param root
	 * @param entry
	 * @param context
	 */
	private void unmarshalAsst(Element root, VchTplEntry entry, UnmarshallingContext context) {
		// The assist element is unmarshalled first, but its result is only kept if the account
		// check below passes.
		Object accts = context.unmarshall("bd_accountasst", root.getChild("acctAsst"));
		VchTplAccts acct = (VchTplAccts) context.get("acct");
		// 如果科目是未输入状态，则核算项需要置为空
		if (acct != null && !StringUtils.isBlank(acct.getAcctName())) {
			entry.setAsst(
					(accts == null || acct == null) ? null : (VchTplAsst) accts);
		} else {
			entry.setAsst(null);
		}
	}

	/**
	 * marshal 科目主档属性
	 * 
	 * @param root
	 * @param entry
	 * @param context
	 */
	private void marshalMainAsst(Element root, VchTplEntry entry, MarshallingContext context) {
		addChild(root, (Element) context.marshall("mainAsst", "bd_vchmainasst", entry.getMainAsst()));
	}

	/**
	 * unmarshal 科目主档属性
	 * 
	 * @param root
	 * @param entry
	 * @param context
	 */
	private void unmarshalMainAsst(Element root, VchTplEntry entry, UnmarshallingContext context) {
		// The main assist uses the "bd_vchmainasst" converter, and a null result is stored as
		// null.
		Object accts = context.unmarshall("bd_vchmainasst", root.getChild("mainAsst"));
		entry.setMainAsst(accts == null ? null : (VchTplMainAsst) accts);
	}

	/**
	 * marshal 到期日属性
	 * 
	 * @param root
	 * @param entry
	 * @param context
	 */
	private void marshalExpireDate(Element root, VchTplEntry entry, MarshallingContext context) {
		addChild(root, (Element) context.marshall("expiredate", "expiredate", entry.getExpireDate()));
	}

	/**
	 * unmarshal 到期日属性
	 * 
	 * @param root
	 * @param entry
	 * @param context
	 */
	private void unmarshalExpireDate(Element root, VchTplEntry entry, UnmarshallingContext context) {
		// The due date is handled by the "expiredate" converter, under an element of the same
		// name.
		Object expiredate = context.unmarshall("expiredate", root.getChild("expiredate"));
		entry.setExpireDate(expiredate == null ? null : (VchExpireDate) expiredate);
	}

	/**
	 * marshal 现金流量项目属性
	 * 
	 * @param root
	 * @param entry
	 * @param context
	 */
	private void marshalCashflow(Element root, VchTplEntry entry, MarshallingContext context) {
		addChild(root, (Element) context.marshall("cashflow", "cashflow", entry.getCashflow()));
	}

	/**
	 * unmarshal cashflow属性
	 * 
	 * @param root
	 * @param entry
	 * @param context
	 */
	private void unmarshalCashflow(Element root, VchTplEntry entry, UnmarshallingContext context) {
		// The cash flow item uses the "cashflow" converter, and a null result leaves the entry
		// without one.
		Object cashFlow = context.unmarshall("cashflow", root.getChild("cashflow"));
		entry.setCashflow(cashFlow == null ? null : (VchTplCashflow) cashFlow);
	}

}
