/*
 * Each test starts a new org from the shared TestData template, changes one rule and saves the
 * template. It then builds an audited sales out bill through the build voucher service and
 * compares the ledger voucher's rows, read back by source bill id and ordered by entry sequence,
 * with expected text. Account ids 7001, 7002 and 7003 are TestData's AR, REVENUE and TAX.
 */
package kd.fi.ai.mservice.builder;

import static kd.fi.ai.TestData.rows;
import static kd.fi.ai.TestData.sql;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.Test;

import kd.bos.db.DB;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.TestData;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchMainDataMapping;
import kd.fi.ai.VchTplAcctFactorMap;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.builder.VCHEntryOrder;
import kd.fi.ai.service.BuildVoucherService;
import kd.fi.ai.servicehelper.ServiceFactory;

/** The rules a voucher is built by, each seen on the ledger voucher of a bill. */
public class BuildVchRulesTest {

	@Test
	public void amountsComeFromFormulasAndAnOpenDirectionOrTheBalancingEntryEvensTheVoucher() {
		long org = TestData.org();
		VCHTemplate tpl = TestData.template();
		List<VchTplEntry> entries = tpl.getBizGroups().get(0).getVchEntrys();
		entries.get(0).setLocalAmountSet("amount * 1.13");
		entries.get(0).setOriAmountSet("amount * 1.13");
		// Emptying its direction list leaves the 6001 entry with an open direction; the assertion
		// shows it still lands as a credit (-1).
		entries.get(1).getDcs().getItems().clear();
		VchTplEntry tax = TestData.entry("2221", "-1", "");
		// The tax entry has no amount formula. As the balancing entry it takes the difference:
		// debits 113.00 + 56.50 = 169.50 less credits 100 + 50 gives 19.50.
		tax.setAutoBal(true);
		entries.add(tax);
		TestData.save(tpl, org);

		assertEquals(List.of("7001 1 113.00 0.00", "7001 1 56.50 0.00", "7002 -1 0.00 100.00", "7002 -1 0.00 50.00", "7003 -1 0.00 19.50"),
				ledger(TestData.bill(org, "C", 100, 50)));
	}

	@Test
	public void aFixedDecimalRateTurnsTheOriginalAmountIntoTheLocalAmount() {
		long org = TestData.org();
		VCHTemplate tpl = TestData.template();
		for (VchTplEntry entry : tpl.getBizGroups().get(0).getVchEntrys()) {
			entry.setRateSet("{\"sourcetype\":\"fix\",\"fix\":\"0.5\"}");
			entry.setLocalAmountSet("");
		}
		TestData.save(tpl, org);

		assertEquals(List.of("7001 1 50.00 0.00", "7001 1 25.00 0.00", "7002 -1 0.00 50.00", "7002 -1 0.00 25.00"),
				ledger(TestData.bill(org, "C", 100, 50)));
	}

	@Test
	public void entriesOfOneAccountAndDirectionMergeAndDebitsComeFirst() {
		long org = TestData.org();
		VCHTemplate tpl = TestData.template();
		List<VchTplEntry> entries = tpl.getBizGroups().get(0).getVchEntrys();
		// Moves the credit entry ahead of the debit, so only the FirstDebit order can bring the
		// debit back to first place.
		entries.add(0, entries.remove(1));
		entries.get(1).setNeedMerge(true);
		tpl.setEntryOrder(VCHEntryOrder.FirstDebit);
		TestData.save(tpl, org);

		assertEquals(List.of("7001 1 150.00 0.00", "7002 -1 0.00 100.00", "7002 -1 0.00 50.00"), ledger(TestData.bill(org, "C", 100, 50)));
	}

	@Test
	public void newestTemplateThatTakesTheBillBuildsItAndOnlyAuditedBillsAreBuilt() {
		long org = TestData.org();
		VCHTemplate any = TestData.template();
		any.setFilterSet(null);
		long older = TestData.save(any, org), newer = TestData.save(TestData.template(), org);
		// The older template has no filter and takes any bill, while the newer keeps the filter on
		// the sales department. Backdating the older one's modify time leaves the other as the
		// newest.
		sql("update t_ai_vchtemplate set fmodifytime = '2023-01-01' where fid = ?", older);
		long sales = TestData.bill(org, "C", 10), other = TestData.bill(org, "C", 10), saved = TestData.bill(org, "A", 10);
		// A department of 0 fails the newer template's filter, so this bill can only fall to the
		// older template.
		sql("update t_im_saloutbill set fdeptid = 0 where fid = ?", other);

		build(sales);
		build(other);
		build(saved);
		// The saved bill, status A rather than C, gets no tracker row and so no template id.
		assertEquals(List.of(newer + "", older + "", ""), List.of(template(sales), template(other), template(saved)));
		// The saved bill's build report carries one entry, with this message.
		assertEquals(List.of("单据不满足凭证模板配置条件："), rows("select e.fmessage from t_ai_buildreport r join t_ai_buildreportentry e on e.fid = r.fid"
				+ " where r.fsourcebillid = ?", saved));
	}

	@Test
	public void accountAndDepartmentComeFromTheMappingsOfTheBillsOrganisation() {
		long org = TestData.org(), other = TestData.org();
		long accounts = DB.genLongId("t_ai_accountmaptype"), depts = DB.genLongId("t_ai_asstdimmaptype");
		sql("insert into t_ai_accountmaptype (fid, fnumber, fmasterid, fcreateorgid, fenable) values (?, 'KM', ?, ?, '1')", accounts, accounts, org);
		sql("insert into t_ai_accountmaptype_u (fdataid, fuseorgid) values (?, ?)", accounts, org);
		sql("insert into t_ai_acctfieldmapentry (fentryid, fid, fseq, fdatatype, fentityid, ffieldkey) values (?, ?, 1, '0', 'bos_org', 'basefactorshow0')",
				DB.genLongId("t_ai_acctfieldmapentry"), accounts);
		// Account mapping KM is keyed by organisation: the other org maps to TAX and this org to
		// AR. Getting AR proves the lookup used the bill's own org.
		sql("insert into t_ai_accountmapentry (fentryid, fid, fseq, fbasefactor0, faccfieldid) values (?, ?, 1, ?, ?), (?, ?, 2, ?, ?)",
				DB.genLongId("t_ai_accountmapentry"), accounts, other, TestData.TAX, DB.genLongId("t_ai_accountmapentry"), accounts, org, TestData.AR);
		sql("insert into t_ai_asstdimmaptype (fid, fnumber, fmasterid, fcreateorgid, fenable, fasstacttypeid) values (?, 'BM', ?, ?, '1', ?)",
				depts, depts, org, TestData.DEPT_TYPE);
		sql("insert into t_ai_asstdimmaptype_u (fdataid, fuseorgid) values (?, ?)", depts, org);
		sql("insert into t_ai_asstfieldmapentry (fentryid, fid, fseq, fdatatype, fentityid, ffieldkey) values (?, ?, 1, '0', 'bos_org', 'basefactor0')",
				DB.genLongId("t_ai_asstfieldmapentry"), depts);
		// Department mapping BM, for TestData's department type, maps this org to the sales
		// department.
		sql("insert into t_ai_asstdimmapentry (fentryid, fid, fseq, fbasefactor0, fasstfieldid) values (?, ?, 1, ?, ?)",
				DB.genLongId("t_ai_asstdimmapentry"), depts, org, TestData.SALES_DEPT);
		VCHTemplate tpl = TestData.template();
		tpl.setFilterSet(null);
		VchTplEntry debit = tpl.getBizGroups().get(0).getVchEntrys().get(0);
		debit.getAcctsSet().setSourcetype("mapping");
		debit.getAcctsSet().setMappingid(accounts);
		VchTplAcctFactorMap byOrg = new VchTplAcctFactorMap();
		byOrg.setFactor("bos_org");
		byOrg.setField(true);
		// The debit's account comes from the mapping, with its bos_org factor read from the bill's
		// bizorg field.
		byOrg.setSourceFieldKey("bizorg");
		debit.getAcctsSet().getFactorMaps().add(byOrg);
		AbstractVchTplItemMap dept = debit.getAsst().getItemClassMaps().get(0);
		dept.setExp(null);
		dept.setAsstDimMapID(depts);
		VchTplAsstDimFactorSource deptByOrg = new VchTplAsstDimFactorSource();
		deptByOrg.setFactorKey("bos_org");
		deptByOrg.setDataType("0");
		// With the department expression cleared, the department can only come from the mapping,
		// again keyed by the bill's bizorg.
		deptByOrg.setSourceFieldKey("bizorg");
		debit.getAsst().getAsstFactors().add(deptByOrg);
		TestData.save(tpl, org);
		long bill = TestData.bill(org, "C", 10);
		// The bill's own department is set to 0, so the bill itself cannot supply the sales
		// department.
		sql("update t_im_saloutbill set fdeptid = 0 where fid = ?", bill);

		assertEquals(List.of("7001 1 10.00 0.00", "7002 -1 0.00 10.00"), ledger(bill));
		// The debit's assist group records the department type's flex field f000001 with the
		// mapped department id.
		assertEquals(List.of("f000001=" + TestData.SALES_DEPT + ";"), rows("select a.fvalue from t_gl_assist a join t_gl_voucherentry e"
				+ " on e.fassgrpid = a.fid join t_gl_voucher v on v.fid = e.fid where v.fsourcebillid = ?", bill));
	}

	@Test
	public void cashFlowItemOfTheCounterEntryComesFromTheBaseDataMappingOfTheBillsDepartment() {
		long org = TestData.org(), cash = DB.genLongId("t_bd_accountview"), item = DB.genLongId("t_gl_cashflowitem");
		long mapping = DB.genLongId("t_ai_basedatamapping");
		// Account 1001 is a cash account (fiscash 1) and replaces 1122 as the debit.
		sql("insert into t_bd_accountview (fid, fnumber, flongnumber, fmasterid, flevel, fisleaf, fenable, faccounttableid, faccounttypeid,"
				+ " fdc, fiscash, fstartdate, fenddate) values (?, '1001', '1001', ?, 1, '1', '1', ?, 4101, '1', '1', '2000-01-01', '2999-12-31')",
				cash, cash, TestData.ACCOUNT_TABLE);
		sql("insert into t_bd_accountview_u (fdataid, fuseorgid) values (?, ?)", cash, org);
		sql("insert into t_gl_cashflowitem (fid, fnumber, fmasterid, fdirection, ftype) values (?, 'CF01', ?, 'i', '0')", item, item);
		sql("insert into t_gl_cashflowitem_u (fdataid, fuseorgid) values (?, ?)", item, org);
		sql("insert into t_ai_basedatamapping (fid, fnumber, fcreateorgid, forgid, fenable) values (?, 'XJ', ?, ?, '1')", mapping, org, org);
		sql("insert into t_ai_basefieldmapentry (fentryid, fid, fseq, fdatatype, fentityid, ffieldkey) values (?, ?, 1, '0', 'bos_adminorg', 'srcdatamapping0')",
				DB.genLongId("t_ai_basefieldmapentry"), mapping);
		// The base data mapping sends the sales department to cash flow item CF01.
		sql("insert into t_ai_basedatamappingentry (fentryid, fid, fseq, fsrcdatamapping0, fdestdatamappingid) values (?, ?, 1, ?, ?)",
				DB.genLongId("t_ai_basedatamappingentry"), mapping, TestData.SALES_DEPT, item);
		VCHTemplate tpl = TestData.template();
		tpl.setFilterSet(null);
		List<VchTplEntry> entries = tpl.getBizGroups().get(0).getVchEntrys();
		entries.set(0, TestData.entry("1001", "1", "amount"));
		VchTplCashflow cashflow = entries.get(1).getCashflow();
		cashflow.setSourcetype("mapping");
		cashflow.setFieldmappingid(mapping);
		VchMainDataMapping byDept = new VchMainDataMapping();
		byDept.setFactorkey("bos_adminorg");
		byDept.setFactorsource("dept");
		byDept.setField(true);
		// The credit 6001 entry takes its main cash flow item from that mapping, keyed by the
		// bill's dept field.
		cashflow.getVchMainDataMapping().add(byDept);
		TestData.save(tpl, org);
		long mapped = TestData.bill(org, "C", 10), unmapped = TestData.bill(org, "C", 20);
		// Setting the department to the org's id leaves this bill with no mapping row.
		sql("update t_im_saloutbill set fdeptid = ? where fid = ?", org, unmapped);

		String entry = "select e.faccountid, e.fmaincfitemid from t_gl_voucherentry e join t_gl_voucher v on v.fid = e.fid where v.fsourcebillid = ? order by e.fseq";
		build(mapped);
		// The cash entry itself gets no item (0); only the opposite revenue entry gets CF01.
		assertEquals(List.of(cash + " 0", TestData.REVENUE + " " + item), rows(entry, mapped));
		build(unmapped);
		// With no mapping row the revenue entry's item is 0, and the voucher is still built.
		assertEquals(List.of(cash + " 0", TestData.REVENUE + " 0"), rows(entry, unmapped));
	}

	@Test
	public void billWithNoBillOfTheRelatedTypeIsStillBuilt() {
		long org = TestData.org();
		VCHTemplate tpl = TestData.template();
		// The template names ar_finarbill as its related source bill; no such bill is made, yet
		// the voucher is built as 10.00 against 10.00.
		tpl.setRelationshipSourcebill("ar_finarbill");
		TestData.save(tpl, org);

		assertEquals(List.of("7001 1 10.00 0.00", "7002 -1 0.00 10.00"), ledger(TestData.bill(org, "C", 10)));
	}

	/**
	 * Builds a single sales out bill through the build voucher service, looked up by name.
	 */
	private static void build(long bill) {
		((BuildVoucherService) ServiceFactory.getService("BuildVoucherService")).buildVoucher(TestData.BILL, Set.of(bill));
	}

	/** The ledger voucher's entries built from the bill: account, direction, debit, credit. */
	private static List<String> ledger(long bill) {
		// Builds first, so each call to ledger also builds the bill once.
		build(bill);
		// Casting to decimal(10, 2) gives fixed texts such as 113.00 to compare against.
		return rows("select e.faccountid, e.fentrydc, cast(e.fdebitlocal as decimal(10, 2)), cast(e.fcreditlocal as decimal(10, 2))"
				+ " from t_gl_voucherentry e join t_gl_voucher v on v.fid = e.fid where v.fsourcebillid = ? order by e.fseq", bill);
	}

	private static String template(long bill) {
		// The list's text is [id], and stripping the brackets leaves the id. A bill with no
		// tracker row gives an empty string.
		return rows("select fvchtemplateid from t_ai_daptracker where fsourcebillid = ?", bill).toString().replaceAll("[\\[\\]]", "");
	}
}
