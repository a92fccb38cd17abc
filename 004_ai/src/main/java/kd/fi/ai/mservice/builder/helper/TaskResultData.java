/*
 * Holds one build task's voucher results in a package-private container: historical and new biz
 * vouchers, new GL vouchers, the biz-group-to-GL mapping, ids to delete, DAP trackers, second bill
 * ids and custom keys. Every collection starts empty, so a getter returns null only after a setter
 * was given null. Getters hand out the live collections, so callers fill them in place. Setters
 * swap in a whole new collection, and any reference taken earlier then points at the old one.
 */
package kd.fi.ai.mservice.builder.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.ai.DapTracker;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;

class TaskResultData {
	/**
	 * Keyed by Object, so lookups must use a key of the same type and equals as at insertion.
	 */
	private Map<Object, List<BizVoucher>> histBizVouchers = new HashMap<Object, List<BizVoucher>>();
	/**
	 * String-keyed, so a second voucher put under the same key replaces the first.
	 */
	private Map<String, BizVoucher> newBizVouchers = new HashMap<String, BizVoucher>();
	private List<GLVoucher> newGLVouchers = new ArrayList<GLVoucher>();
	private Map<String, String> bizGroupToGlMap = new HashMap<String, String>();
	private List<Long> delBizVoucherIds = new ArrayList<Long>();
	private Map<Long, DapTracker> dapTrackers = new HashMap<Long, DapTracker>();
	private Map<Object, List<Long>> secondBillId = new HashMap<Object, List<Long>>();
	/**
	 * Two-level map; inner maps are created by callers, not here.
	 */
	private Map<String, Map<String, Object>> customKey = new HashMap<>();

	/**
	 * Stays null until a caller sets it.
	 */
	private String groupEntryName = null;

	public String getGroupEntryName() {
		return groupEntryName;
	}

	public void setGroupEntryName(String groupEntryName) {
		this.groupEntryName = groupEntryName;
	}

	/**
	 * Returns the stored map itself, not a copy.
	 */
	public Map<String, BizVoucher> getNewBizVouchers() {
		return this.newBizVouchers;
	}

	public void setNewBizVouchers(Map<String, BizVoucher> newBizVouchers) {
		this.newBizVouchers = newBizVouchers;
	}

	public List<GLVoucher> getNewGLVouchers() {
		return this.newGLVouchers;
	}

	public void setNewGLVouchers(List<GLVoucher> newGLVouchers) {
		this.newGLVouchers = newGLVouchers;
	}

	public Map<String, String> getBizGroupToGlMap() {
		return this.bizGroupToGlMap;
	}

	public void setBizGroupToGlMap(Map<String, String> bizGroupToGlMap) {
		this.bizGroupToGlMap = bizGroupToGlMap;
	}

	public List<Long> getDelBizVoucherIds() {
		return this.delBizVoucherIds;
	}

	public void setDelBizVoucherIds(List<Long> delBizVoucherIds) {
		this.delBizVoucherIds = delBizVoucherIds;
	}

	public Map<Object, List<BizVoucher>> getHistBizVouchers() {
		return this.histBizVouchers;
	}

	public void setHistBizVouchers(Map<Object, List<BizVoucher>> histBizVouchers) {
		this.histBizVouchers = histBizVouchers;
	}

	public Map<Long, DapTracker> getDapTrackers() {
		return this.dapTrackers;
	}

	public void setDapTrackers(Map<Long, DapTracker> dapTrackers) {
		this.dapTrackers = dapTrackers;
	}

	public Map<Object, List<Long>> getSecondBillId() {
		return secondBillId;
	}

	public void setSecondBillId(Map<Object, List<Long>> secondBillId) {
		this.secondBillId = secondBillId;
	}

	public Map<String, Map<String, Object>> getCustomKey() {
		return customKey;
	}

	public void setCustomKey(Map<String, Map<String, Object>> customKey) {
		this.customKey = customKey;
	}

}
