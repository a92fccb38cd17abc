/*
 * Holds only this editor's form id and two cache key names, and adds no event handling.
 */
package kd.fi.ai.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 核算维度取值条件编辑
 */
public class VchAcctFilterEdit extends AbstractFormPlugin
{
	public static final String FormId_VchAcctFilterEdit = "ai_vchacctfilter";
	
	public static final String CacheKey_FactorList = "factorlist";
	public static final String CacheKey_AcctFilter = "acctfilter";
}
