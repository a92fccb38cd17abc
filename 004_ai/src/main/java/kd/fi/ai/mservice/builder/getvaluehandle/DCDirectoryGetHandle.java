/*
 * Turns a voucher template's debit/credit rules into an ordered list of (condition, dc string)
 * pairs and picks a direction for each source row. The constructor runs Compile once. Compile
 * builds a condition mode per rule, gathers the conditions' variables into vars and writes a
 * readable description. GetVchFldValue then tests the conditions in list order and returns the
 * first match as an Integer, or 99 when none match. Parsed direction values are kept in a static
 * map shared by every instance.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.VchTplDc;
import kd.fi.ai.VchTplDcs;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConditionMode;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 借贷方向取值处理器
 *
 */
public class DCDirectoryGetHandle extends AbstractGetValueHandle<Integer> {

	private VchTplDcs vchDcs;

	/**
	 * key:规则条件描述Model，字典_1：dc值
	 */
	private List<Tuple<IGetValueMode<Boolean>, String>> rules = new ArrayList<>();

	private List<IVariableMode> vars = new ArrayList<>();
	
	/**
	 * Keyed by a rule's dc string and holding its parsed Integer; it is static, so one parse
	 * serves all handlers.
	 */
	private static Map<String, Integer> dcvalueCache = new HashMap<String, Integer>(4);

	public DCDirectoryGetHandle(ISingleTaskContext taskContext, VchTplDcs vchDcs) {
		super(taskContext);
		this.vchDcs = vchDcs;

		this.preCompile();
	}

	@Override
	public List<IVariableMode> getVars() {
		return this.vars;
	}

	/**
	 * A blank dc and any value other than "1" or "-1" both get the pending text; for example "0"
	 * reads as pending.
	 */
	private String getDcDesc(String dc) {
		String desc = ResManager.loadKDString("借贷方向待定", "DCDirectoryGetHandle_0", "fi-ai-mservice", new Object[0]);
		if (StringUtils.isBlank(dc)) {
			desc = ResManager.loadKDString("借贷方向待定", "DCDirectoryGetHandle_0", "fi-ai-mservice", new Object[0]);
		} else if (dc.equals("1")) {
			desc = ResManager.loadKDString("借入", "DCDirectoryGetHandle_1", "fi-ai-mservice", new Object[0]);
		} else if (dc.equals("-1")) {
			desc = ResManager.loadKDString("贷出", "DCDirectoryGetHandle_2", "fi-ai-mservice", new Object[0]);
		}
		return desc;
	}

	/**
	 * Appends to rules and vars instead of replacing them, so each call adds every template item
	 * again, and the constructor has already called it once.
	 */
	@Override
	public void Compile() {
		//拼接规则
		StringBuilder sBuilder = new StringBuilder();
		int seq = 1;
		for (VchTplDc item : this.vchDcs.getItems()) {
			String dcStr = getDcDesc(item.getDc());

			//补偿，将旧的数据结构FilterCondition封装的过滤条件迁移至expressions字段
			if (item.getFilterSet().getFilterCondition() != null) {
				// Old templates keep the filter as a FilterCondition. It is rebuilt as a formula
				// against the source entity type and then cleared, so the rest of the loop and
				// later compiles read only the expression.
				item.getFilterSet().setExpression(item.getFilterSet().buildFullFormula(this.taskContext.getSrcEntityType()));
				item.getFilterSet().setFilterCondition(null);
			}

			IGetValueMode<Boolean> condition;//条件
			if (StringUtils.isBlank(item.getFilterSet().getExpression())) {
				//未设置条件。永远为true
				condition = new ConstMode<>(true);
				String logMessage = ResManager.loadKDString("第{0}条规则，无条件取借贷方向{1}", "DCDirectoryGetHandle_3", "fi-ai-mservice", new Object[0]);
				logMessage = MessageFormat.format(logMessage, seq, dcStr);
				sBuilder.append(logMessage).append("; ");
			} else {
				condition = new ConditionMode(this.taskContext, item.getFilterSet().getExpression());
				String logMessage = ResManager.loadKDString("第{0}条规则，取值条件：{1}，满足条件取借贷方向：{2}", "DCDirectoryGetHandle_4", "fi-ai-mservice", new Object[0]);
				logMessage = MessageFormat.format(logMessage, seq, item.getFilterSet().getExpression(), dcStr);
				sBuilder.append(logMessage).append("; ");
			}

			// Rules keep template order, which sets their precedence at evaluation.
			Tuple<IGetValueMode<Boolean>, String> rule = new Tuple<>(condition, item.getDc());
			this.rules.add(rule);

			this.vars.addAll(condition.getVars());
			seq++;
		}
		this.description = sBuilder.toString();
	}

	/**
	 * 执行取值
	 */
	@Override
	public Integer GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
		//默认借贷方向 待定
		Integer dc = 99;
		// The first matching rule wins. With rule 1 false and rule 2 true for "-1", the result is
		// -1; with no match, 99 is returned.
		for (Tuple<IGetValueMode<Boolean>, String> ruleItem : this.rules) {
			if (ruleItem.item1.GetValue(fldProperties, sourceRow, extRow)) {
				// A cache hit returns at once; otherwise the string is parsed, stored and the loop
				// stops.
				if (dcvalueCache.containsKey(ruleItem.item2)) {
					return dcvalueCache.get(ruleItem.item2);
				}
				dc = Integer.valueOf(ruleItem.item2);
				dcvalueCache.put(ruleItem.item2, dc);
				break;
			}
		}

		return dc;
	}

	/**
	 * 预编译
	 */
	private void preCompile() {
		// 条件预编译
		this.Compile();
	}

	public List<IGetValueMode<Boolean>> getConditionModes()
	{		
		 return this.rules.stream().map(t->t.item1).collect(Collectors.toList());
	}
}
