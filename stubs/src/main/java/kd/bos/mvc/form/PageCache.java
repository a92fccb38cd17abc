// Stand-in for the platform class kd.bos.mvc.form.PageCache: the page cache of one open form, kept in memory.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
	private final String pageId;
	private final Map<String, String> values = new HashMap<>();

	public PageCache(String pageId) {
		this.pageId = pageId;
	}

	@Override
	public String get(String key) {
		return values.get(key);
	}

	@Override
	public void put(String key, String value) {
		values.put(key, value);
	}

	public void put(Map<String, String> map) {
		values.putAll(map);
	}

	@Override
	public void remove(String key) {
		values.remove(key);
	}

	@Override
	public String getPageId() {
		return pageId;
	}
}
