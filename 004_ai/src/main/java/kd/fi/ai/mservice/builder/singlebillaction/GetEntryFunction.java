/*
 * For each compiled template entry of the bill's template group, gathers the source rows belonging
 * to the current source bill and passes every row, with the selected source entity's field
 * properties, to the match methods of each value handle used by the entry and by the voucher head.
 * Control runs DoAction, then findBatchFunction per entry, then matchBatchFunction per row, or per
 * extension row when the entry has an extension entity. Entries with compile errors, disabled
 * entries and entries without rows are passed over, while an entry without a selected source
 * entity ends the loop. State comes from the inherited billResult, taskResult, taskContext and
 * billContext.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SelectedCustEntity;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;
import kd.fi.ai.mservice.builder.getvaluehandle.AbstractGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AccGetFromMappingExpHandel;
import kd.fi.ai.mservice.builder.getvaluehandle.AccountDirectoryGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AccountGetFromMapHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AsstMapDataGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.CheckEntryFilterHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.DCDirectoryGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.FormulaGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchExpireDateGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchTypeGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.ConditionMode;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.util.AiCommonFieldUtils;

public class GetEntryFunction  extends AbstractSingleBillAction{

    public GetEntryFunction( ISingleTaskContext taskContext,SingleTaskResult taskResult) {
        super( taskContext,taskResult);
    }

    @Override
    protected void DoAction(){

        super.DoAction();
        //获取各个单据的分录获取函数
        WriteInfoLog(ResManager.loadKDString("获取分录函数", "GetEntryFunction_0", "fi-ai-mservice", new Object[0]));
        TplGroupCompiler tplGroupCompiler = billResult.getTplGroupCompiler();
        for (TplEntryCompiler tplEntryCompiler : tplGroupCompiler.getTplEntryCompilers()) {
            // Entries that failed to compile are skipped without stopping the loop.
            if (tplEntryCompiler.isCompileError()) continue;

            boolean continueGenerate = true;
            // findBatchFunction returns false only when the entry has no selected source entity;
            // the break then leaves every later entry of the group unprocessed.
            continueGenerate = findBatchFunction(tplEntryCompiler);
            if (!continueGenerate)
                break;
        }
    }

    /**
     * Resolves the key of the selected source entity for this entry, collects that entity's rows
     * for the current source bill and matches each one; returns true in every case except a
     * missing selected source entity.
     */
    private boolean findBatchFunction(TplEntryCompiler tplEntryCompiler) {

        if(tplEntryCompiler.getSelectedSourceEntity() == null){
            return false;
        }

        // A disabled entry counts as handled, so the loop goes on to the next entry.
        if(!tplEntryCompiler.getVchTempEntry().getIsuse())
            return true;

        // The key into the task's selected entities is worked out in three steps; it starts from
        // the entry's belong source and falls back to the selected source entity's name when that
        // is empty or no relationship bill is set.
        String entityName = tplEntryCompiler.getVchTempEntry().getBelongSource();   //多表单据支持多源表
        String relationshipSourcebill = taskResult.getTplCompiler().getVchTemplate().getRelationshipSourcebill();
        List<String> relationshipSourcebillcol = taskResult.getTplCompiler().getVchTemplate().getRelationshipSourcebillcol();
        if(StringUtils.isEmpty(entityName) || StringUtils.isEmpty(relationshipSourcebill)){
            entityName = tplEntryCompiler.getSelectedSourceEntity().getName();
        }
        // With a relationship bill, the key becomes source name plus relationship bill when the
        // key equals that bill, otherwise just the source name; e.g. source entity "A",
        // relationship bill "B" and belong source "B" give "AB".
        if(!StringUtils.isEmpty(relationshipSourcebill)){
            entityName = relationshipSourcebill.equals(entityName) ? (tplEntryCompiler.getSelectedSourceEntity().getName()+relationshipSourcebill) : tplEntryCompiler.getSelectedSourceEntity().getName();//关联表
        }
        // When the template's relationship bill list holds the entry's belong sources, or their
        // re-bill entity name, the key becomes "multi" + key + belong sources, e.g. "A" and "C"
        // give "multiAC".
        if(!relationshipSourcebillcol.isEmpty()){
            //需要使用多表单据组成的新表选择器
            entityName = (relationshipSourcebillcol.contains(tplEntryCompiler.getVchTempEntry().getBelongSources())||//新表选择器
                    relationshipSourcebillcol.contains(AiCommonFieldUtils.getRebillEntityName(tplEntryCompiler.getVchTempEntry().getBelongSources()))) //重新匹配时取转单所用的新表选择器
                    ?"multi"+entityName+tplEntryCompiler.getVchTempEntry().getBelongSources() : entityName;
        }

        SelectedSourceEntity selectedEntity = billResult.getTaskResult().getSelectedEntities().get(entityName);
        SelectedCustEntity custEntity = null;
        // The extension entity is looked up in the selected entity by the entry's extension entity
        // key.
        if (tplEntryCompiler.getSelectedCustEntity() != null)
            custEntity = selectedEntity.getSelectedCustEntities().get(tplEntryCompiler.getSelectedCustEntity().getEntityKey());

        List<DynamicObject> sourceRows=new ArrayList<DynamicObject>();
        // Taken only when the entry names a belong source or belong sources, neither equals the
        // template's source bill, and the resolved key differs from it too; rows then come from
        // the second bills linked to the current source bill id.
        if(!taskContext.getTemplate().getSourceBill().equals(entityName)
                && (StringUtils.isBlank(tplEntryCompiler.getVchTempEntry().getBelongSource()) || !taskContext.getTemplate().getSourceBill().equals(tplEntryCompiler.getVchTempEntry().getBelongSource()))
                && (StringUtils.isBlank(tplEntryCompiler.getVchTempEntry().getBelongSources()) || !taskContext.getTemplate().getSourceBill().equals(tplEntryCompiler.getVchTempEntry().getBelongSources()))
                && (!StringUtils.isBlank(tplEntryCompiler.getVchTempEntry().getBelongSource()) || !StringUtils.isBlank(tplEntryCompiler.getVchTempEntry().getBelongSources()))) {
            //分录来源于其他单据，按源单关联的单据ID汇总数据行
            List<Long> ids = taskResult.getSecondBillId().get(billContext.getSrcBillId());
            // A missing or empty id list, or ids without rows, leave sourceRows empty, and the
            // entry is then skipped below.
            if(ids != null && ids.size() > 0){
                for(Long id : ids){
                    if(selectedEntity.getSourceRows().get(id) != null){
                        sourceRows.addAll(selectedEntity.getSourceRows().get(id));
                    }
                }
            }
        }else {
            // Otherwise the rows are those of the current source bill id, which may be null.
            sourceRows =  selectedEntity.getSourceRows().get(billContext.getSrcBillId());
        }
        String logMessage = ResManager.loadKDString("当前选择的凭证模板分录：{0}；主分录：{1}，共有{2}行数据; 插件扩展分录: {3};", "GetEntryFunction_1", "fi-ai-mservice", new Object[0]);
        // Fills the four placeholders: entry type name or the undetermined text, main entity
        // display name, row count (0 for null) and extension entity caption or the none text.
        logMessage=MessageFormat.format(logMessage,
                (tplEntryCompiler.getVchTempEntry().getVchEntryTypeName() == null) ? ResManager.loadKDString("(不确定)", "GetEntryFunction_2", "fi-ai-mservice", new Object[0]):tplEntryCompiler.getVchTempEntry().getVchEntryTypeName().toString(),
                selectedEntity.getEntityType().getDisplayName().toString(),
                (sourceRows != null)?sourceRows.size():0,(custEntity == null )?ResManager.loadKDString("(无)", "GetEntryFunction_3", "fi-ai-mservice", new Object[0]):custEntity.getCustEntity().getEntityCaption());
        WriteInfoLog(logMessage);
        // No rows is not an error: returning true lets the next entry run.
        if (sourceRows == null || sourceRows.size() == 0) {
            logMessage = ResManager.loadKDString("当前凭证模板分录，无相关源单数据行，略过", "GetEntryFunction_4", "fi-ai-mservice", new Object[0]);
            WriteInfoLog(logMessage);
            return true;
        }

        //匹配分录
        Map<String, DynamicProperty> fldProperties = new HashMap<String, DynamicProperty>();
        // A fresh map keeps the extension fields merged below out of the selected entity's own
        // map; on equal keys the extension property replaces the main one.
        fldProperties.putAll(selectedEntity.getFldProperties());
        if (custEntity == null) {
            // Without an extension entity each source row is matched once, with no extension row.
            for (DynamicObject sourceRow : sourceRows){

                matchBatchFunction(tplEntryCompiler,fldProperties,sourceRow,null);
            }

        } else {
            //含有扩展分录，分别遍历，扩展分录
            fldProperties.putAll(custEntity.getFldProperties());
            for (DynamicObject sourceRow : sourceRows) {

                // The main row's entry primary key is turned into a String because extension rows
                // are grouped by that text; rows without extension rows are skipped, and a row
                // with three extension rows is matched three times.
                String entryId = selectedEntity.getEntryPKProperty().getValueFast(sourceRow) + "";
                List<DynamicObject> extRows = custEntity.getSourceRows().get(entryId);
                if (extRows == null)
                    continue;

                for (DynamicObject extRow : extRows) {

                    matchBatchFunction(tplEntryCompiler,fldProperties,sourceRow,extRow);
                }
            }
        }

        logMessage = ResManager.loadKDString("本凭证模板分录获取函数执行完毕","GetEntryFunction_5", "fi-ai-mservice", new Object[0]);
        WriteInfoLog(logMessage);
        return true;
    }

	/**
	 * Hands the merged field properties and the main source row to the match method of each
	 * handle, first the template entry's handles for account, directories, filter, assist items,
	 * rate, amounts, cash flow, explanation, business number and expand fields, then the voucher
	 * head's handles. Head handles run once per row, so every row of the bill reaches them.
	 */
	private void matchBatchFunction(TplEntryCompiler tplEntryCompiler, Map<String, DynamicProperty> fldProperties,
			DynamicObject sourceRow, DynamicObject extRow) {
        //判断科目取值方式
        AbstractGetValueHandle getHandler = tplEntryCompiler.getAcctGetHandle().getHandler();
        // Only formula handles and mapping handles take part; for a mapping handle every mapping
        // expression gets the row.
        if(getHandler instanceof FormulaGetHandle){
            ((FormulaGetHandle) getHandler).matchFunction(fldProperties,sourceRow);
        }else if(getHandler instanceof AccountGetFromMapHandle){
            AccountGetFromMapHandle amh = (AccountGetFromMapHandle) getHandler;
            List<AccGetFromMappingExpHandel> amlist = amh.getAccGetFromMappingExpHandel();
            for(AccGetFromMappingExpHandel exp : amlist){
                exp.matchFunction(fldProperties,sourceRow);
            }
        }
        //配置了科目目录的获取方式,把科目目录下面的方案配置进行下处理
        AccountDirectoryGetHandle adh = tplEntryCompiler.getAccountGetHandle();
        List<IGetValueMode<Boolean>> adModes = adh.getConditionModes();
        for(IGetValueMode<Boolean> gm : adModes){
            // In the account, counterparty and expiry directory handles only condition modes are
            // matched, each through FormulaMode's matchBatchFunction; other modes are left alone.
            if(gm instanceof ConditionMode){
                ((FormulaMode)gm).matchBatchFunction(fldProperties,sourceRow);
            }
        }
        //配置了往来单位目录的获取方式,把往来单位目录下面的方案配置进行下处理
        DCDirectoryGetHandle dch = tplEntryCompiler.getDcGetHandle();
        List<IGetValueMode<Boolean>> dcModes = dch.getConditionModes();
        for(IGetValueMode<Boolean> gm : dcModes){
            if(gm instanceof ConditionMode){
                ((FormulaMode)gm).matchBatchFunction(fldProperties,sourceRow);
            }
        }
        //配置了到期日的获取方式,把到期日目录下面的方案配置进行下处理
        VchExpireDateGetHandle epdh = tplEntryCompiler.getExpireGetHandle();
        List<IGetValueMode<Boolean>> epdModes = epdh.getConditionModes();
        for(IGetValueMode<Boolean> gm : epdModes){
            if(gm instanceof ConditionMode){
                ((FormulaMode)gm).matchBatchFunction(fldProperties,sourceRow);
            }
        }
        //配置了分录过滤条件,存在公式配置,对公式进行处理
        CheckEntryFilterHandle ceh = tplEntryCompiler.getCheckFilterHandle();
        ceh.matchFunction(fldProperties,sourceRow);
        //配置了辅助核算,对辅助核算配置的值做处理
        tplEntryCompiler.getAsstGetHandle().getAcctItemCompilers().values().forEach(e->{
            // Assist item handles other than formula or mapped-data handles are left untouched.
            if(e.getGetItemHandle() instanceof FormulaGetHandle){
            ((FormulaGetHandle) e.getGetItemHandle()).matchFunction(fldProperties,sourceRow);
            }else if(e.getGetItemHandle() instanceof AsstMapDataGetHandle) {
            ((AsstMapDataGetHandle) e.getGetItemHandle()).matchFunction(fldProperties,sourceRow);
        }
        });
        //汇率取值配置了公式类型的取值方式,
        IGetValueMode getValMode = tplEntryCompiler.getRateGetHandle().getValueMode();
        // The rate handle takes part only when its mode is a formula mode.
        if(getValMode instanceof FormulaMode){
        	FormulaMode formualModel  = (FormulaMode)getValMode;
            formualModel.matchBatchFunction(fldProperties,sourceRow);
        }
        //配置了原币金额,存在公式配置,对公式进行处理
        tplEntryCompiler.getOriAmountGetHandle().matchFunction(fldProperties,sourceRow);
        //配置了本位币金额,存在公式配置,对公式进行处理
        tplEntryCompiler.getAmountGetHandle().matchFunction(fldProperties,sourceRow);
        //配置了现金流量,存在公式配置,对公式进行处理
        tplEntryCompiler.getCashflowGetHandle().matchFunction(fldProperties,sourceRow);
        //配置了现金流项目,存在公式配置,对公式进行处理
        tplEntryCompiler.getSuppcfitemGetHandle().matchFunction(fldProperties,sourceRow);
        //摘要存在公式配置类型的取值方式
        tplEntryCompiler.getExpanationGetHandle().matchBatchFunction(fldProperties,sourceRow);
        //业务号存在公式配置类型的取值方式
        tplEntryCompiler.getBusinessNumGetHandle().matchBatchFunction(fldProperties,sourceRow);
        //分录扩展字段存在公式配置类型的处理，配置的是公式
        Map<String,AbstractGetValueHandle<?>> expandMap = tplEntryCompiler.getExpandMap();
        for(AbstractGetValueHandle<?> expandHandle : expandMap.values()){
            // Among entry expand handles only formula handles are matched.
            if(expandHandle instanceof FormulaGetHandle){
            ((FormulaGetHandle)expandHandle).matchFunction(fldProperties,sourceRow);
            }
        }
        
        // From here the handles belong to the task-wide template and source bill compilers rather
        // than this entry: template filter, union key, voucher type, reference, voucher date,
        // business date, creator and head expand fields.
        taskResult.getTplCompiler().getCheckVchTemplateFilterHandle().matchFunction(fldProperties,sourceRow);
        taskResult.getSourceBillCompiler().getUnionKeyGetHandle().matchBatchFunction(fldProperties,sourceRow);
        VchTypeGetHandle vchTypeGetHandle = taskResult.getTplCompiler().getVchTypeGetHandle();
        List<IGetValueMode<Boolean>> vchTypeModes = vchTypeGetHandle.getConditionModes();
        for(IGetValueMode<Boolean> gm : vchTypeModes){
            if(gm instanceof ConditionMode){
                ((FormulaMode)gm).matchBatchFunction(fldProperties,sourceRow);
            }
        }
        taskResult.getTplCompiler().getReferenceGetHandle().matchBatchFunction(fldProperties,sourceRow);
        VchExpireDateGetHandle vchDateGetHandle = taskResult.getTplCompiler().getVchDateGetHandle();
        List<IGetValueMode<Boolean>> vchDateModes = vchDateGetHandle.getConditionModes();
        for(IGetValueMode<Boolean> gm : vchDateModes) {
            if (gm instanceof ConditionMode) {
                ((FormulaMode) gm).matchBatchFunction(fldProperties, sourceRow);
            }
        }
        VchExpireDateGetHandle bizDateGetHandle = taskResult.getTplCompiler().getBizDateGetHandle();
        List<IGetValueMode<Boolean>> bizDateModes = bizDateGetHandle.getConditionModes();
        for(IGetValueMode<Boolean> gm : bizDateModes) {
            if (gm instanceof ConditionMode) {
                ((FormulaMode) gm).matchBatchFunction(fldProperties, sourceRow);
            }
        }

        FormulaMode<Long> createorMode = taskResult.getTplCompiler().getVchCreatorGetHandle().getFormulaMode();
        // The creator mode may be absent, in which case it is skipped.
        if(createorMode != null) {
            createorMode.matchBatchFunction(fldProperties, sourceRow);
        }
        Map<String,AbstractGetValueHandle<?>> HeadexpandMap = taskResult.getTplCompiler().getExpandMap();
        // As with the entry expand fields, only formula handles of the head expand map are
        // matched.
        for(AbstractGetValueHandle<?> expandHandle : HeadexpandMap.values()){
            if(expandHandle instanceof FormulaGetHandle){
                ((FormulaGetHandle)expandHandle).matchFunction(fldProperties,sourceRow);
            }
        }
    }

	
 
}
