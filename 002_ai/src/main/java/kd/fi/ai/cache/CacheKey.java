/*
 * Provides string constants for cache names and builds composite keys whose text is exposed
 * through toString.
 */
package kd.fi.ai.cache;

public class CacheKey {

	public static final String ACCSYS_BOOK_CACHE = "accsys-book-cache";

	public static  final String ACCSYS_MAINVIEWORGBOOKTYPE = "accsys-mainvieworgbooktype-cache";

	public static  final String ACCSYS_STATVIEWORGBOOKTYPE = "accsys-statvieworgbooktype-cache";

	public static final String GENERATION_VOUCHER_FAILED_CACHE = "generation-voucher-fail";

	public static final String KEY_PRE_EVENT="pre-eventclass-cache";

	public static final String KEY_AIEVENTCLASS = "ai-eventclass-cache";

	public static final String CACHE_AI_VCHTEMPLATEKEY="ai_vchtemplatecachekey";

	private String value;

	private CacheKey() {
		throw new IllegalStateException("Utility class");
	}

	private CacheKey(String value){
		this.value = value;
	}

	/**
	 * Joins the module name and each argument with '|'; for example, book with 1 and 2 gives
	 * "book|1|2". A null array yields the bare name, while a null element appends "null".
	 */
	public static CacheKey getCacheKey(CacheModule prefix, Object... args) {
		if (args != null) {
			StringBuilder sb = new StringBuilder(prefix.name());
			for (Object arg : args)
				sb.append('|').append(arg);
			return new CacheKey(sb.toString());
		}
		return new CacheKey(prefix.name());
	}
	
	

	@Override
	public String toString() {
		return value;
	}

	/**
	 * Joins the two ids with '-'; for example, org 100 and book type 7 give "100-7". The Object
	 * overload gives the same text for the same values.
	 */
	public static String getKey(long orgId, long bookTypeId) {
		return orgId + "-" + bookTypeId;
	}

	public static String getKey(Object prefix, Object suffix) {
		return prefix + "-" + suffix;
	}


}
