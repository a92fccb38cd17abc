/*
 * Holds the form id and cache key constants for the voucher template row expiry date editor, and
 * handles no events.
 */
package kd.fi.ai.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 凭证模版行过期日期编辑
 * 
 * 
 */
public class VchExpireDateEditPlugin extends AbstractFormPlugin {

	public final static String FormId_ExpireDate = "ai_expiredate";
	public final static String CacheKey_VchExpireDateJson = "vchexpiredateset";
	
}
