// Stand-in for the platform class kd.bos.cache.TempFileCache: keeps files offered for download in memory and gives the address to fetch each one.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {

	String saveAsUrl(String filename, InputStream in, int timeoutInMinute);

	String saveAsUrl(String filename, byte[] content, int timeoutInMinute);
}
