/*
 * Seeds account mapping tables with fixed ids by direct SQL. It checks that enabling an account
 * table version for an organisation and date rewrites mapped account and account table ids and
 * writes update records. It also checks that disabling restores the ids. The second case covers
 * map types on other base factors and an update record of another version date.
 */
package kd.fi.ai.accountversion;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

import host.Boot;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.accountref.AccountTableRef;

public class AccountMappingVersionTest {

	private static final DBRoute AI = DBRoute.of("ai");

	@Test
	public void anAccountTableVersionMovesTheMapTypesAccountsAndTableAndBack() {
		Boot.start();
		DB.execute(AI, "insert into t_ai_accountmaptype(fid,fnumber,fcreateorgid) values (54001,'VAM',54090)");
		DB.execute(AI, "insert into t_ai_acctfieldmapentry(fentryid,fid,fseq,fdatatype,fentityid,ffieldkey) values (54002,54001,1,'0','bd_accountview','basefactorshow0')");
		DB.execute(AI, "insert into t_ai_acctmaptableentry(fentryid,fid,fseq,fentryaccttable,ffieldkey) values (54003,54001,1,54101,'accfieldshow0')");
		DB.execute(AI, "insert into t_ai_acctmaptype_accttab(fpkid,fid,fbasedataid) values (54004,54001,54101)");
		DB.execute(AI, "insert into t_ai_accountmapentry(fentryid,fid,fseq,frowindex,fbasefactor0,faccfieldid) values (54005,54001,1,1,54111,54112)");
		// Going by the assertions, enable moves the table from the ref's first id to its second
		// (54101 to 54102) and each account from map key to value (54112 to 54122); disable moves
		// them back.
		AccountTableRef ref = new AccountTableRef(54101L, 54102L, Map.of(54111L, 54121L, 54112L, 54122L));
		Date date = Timestamp.valueOf("2024-01-01 00:00:00");

		AccountMappingVersion.enable(54090L, date, ref);
		assertEquals("54005 54122 54102 54102", state());
		// Update records in fid order give field name and entry id: basefactor0 twice for entry
		// 54005, entryaccttable for table entry 54003, accfield for 54005.
		assertEquals("basefactor0 54005,basefactor0 54005,entryaccttable 54003,accfield 54005",
				DB.query(AI, "select listagg(ffieldname||' '||fdataentryid, ',') within group (order by fid) from t_bd_accountupdaterecord where fdataid = 54001",
						new Object[0], rs -> rs.next() ? rs.getString(1) : null));

		AccountMappingVersion.disable(54090L, date, ref);
		assertEquals("54005 54112 54101 54101", state());
	}

	@Test
	public void mapTypesOfOtherBaseFactorsMoveTheirMappedAccountsAndGetThemBackWhileOtherDatesKeepTheirRecords() {
		Boot.start();
		DB.execute(AI, "insert into t_ai_accountmaptype(fid,fnumber,fcreateorgid) values (54201,'VB0',54290), (54211,'VB1',54290)");
		DB.execute(AI, "insert into t_ai_acctfieldmapentry(fentryid,fid,fseq,fdatatype,fentityid,ffieldkey) values"
				+ " (54202,54201,1,'0','bd_accountview','basefactorshow0'), (54212,54211,1,'0','bd_accountview','basefactorshow1')");
		// Entries 54203 and 54213 both hold account 54111, in basefactor0 and basefactor1
		// respectively; 54204 holds 54113, which the ref does not map.
		DB.execute(AI, "insert into t_ai_accountmapentry(fentryid,fid,fseq,frowindex,fbasefactor0,fbasefactor1,faccfieldid) values"
				+ " (54203,54201,1,1,54111,0,0), (54204,54201,2,2,54113,0,0), (54213,54211,1,1,0,54111,0)");
		DB.execute(AI, "insert into t_bd_accountupdaterecord(fid,forgid,fversiondate,fmetadata,fdataid,fdataentryid,ffieldname,ffieldtype)"
				+ " values (54299,54290,'2023-01-01','ai_accountmaptype',54201,54204,'basefactor0','acct')");
		AccountTableRef ref = new AccountTableRef(54101L, 54102L, Map.of(54111L, 54121L));
		Date date = Timestamp.valueOf("2024-01-01 00:00:00");
		String factors = "select listagg(fbasefactor0||' '||fbasefactor1, ',') within group (order by fentryid) from t_ai_accountmapentry where fid in (54201, 54211)";

		AccountMappingVersion.enable(54290L, date, ref);
		// 54111 becomes 54121 in both columns, while 54113, absent from the map, stays.
		assertEquals("54121 0,54113 0,0 54121", DB.query(AI, factors, new Object[0], rs -> rs.next() ? rs.getString(1) : null));
		AccountMappingVersion.disable(54290L, date, ref);
		assertEquals("54111 0,54113 0,0 54111", DB.query(AI, factors, new Object[0], rs -> rs.next() ? rs.getString(1) : null));
		// Only the seeded record of the earlier version date remains for organisation 54290.
		assertEquals("54299", DB.query(AI, "select listagg(fid, ',') from t_bd_accountupdaterecord where forgid = 54290",
				new Object[0], rs -> rs.next() ? rs.getString(1) : null));
	}

	private static String state() {
		// Each of the three tables has one row for fid 54001, so the cross join yields one line;
		// no row gives null.
		return DB.query(AI, "select e.fentryid||' '||e.faccfieldid||' '||t.fentryaccttable||' '||m.fbasedataid"
				+ " from t_ai_accountmapentry e, t_ai_acctmaptableentry t, t_ai_acctmaptype_accttab m where e.fid = 54001 and t.fid = 54001 and m.fid = 54001",
				new Object[0], rs -> rs.next() ? rs.getString(1) : null);
	}
}
