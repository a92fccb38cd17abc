/*
 * Builds string keys for book, account book, dimension config and account assist-type lookups,
 * each made of a fixed prefix followed by the ids joined with '-'.
 */
package kd.fi.ai.cache;

public class ThreadCacheKey {
	private ThreadCacheKey() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * For example, org 100 and book type 7 give "ai-bookid-100-7"; the default and all variants
	 * share the "ai-bookid-" prefix and differ by their "default-" or "all-" segment.
	 */
	public static String getBookIdKey(Object orgId, Object bookTypeId) {
		return "ai-bookid-" + orgId + "-" + bookTypeId;
	}

	public static String getAccountBookKey(Object orgId, Object bookTypeId) {
		return "ai-accountbook-" + orgId + "-" + bookTypeId;
	}

	public static String getDefBookIdKey(Object orgId) {
		return "ai-bookid-default-" + orgId;
	}

	public static String getDefAccountBookIdKey(Object orgId) {
		return "ai-accountbook-default-" + orgId;
	}

	public static String getAllBookIdKey(Object orgId) {
		return "ai-bookid-all-" + orgId;
	}

	public static String getDimConfigIdKey(Object orgId) {
		return "ai-fi-ai-dimconfig-" + orgId;
	}

	public static String getAccountAsstTypeIdKey(Object acctId) {
		return "ai-fibd-accountid-" + acctId;
	}
}
