// Stand-in for the platform class kd.bos.form.IPageCache: text values kept per open form.
package kd.bos.form;

public interface IPageCache {
	String get(String key);

	void put(String key, String value);

	void remove(String key);

	String getPageId();
}
