// Stand-in for the platform class kd.bos.lang.Lang: the languages the code names; the current one is the request context's.
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {
	zh_CN(Locale.SIMPLIFIED_CHINESE), zh_TW(Locale.TRADITIONAL_CHINESE), en_US(Locale.US);

	private final Locale locale;

	Lang(Locale locale) {
		this.locale = locale;
	}

	public Locale getLocale() {
		return locale;
	}

	public static Lang get() {
		Lang lang = RequestContext.get().getLang();
		return lang != null ? lang : defaultLang();
	}

	public static Lang defaultLang() {
		return zh_CN;
	}
}
