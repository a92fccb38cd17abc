/*
 * Picks an accounting-dimension value by ordered rules taken from a template's items. Compile
 * first converts any structured filter condition into an expression. It then turns each item into
 * a condition, always true when the expression is blank, paired with the item's asst id as a
 * string. It also collects each condition's variables and a readable description. GetVchFldValue
 * returns the string of the first rule whose condition holds for the row, or an empty string when
 * none does.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.VchTplAgrs;
import kd.fi.ai.VchTplAgrss;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConditionMode;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

public class AsstStrDirectoryGetHandle extends AbstractGetValueHandle<String> {
	private VchTplAgrss vchTplAgrss;
	private List<Tuple<IGetValueMode<Boolean>, String>> rules = new ArrayList<>();
	private List<IVariableMode> vars = new ArrayList<>();
    /**
     * Static, so all instances share it; it maps each returned value string to itself, and a value
     * returned once is later served from this map.
     */
    private static Map<String, String> asstvalueCache = new ConcurrentHashMap<>(4);

	public AsstStrDirectoryGetHandle(ISingleTaskContext taskContext, VchTplAgrss vchTplAgrss) {
		super(taskContext);
		this.vchTplAgrss = vchTplAgrss;

		preCompile();
	}

	public List<IVariableMode> getVars() {
		return this.vars;
	}

	public void Compile() {
		StringBuilder sBuilder = new StringBuilder();
		int seq = 1;
		for (VchTplAgrs item : this.vchTplAgrss.getItems()) {
		    String dcStr = item.getAsstName();
			// A structured condition is rewritten into a full formula for the source entity and
			// then cleared, so only the expression is used from here on.
			if (item.getFilterSet().getFilterCondition() != null) {
				item.getFilterSet().setExpression(item.getFilterSet().buildFullFormula(taskContext.getSrcEntityType()));
				item.getFilterSet().setFilterCondition(null);
			}
			IGetValueMode<Boolean> condition;
			if (StringUtils.isBlank(item.getFilterSet().getExpression())) {
				condition = new ConstMode<>(Boolean.valueOf(true));
				String logMessage = ResManager.loadKDString("第{0}条规则，无条件取核算维度值{1}", "AsstStrDirectoryGetHandle_0", "fi-ai-mservice", new Object[0]);
				logMessage = MessageFormat.format(logMessage, new Object[] { Integer.valueOf(seq), dcStr});
				sBuilder.append(logMessage).append("; ");
			} else {
				condition = new ConditionMode(this.taskContext, item.getFilterSet().getExpression());
				String logMessage = ResManager.loadKDString("第{0}条规则，取值条件：{1}，满足条件取核算维度值：{2}", "AsstStrDirectoryGetHandle_1", "fi-ai-mservice", new Object[0]);
				logMessage = MessageFormat.format(logMessage, new Object[] { Integer.valueOf(seq), item.getFilterSet().getExpression(), dcStr});
				sBuilder.append(logMessage).append("; ");
			}
			
			// Rules keep item order, so when several conditions hold the earliest item wins.
			Tuple<IGetValueMode<Boolean>, String> rule = new Tuple(condition, String.valueOf(item.getAsstid()));
			
			this.rules.add(rule);
			// The conditions' variables become this handle's variables, exposed through getVars.
			this.vars.addAll(condition.getVars());
			seq++;
		}
		
		this.description = sBuilder.toString();
	}

	public String GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
		String asst = "";
		// Conditions are evaluated in order and evaluation stops at the first true one; later
		// conditions are not evaluated for that row.
		for (Tuple<IGetValueMode<Boolean>, String> ruleItem : this.rules) {
			if (ruleItem.item1.GetValue(fldProperties, sourceRow, extRow).booleanValue()) {
			    // On a cache hit the stored string, equal to the rule's value, is returned.
			    // Otherwise the rule's value is stored and returned.
			    if (asstvalueCache.containsKey(ruleItem.item2)) {
			        asst = asstvalueCache.get(ruleItem.item2);
			        return asst;
			    }
			    asst = ruleItem.item2;
			    asstvalueCache.put(asst, asst);
			    return asst;
			}
		}
		return asst;
	}

	private void preCompile() {
		Compile();
	}
}
