// Stand-in for the platform class kd.bos.context.RequestContext: the current user, organisation, account and language of a thread; the shell sets them.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

	private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();
	/** What a thread without its own context starts with; the shell changes it. */
	private static RequestContext defaults = new RequestContext();

	private String userId = "1";
	private String userName = "administrator";
	private long orgId = 1L;
	private String accountId = "1";
	private Lang lang = Lang.zh_CN;

	public static RequestContext get() {
		RequestContext ctx = current.get();
		return ctx != null ? ctx : defaults;
	}

	public static RequestContext getOrCreate() {
		RequestContext ctx = current.get();
		if (ctx == null) {
			ctx = defaults.copy();
			current.set(ctx);
		}
		return ctx;
	}

	public static void set(RequestContext ctx) {
		current.set(ctx);
	}

	/** Makes the given context the one every thread without its own starts with. */
	public static void setDefault(RequestContext ctx) {
		defaults = ctx;
	}

	RequestContext copy() {
		RequestContext ctx = new RequestContext();
		ctx.userId = userId;
		ctx.userName = userName;
		ctx.orgId = orgId;
		ctx.accountId = accountId;
		ctx.lang = lang;
		return ctx;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public Lang getLang() {
		return lang;
	}

	public void setLang(Lang lang) {
		this.lang = lang;
	}
}
