// Stand-in for the platform class kd.bos.cache.CacheConfigInfo: the time to live (seconds) and largest number of entries of a local cache.
package kd.bos.cache;

public class CacheConfigInfo {

	int timeout;
	int maxItems;

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setMaxItemSize(int maxItemSize) {
		this.maxItems = maxItemSize;
	}

	public void setMaxMemSize(int maxMemSize) {
		this.maxItems = maxMemSize;
	}
}
