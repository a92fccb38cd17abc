package kd.fi.ai.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Saves voucher entry rows apart from their voucher, as the build does for large vouchers: each row
 * carries its voucher's id (parentid, column fid), so it is saved as a row of the entry table. The
 * organisation and period name the part of the table the rows belong to; the database here is not
 * split, so they only tell which voucher the rows are of.
 */
public class VoucherSaveHelper {

	/**
	 * orgId and periodId are not used; business and general ledger entries are saved the same way.
	 */
	public static void saveBizVoucherEntries(long orgId, long periodId, List<DynamicObject> entries) {
		saveEntries(entries);
	}

	public static void saveGLVoucherEntries(long orgId, long periodId, List<DynamicObject> entries) {
		saveEntries(entries);
	}

	private static void saveEntries(List<DynamicObject> entries) {
		// A null or empty list saves nothing.
		if (entries == null || entries.isEmpty())
			return;
		// The entity type comes from the first row, so all rows must be of that entry type.
		SaveServiceHelper.save(entries.get(0).getDataEntityType(), entries.toArray());
	}
}
