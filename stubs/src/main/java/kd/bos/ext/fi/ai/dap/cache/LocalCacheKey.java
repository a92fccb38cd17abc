// Stand-in for the platform class kd.bos.ext.fi.ai.dap.cache.LocalCacheKey: a key of the local cache: its prefix and parts joined with '|'.
package kd.bos.ext.fi.ai.dap.cache;

public class LocalCacheKey {

	private final String value;

	private LocalCacheKey(String value) {
		this.value = value;
	}

	public static LocalCacheKey getCacheKey(CacheKeyPrefix prefix, Object... parts) {
		StringBuilder sb = new StringBuilder(prefix.name());
		for (Object part : parts)
			sb.append('|').append(part);
		return new LocalCacheKey(sb.toString());
	}

	@Override
	public String toString() {
		return value;
	}
}
