/*
 * Holds what one template run hands to the next step: a skip flag, the query filters and their
 * alias, the source bill ids, the ids of their historical business vouchers, entry ids per source
 * bill and an optional BuildVchResult. Lists and maps start empty and the alias starts empty,
 * while groupEntryName and buildVchResult start null. Getters return the live objects, and setters
 * replace them as a whole.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
    @Description : 执行模板生成单次执行结果
 */
public class SingleTplResult {

	private boolean skipNextAction = false;
	
	/**
	 * QFilter conditions built up in place through the getter, which hands out this same list.
	 */
	private List<QFilter> qFilters = new ArrayList<>();
	
	private List<Object> srcBillIds = new ArrayList<>();// 源单ID

	/**
	 * Long ids kept apart from srcBillIds, so the two lists are not matched by index in this
	 * class.
	 */
	private List<Long> histBizVoucherIds = new ArrayList<>();// 源单对应的历史业务凭证ID
	
	private String groupEntryName = null;
	
	/**
	 * Each source bill key maps to its list of entry ids, so one bill can carry several entries.
	 */
	private Map<Object, List<Long>> billEntryIds = new HashMap<>();// 源单对应的分录ID
	
	/**
	 * Null until setBuildVchResult is called; BuildVchResult declares no members of its own.
	 */
	private BuildVchResult buildVchResult;
	
	//过滤条件别名
	private String qFiltersAlias = "";

	public BuildVchResult getBuildVchResult() {
		return buildVchResult;
	}

	public void setBuildVchResult(BuildVchResult buildVchResult) {
		this.buildVchResult = buildVchResult;
	}

	public boolean isSkipNextAction() {
		return skipNextAction;
	}

	public void setSkipNextAction(boolean skipNextAction) {
		this.skipNextAction = skipNextAction;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public void setQFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters;
	}

	public List<Object> getSrcBillIds() {
		return srcBillIds;
	}

	public void setSrcBillIds(List<Object> billIds) {
		this.srcBillIds = billIds;
	}

	public List<Long> getHistBizVoucherIds() {
		return histBizVoucherIds;
	}

	public void setHistBizVoucherIds(List<Long> histBizVoucherIds) {
		this.histBizVoucherIds = histBizVoucherIds;
	}

	public String getqFiltersAlias() {
		return qFiltersAlias;
	}

	public void setqFiltersAlias(String qFiltersAlias) {
		this.qFiltersAlias = qFiltersAlias;
	}

	public String getGroupEntryName() {
		return groupEntryName;
	}

	public void setGroupEntryName(String groupEntryName) {
		this.groupEntryName = groupEntryName;
	}

	public Map<Object, List<Long>> getBillEntryIds() {
		return billEntryIds;
	}

	public void setBillEntryIds(Map<Object, List<Long>> billEntryIds) {
		this.billEntryIds = billEntryIds;
	}
}
