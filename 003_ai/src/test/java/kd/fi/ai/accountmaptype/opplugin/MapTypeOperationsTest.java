/*
 * Runs the save and delete operations of account map types, dimension map types and base-data
 * mappings through OperationServiceHelper, and compares the error messages they return. Base data
 * goes straight into the tables once for the class. The helpers build unsaved records from pairs
 * of ids, and messages also checks that a result succeeds exactly when it carries no message. The
 * delete test stores a voucher template row by hand, so that a reference from the template's JSON
 * blocks the deletion.
 */
package kd.fi.ai.accountmaptype.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import host.Boot;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplAcctItemMap;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplEntry;

/** The save, delete and cash-flow rules of the mapping tables, run as their operations. */
public class MapTypeOperationsTest {

	private static final DBRoute AI = DBRoute.of("ai");

	/**
	 * Ids sit in the 52xxx range. There are two account tables, each with an account numbered
	 * 6601, and two cost centres. There are also a cash flow item of type "1" (MCF1), one of type
	 * "3" (MCF9) and two fund-flow items.
	 */
	@BeforeClass
	public static void baseData() {
		Boot.start();
		DB.execute(AI, "insert into t_bd_accounttable(fid,fnumber) values (52001,'MT1'),(52002,'MT2')");
		DB.execute(AI, "insert into t_bd_accountview(fid,fnumber,faccounttableid) values (52011,'6601',52001),(52012,'6601',52002)");
		DB.execute(AI, "insert into t_bos_costcenter(fid,fnumber) values (52021,'MCC1'),(52022,'MCC2')");
		// Makes gl_cashflowitem loadable as an entity object, which saveMapping needs as its
		// target base data.
		DB.execute(AI, "merge into t_meta_entityobject(fid,fnumber) key(fid) values ('gl_cashflowitem','gl_cashflowitem')");
		DB.execute(AI, "insert into t_gl_cashflowitem(fid,fnumber,ftype) values (52031,'MCF1','1'),(52032,'MCF9','3')");
		DB.execute(AI, "insert into t_cas_fundflowitem(fid,fnumber) values (52041,'MFF1'),(52042,'MFF2')");
	}

	@Test
	public void accountMapRowsNeedAnAccountAndFactorsThatDoNotRepeatWithinOneTable() {
		// The pair of account 52011 and cost centre 52021 appears twice, so row 2 repeats the
		// factors of row 1.
		assertEquals("[第2行已存在相同的一组影响因素，请删除重复的数据。]",
				save(accountMap(52001L, 52011L, 52021L, 52011L, 52021L)).toString());
		// Row 1 has a cost centre but no account.
		assertEquals("[第1行目标会计科目不允许为空，请检查。]", save(accountMap(52001L, null, 52021L)).toString());
		// Row 1 has an account but no cost centre.
		assertEquals("[第1行存在没有影响因素的无效数据。]", save(accountMap(52001L, 52011L, null)).toString());

		// with two account tables one factor combination has an account in each: the rows share their rowindex
		DynamicObject both = accountMap(52001L, 52011L, 52021L, 52012L, 52021L, 52011L, 52022L);
		both.getDynamicObjectCollection("mulaccttable").addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingle(52002L, "bd_accounttable"));
		assertEquals("[]", save(both).toString());
		// Rows 1 and 2 share rowindex 1 because they hold the same factor for different tables,
		// and row 3 gets 2. fbdinfoimport keeps the entity and number of each row's factor.
		assertEquals("1 bos_costcenter:MCC1,1 bos_costcenter:MCC1,2 bos_costcenter:MCC2",
				rows("select frowindex||' '||fbdinfoimport from t_ai_accountmapentry where fid = ? order by fseq", both.getPkValue()));
	}

	@Test
	public void aMapTypeAVoucherTemplateUsesIsNotDeleted() {
		DynamicObject account = accountMap(52001L, 52011L, 52021L);
		DynamicObject asst = BusinessDataServiceHelper.newDynamicObject("ai_asstdimmaptype");
		asst.set("number", "MAD");
		assertEquals("[]", save(account).toString());
		assertEquals("[]", OperationServiceHelper.executeOperate("save", "ai_asstdimmaptype", new DynamicObject[] { asst }, null).getAllErrorInfo().toString());

		VCHTemplate template = new VCHTemplate();
		VchTplEntry entry = new VchTplEntry();
		// The entry refers to the account map by mappingid and to the dimension map by
		// asstDimMapID.
		entry.getAcctsSet().setMappingid((Long) account.getPkValue());
		VchTplAcctItemMap itemMap = new VchTplAcctItemMap();
		itemMap.setAsstDimMapID((Long) asst.getPkValue());
		entry.getAsst().getItemClassMaps().add(itemMap);
		VchTplBizGroup group = new VchTplBizGroup();
		group.getVchEntrys().add(entry);
		template.getBizGroups().add(group);
		// The template goes in as a plain row with its JSON in fxml, and this row is the only link
		// from a template to the two map types.
		DB.execute(AI, "insert into t_ai_vchtemplate(fid,fnumber,fxml) values (?,?,?)",
				new Object[] { 52091L, "MTPL", template.serializeToString().get("json") });

		// Both deletes are refused while the template row exists; once it is removed, both go
		// through.
		assertEquals("[数据被凭证模板引用，不能删除。]", delete("ai_accountmaptype", account).toString());
		assertEquals("[数据被凭证模板引用，不能删除。]", delete("ai_asstdimmaptype", asst).toString());
		DB.execute(AI, "delete from t_ai_vchtemplate where fid = 52091");
		assertEquals("[]", delete("ai_accountmaptype", account).toString());
		assertEquals("[]", delete("ai_asstdimmaptype", asst).toString());
		// rows returns an empty string when no row matches, which shows the map type is gone.
		assertEquals("", rows("select fid from t_ai_accountmaptype where fid = ?", account.getPkValue()));
	}

	@Test
	public void aCustomMappingOfFundFlowItemsKeepsOffSupplementaryCashFlowItems() {
		// Row 2 maps MFF2 to MCF9, the item of type "3". The custom mapping refuses it, while the
		// non-custom mapping next accepts the same rows.
		assertEquals("[分录第2行，在映射规则中不能存在资金用途映射到现金流量项目的补充资料。]",
				saveMapping(true, 52041L, 52031L, 52042L, 52032L).toString());
		assertEquals("[]", saveMapping(false, 52041L, 52031L, 52042L, 52032L).toString());
		// Both rows map MFF1, so row 2 repeats a source.
		assertEquals("[分录第2行，已存在相同的一组源数据。]", saveMapping(true, 52041L, 52031L, 52041L, 52031L).toString());
		// Row 1 has a source but no target.
		assertEquals("[分录第1行，目标数据不能为空。]", saveMapping(true, 52041L, null).toString());
	}

	/** An account map type over the table with cost centres as its one factor; rows are account, cost centre pairs. */
	private static DynamicObject accountMap(long table, Long... rows) {
		// The rows argument holds account and cost centre ids in turn. A null leaves that field
		// empty, and an odd count fails on the missing partner.
		DynamicObject type = BusinessDataServiceHelper.newDynamicObject("ai_accountmaptype");
		type.set("number", "MAM");
		type.getDynamicObjectCollection("mulaccttable").addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingle(table, "bd_accounttable"));
		DynamicObject factor = type.getDynamicObjectCollection("fieldmapentry").addNew();
		factor.set("datatype", "0");
		factor.set("entityid", "bos_costcenter");
		factor.set("fieldkey", "basefactorshow0");
		for (int i = 0; i < rows.length; i += 2) {
			DynamicObject row = type.getDynamicObjectCollection("entryentity").addNew();
			row.set("accfield", rows[i] == null ? null : BusinessDataServiceHelper.loadSingle(rows[i], "bd_accountview"));
			row.set("basefactor0", rows[i + 1] == null ? null : BusinessDataServiceHelper.loadSingle(rows[i + 1], "bos_costcenter"));
		}
		return type;
	}

	/** A base-data mapping of fund-flow items onto cash flow items; rows are source, target pairs. */
	private static List<String> saveMapping(boolean byCustom, Long... rows) {
		// The rows argument holds source and target ids in turn; only the target is left empty on
		// null, while the source is loaded every time.
		DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("ai_basedatamapping");
		mapping.set("number", "MBM");
		mapping.set("destbasedata", BusinessDataServiceHelper.loadSingle("gl_cashflowitem", "bos_entityobject"));
		mapping.set("bycustom", byCustom);
		mapping.set("factorvalue_base", "cas_fundflowitem");
		for (int i = 0; i < rows.length; i += 2) {
			DynamicObject row = mapping.getDynamicObjectCollection("entryentity").addNew();
			row.set("srcdatamapping0", BusinessDataServiceHelper.loadSingle(rows[i], "cas_fundflowitem"));
			row.set("destdatamapping", rows[i + 1] == null ? null : BusinessDataServiceHelper.loadSingle(rows[i + 1], "gl_cashflowitem"));
		}
		return messages(OperationServiceHelper.executeOperate("save", "ai_basedatamapping", new DynamicObject[] { mapping }, null));
	}

	/**
	 * Unlike the other helpers, this one passes a created OperateOption instead of null.
	 */
	private static List<String> save(DynamicObject type) {
		return messages(OperationServiceHelper.executeOperate("save", "ai_accountmaptype", new DynamicObject[] { type }, OperateOption.create()));
	}

	private static List<String> delete(String entity, DynamicObject data) {
		return messages(OperationServiceHelper.executeOperate("delete", entity, new Object[] { data.getPkValue() }, null));
	}

	/**
	 * The success check makes the test fail on a refusal without a message or on a message
	 * attached to a successful result.
	 */
	private static List<String> messages(OperationResult result) {
		List<String> messages = new ArrayList<>();
		for (OperateErrorInfo error : result.getAllErrorInfo())
			messages.add(error.getMessage());
		assertTrue(result.isSuccess() == messages.isEmpty());
		return messages;
	}

	/**
	 * Joins the first column of each row with commas, giving "" when no row matches.
	 */
	private static String rows(String sql, Object id) {
		return DB.query(AI, sql, new Object[] { id }, rs -> {
			List<String> rows = new ArrayList<>();
			while (rs.next())
				rows.add(rs.getString(1));
			return String.join(",", rows);
		});
	}
}
