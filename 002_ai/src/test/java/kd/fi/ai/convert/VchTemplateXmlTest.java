/*
 * Checks that a voucher template comes through its converters unchanged. The first test builds a
 * template against freshly saved base data. The template has one business group holding a debit
 * entry and a credit entry. The test writes the head and the groups into one UTF-8 XML text, reads
 * both parts back, and compares the result field by field, then as XML again and as JSON. The
 * second test marshals only the groups of an entry whose dimension maps hold a constant. It then
 * checks that reading them back fills in the constant's name from the base data.
 */
package kd.fi.ai.convert;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Test;

import host.Boot;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchFormulaFilterSetRow;
import kd.fi.ai.VchTplAcctItemMap;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplDc;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.VchTplMainItemMap;
import kd.fi.ai.builder.VCHEntryOrder;
import kd.fi.ai.convert.core.DefaultStream;
import kd.fi.ai.convert.core.JDomB9Utils;
import kd.fi.ai.convert.core.MarshallingContext;
import kd.fi.ai.convert.core.UnmarshallingContext;

public class VchTemplateXmlTest {

	@Test
	public void templateWrittenToXmlReadsBackTheSame() {
		// The host must be running before the service helpers below save or load base data.
		Boot.start();
		VCHTemplate tpl = new VCHTemplate();
		// An account table numbered T01; only its generated id goes into the template.
		tpl.setAcctTableId(save("bd_accounttable", "T01", null).getLong("id"));
		tpl.setEntryOrder(VCHEntryOrder.FirstDebit);
		tpl.setVchDateSet2(date("bizdate"));
		tpl.setBizDateSet2(date("bizdate"));
		// A dimension type with value type "3"; its id becomes the item class of both entries'
		// dimension maps.
		String asstType = save("bd_asstacttype", "DEPT", "3").getString("id");
		VchTplBizGroup group = new VchTplBizGroup();
		// Entry 1 debits 1001 with dc "1" and entry 2 credits 2202 with dc "-1"; their ids are
		// "e1" and "e2".
		group.getVchEntrys().add(entry(1, "1001", "1", asstType));
		group.getVchEntrys().add(entry(2, "2202", "-1", asstType));
		tpl.getBizGroups().add(group);

		String xml = toXml(tpl);
		Element read = JDomB9Utils.str2DocUTF8(xml).getRootElement();
		UnmarshallingContext in = DefaultStream.getInstance().getUnmarshallingContext();
		// The head element yields the template without its groups; the group element yields a
		// List, which is set on the template next.
		VCHTemplate back = (VCHTemplate) in.unmarshall("tpl_head", read.getChild("tpl_head"));
		back.setBizGroups((List<VchTplBizGroup>) in.unmarshall("tpl_group", read.getChild("tpl_group")));

		VchTplEntry credit = back.getBizGroups().get(0).getVchEntrys().get(1);
		// Joins the credit entry's account expression, its first dc and its original amount with
		// spaces: "2202", "-1" and "amount" give "2202 -1 amount".
		assertEquals("2202 -1 amount", credit.getAcctsSet().getExp() + " " + credit.getDcs().getItems().get(0).getDc() + " " + credit.getOriAmountSet());
		// The dimension map must come back as the account item map subclass, not as some other
		// item map.
		assertEquals(VchTplAcctItemMap.class, credit.getAsst().getItemClassMaps().get(0).getClass());
		// ids are new on import; with the old ones back, the template writes the same XML again
		back.getBizGroups().get(0).setId(group.getId());
		for (int i = 0; i < 2; i++)
			back.getBizGroups().get(0).getVchEntrys().get(i).setId(group.getVchEntrys().get(i).getId());
		// Equal XML text needs the same field values and the same ids as the first write.
		assertEquals(xml, toXml(back));
		String json = back.serializeToString().get("json");
		// Serializing, parsing with a null second argument and serializing again must leave the
		// JSON text unchanged.
		assertEquals(json, VCHTemplate.deserializeFromString(json, null).serializeToString().get("json"));
		// the same with each dimension's type key after its fields, as a rewrite through an unordered map leaves it
		String type = "\"_Type_\":\"kd.fi.ai.VchTplAcctItemMap\"";
		// Drops the type pair together with its trailing comma, then puts it back after the
		// closing key of each map. With T for the type pair, {T,a,"NewAdd":false} becomes
		// {a,"NewAdd":false,T}.
		String typeLast = json.replace(type + ",", "").replace("\"NewAdd\":false}", "\"NewAdd\":false," + type + "}");
		// Reading must give the same template whether the type key comes first or last.
		assertEquals(json, VCHTemplate.deserializeFromString(typeLast, null).serializeToString().get("json"));
	}

	@Test
	public void constantOfADimensionReadsBackAsTheConstant() {
		Boot.start();
		// Registers bd_currency as an entity object so that the bos_entityobject load below finds
		// it; merging on fid keeps a second run from adding a duplicate row.
		DB.execute(DBRoute.of("sys"), "merge into t_meta_entityobject (fid, fnumber) key (fid) values ('bd_currency', 'bd_currency')");
		// The number CUR1 is the constant name the assertions expect.
		String currency = save("bd_currency", "CUR1", null).getString("id");
		DynamicObject asstType = BusinessDataServiceHelper.newDynamicObject("bd_asstacttype");
		asstType.set("number", "CURRENCY");
		asstType.set("name", "CURRENCY");
		// Value type "1" with bd_currency as the source, so the dimension's values are currency
		// records.
		asstType.set("valuetype", "1");
		asstType.set("valuesource", BusinessDataServiceHelper.loadSingle("bd_currency", "bos_entityobject"));
		String asstTypeId = SaveServiceHelper.save(new DynamicObject[] { asstType })[0].getString("id");
		VchTplEntry entry = entry(1, "1001", "1", asstTypeId);
		// The expression is cleared, so the map carries only the constant that is set below.
		entry.getAsst().getItemClassMaps().get(0).setExp(null);
		VchTplMainItemMap mainItem = new VchTplMainItemMap();
		entry.getMainAsst().getItemClassMaps().add(mainItem);
		// The account dimension map and the main item map get the same item class, the constant
		// type java.lang.Long and the currency id as their value.
		for (AbstractVchTplItemMap item : Arrays.asList(entry.getAsst().getItemClassMaps().get(0), mainItem)) {
			item.setItemClass(asstTypeId);
			item.setConstType(Long.class.getName());
			item.setConstValue(currency);
		}
		VCHTemplate tpl = new VCHTemplate();
		VchTplBizGroup group = new VchTplBizGroup();
		group.getVchEntrys().add(entry);
		tpl.getBizGroups().add(group);

		// Marshals the groups straight to an element, with no text step in between.
		Element xml = (Element) DefaultStream.getInstance().getMarshallingContext().marshall("tpl_group", "tpl_group", tpl);
		List<VchTplBizGroup> groups = (List<VchTplBizGroup>) DefaultStream.getInstance().getUnmarshallingContext()
				.unmarshall("tpl_group", xml);
		VchTplEntry back = groups.get(0).getVchEntrys().get(0);
		for (AbstractVchTplItemMap item : Arrays.asList(back.getAsst().getItemClassMaps().get(0),
				back.getMainAsst().getItemClassMaps().get(0)))
			assertEquals(Long.class.getName() + " " + currency + " CUR1", item.getConstType() + " " + item.getConstValue() + " " + item.getConstName());
	}

	/**
	 * Wraps the head and group elements under one "template" root and writes them as UTF-8 text;
	 * the first test reads the two children back by name.
	 */
	private static String toXml(VCHTemplate tpl) {
		MarshallingContext out = DefaultStream.getInstance().getMarshallingContext();
		Element root = new Element("template");
		root.addContent((Element) out.marshall("tpl_head", "tpl_head", tpl));
		root.addContent((Element) out.marshall("tpl_group", "tpl_group", tpl));
		return JDomB9Utils.doc2StrUTF8(new Document(root));
	}

	/**
	 * One template entry: id "e" plus seq, the account given as an expression that is also its
	 * name, a single dc row, "amount" for both amounts, an expire date on the expiredate field,
	 * and one account dimension map of the given type with expression "dept".
	 */
	private static VchTplEntry entry(int seq, String account, String dc, String asstType) {
		VchTplEntry entry = new VchTplEntry();
		entry.setId("e" + seq);
		entry.setSeq(seq);
		entry.getAcctsSet().setSourcetype("exp");
		entry.getAcctsSet().setExp(account);
		entry.getAcctsSet().setAcctName(account);
		VchTplDc vchDc = new VchTplDc();
		vchDc.setDc(dc);
		vchDc.setDcName(dc);
		entry.getDcs().getItems().add(vchDc);
		entry.setOriAmountSet("amount");
		entry.setLocalAmountSet("amount");
		entry.setExpireDate(date("expiredate"));
		VchTplAcctItemMap item = new VchTplAcctItemMap();
		item.setItemClass(asstType);
		item.setExp("dept");
		item.setExpDesc("dept");
		entry.getAsst().getItemClassMaps().add(item);
		return entry;
	}

	/**
	 * A date setting made of one filter row whose field expression is the given field name.
	 */
	private static VchExpireDate date(String field) {
		VchExpireDate date = new VchExpireDate();
		date.getItems().add(new VchFormulaFilterSetRow());
		date.getItems().get(0).getFieldExp().setExpression(field);
		return date;
	}

	/**
	 * Saves a new record of the entity with number and name both set to the given number, and
	 * valuetype only when one is given. It returns the first saved object.
	 */
	private static DynamicObject save(String entity, String number, String valueType) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		obj.set("number", number);
		obj.set("name", number);
		if (valueType != null)
			obj.set("valuetype", valueType);
		return SaveServiceHelper.save(new DynamicObject[] { obj })[0];
	}
}
