/*
 * Picks an account for a row by walking an ordered list of rules built from the template's account
 * items. The constructor compiles at once, turning each item into a rule that pairs a Boolean
 * condition with a two-element list of account ID and account number. It also collects the
 * variables every condition reads and builds a description that lists every rule. Evaluation
 * returns the list of the first rule whose condition holds, or an empty list.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.VchTplAcccounts;
import kd.fi.ai.VchTplAccount;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConditionMode;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

public class AccountDirectoryGetHandle extends AbstractGetValueHandle<List<Object>> {
    private VchTplAcccounts vchTplAcccounts;
    /**
     * Rules are kept in item order, and that order decides which account wins when several
     * conditions hold.
     */
    private List<Tuple<IGetValueMode<Boolean>, List<Object>>> rules = new ArrayList<>();
    private List<IVariableMode> vars = new ArrayList<>();

    public AccountDirectoryGetHandle(ISingleTaskContext taskContext, VchTplAcccounts vchTplAcccounts) {
        super(taskContext);
        this.vchTplAcccounts = vchTplAcccounts;
        preCompile();
    }

    @Override
    public List<IVariableMode> getVars() {
        return vars;
    }

    @Override
    public void Compile() {
        StringBuilder sBuilder = new StringBuilder();
        int seq = 1;
        for (VchTplAccount item : vchTplAcccounts.getItems()) {
            String dcStr = item.getAcctName();
            // A stored filter condition is turned into a full formula expression against the
            // source entity type and then cleared, so this item is later read only through its
            // expression.
            if (item.getFilterSet().getFilterCondition() != null) {
                item.getFilterSet().setExpression(item.getFilterSet().buildFullFormula(taskContext.getSrcEntityType()));
                item.getFilterSet().setFilterCondition(null);
            }
            IGetValueMode<Boolean> condition;
            // A blank expression becomes a constant true, so that rule matches every row and no
            // rule after it is ever reached.
            if (StringUtils.isBlank(item.getFilterSet().getExpression())) {
                condition = new ConstMode<>(true);
                String logMessage = ResManager.loadKDString("第{0}条规则，无条件取科目{1}", "AccountDirectoryGetHandle_0", "fi-ai-mservice", new Object[0]);
                logMessage = MessageFormat.format(logMessage, new Object[]{seq, dcStr});
                sBuilder.append(logMessage).append("; ");
            } else {
                condition = new ConditionMode(taskContext, item.getFilterSet().getExpression());
                String logMessage = ResManager.loadKDString("第{0}条规则，取值条件：{1}，满足条件取科目：{2}", "AccountDirectoryGetHandle_1", "fi-ai-mservice", new Object[0]);
                logMessage = MessageFormat.format(logMessage, new Object[]{seq, item.getFilterSet().getExpression(), dcStr});
                sBuilder.append(logMessage).append("; ");
            }
            // Index 0 holds the account ID and index 1 the account number; callers read the result
            // by these positions.
            List<Object> list = new ArrayList<>();
            list.add(item.getAccountid());
            list.add(item.getAccountNumber());
            Tuple<IGetValueMode<Boolean>, List<Object>> rule = new Tuple<>(condition, list);
            this.rules.add(rule);
            this.vars.addAll(condition.getVars());
            seq++;
        }
        this.description = sBuilder.toString();
    }


    @Override
    public List<Object> GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        // First match wins. Example: rules [x>0 → A, unconditional → B, y>0 → C] and a row with x
        // = -1 give B, and C is never tested.
        for (Tuple<IGetValueMode<Boolean>, List<Object>> ruleItem : this.rules) {
            if (ruleItem.item1.GetValue(fldProperties, sourceRow, extRow)) {
                return ruleItem.item2;
            }
        }
        // When no rule matches, a new empty list is returned, so callers can detect this with
        // isEmpty.
        return new ArrayList<>(0);

    }

    /**
     * Returns the conditions in rule order, without their account lists.
     */
    public List<IGetValueMode<Boolean>> getConditionModes() {
        return this.rules.stream().map((t) -> t.item1).collect(Collectors.toList());
    }

    private void preCompile() {
        Compile();

    }
}
