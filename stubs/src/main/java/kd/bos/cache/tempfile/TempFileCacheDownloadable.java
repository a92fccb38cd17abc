// Stand-in for the platform class kd.bos.cache.tempfile.TempFileCacheDownloadable: reads back a file kept in the temporary file cache.
package kd.bos.cache.tempfile;

import java.io.InputStream;

public interface TempFileCacheDownloadable {

	/** The file saved under the address's configKey and id, or null. */
	Content get(String configKey, String id);

	interface Content {
		InputStream getInputStream();
	}
}
