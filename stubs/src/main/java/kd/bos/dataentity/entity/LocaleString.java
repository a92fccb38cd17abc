// Stand-in for the platform class kd.bos.dataentity.entity.LocaleString: a text per language code; getLocaleValue is the current language's.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
	private static final long serialVersionUID = 1L;

	public LocaleString() {
	}

	public LocaleString(String value) {
		setLocaleValue(value);
	}

	public LocaleString(String lcid, String value) {
		put(lcid, value);
	}

	/** A copy of any language map (null gives null). */
	public static LocaleString fromMap(Map<String, String> map) {
		if (map == null)
			return null;
		LocaleString s = new LocaleString();
		s.putAll(map);
		return s;
	}

	@Override
	public String getLocaleValue() {
		String value = get(current());
		return value != null || isEmpty() ? value : values().iterator().next();
	}

	@Override
	public void setLocaleValue(String value) {
		put(current(), value);
	}

	/** The current language's code (zh_CN, zh_TW, en_US). */
	private static String current() {
		return kd.bos.lang.Lang.get().name();
	}

	@Override
	public String getItem(String lcid) {
		return get(lcid);
	}

	@Override
	public void setItem(String lcid, String value) {
		put(lcid, value);
	}

	public String getLocaleValue_zh_CN() {
		return get("zh_CN");
	}

	public void setLocaleValue_zh_CN(String value) {
		put("zh_CN", value);
	}

	public String getLocaleValue_zh_TW() {
		return get("zh_TW");
	}

	public void setLocaleValue_zh_TW(String value) {
		put("zh_TW", value);
	}

	public String getLocaleValue_en() {
		return get("en_US");
	}

	public void setLocaleValue_en(String value) {
		put("en_US", value);
	}

	@Override
	public String toString() {
		String value = getLocaleValue();
		return value == null ? "" : value;
	}
}
