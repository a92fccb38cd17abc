// Stand-in for the platform class kd.bos.cache.CacheFactory: gives the process's local memory caches and its temporary file cache.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

public class CacheFactory {

	private static final CacheFactory common = new CacheFactory();

	private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();
	private final MemoryTempFileCache tempFiles = new MemoryTempFileCache();

	public static CacheFactory getCommonCacheFactory() {
		return common;
	}

	public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
		return localCaches.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache(config));
	}

	public TempFileCache getTempFileCache() {
		return tempFiles;
	}

	/** The address of the file of this name last offered for download, or null (the shell uploads it again). */
	public String getOfferedUrl(String filename) {
		return tempFiles.urls.get(filename);
	}

	/** Files saved for download; the address names them by configKey and id. */
	static class MemoryTempFileCache implements TempFileCache, TempFileCacheDownloadable {

		private static final String CONFIG_KEY = "tempfile";
		private final Map<String, byte[]> files = new ConcurrentHashMap<>();
		private final Map<String, String> urls = new ConcurrentHashMap<>();

		public String saveAsUrl(String filename, InputStream in, int timeoutInMinute) {
			try {
				return saveAsUrl(filename, in.readAllBytes(), timeoutInMinute);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		public String saveAsUrl(String filename, byte[] content, int timeoutInMinute) {
			String id = UUID.randomUUID().toString();
			files.put(id, content);
			String url = "http://localhost/tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id + "&name="
					+ URLEncoder.encode(filename, StandardCharsets.UTF_8);
			urls.put(filename, url);
			return url;
		}

		public Content get(String configKey, String id) {
			byte[] content = CONFIG_KEY.equals(configKey) && id != null ? files.get(id) : null;
			return content == null ? null : () -> new ByteArrayInputStream(content);
		}
	}
}
