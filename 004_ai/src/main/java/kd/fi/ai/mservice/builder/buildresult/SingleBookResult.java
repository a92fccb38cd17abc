/*
 * Collects the results for one book: new and historical business vouchers keyed by string, ids of
 * business vouchers to delete, GL vouchers keyed by GLVoucherGroupKey and, for each GL voucher,
 * its entries keyed by GLVoucherEntryGroupKey. Every collection starts empty and the getters
 * return the live objects, so callers add to them in place. Only customKey and
 * relationshipSourcebillcol can be replaced as a whole.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.ai.DapTracker;

/**
    @Description : 集合模板生成单个账簿生成结果
 */
public class SingleBookResult {
	//业务核算组织+业务账簿+凭证日期+凭证字+摘要
	private Map<String, BizVoucher> newBizVouchers = new HashMap<>();
	/**
	 * Same string keying as newBizVouchers.
	 */
	private Map<String, BizVoucher> histBizVouchers = new HashMap<>();
	private List<Long> delBizVoucherIds = new ArrayList<>();
	private Map<GLVoucherGroupKey, GLVoucher> glVouchers = new HashMap<>();
	/**
	 * Two entries whose GLVoucherEntryGroupKey objects are equal land in one GLVoucherEntry slot,
	 * so that key's merge flags decide which entries collapse together.
	 */
	private Map<GLVoucher, Map<GLVoucherEntryGroupKey, GLVoucherEntry>> glVoucherRows = new HashMap<>();
	private Map<String, String> bizGroupToGlMap = new HashMap<>();
	private Map<String, String> glGroupToGlMap = new HashMap<>();
	
	/**
	 * Each key maps to a list of Long ids, so one key can hold several ids.
	 */
	private Map<Object, List<Long>> secondBillId = new HashMap<>();// 关联单据ID
	private Map<String , Map<String, Object>> customKey = new HashMap<>();
	private Map<Long, DapTracker> dapTrackers = new HashMap<>();
	private List<String> relationshipSourcebillcol = new ArrayList<>();// 分录关联源单的单据id,num
	
	public Map<Long, DapTracker> getDapTrackers() {
		return dapTrackers;
	}

	public Map<String, BizVoucher> getNewBizVouchers() {
		return newBizVouchers;
	}

	public Map<String, BizVoucher> getHistBizVouchers() {
		return histBizVouchers;
	}

	public List<Long> getDelBizVoucherIds() {
		return delBizVoucherIds;
	}

	public Map<GLVoucherGroupKey, GLVoucher> getGlVouchers() {
		return glVouchers;
	}

	public Map<GLVoucher, Map<GLVoucherEntryGroupKey, GLVoucherEntry>> getGlVoucherRows() {
		return glVoucherRows;
	}

	public Map<String, String> getBizGroupToGlMap() {
		return bizGroupToGlMap;
	}

	public Map<String, String> getGlGroupToGlMap() {
		return glGroupToGlMap;
	}

	public Map<Object, List<Long>> getSecondBillId() {
		return secondBillId;
	}

	public Map<String , Map<String, Object>> getCustomKey() {
		return customKey;
	}

	/**
	 * Replaces the whole map; entries put into the previous one are dropped from this result.
	 */
	public void setCustomKey(Map<String, Map<String, Object>> customKey) {
		this.customKey = customKey;
	}

	public List<String> getRelationshipSourcebillcol() {
		return relationshipSourcebillcol;
	}

	public void setRelationshipSourcebillcol(List<String> relationshipSourcebillcol) {
		this.relationshipSourcebillcol = relationshipSourcebillcol;
	}
	
}
