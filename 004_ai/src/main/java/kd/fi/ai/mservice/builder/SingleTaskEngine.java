/*
 * Runs one voucher-generation task of a build transaction. BuildSingleTask takes the cached build
 * context and asks its progresser for the current task. It converts the task's bill ids to the
 * source entity's primary-key type and builds an ISingleTaskContext from the book, source bill,
 * template and scheme settings. It then picks an ordered list of actions by build type and page id
 * and runs them in order over one shared context and SingleTaskResult. Failures are logged and
 * rethrown as a DapException, and any shared bill locks recorded on the task context are released
 * in finally.
 */
package kd.fi.ai.mservice.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.BuildVoucherType;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SingleTaskInfo;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.exception.DapException;
import kd.fi.ai.lock.AiDistributedLockHelper;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.context.SingleTaskContext;
import kd.fi.ai.mservice.builder.helper.CacheHelper;
import kd.fi.ai.mservice.builder.helper.SourceBillHelper;
import kd.fi.ai.mservice.builder.singletaskaction.AbstractSingleTaskAction;
import kd.fi.ai.mservice.builder.singletaskaction.AddCustFieldsAction;
import kd.fi.ai.mservice.builder.singletaskaction.AddExpandFieldAction;
import kd.fi.ai.mservice.builder.singletaskaction.BuildBizVoucherAction;
import kd.fi.ai.mservice.builder.singletaskaction.BuildGLVoucherAction;
import kd.fi.ai.mservice.builder.singletaskaction.CompileTemplateAction;
import kd.fi.ai.mservice.builder.singletaskaction.CreateSetValueHelperAction;
import kd.fi.ai.mservice.builder.singletaskaction.CreateTaskPluginAction;
import kd.fi.ai.mservice.builder.singletaskaction.HandleEventBlockAction;
import kd.fi.ai.mservice.builder.singletaskaction.InitTaskVariableAction;
import kd.fi.ai.mservice.builder.singletaskaction.LoadBizVoucherByBillIdAction;
import kd.fi.ai.mservice.builder.singletaskaction.LoadBizVoucherRowsAction;
import kd.fi.ai.mservice.builder.singletaskaction.LoadSouceBillRowsAction;
import kd.fi.ai.mservice.builder.singletaskaction.MergeBookTasksLast;
import kd.fi.ai.mservice.builder.singletaskaction.MergeBookTasksResult;
import kd.fi.ai.mservice.builder.singletaskaction.PreviewVoucherAction;
import kd.fi.ai.mservice.builder.singletaskaction.ReParationDapTrackerAction;
import kd.fi.ai.mservice.builder.singletaskaction.SaveBizVoucherTaskResult;
import kd.fi.ai.mservice.builder.singletaskaction.SaveBookTasksResult;
import kd.fi.ai.mservice.builder.singletaskaction.SelectSourceEntityAction;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.FieldReplaceUtil;

/***
 * 单个单据生成的引擎
 * 所有单条单据生成凭证的动作都在这个里面
 *
 */
public class SingleTaskEngine {

    private static Log log = LogFactory.getLog(SingleTaskEngine.class);

    /***
     * 构建凭证引擎
     * 所有单个单据的构建动作都在里面
     */
    public void BuildSingleTask(String transId,String taskId,Object lock) {

        // 获取缓存的上下文
        IBuildVchContext context = CacheHelper.getContext(transId);
        // The cached context is initialized before its progresser or reporter is used.
        context.Initialize();
        ISingleTaskContext taskContext = null;
        try {
            // 从上下文中获取本次应该执行的单个任务
            context.getProgresser().BeginTask(taskId);
            SingleTaskInfo taskInfo = context.getProgresser().getCurrTaskInfo();
            if (taskInfo == null) {
                // 任务已经完成了，什么都不用干
                return;
            }
            // This must run before CreateTaskContext, which copies getSrcBillIds into the task
            // context; inizCustomKeyInfoData later parses those same ids.
            fixIdDataType(taskInfo);

            // 创建上下文
            taskContext  = CreateTaskContext(context,taskInfo);
            // The lock object handed to this call is stored on the task context so the actions can
            // reach it.
            taskContext.setLock(lock);
            // 创建上下文运行结果
            SingleTaskResult taskResult = CreateTaskResult(taskContext);

            // 向报告器报告本次任务开始
            context.getReporter().BeginTask(taskContext);

            // 创建逻辑Action 队列
            List<AbstractSingleTaskAction> actions = CreateLogicActions(taskContext,taskResult);
            // The show-info flag read here is set by setShowInfo inside CreateTaskContext.
            if (taskContext.getShowInfo()){
                log.info(ResManager.loadKDString("构建逻辑单元完毕，开始逐个执行单元。", "SingleTaskEngine_0",
                        "fi-ai-mservice",  new Object[0]));
            }
            // Order matters: every action reads and writes the same taskContext and taskResult and
            // relies on what earlier actions left there; an exception stops the remaining actions.
            for (AbstractSingleTaskAction action : actions) {
                action.Do();
            }

        } catch (Exception exp) {
            // The full stack is logged before rethrowing, because the rethrown exception's message
            // may be cut short.
            log.info("--DAP--"+ExceptionUtils.getExceptionStackTraceMessage(exp));
            // A DapException passes through unchanged, keeping its own message and stack.
            if ((exp instanceof DapException)){
                throw exp;
            }
            // 控制异常信息长度
            String message = exp.getMessage() != null && exp.getMessage().length() > 50
                ? StringUtils.substring(exp.getMessage(), 0, 50) : exp.getMessage();
            // The new exception receives exp's cause, not exp itself, so the full stack text of
            // exp is attached separately on the next line.
            DapException dexp = new DapException(message,exp.getCause());
            dexp.setExceptionstack(ExceptionUtils.getExceptionStackTraceMessage(exp));
            throw dexp;
        } finally {
            // This runs after success, after the early return and after an exception;
            // getReBillLock is non-null only when something during the run stored locks on the
            // context.
            if (taskContext != null && taskContext.getReBillLock() != null) {
                // 释放共享锁
                AiDistributedLockHelper.batchReleaseIShareLock(taskContext.getReBillLock());
            }
        }

    }

    /***
     * 创建任务上下文
     */
    private ISingleTaskContext CreateTaskContext(IBuildVchContext context,SingleTaskInfo taskInfo) {
        ISingleTaskContext taskContext = new SingleTaskContext();

        taskContext.setTaskId(taskInfo.getTaskId());
        taskContext.setBuildVchContext(context);

        // The book is found by the task's book id, and the source bill by the task's entity number
        // within that book.
        AcctBookInfo bookInfo = context.getBooks().get(taskInfo.getBookId());
        // 将任务相关根据账簿信息准备好
        SourceBillInfo sourceBill = bookInfo.getSourceBills().get(taskInfo.getEntityNumber());
        MainEntityType srcEntityType = SourceBillHelper.getMainEntityType(taskInfo.getEntityNumber());
        
        VCHTemplate template = null;
        
        // A template is looked up only when the task carries a non-blank template id; otherwise
        // template stays null and every template-specific step below is skipped.
        if(!StringUtils.isBlank(taskInfo.getTemplateId())) {
        	template = sourceBill.getVchTemplates().get(taskInfo.getTemplateId());
        }
        taskContext.setBookInfo(bookInfo);
        taskContext.setSourceBill(sourceBill);

        // A non-zero event class id on the template makes the entity type come from the event
        // metadata instead of the bill's own main entity type; 0 means the template has no event
        // class.
        if (template != null && template.getEventClassId() != 0){
            taskContext.setSrcEntityType(AiEventMetaUtil.getEntityType(template.getEventClassId()));
        }else{
            taskContext.setSrcEntityType(srcEntityType);
        }

        taskContext.setTemplate(template);
        // These collections are appended to, not replaced, filling the fresh context's lists from
        // the task info.
        taskContext.getSrcBillIds().addAll(taskInfo.getSrcBillIds());
        taskContext.getHistBizVchIds().addAll(taskInfo.getHistBizVoucherIds());
        taskContext.setGroupEntryName(taskInfo.getGroupEntryName());
        taskContext.setAttachs(taskInfo.getAttachs());
        taskContext.getEntryIds().addAll(taskInfo.getEntryIds());
        taskContext.setShowInfo(bookInfo.getAcctOrgId(),0L);

        // The cast requires the cached context to be a BuildVchContext; the operation, build type,
        // re-operation, memory-merge and custom-key settings below all come from its scheme.
        BuildVchContext bc = (BuildVchContext)context;

        taskContext.setOpr(bc.getScheme().getOpr());
        taskContext.setBuildType(bc.getScheme().getBuildType());
        taskContext.setReOper(bc.getScheme().getReoper());
        
        taskContext.setGenVoucherMemoryMergeTask(bc.getScheme().getGvMemory());

        // Enable flags are resolved per task, the last two for the book's accounting org.
        taskContext.setEnableBizVoucher();
        taskContext.setEnableBizVoucherByOrg(bookInfo.getAcctOrgId());
        taskContext.setVoucherByAcct(bookInfo.getAcctOrgId());

        String templateEntityNumber = "";
        if(template != null) {
        	// Only the template record's fsourcebill.id field is loaded, giving the source bill
        	// the template was defined on.
        	DynamicObject dyn = BusinessDataServiceHelper.loadSingle(template.getId(), "ai_vchtemplate", "fsourcebill.id");
        	templateEntityNumber = dyn.getString("fsourcebill.id");

            // 以机制单据头为基准，设置模板机制单据
            template.setSourceBill(taskInfo.getEntityNumber());
        }
        
        if(taskInfo.getEntityNumber() != templateEntityNumber) {
        	// The task context receives the template's entity name plus a field map that
        	// FieldReplaceUtil builds between the template's entity and the task's entity.
        	taskContext.setTemplateEntityName(templateEntityNumber);
        	Map<String, String> commonAndSourceFieldcol = FieldReplaceUtil.getCommonAndSourceFieldcol(templateEntityNumber,taskInfo.getEntityNumber());
        	taskContext.setCommonAndSourceFieldcol(commonAndSourceFieldcol);
        }

        // The scheme's map goes from entity number to lists named "bill", "voucher" and
        // "customuniquekey".
        inizCustomKeyInfoData(taskContext,bc.getScheme().getBilltypeAndCustomkey());


        return taskContext;
    }

    /**
     * 初始化自定义凭证关键字相关信息
     * @param taskContext
     */
    private void inizCustomKeyInfoData(ISingleTaskContext taskContext,Map<String, Map<String, List<String>>> billtypeAndCustomkey){

        // With an empty map, setCustomKey is never called for this task.
        if (billtypeAndCustomkey.isEmpty()){
            return;
        }

        String entityNumber = taskContext.getSourceBill().getEntityNumber();
        // A null ifo means this entity has no custom keys; ids then stays empty and neither branch
        // below runs, so an empty map is stored.
        Map<String, List<String>> ifo = billtypeAndCustomkey.get(entityNumber);
        // When this entity has custom keys, each bill id must parse as a long; a non-numeric id
        // throws NumberFormatException here.
        List<Long> ids = ifo == null ? new ArrayList<>() : taskContext.getSrcBillIds().stream().map(v->Long.parseLong(v.toString())).collect(Collectors.toList());
        // Keys have the form entityNumber + "-" + bill id.
        Map<String,Map<String, Object>> result = new HashMap<>(ids.size());
        // The "bill" branch takes precedence: when bill fields are configured, their values are
        // queried from the source bill; the "voucher"-only branch runs only when "bill" is missing
        // or empty.
        if (ifo!=null && ifo.get("bill")!=null && !ifo.get("bill").isEmpty() && !ids.isEmpty()){
            List<String> params = ifo.get("bill");
            List<String> voucherparams = ifo.get("voucher");
            List<String> customuniquekey = ifo.get("customuniquekey");
            // id is added to the selected fields so each returned row can be keyed by its bill id.
            if (!params.contains("id")){
                params.add("id");
            }
            String join = String.join(",", params);
            // A single query fetches the listed fields for every bill id in the task.
            DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.fi.ai.mservice.builder.SingleTaskEngine", entityNumber, join, new QFilter("id", "in", ids).toArray(), null);
            try{
                Iterator<Row> iterator = queryDataSet.iterator();
                while (iterator.hasNext()){
                    Row row = iterator.next();
                    Object id = row.get("id");
                    Map<String,Object> ps = new HashMap<>(params.size());
                    for (String param:params){
                        ps.put(param,row.get(param));
                    }
                    ps.put("voucher",voucherparams);
                    ps.put("customuniquekey",customuniquekey);
                    // Example: for entity E and bill id 100 the key is "E-100", and the value
                    // holds each queried field plus the "voucher" and "customuniquekey" lists.
                    result.put(entityNumber+"-"+id,ps);
                }
            }finally {
                // The DataSet is closed in finally so it is released even if reading a row fails.
                queryDataSet.close();
            }
        }else if (ifo!=null && ifo.get("voucher")!=null && !ifo.get("voucher").isEmpty() && !ids.isEmpty()){
            List<String> voucherparams = ifo.get("voucher");
            List<String> customuniquekey = ifo.get("customuniquekey");
            for (Long id:ids){
                Map<String,Object> ps = new HashMap<>(8);
                ps.put("voucher",voucherparams);
                ps.put("customuniquekey",customuniquekey);
                result.put(entityNumber+"-"+id,ps);
            }
        }
        // The stored map may be empty, for example when the bill query returns no rows.
        taskContext.setCustomKey(result);
    }




    /***
     * 创建任务结果
     */
    private SingleTaskResult CreateTaskResult(ISingleTaskContext taskContext){
        // A fresh, empty result is shared by every action in the list; taskContext is not used
        // here.
        return new SingleTaskResult();
    }



    /***
     * 创建逻辑单元集合
     * @param taskContext
     */
    private List<AbstractSingleTaskAction> CreateLogicActions(ISingleTaskContext taskContext,SingleTaskResult taskResult){

        BuildVchContext context = (BuildVchContext) taskContext.getBuildVchContext();
        String pageId = context.getScheme().getPageId();
        // Thirteen is only an initial capacity; branch "B" adds fourteen actions.
        List<AbstractSingleTaskAction> actions = new ArrayList<>(13);

        String tag = "";
        // Branches are checked in this order: GL-only, biz-only, a non-blank page id, and the
        // default; the tag logged at the end names the chosen branch.
        if (taskContext.getBookInfo().getBuildVoucherType() == BuildVoucherType.OnlyGLVoucher){
            // 纯总账,不产生业务凭证
            tag="G";
            // The GL-only list loads historical business voucher rows instead of loading by bill
            // id, skips the expand and custom field steps, and builds GL vouchers.
            actions.add(new InitTaskVariableAction(taskContext,taskResult));
            actions.add(new CreateTaskPluginAction(taskContext,taskResult));
            actions.add(new LoadBizVoucherRowsAction(taskContext,taskResult)); // 查询历史业务凭证
            actions.add(new CompileTemplateAction(taskContext,taskResult)); // 编译凭证模板
            actions.add(new SelectSourceEntityAction(taskContext,taskResult)); // 根据共单据类型和凭证生成规则确定单据源单单据
            actions.add(new LoadSouceBillRowsAction(taskContext,taskResult)); // 加载源单
            actions.add(new BuildGLVoucherAction(taskContext,taskResult)); // 用模板将源单转换为明细总账凭证
            actions.add(new MergeBookTasksResult(taskContext,taskResult)); // 单据内部合并明细凭证(不按照账簿合并)
            actions.add(new ReParationDapTrackerAction(taskContext,taskResult)); // 准备dag
            actions.add(new SaveBookTasksResult(taskContext,taskResult));  // 保存逻辑结果
        } else if (taskContext.getBookInfo().getBuildVoucherType() == BuildVoucherType.OnlyBizVoucher){
            // 只要业务凭证,不要总账凭证
            tag="O";
            // The biz-only list has no MergeBookTasksResult and ends by saving the business
            // voucher result.
            actions.add(new InitTaskVariableAction(taskContext,taskResult));                                                               
            actions.add(new CreateTaskPluginAction(taskContext,taskResult));
            actions.add(new LoadBizVoucherByBillIdAction(taskContext,taskResult));           //查询源单单据id记录已生成的业务凭证数据
            actions.add(new AddExpandFieldAction(taskContext,taskResult));                   //获取单据上可扩展字段的字段名及值
            actions.add(new AddCustFieldsAction(taskContext,taskResult));                    //获取其他自定义字段的字段名及值
            actions.add(new CompileTemplateAction(taskContext,taskResult));                  //配置凭证
            actions.add(new SelectSourceEntityAction(taskContext,taskResult));               //选择源单
            actions.add(new LoadSouceBillRowsAction(taskContext,taskResult));                //加载源数据
            actions.add(new CreateSetValueHelperAction(taskContext,taskResult));
            actions.add(new BuildBizVoucherAction(taskContext,taskResult));                  // 用模板将源单转换为业务事件
            actions.add(new MergeBookTasksLast(taskContext,taskResult));                     // 根据编号判断是否重新合单据
            actions.add(new SaveBizVoucherTaskResult(taskContext,taskResult));               // 保存生成的业务凭证数据
        } else if (StringUtils.isNotBlank(pageId)){
            // A non-blank page id selects the preview list, which ends in PreviewVoucherAction
            // instead of a save action.
            tag ="P";
            actions.add(new InitTaskVariableAction(taskContext,taskResult));
            actions.add(new CreateTaskPluginAction(taskContext,taskResult));
            actions.add(new LoadBizVoucherByBillIdAction(taskContext,taskResult));           //查询源单单据id记录已生成的业务凭证数据
            actions.add(new AddExpandFieldAction(taskContext,taskResult));                   //获取单据上可扩展字段的字段名及值
            actions.add(new AddCustFieldsAction(taskContext,taskResult));                    //获取其他自定义字段的字段名及值
            actions.add(new CompileTemplateAction(taskContext,taskResult));                  //配置凭证
            actions.add(new SelectSourceEntityAction(taskContext,taskResult));               //选择源单
            actions.add(new LoadSouceBillRowsAction(taskContext,taskResult));                //加载源数据
            actions.add(new CreateSetValueHelperAction(taskContext,taskResult));
            actions.add(new BuildBizVoucherAction(taskContext,taskResult));                  // 用模板将源单转换为业务事件
            actions.add(new MergeBookTasksResult(taskContext,taskResult));                   // 根据摘要-科目-辅助项等合并明细行
            actions.add(new PreviewVoucherAction(taskContext,taskResult));                   //确认-保存操作处理明细行数据-生成凭证
        }else {
            // The default list runs both merge steps, saves the result, and then handles
            // entry-level event blocking last.
            tag ="B";
            actions.add(new InitTaskVariableAction(taskContext,taskResult)); // 初始化上下文相关
            actions.add(new CreateTaskPluginAction(taskContext,taskResult));
            actions.add(new LoadBizVoucherByBillIdAction(taskContext,taskResult)); // 查询源单单据id记录已生成的业务凭证数据
            actions.add(new AddExpandFieldAction(taskContext,taskResult)); // 获取单据上可扩展字段的字段名及值
            actions.add(new AddCustFieldsAction(taskContext,taskResult)); // 获取数据库中的基础字段及值
            actions.add(new CompileTemplateAction(taskContext,taskResult));	// 配置凭证
            actions.add(new SelectSourceEntityAction(taskContext,taskResult)); // 选择源单
            actions.add(new LoadSouceBillRowsAction(taskContext,taskResult)); // 加载源数据
            actions.add(new CreateSetValueHelperAction(taskContext,taskResult));
            actions.add(new BuildBizVoucherAction(taskContext,taskResult)); //　用模板将源单转换为业务事件
            actions.add(new MergeBookTasksResult(taskContext,taskResult)); // 根据摘要-科目-辅助项等合并业务事件
            actions.add(new MergeBookTasksLast(taskContext,taskResult)); // 根据编号判断是否重新合单据
            actions.add(new SaveBookTasksResult(taskContext,taskResult)); // 保存生成的业务凭证数据
            actions.add(new HandleEventBlockAction(taskContext,taskResult)); // 处理分录级的事件拦截
        }

        log.info("--DAP--actions:"+tag);

        return actions;
    }
    
    private void fixIdDataType(SingleTaskInfo taskInfo) {
    	// The ids are copied first because the list is cleared and refilled below.
    	List<Object> oldIds = new ArrayList<Object>();
        oldIds.addAll(taskInfo.getSrcBillIds());
        
    	String entityId = taskInfo.getEntityNumber();
    	MainEntityType mainEntityType = SourceBillHelper.getMainEntityType(entityId);
    	IDataEntityProperty pkProperty = mainEntityType.getPrimaryKey();
    	// Example: with a varchar key, the Long 123 becomes "123"; with a long key, the string
    	// "456" becomes 456L, and a non-numeric id throws NumberFormatException; any other key
    	// type leaves the list unchanged.
    	if(pkProperty instanceof VarcharProp) {
    		taskInfo.getSrcBillIds().clear();
        	oldIds.forEach( id ->{
        		taskInfo.getSrcBillIds().add(id.toString());
        	});
    	} else if(pkProperty instanceof LongProp) {
    		taskInfo.getSrcBillIds().clear();
        	oldIds.forEach( id ->{
        		taskInfo.getSrcBillIds().add(Long.valueOf(id.toString()));
        	});
    	}
    }
}
