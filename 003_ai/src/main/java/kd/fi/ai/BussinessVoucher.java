package kd.fi.ai;

/**
 * Field names of the business voucher (ai_bizvoucher).
 */
public class BussinessVoucher {

	/**
	 * The id column of a base-data field as the data entity holds it, e.g. "org" gives "org_id".
	 */
	public static String id_(String field) {
		// Only appends the suffix. A null field gives "null_id".
		return field + "_id";
	}
}
