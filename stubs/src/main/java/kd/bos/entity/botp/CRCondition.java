// Stand-in for the platform class kd.bos.entity.botp.CRCondition: a condition: a filter (rows, kept as JSON in filterString) and an expression.
package kd.bos.entity.botp;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;

public class CRCondition extends CRFormula {
	private static final long serialVersionUID = 1L;
	private String filterString;

	public String getFilterString() {
		return filterString;
	}

	public void setFilterString(String filterString) {
		this.filterString = filterString;
	}

	/** The filter rows; null when there is no filter. */
	public FilterCondition getFilterCondition() {
		return filterString == null || filterString.trim().isEmpty() ? null : JSON.parseObject(filterString, FilterCondition.class);
	}

	public void setFilterCondition(FilterCondition condition) {
		filterString = condition == null ? null : JSON.toJSONString(condition);
	}

	/** What the condition says: its description, else its translated expression. */
	public String getExprDesc() {
		String desc = getDescription() == null ? null : getDescription().getLocaleValue();
		return desc != null && !desc.trim().isEmpty() ? desc : getExprTran();
	}

	/** One formula: the filter rows and the expression, both must hold. */
	public String buildFullFormula(MainEntityType entityType) {
		String filter = new FilterBuilder(entityType, getFilterCondition()).buildFilterScript()[0];
		String expression = getExpression() == null ? "" : getExpression().trim();
		if (filter.isEmpty())
			return expression;
		return expression.isEmpty() ? filter : "(" + filter + ") and (" + expression + ")";
	}
}
