package kd.fi.ai.util;

import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * Undoes what building and merging left behind for general-ledger vouchers that could not be
 * kept, so their source bills can be built again.
 */
public class MergeUtil {

    /**
     * Deletes the business vouchers and the DAP trackers that point at the given general-ledger
     * vouchers.
     */
    public static void rollbackMergeDataByGlVoucher(Set<Object> glVoucherIds) {
        // Null or empty input returns before any statement reaches the database.
        if (glVoucherIds == null || glVoucherIds.isEmpty()) {
            return;
        }
        DBRoute route = DBRoute.of("gl");
        // Entries are deleted before their headers in both pairs. The entry deletes find their
        // rows through the header's fid, so if the header went first they would match nothing and
        // stay behind.
        DB.execute(route, new SqlBuilder()
                .append("delete from t_ai_bizvoucherentry where fid in (select fid from t_ai_bizvoucher where ")
                .appendIn("fglvoucherid", glVoucherIds).append(")"));
        DB.execute(route, new SqlBuilder().append("delete from t_ai_bizvoucher where ").appendIn("fglvoucherid", glVoucherIds));
        DB.execute(route, new SqlBuilder()
                .append("delete from t_ai_daptrackerentry where fid in (select fid from t_ai_daptracker where ")
                .appendIn("fvoucherid", glVoucherIds).append(")"));
        DB.execute(route, new SqlBuilder().append("delete from t_ai_daptracker where ").appendIn("fvoucherid", glVoucherIds));
    }
}
