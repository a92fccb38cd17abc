/*
 * Serializable holder for one bill's voucher settings: the flags and strings copied from an
 * ai_dapconfig row, plus lists of business org, voucher date and business date field expressions
 * gathered from voucher templates. DapCache stores instances in both its local cache and the "ai"
 * app cache.
 */
package kd.fi.ai.dap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class DapConfig implements Serializable
{
	public static final int EntryMax = 50000;
	public static final int batchCount = 1000;
	public static final int entryBatchCount = 2000;
	private static final long serialVersionUID = -6307180803026251828L;

	private boolean isdap;
	private String billentity;
	private String oper;
	private boolean entrysum;
	private String writebackplugin;
	private boolean savebizvoucherentry = false;
	/**
	 * The lists start empty and non-null so loadingBizField can add to them directly. The getters
	 * return the live lists, so adding through a getter changes this object.
	 */
	private List<String> bizOrgFields = new ArrayList<String>();
	private List<String> voucherDateFields = new ArrayList<String>();
	private List<String> bizDateFields = new ArrayList<String>();
	private String bookTypeField;//多账簿字段

	public String getBookTypeField() {
		return bookTypeField;
	}

	public void setBookTypeField(String bookTypeField) {
		this.bookTypeField = bookTypeField;
	}

	public boolean isIsdap()
	{
		return isdap;
	}

	public void setIsdap(boolean isdap)
	{
		this.isdap = isdap;
	}

	public String getBillentity()
	{
		return billentity;
	}

	public void setBillentity(String billentity)
	{
		this.billentity = billentity;
	}

	public String getOper()
	{
		return oper;
	}

	public void setOper(String oper)
	{
		this.oper = oper;
	}

	public boolean isEntrysum()
	{
		return entrysum;
	}

	public void setEntrysum(boolean entrysum)
	{
		this.entrysum = entrysum;
	}

	public String getWritebackplugin()
	{
		return writebackplugin;
	}

	public void setWritebackplugin(String writebackplugin)
	{
		this.writebackplugin = writebackplugin;
	}

	public List<String> getBizOrgFields()
	{
		return bizOrgFields;
	}

	public void setBizOrgFields(List<String> bizOrgFields)
	{
		this.bizOrgFields = bizOrgFields;
	}

	public List<String> getVoucherDateFields()
	{
		return voucherDateFields;
	}

	public void setVoucherDateFields(List<String> voucherDateFields)
	{
		this.voucherDateFields = voucherDateFields;
	}

	public List<String> getBizDateFields()
	{
		return bizDateFields;
	}

	public void setBizDateFields(List<String> bizDateFields)
	{
		this.bizDateFields = bizDateFields;
	}

	public boolean isSavebizvoucherentry() {
		return savebizvoucherentry;
	}

	public void setSavebizvoucherentry(boolean savebizvoucherentry) {
		this.savebizvoucherentry = savebizvoucherentry;
	}

}
