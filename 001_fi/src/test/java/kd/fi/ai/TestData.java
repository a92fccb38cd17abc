package kd.fi.ai;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import host.Shell;

/** The shell the tests type into, over base data a user puts in once: two accounting orgs with books, accounts, a source bill type. */
public class TestData {
	private static boolean loaded;

	private static final String[] SQL = {
			"insert into t_org_org (fid, fnumber, fenable) values (100, 'O1', '1'), (200, 'O2', '1')",
			"insert into t_org_org_l (fpkid, fid, flocaleid, fname) values ('o1', 100, 'zh_CN', 'O1'), ('o2', 200, 'zh_CN', 'O2')",
			"insert into t_org_view (fid, fnumber, ftreetype) values (10, '10', '10')",
			"insert into t_org_structure (fid, forgid, fparentid, fviewid) values (11, 100, 0, 10), (12, 200, 100, 10)",
			"insert into t_perm_userperm (fid, fuserid, forgid) values (1, 1, 0)",
			"insert into t_sec_user (fid, fnumber, fmasterid) values (1, 'admin', 1)",
			"insert into t_bd_accountbookstype (fid, fnumber, faccounttype, fmasterid) values (300, 'BT1', '1', 300)",
			"insert into t_bd_accounttable (fid, fnumber) values (400, 'T01')",
			"insert into t_gl_vouchertype (fid, fnumber) values (500, 'JI')",
			"insert into t_gl_vouchertype_l (fpkid, fid, flocaleid, fname) values ('v1', 500, 'zh_CN', 'JI')",
			"insert into t_bd_accountbooks (fid, forgid, fbookstypeid, faccounttableid, fdefaultvouchertypeid) values (700, 100, 300, 400, 500), (701, 200, 300, 400, 500)",
			"insert into t_bd_accountview (fid, fnumber, fmasterid, fisleaf, fenable, faccounttableid) values (801, '1122', 801, '1', '1', 400), (802, '2202', 802, '1', '1', 400)",
			"insert into t_bd_accountview_l (fpkid, fid, flocaleid, fname) values ('a1', 801, 'zh_CN', '应收账款'), ('a2', 802, 'zh_CN', '应付账款')",
			"insert into t_bd_accountview_u (fdataid, fuseorgid) values (801, 100), (802, 100), (801, 200), (802, 200)",
			"insert into t_meta_bizcloud (fid, fnumber) values (900, 'FI')",
			"insert into t_meta_bizapp (fid, fnumber, fbizcloudid, fdeploystatus) values ('ap', 'ap', 900, '2'), ('iep', 'iep', 900, '2')",
			"insert into t_meta_bizapp_l (fpkid, fid, flocaleid, fname) values ('ap', 'ap', 'zh_CN', 'AP')",
			"insert into t_meta_entityobject (fid, fnumber, fmodeltype, fbizappidid, fvoucher) values ('ap_finapbill', 'ap_finapbill', 'BillFormModel', 'ap', '1')" };

	/** A shell printing into out; the base data goes in with the first one. */
	public static Shell shell(ByteArrayOutputStream out) {
		Shell shell = new Shell(new PrintStream(out, true, StandardCharsets.UTF_8));
		synchronized (TestData.class) {
			if (!loaded)
				for (String sql : SQL)
					shell.execute("sql " + sql);
			loaded = true;
		}
		return shell;
	}
}
