package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * The business assistant values of one business voucher entry.
 */
public class BizAssitEntry {

	private List<BizAssit> bizAssits = new ArrayList<>();

	public List<BizAssit> getBizAssits() {
		return bizAssits;
	}

	/**
	 * Replaces the list itself; the old list is no longer held.
	 */
	public void setBizAssits(List<BizAssit> bizAssits) {
		this.bizAssits = bizAssits;
	}
}
