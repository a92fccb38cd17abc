/*
 * Four independent flags, each a simple property, say which differences between entries still
 * allow a merge; toString turns the set flags into a display string.
 */
package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.resource.ResManager;

/**
 * 凭证分录合并选项：为 true 的项目不同时，分录仍可合并
 */
public class VchTplEntryMergeOption implements Serializable {
	private static final long serialVersionUID = -4567417357372735520L;
	/**
	 * All flags start false, so a new option allows none of these differences.
	 */
	private boolean descriptionMerge = false;// 摘要
	private boolean dcMerge = false;// 借贷方向
	private boolean exchangeRateMerge = false;// 汇率
	private boolean priceMerge = false;// 单价

	@SimplePropertyAttribute
	public boolean isDescriptionMerge() {
		return descriptionMerge;
	}

	public void setDescriptionMerge(boolean descriptionMerge) {
		this.descriptionMerge = descriptionMerge;
	}

	@SimplePropertyAttribute
	public boolean isDcMerge() {
		return dcMerge;
	}

	public void setDcMerge(boolean dcMerge) {
		this.dcMerge = dcMerge;
	}

	@SimplePropertyAttribute
	public boolean isExchangeRateMerge() {
		return exchangeRateMerge;
	}

	public void setExchangeRateMerge(boolean exchangeRateMerge) {
		this.exchangeRateMerge = exchangeRateMerge;
	}

	@SimplePropertyAttribute
	public boolean isPriceMerge() {
		return priceMerge;
	}

	public void setPriceMerge(boolean priceMerge) {
		this.priceMerge = priceMerge;
	}

	/**
	 * 选中项目的名称，以 "/" 连接，例如 "摘要/汇率"；都未选中时为 ""
	 */
	@Override
	public String toString() {
		// Labels are appended in a fixed order, whatever order the flags were set in: summary,
		// direction, rate, price. Each label is followed by "/".
		StringBuilder s = new StringBuilder();
		if (descriptionMerge) {
			// Each label is loaded through ResManager under its own key, so the text follows the
			// current language.
			s.append(ResManager.loadKDString("摘要", "VchTplEntryMergeOption_4", "fi-ai-common", new Object[0])).append('/');
		}
		if (dcMerge) {
			s.append(ResManager.loadKDString("借贷方向", "VchTplEntryMergeOption_5", "fi-ai-common", new Object[0])).append('/');
		}
		if (exchangeRateMerge) {
			s.append(ResManager.loadKDString("汇率", "VchTplEntryMergeOption_6", "fi-ai-common", new Object[0])).append('/');
		}
		if (priceMerge) {
			s.append(ResManager.loadKDString("单价", "VchTplEntryMergeOption_7", "fi-ai-common", new Object[0])).append('/');
		}
		// Drops the trailing "/". The length check keeps an all-false option from calling
		// deleteCharAt(-1), which would throw. With the default texts and only dcMerge and
		// priceMerge set, "借贷方向/单价/" becomes "借贷方向/单价".
		if (s.length() > 0) {
			s.deleteCharAt(s.length() - 1);
		}
		return s.toString();
	}
}
