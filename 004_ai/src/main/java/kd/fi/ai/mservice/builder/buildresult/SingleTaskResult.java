/*
 * Carries the state of one generation run across its steps: the noRight and skipNextAction flags,
 * the set of source bill ids still to build, historical and new business vouchers, new GL vouchers
 * with their entry rows, ids of business vouchers to delete, and the compilers and helpers the
 * steps share. Collections start empty and the getters return the live objects, so each step
 * writes into them directly, while setters swap in whole collections. The source bill id set, GL
 * entry rows, selected entities and book result have no setter, so the instances created here stay
 * for the object's whole life. Several fields are marked transient, so a serializer that honours
 * the keyword leaves them out.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.ai.DapTracker;
import kd.fi.ai.mservice.builder.compiler.ReSourceBillCompiler;
import kd.fi.ai.mservice.builder.compiler.SecondSourceBillCompiler;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.compiler.SetValueHelper;
import kd.fi.ai.mservice.builder.compiler.SourceBillCompiler;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.singletaskaction.IGetSourceBillId;

/**
    @Description : 集合模板生成单次生成结果
 */
public class SingleTaskResult {

	
	/**
	 * 无权限
	 */
	private boolean noRight = false;
	
	/**
	 * 跳过下一步
	 */
	private boolean skipNextAction = false;
	
	/**
	 * 源单数据对应id， 执行生成的单据ID
	 */
	private transient HashSet<Object> srcBillIdsNeedBuild = new HashSet<>();
	
	/**
	 * Each key owns a list, so several historical business vouchers can hang under one key.
	 */
	private Map<Object, List<BizVoucher>> histBizVouchers = new HashMap<>();
	
	private Map<String, BizVoucher> newBizVouchers = new HashMap<>();
	
	/**
	 * Grouped by GLVoucherGroupKey, so vouchers whose group keys are equal are held as one
	 * GLVoucher.
	 */
	private Map<GLVoucherGroupKey, GLVoucher> newGLVouchers = new HashMap<>();
	
	private Map<Long, DapTracker> dapTrackers = new HashMap<>();
	
	/**
	 * For each GL voucher, its entries keyed by GLVoucherEntryGroupKey; entries with equal keys
	 * under that key's merge flags share one slot.
	 */
	private transient Map<GLVoucher, Map<GLVoucherEntryGroupKey,GLVoucherEntry>> newGLVchEntryRows = new HashMap<>();
	
	private Map<String, String> bizGroupToGlMap = new HashMap<>();
	
	private List<Long> delBizVoucherIds = new ArrayList<>();
	
	/**
	 * This helper and the compilers below are null until a step sets them.
	 */
	private transient SetValueHelper setValueHelper;
	
	private transient SourceBillCompiler sourceBillCompiler;
	
	private transient SecondSourceBillCompiler secondSourceBillCompiler;
	
	private transient ReSourceBillCompiler reSourcebillCompiler;
	
	private transient TplCompiler tplCompiler;
	
	/**
	 * LinkedHashMap keeps insertion order, so iteration follows the order in which entities were
	 * added.
	 */
	private transient Map<String, SelectedSourceEntity> selectedEntities = new LinkedHashMap<>();// 选中分录信息
	
	/**
	 * Created eagerly with its own empty maps; its dapTrackers, secondBillId and customKey are
	 * separate from the same-named fields of this class.
	 */
	private transient SingleBookResult bookResult = new SingleBookResult();
	
	private transient IGetSourceBillId srcBillIdGetHandle;
	
	private Map<Object, List<Long>> secondBillId = new HashMap<>();// 关联单据ID

	/**
	 * Same shape as secondBillId: each key maps to a list of Long ids.
	 */
	private Map<Object, List<Long>> onlygetDataIds = new HashMap<>();// 关联单据非分录ID
		
	private Map<String , Map<String, Object>> customKey = new HashMap<>();
	
	/**
	 * Null until setGroupEntryName is called.
	 */
	private String groupEntryName = null;

	private List<String> relationshipSourcebillcol = new ArrayList<>();// 分录关联源单的单据id,num

	public String getGroupEntryName() {
		return groupEntryName;
	}

	public void setGroupEntryName(String groupEntryName) {
		this.groupEntryName = groupEntryName;
	}

	public boolean isNoRight() {
		return noRight;
	}
	
	public void setNoRight(boolean noRight) {
		this.noRight = noRight;
	}

	public boolean isSkipNextAction() {
		return skipNextAction;
	}
	
	public void setSkipNextAction(boolean skipNextAction) {
		this.skipNextAction = skipNextAction;
	}
	
	/**
	 * Returns the live set; with no setter, callers add ids to this one instance.
	 */
	public HashSet<Object> getSrcBillIdsNeedBuild() {
		return srcBillIdsNeedBuild;
	}

	public Map<String, BizVoucher> getNewBizVouchers() {
		return newBizVouchers;
	}

	public void setNewBizVouchers(Map<String, BizVoucher> newBizVouchers) {
		this.newBizVouchers = newBizVouchers;
	}

	public Map<GLVoucherGroupKey, GLVoucher> getNewGLVouchers() {
		return newGLVouchers;
	}

	public void setNewGLVouchers(Map<GLVoucherGroupKey, GLVoucher> newGLVouchers) {
		this.newGLVouchers = newGLVouchers;
	}

	public Map<GLVoucher, Map<GLVoucherEntryGroupKey, GLVoucherEntry>> getNewGLVchEntryRows() {
		return newGLVchEntryRows;
	}

	public Map<String, String> getBizGroupToGlMap() {
		return bizGroupToGlMap;
	}

	public void setBizGroupToGlMap(Map<String, String> bizGroupToGlMap) {
		this.bizGroupToGlMap = bizGroupToGlMap;
	}

	public List<Long> getDelBizVoucherIds() {
		return delBizVoucherIds;
	}

	public void setDelBizVoucherIds(List<Long> delBizVoucherIds) {
		this.delBizVoucherIds = delBizVoucherIds;
	}

	public SourceBillCompiler getSourceBillCompiler() {
		return sourceBillCompiler;
	}

	public void setSourceBillCompiler(SourceBillCompiler sourceBillCompiler) {
		this.sourceBillCompiler = sourceBillCompiler;
	}

	public TplCompiler getTplCompiler() {
		return tplCompiler;
	}

	public void setTplCompiler(TplCompiler tplCompiler) {
		this.tplCompiler = tplCompiler;
	}
	
	public SetValueHelper getSetValueHelper() {
		return setValueHelper;
	}

	public void setSetValueHelper(SetValueHelper setValueHelper) {
		this.setValueHelper = setValueHelper;
	}

	public Map<Object, List<BizVoucher>> getHistBizVouchers() {
		return histBizVouchers;
	}

	public void setHistBizVouchers(Map<Object, List<BizVoucher>> histBizVouchers) {
		this.histBizVouchers = histBizVouchers;
	}

	public Map<String, SelectedSourceEntity> getSelectedEntities() {
		return selectedEntities;
	}

	public SingleBookResult getBookResult() {
		return bookResult;
	}

	public IGetSourceBillId getSrcBillIdGetHandle() {
		return srcBillIdGetHandle;
	}

	public void setSrcBillIdGetHandle(IGetSourceBillId srcBillIdGetHandle) {
		this.srcBillIdGetHandle = srcBillIdGetHandle;
	}

	public Map<Long, DapTracker> getDapTrackers() {
		return dapTrackers;
	}

	public void setDapTrackers(Map<Long, DapTracker> dapTrackers) {
		this.dapTrackers = dapTrackers;
	}
	public Map<Object, List<Long>> getSecondBillId() {
		return secondBillId;
	}

	/**
	 * Replaces the map rather than merging into it.
	 */
	public void setSecondBillId(Map<Object, List<Long>> billId) {
		this.secondBillId = billId;
	}

	public SecondSourceBillCompiler getSecondSourceBillCompiler() {
		return secondSourceBillCompiler;
	}

	/**
	 * Sets the field read back by getSecondSourceBillCompiler.
	 */
	public void setSecondBillCompiler(SecondSourceBillCompiler secondSourceBillCompiler) {
		this.secondSourceBillCompiler = secondSourceBillCompiler;
	}

	public ReSourceBillCompiler getReSourcebillCompiler() {
		return reSourcebillCompiler;
	}

	public void setReSourcebillCompiler(ReSourceBillCompiler reSourcebillCompiler) {
		this.reSourcebillCompiler = reSourcebillCompiler;
	}

	public Map<String , Map<String, Object>> getCustomKey() {
		return customKey;
	}

	public void setCustomKey(Map<String, Map<String, Object>> customKey) {
		this.customKey = customKey;
	}

	public List<String> getRelationshipSourcebillcol() {
		return relationshipSourcebillcol;
	}

	public void setRelationshipSourcebillcol(List<String> relationshipSourcebillcol) {
		this.relationshipSourcebillcol = relationshipSourcebillcol;
	}

	public Map<Object, List<Long>> getOnlygetDataIds() {
		return onlygetDataIds;
	}

	public void setOnlygetDataIds(Map<Object, List<Long>> onlygetDataIds) {
		this.onlygetDataIds = onlygetDataIds;
	}
}
