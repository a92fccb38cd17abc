/*
 * Chooses a voucher type id per source row from ordered rules, each pairing a condition with a
 * fixed type id, and maps it to the book's accounting organisation. The constructor compiles the
 * rules at once and builds a description listing each rule. GetVchFldValue takes the first
 * matching rule, loads that voucher type, and keeps the id if it belongs to the accounting
 * organisation; otherwise it looks up a type of the same name there. Load failures are written to
 * the report and yield 0.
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
import kd.fi.ai.VchTplVoucherType;
import kd.fi.ai.VchTplVoucherTypes;
import kd.fi.ai.VoucherType;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.getvaluemode.ConditionMode;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * 凭证类型取值
 */
public class VchTypeGetHandle extends AbstractGetValueHandle<Long> {
    //region Variables
    private VchTplVoucherTypes vchTypes;

    /**
     * Each entry pairs a condition with the voucher type id chosen when it holds; list order is
     * priority order.
     */
    private List<Tuple<IGetValueMode<Boolean>, Long>> rules = new ArrayList<>();
    private List<IVariableMode> vars = new ArrayList<>();
    //endregion

    //region Constructor

    public VchTypeGetHandle(ISingleTaskContext taskContext, VchTplVoucherTypes vchTypes) {
        super(taskContext);
        this.vchTypes = vchTypes;
        // Runs after vchTypes is stored because Compile iterates its items.
        this.preCompile();
    }
    //endregion

    //region Methods

    @Override
    public void Compile() {
        IGetValueMode<Boolean> condition;
        StringBuilder sBuilder = new StringBuilder();
        int seq = 1;
        for(VchTplVoucherType item : this.vchTypes.getItems()) {
            Long vchTypeId = item.getVchGrpId();

            // The structured condition is converted once into expression text and cleared, so
            // compiling the same items again keeps the stored expression.
            if (item.getFilterSet().getFilterCondition() != null) {
                item.getFilterSet().setExpression(item.getFilterSet().buildFullFormula(this.taskContext.getSrcEntityType()));
                item.getFilterSet().setFilterCondition(null);
            }

            if (StringUtils.isBlank(item.getFilterSet().getExpression())) {
                // An empty expression makes the rule unconditional; any rules after it are then
                // never reached.
                condition = new ConstMode<>(true);
                //无取值条件时，生成描述——第{0}条规则，无条件取凭证类型{1}
                String logMessage = ResManager.loadKDString("第{0}条规则，无条件取凭证类型{1}", "VchTypeGetHandle_0",
                        "fi-ai-mservice", new Object[]{});
                logMessage = MessageFormat.format(logMessage,seq, vchTypeId);
                sBuilder.append(logMessage).append("; ");
            }else{
                condition = new ConditionMode(this.taskContext, item.getFilterSet().getExpression());
                //有取值条件时，生成描述——第{0}条规则，取值条件：{1}，满足条件取凭证类型：{2}
                String logMessage = ResManager.loadKDString("第{0}条规则，取值条件：{1}，满足条件取凭证类型：{2}", "VchTypeGetHandle_1",
                        "fi-ai-mservice", new Object[]{});
                logMessage = MessageFormat.format(logMessage, seq,
                        item.getFilterSet().getExpression(), vchTypeId);
                sBuilder.append(logMessage).append("; ");
            }
            Tuple<IGetValueMode<Boolean>, Long> rule = new Tuple(condition, vchTypeId);
            rules.add(rule);
            vars.addAll(condition.getVars());
            seq ++;
        }
        this.description = sBuilder.toString();
    }

    @Override
    public List<IVariableMode> getVars() {
        return vars;
    }

    @Override
    public Long GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        // 0 means no type was chosen; it is returned when no rule matches and skips the lookup
        // below.
        Long vchTypeId = 0L;
        for (Tuple<IGetValueMode<Boolean>, Long> ruleItem : rules) {
            Boolean match = ruleItem.item1.GetValue(fldProperties, sourceRow, extRow);
            if (match) {
                vchTypeId = ruleItem.item2;
                break;
            }
        }

        if (vchTypeId != 0) {
            VoucherType tpVoucherType = null;
            try {
                tpVoucherType =
                        BaseDataLoader.loadVchType(this.taskContext.getBuildVchContext(), vchTypeId);
            } catch (Exception e) {

                // The failure is reported as an error on the source row, with the exception
                // message appended when there is one, and 0 is returned.
                this.writeReportDetail(sourceRow.getLong("id"),
                        VoucherCheckItem.VoucherType,
                        VoucherErrLevel.Error,
                        (e.getMessage() == null ? ResManager.loadKDString("查询凭证类型出错，请检查凭证类型相关配置",
                                "VchTypeGetHandle_2", "fi-ai-mservice", new Object[] {}) :
                                String.format(ResManager.loadKDString("查询凭证类型出错，请检查凭证类型相关配置: %s",
                                        "VchTypeGetHandle_3", "fi-ai-mservice",
                                        new Object[] {}), e.getMessage())));

                return 0L;
            }
            long tpOrgID = tpVoucherType.getOrgid();
            long acctOrgID = this.taskContext.getBookInfo().getAcctOrgId();

            // 模板凭证类型不属于核算组织时，按名称取核算组织下的同名凭证类型
            if (tpOrgID == acctOrgID) {
                return vchTypeId;
            } else {
                // Example: template type 100 belongs to organisation 1 while the book's accounting
                // organisation is 2; if organisation 2 has a type of the same name with id 205,
                // then 205 is returned.
                String tpName = tpVoucherType.getName();
                VoucherType newVoucherType = BaseDataLoader.loadVchTypeByNameAndOrg(this.taskContext.getBuildVchContext(), tpName, acctOrgID);
                if (newVoucherType != null) {
                    return newVoucherType.getId();
                }
            }
        }

        // Reached when no rule matched (0) or when the accounting organisation has no same-name
        // type, in which case the template's own id is returned.
        return vchTypeId;
    }

    //endregion

    //region Private

    private void preCompile() {
        this.Compile();
    }

    /**
     * Exposes the compiled conditions in rule order, without the type ids.
     */
    public List<IGetValueMode<Boolean>> getConditionModes(){
        return rules.stream()
                  .map(t->t.item1)
                  .collect(Collectors.toList());
    }

    //endregion



}
