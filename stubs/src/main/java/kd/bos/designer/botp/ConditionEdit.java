// Stand-in for the platform class kd.bos.designer.botp.ConditionEdit: the plug-in of a condition editor: a formula editor with a filter grid (ffiltergrid) whose rows join the expression.
package kd.bos.designer.botp;

import java.util.EventObject;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.form.control.FilterGrid;

public class ConditionEdit extends FormulaEdit {
	protected static final String KEY_FILTERGRID = "ffiltergrid";

	/** Shows the condition of the formula parameter. */
	@Override
	public void afterCreateNewData(EventObject e) {
		setFormulaObj(deserialize(getView().getFormShowParameter().getCustomParam("formula")));
	}

	@Override
	public CRFormula deserialize(String json) {
		return json == null || json.trim().isEmpty() ? new CRCondition() : JSON.parseObject(json, CRCondition.class);
	}

	@Override
	public void setFormulaObj(CRFormula formula) {
		super.setFormulaObj(formula);
		FilterGrid grid = getControl(KEY_FILTERGRID);
		if (grid != null && formula instanceof CRCondition)
			grid.setFilterCondition(((CRCondition) formula).getFilterCondition());
	}

	@Override
	public void getFormulaObj(CRFormula formula) {
		super.getFormulaObj(formula);
		FilterGrid grid = getControl(KEY_FILTERGRID);
		if (grid != null && formula instanceof CRCondition)
			((CRCondition) formula).setFilterCondition(grid.getFilterCondition());
	}
}
