/*
 * Holds eight on/off sort choices in two groups of four, and toString turns the set ones into
 * display text read through ResManager. Both groups offer the same four sort keys, and every flag
 * starts false.
 */
package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

public class VchTplEntryNewSortOption implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * The four firstOrder flags map in order to the resource keys ending _0 to _3 that toString
	 * uses, and the secondOrder flags map to the same four keys.
	 */
	private boolean firstOrder1 = false;
	private boolean firstOrder2 = false;
	private boolean firstOrder3 = false;
	private boolean firstOrder4 = false;
	private boolean secondOrder1 = false;
	private boolean secondOrder2 = false;
	private boolean secondOrder3 = false;
	private boolean secondOrder4 = false;

	public boolean isFirstOrder1() {
		return firstOrder1;
	}

	public void setFirstOrder1(boolean firstOrder1) {
		this.firstOrder1 = firstOrder1;
	}

	public boolean isFirstOrder2() {
		return firstOrder2;
	}

	public void setFirstOrder2(boolean firstOrder2) {
		this.firstOrder2 = firstOrder2;
	}

	public boolean isFirstOrder3() {
		return firstOrder3;
	}

	public void setFirstOrder3(boolean firstOrder3) {
		this.firstOrder3 = firstOrder3;
	}

	public boolean isFirstOrder4() {
		return firstOrder4;
	}

	public void setFirstOrder4(boolean firstOrder4) {
		this.firstOrder4 = firstOrder4;
	}

	public boolean isSecondOrder1() {
		return secondOrder1;
	}

	public void setSecondOrder1(boolean secondOrder1) {
		this.secondOrder1 = secondOrder1;
	}

	public boolean isSecondOrder2() {
		return secondOrder2;
	}

	public void setSecondOrder2(boolean secondOrder2) {
		this.secondOrder2 = secondOrder2;
	}

	public boolean isSecondOrder3() {
		return secondOrder3;
	}

	public void setSecondOrder3(boolean secondOrder3) {
		this.secondOrder3 = secondOrder3;
	}

	public boolean isSecondOrder4() {
		return secondOrder4;
	}

	public void setSecondOrder4(boolean secondOrder4) {
		this.secondOrder4 = secondOrder4;
	}

	@Override
	public String toString() {
		// Each set first-order flag adds its text plus "+", and each set second-order flag adds
		// its text alone, in flag order. For example, firstOrder3 with secondOrder1 gives the _2
		// text, "+", then the _0 text. With no flag set the result is empty, and with only
		// first-order flags it ends in "+".
		String result = "";
		if (firstOrder1) {
			// loadKDString reads the key from the fi-ai-common resource project, with the first
			// argument as the default text; both groups reuse these keys, so matching flags show
			// matching labels.
			String desc = ResManager.loadKDString("先借后贷", "VchTplEntryMergeOption_0", "fi-ai-common", new Object[0]);
			result += desc + "+";
		}
		if (firstOrder2) {
			String desc = ResManager.loadKDString("原单编码", "VchTplEntryMergeOption_1", "fi-ai-common", new Object[0]);
			result += desc + "+";
		}
		if (firstOrder3) {
			String desc = ResManager.loadKDString("科目编码", "VchTplEntryMergeOption_2", "fi-ai-common", new Object[0]);
			result += desc + "+";
		}
		if (firstOrder4) {
			String desc = ResManager.loadKDString("模板分录", "VchTplEntryMergeOption_3", "fi-ai-common", new Object[0]);
			result += desc + "+";
		}
		// Second-order texts get no separator, so if several second flags are set, their texts run
		// together.
		if (secondOrder1) {
			String desc = ResManager.loadKDString("先借后贷", "VchTplEntryMergeOption_0", "fi-ai-common", new Object[0]);
			result += desc;
		}
		if (secondOrder2) {
			String desc = ResManager.loadKDString("原单编码", "VchTplEntryMergeOption_1", "fi-ai-common", new Object[0]);
			result += desc;
		}
		if (secondOrder3) {
			String desc = ResManager.loadKDString("科目编码", "VchTplEntryMergeOption_2", "fi-ai-common", new Object[0]);
			result += desc;
		}
		if (secondOrder4) {
			String desc = ResManager.loadKDString("模板分录", "VchTplEntryMergeOption_3", "fi-ai-common", new Object[0]);
			result += desc;
		}

		return result;
	}

}
