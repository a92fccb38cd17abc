/*
 * Resolves the cash flow item id for a voucher line from a cash flow template setting, in one of
 * three ways chosen by the source type: a fixed id, a mapping lookup, or an expression. The
 * constructor compiles the setting once through cashflowCompile, turning it into either a constant
 * or a GetMappingBaseData formula held in valueMode. GetVchFldValue then evaluates that mode for
 * each source row through the parent handler and converts the result into an item of the current
 * book's accounting org. Item lookups go through the task context's number cache and
 * BaseDataLoader, so an id is matched to the current org's item by its number.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.CashFlowItem;
import kd.fi.ai.VchMainDataMapping;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * 现金流量Get处理类
 * 1.取参配置取固定的值
 * 2.取映射值
 * 3.取表达式值
 */
public class CashflowGetHandle extends FormulaGetHandle<Long>{
    /**
     * Template setting read by every method; it is assigned in the constructor before compiling
     * starts.
     */
    private VchTplCashflow cashflowConfig;

    public CashflowGetHandle(ISingleTaskContext taskContext,VchTplCashflow cashflowConfig) {
        super(taskContext,cashflowConfig.getSourcefield(),0L);
        this.cashflowConfig=cashflowConfig;
        // cashflowConfig must already be assigned here, because cashflowCompile reads it; swapping
        // these two lines would compile against a null setting.
        preCashflowCompile();
    }

    @Override
    public List<IVariableMode> getVars() {
        return super.getVars();
    }

    /**
     * Sets valueMode and description from the source type; a source type other than fix, mapping
     * or exp leaves both untouched.
     */
    public void cashflowCompile(){
        if("fix".equalsIgnoreCase(this.cashflowConfig.getSourcetype())){
            this.valueMode = new ConstMode<>(this.cashflowConfig.getConstid());
            this.description = ResManager.loadKDString("现金流量取固定值","CashflowGetHandle_0","fi-ai-mservice",new Object[0]);
        } else if("mapping".equalsIgnoreCase(this.cashflowConfig.getSourcetype())){
            List<VchMainDataMapping> vchMainDatas = this.cashflowConfig.getVchMainDataMapping();
            // With no mapping rows, the mapping source falls back to the expression, then to the
            // source field, and finally to the constant 0 when neither is set.
            if(null==vchMainDatas || vchMainDatas.isEmpty()){
                
                if(StringUtils.isNotEmpty(this.cashflowConfig.getExp())) {
                    StringBuilder sBuilder = new StringBuilder();
                    // Example: expression X and field mapping id M give GetMappingBaseData("", X,
                    // "", "id", "M").
                    sBuilder.append("GetMappingBaseData(\"\", ").append(this.cashflowConfig.getExp()).append(", ")
                            .append("\"\", ").append("\"").append("id").append("\", ").append("\"")
                            .append(this.cashflowConfig.getFieldmappingid()).append("\")");
                    this.valueMode = new FormulaMode<>(taskContext, sBuilder.toString());
                    this.description = String.format(ResManager.loadKDString("现金流量取映射值：%s","CashflowGetHandle_1","fi-ai-mservice",new Object[0]), this.formula);
                    return;
                }else if(StringUtils.isNotEmpty(this.cashflowConfig.getSourcefield())) {
                    StringBuilder sBuilder = new StringBuilder();
                    // Same call, but it passes the source field's id, so field f gives f.id as the
                    // second argument.
                    sBuilder.append("GetMappingBaseData(\"\", ").append(this.cashflowConfig.getSourcefield()).append(".id, ")
                            .append("\"\", ").append("\"").append("id").append("\", ").append("\"")
                            .append(this.cashflowConfig.getFieldmappingid()).append("\")");
                    this.valueMode = new FormulaMode<>(taskContext, sBuilder.toString());
                    this.description = String.format(ResManager.loadKDString("现金流量取映射值：%s","CashflowGetHandle_1","fi-ai-mservice",new Object[0]), this.formula);
                    return;
                }
                
                this.valueMode = new ConstMode<>(0L);
                this.description = ResManager.loadKDString("未设置现金流量映射来源","CashflowGetHandle_2","fi-ai-mservice",new Object[0]);
            } else {
                // Each mapping row adds a factor key and its value; field rows pass the source
                // field's id, the others their expression key. With rows (a, field f) and (b,
                // expression e) and mapping id M, the formula is
                // GetMappingBaseData('a',f.id,'','id','M','b',e); the fixed arguments and the
                // mapping id follow only the first pair.
                StringBuilder builder = new StringBuilder("GetMappingBaseData('");
                int row=0;
                for (VchMainDataMapping vchMainData:vchMainDatas) {
                    String factorEnKey=vchMainData.getFactorkey();
                    String currentBillId = vchMainData.isField() ? vchMainData.getFactorsource()+".id" : vchMainData.getExpkey();
                    if (row<1) {
                        //第1行
                        builder.append(factorEnKey).append("',").append(currentBillId).append(",'','id','").append(this.cashflowConfig.getFieldmappingid()).append("'");
                    } else{
                        //后续行
                        builder.append(",'").append(factorEnKey).append("',").append(currentBillId);
                    }
                    row++;
                }
                builder.append(")");
                this.valueMode = new FormulaMode<>(this.taskContext,builder.toString());
                this.description =String.format(ResManager.loadKDString("现金流量取映射值：%s","CashflowGetHandle_1","fi-ai-mservice",new Object[0]), this.formula);
            }
        } else if ("exp".equalsIgnoreCase(this.cashflowConfig.getSourcetype())){
            // The expression is used as written and is expected to yield an item number, which
            // GetVchFldValue then resolves by number.
            this.valueMode=new FormulaMode<>(this.taskContext, this.cashflowConfig.getExp());
            this.description = String.format(ResManager.loadKDString("现金流量取映射值：%s","CashflowGetHandle_1","fi-ai-mservice",new Object[0]), this.cashflowConfig.getDescription());
        }
    }

    @Override
    public Long GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow,
        DynamicObject extRow) {
        long acctOrgID = taskContext.getBookInfo().getAcctOrgId();
        // Fixed and mapping sources yield an item id, which is re-resolved for the current org;
        // any other source type yields an item number.
        if (("mapping".equalsIgnoreCase(this.cashflowConfig.getSourcetype()) || "fix".equalsIgnoreCase(this.cashflowConfig.getSourcetype()))) {
            Long cashflowitem=0L;
            Object fldValue=super.GetVchFldValue(fldProperties, sourceRow, extRow);
            // Null or a blank string means no mapping value was found; any other value must be a
            // Long, as the cast requires.
            if(null!=fldValue && !(fldValue instanceof String && StringUtils.isBlank(fldValue))){
                cashflowitem=getValueForID((Long)fldValue);
            }else{
                cashflowitem=0L;//未找到映射值，则返回0
            }
            return cashflowitem;
        } else {
            // Example: an expression returning number 1001 is looked up in the accounting org, and
            // the id 0 is kept if no item with that number exists there.
            Object number=super.GetVchFldValue(fldProperties, sourceRow, extRow);
            long cashId = 0l;
            if (number!=null && StringUtils.isNotEmpty(number.toString())) {
                CashFlowItem cfi = BaseDataLoader.loadCashflowItemByNumAndOrg(taskContext.getBuildVchContext(), String.valueOf(number),
                    acctOrgID);
                if (cfi!=null) {
                    cashId = cfi.getId();
                }
            }
            
            return cashId;
        }
    }

    /**
     * A nonzero configured id is resolved to the item of the current accounting org.
     */
    public Long GetVchSuppCFValue() {
    	// A zero id passes through unchanged as 0.
    	if (this.cashflowConfig.getSuppcfitemid()!=0) {
    		return getValueForID(this.cashflowConfig.getSuppcfitemid());
    	}
        return this.cashflowConfig.getSuppcfitemid();
    }
    
    /**
     * Maps an item id to its number through the task context cache, querying gl_cashflowitem only
     * on a cache miss. It then loads the item with that number in the current accounting org, so
     * an id configured under another org yields the matching item of this org. It returns 0 when
     * either step finds nothing.
     */
    private Long getValueForID(long cashitemId) {
        long acctOrgID = taskContext.getBookInfo().getAcctOrgId();
        String cfNum = taskContext.getCfItemNumberCache().computeIfAbsent(cashitemId, k->{
            //查询现金流量项目编码
            DynamicObject cashitem = QueryServiceHelper.queryOne("gl_cashflowitem", "number", new QFilter("id", "=", cashitemId).toArray());
            if (cashitem!=null) {
                return cashitem.getString("number");
            }
            return null;
        });
        
        CashFlowItem cfi = null;
        if (cfNum!=null) {
            cfi = BaseDataLoader.loadCashflowItemByNumAndOrg(taskContext.getBuildVchContext(), cfNum, acctOrgID);
        }
        return cfi==null ? 0L: cfi.getId();
    }
    
    /**
     * Called from the constructor, so the handler is compiled as soon as it is built.
     */
    private void preCashflowCompile() {
        this.cashflowCompile();
    }
}
