/*
 * Runs voucher generation for one scheme. It builds and initialises a context and parses the
 * input. For each book, source bill and template it runs an ordered chain of actions that load
 * data and split it into tasks in the context's progresser. After the context is cached and
 * initialisation ends, the tasks run on the calling thread when there is exactly one, otherwise on
 * a shared fixed thread pool awaited in submission order. Progress counters go to two distributed
 * caches, and any failure is rethrown as a DapException while the finally block clears the context
 * cache.
 */
package kd.fi.ai.mservice.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.BuildVoucherType;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.cache.CacheHelper;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.DistributeCache;
import kd.fi.ai.exception.DapException;
import kd.fi.ai.mservice.builder.buildresult.BuildVchResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTplResult;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.context.SingleTplContext;
import kd.fi.ai.mservice.builder.singletplaction.AbstractSingleTemplateAction;
import kd.fi.ai.mservice.builder.singletplaction.BeginNetControlAction;
import kd.fi.ai.mservice.builder.singletplaction.BuildFilterAction;
import kd.fi.ai.mservice.builder.singletplaction.CheckRightAction;
import kd.fi.ai.mservice.builder.singletplaction.CreatePluginAction;
import kd.fi.ai.mservice.builder.singletplaction.CreateQueryParemeterAction;
import kd.fi.ai.mservice.builder.singletplaction.InitVariableAction;
import kd.fi.ai.mservice.builder.singletplaction.LoadBizVoucherByBookAction;
import kd.fi.ai.mservice.builder.singletplaction.LoadSourceBillIdsAction;
import kd.fi.ai.mservice.builder.singletplaction.SplitTaskAction;

/**
 * <p>生成凭证引擎</p>
 *
 */
public class BuildVchEngine {
    private static Log log = LogFactory.getLog(BuildVchEngine.class);
    /**
     * Pool size is the processor count clamped to 4..8: 2 processors give 4 threads, 6 give 6, 12
     * give 8; the pool is static, so every engine instance shares it.
     */
    private static int cpu = Runtime.getRuntime().availableProcessors();
    private static ThreadPool threadPoolCash = ThreadPools.newFixedThreadPool("fi/ai/buildvoucher", cpu < 4 ? 4 : (cpu > 8 ? 8 : cpu));
    /**
     * Holds the async counters for "C" builds under keys formed from the scheme's async id plus a
     * suffix ("isFinish", "taskCount", "taskDoneCount").
     */
    DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.aiBuildVchWizard);
    /**
     * Holds a JSON-serialised progress map per single-group run, keyed by the memory object's
     * generate-voucher task process key.
     */
    kd.bos.ext.fi.ai.dap.cache.DistributeCache distributeCache = kd.bos.ext.fi.ai.dap.cache.CacheHelper.getDistributeCache(kd.bos.ext.fi.ai.dap.cache.CacheModule.GenerateVoucherTaskProcess);
    /**
     * 生成凭证引擎
     *
     * @param scheme
     * @throws Exception
     */
    public void BuildVoucher(BuildVchScheme scheme) throws Exception {
        // The context is created before the try, so a failure here is neither wrapped as a
        // DapException nor followed by the cache cleanup in the finally block.
        IBuildVchContext context = CreateContext(scheme);
        BuildVchResult buildVchResult = new BuildVchResult();
        try {

            context.getLogger().info(ResManager.loadKDString("开始生成凭证", "BuildVchEngine_0", "fi-ai-mservice"));
            context.getLogger().info(ResManager.loadKDString("开始初始化参数", "BuildVchEngine_1", "fi-ai-mservice"));
            context.getProgresser().Forward(0, ResManager.loadKDString("正在初始化参数", "BuildVchEngine_2", "fi-ai-mservice"));

            //解析输入
            context.ParseInputParameter();
            context.getLogger().info(ResManager.loadKDString("逐个账簿、源单、凭证模板，进行循环，读取符合条件，需要处理的数据", "BuildVchEngine_3", "fi-ai-mservice"));
            context.getProgresser().Forward(1, ResManager.loadKDString("正在读取符合条件的源单数据", "BuildVchEngine_4", "fi-ai-mservice"));
            // Books, then source bills, then templates are walked in map order, and each
            // template's action chain adds its tasks to the progresser; no task runs until every
            // template has been processed.
            Iterator<Map.Entry<Long, AcctBookInfo>> it = context.getBooks().entrySet().iterator();
            while (it.hasNext()) {
                AcctBookInfo book = it.next().getValue();
                Iterator<Map.Entry<String, SourceBillInfo>> itsrc = book.getSourceBills().entrySet().iterator();
                while (itsrc.hasNext()) {
                    SourceBillInfo sourceBill = itsrc.next().getValue();
                    DoEverySourceBill(context, buildVchResult, book, sourceBill);
                }
            }
            context.getProgresser().Forward(2, ResManager.loadKDString("待处理源单已经读取完毕，开始分批处理", "BuildVchEngine_5", "fi-ai-mservice"));
            // The context is cached and initialisation is ended before any task starts, because
            // tasks are started with only the transaction id and task id.
            putCache(context);
            context.getProgresser().getTaskInfos().forEach(v ->
                            log.info("---BuildVchEngine---Progresser:templateid:" + v.getTemplateId()
                            + ";  entrynumber:" + v.getEntityNumber()
                            + ";  bookid:" + v.getBookId()
                            + ";  srcbills:" + StringUtils.join(v.getSrcBillIds(),","))
            );
            context.getLogger().info(ResManager.loadKDString("开始分批执行任务", "BuildVchEngine_6", "fi-ai-mservice"));
            context.getProgresser().Forward(1, ResManager.loadKDString("正在分批启动生成凭证小任务", "BuildVchEngine_7", "fi-ai-mservice"));
            // Counters are written only for build type "C" and only when an "isFinish" marker
            // already exists for the async id; the task count is stored as a string, e.g. "3".
            boolean isAsync = "C".equals(scheme.getBuildType()) && null != cache.get(scheme.getAsyncId() + "isFinish");
            if (isAsync) {//标记异步线程开始
                cache.put(scheme.getAsyncId() + "taskCount", context.getProgresser().getTaskIds().size() + "");
            }
            //总任务数放入内存对象
            scheme.getGvMemory().setSingle_currTaskSize(context.getProgresser().getTaskIds().size());
            // Exactly one task runs inline on the caller's thread; two or more go to the pool, and
            // zero tasks also take the pool path, which then submits and waits for nothing.
            if (context.getProgresser().getTaskIds().size() == 1)
                synExecuteTasks(context, buildVchResult);
            else
                asynExecuteTasks(context, buildVchResult);

        } catch (Exception e) {
            // A DapException passes through untouched; one found as the direct cause is rebuilt
            // with its message, bill ids, book, template and stack, so the caller gets the
            // DapException rather than its wrapper.
            if (e instanceof DapException) throw e;
            if (e.getCause() instanceof DapException) {
                DapException dep = ((DapException) e.getCause());
                DapException dapException = new DapException(dep.getMassage(),dep.getBillids(),dep.getBookid(),dep.getTemplateid(),dep.getCause());
                dapException.setExceptionstack(dep.getExceptionstack());
                throw dapException;
            }
            context.getLogger().error(e);
            log.error(e);
            // The failing book or template is not known here, so the new exception carries every
            // selected bill id from every selected book, with book and template left null.
            List<Object> idscol = new ArrayList<>(16);
            for (SelectedAcctBook sab:scheme.getSelectedBooks()){
                sab.getSelectedSourceBills().stream().forEach(v->idscol.addAll(new ArrayList<>(v.getBillIds())));
            }
            DapException dapException = null;
            // Messages over 50 characters are trimmed: if the cause is an Exception, the cause's
            // message (cut to 50 if longer) and the cause's stack are used, and the new
            // exception's cause becomes the cause's own cause; e.g. an 80-character message with
            // an exception cause reports that cause's text instead.
            if (e.getMessage()!=null && e.getMessage().length()>50) {
                if (e.getCause() instanceof Exception) {
                    Exception ec = (Exception) e.getCause();
                    String message = "";
                    if (ec.getMessage() != null && ec.getMessage().length() > 50)
                        message = StringUtils.substring(ec.getMessage(),0,50);
                    else message = ec.getMessage();
                    dapException = new DapException(message, idscol.toArray(), null, null, ec.getCause());
                    dapException.setExceptionstack(ExceptionUtils.getExceptionStackTraceMessage(ec));
                }
                else {
                    String message = StringUtils.substring(e.getMessage(),0,50);
                    dapException = new DapException(message, idscol.toArray(), null, null, e.getCause());
                    dapException.setExceptionstack(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
            else {
                // Messages of 50 characters or fewer, or null, are kept whole.
                dapException = new DapException(e.getMessage(), idscol.toArray(), null, null, e.getCause());
                dapException.setExceptionstack(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            throw dapException;

        } finally {
            // Runs on success and on failure alike once the try has begun, removing the context
            // placed in the cache by putCache.
            kd.fi.ai.mservice.builder.helper.CacheHelper.ClearCache((BuildVchContext) context);
        }
    }


    /**
     * For a GL-only book only the first template in the source bill's map is used, so that map
     * must not be empty or next() throws NoSuchElementException; other build types run every
     * template.
     */
    private void DoEverySourceBill(IBuildVchContext context, BuildVchResult buildVchResult, AcctBookInfo book, SourceBillInfo sourceBill) {
        //只生成总账数据
        if (book.getBuildVoucherType() == BuildVoucherType.OnlyGLVoucher) {
            context.getLogger().info(String.format(ResManager.loadKDString("开始读取来源单据 【%s】 已经生成的业务凭证", "BuildVchEngine_8", "fi-ai-mservice"), sourceBill.getBillName().toString()));
            DoEveryTemplate(context, buildVchResult, book, sourceBill, sourceBill.getVchTemplates().values().iterator().next());
        } else {
            //同时生成业务和总账数据或只生成业务数据
            Iterator<Map.Entry<String, VCHTemplate>> tplit = sourceBill.getVchTemplates().entrySet().iterator();
            while (tplit.hasNext()) {
                VCHTemplate template = tplit.next().getValue();
                context.getLogger().info(String.format(ResManager.loadKDString("开始读取凭证模板 【%s】 符合条件的源单数据", "BuildVchEngine_9", "fi-ai-mservice"), template.getDescription().toString()));
                DoEveryTemplate(context, buildVchResult, book, sourceBill, template);
            }
        }
    }

    /**
     * The actions run strictly in list order and share one tplContext and tplResult, so later
     * actions see what earlier ones stored; tplResult points at the engine-wide buildVchResult, so
     * all templates add to the same result.
     */
    private void DoEveryTemplate(IBuildVchContext context, BuildVchResult buildVchResult, AcctBookInfo book, SourceBillInfo sourceBill, VCHTemplate template) {

        //创建用于执行具体生成动作的逻辑单元
        List<AbstractSingleTemplateAction> logicUnits = CreateLogicUnits(book);

        //创建用于在逻辑单元之间传递上下文数据的容器
        SingleTplContext tplContext = CreateTplContext(context, book, sourceBill, template);

        //创建用于存储生成结果的容器
        SingleTplResult tplResult = new SingleTplResult();
        tplResult.setBuildVchResult(buildVchResult);

        for (AbstractSingleTemplateAction logicUnit : logicUnits) {
            logicUnit.Do(tplContext, tplResult);
        }
    }

    /**
     * 单组任务完成，通知缓存
     *
     * @param gvMemory
     */
    private void updateSingleTaskCache(GenVoucherMemoryMergeTask gvMemory) {
        // Only single-group runs report here: the existing JSON map is read (or a fresh one is
        // used when the key is absent), "currProgress" and "currProgress_info" are overwritten,
        // and the map is written back. Example: 0 groups done of 3 and 2 of 5 subtasks done gives
        // group 1, subtask "2 / 5", groups "0 / 3".
        if(gvMemory.isSingleTask()) {
            //是否为单任务（即单组账簿），匹配DAP缓存key
           String  cacheData = distributeCache.get(gvMemory.getGenerateVoucherTaskProcess());
            Map<String,Object> cacheDataMap = new HashMap<>(8);
            if(cacheData != null){
                cacheDataMap = (Map<String,Object>)SerializationUtils.fromJsonString(cacheData, Map.class);
            }
            String currTaskKey = "currProgress";
            String progressinfo = String.format(ResManager.loadKDString("正在执行第  %1$s 组第  %2$s 个子任务，已完成 %3$s 组任务", "BuildVchEngine_11",
                            "fi-ai-mservice"),
                    gvMemory.getSingle_currAcctBookHasDone()+1,
                    gvMemory.getSingle_currTaskHasDone() + " / " + gvMemory.getSingle_currTaskSize(),
                    gvMemory.getSingle_currAcctBookHasDone() + " / " + gvMemory.getSingle_currAcctBookSize()
            );
            cacheDataMap.put(currTaskKey,gvMemory.getCurr_progress());
            cacheDataMap.put(currTaskKey + "_info",progressinfo);
            distributeCache.put(gvMemory.getGenerateVoucherTaskProcess(), SerializationUtils.toJsonString(cacheDataMap));
        }
    }

    /**
     * 并行运行任务
     *
     * @param context
     * @param buildVchResult
     */
    private void asynExecuteTasks(IBuildVchContext context, BuildVchResult buildVchResult) throws Exception {
        // Each task gets the transaction id, its task id, a request context created for pool
        // threads, the shared lock, and the current trace id so its logging can be tied to this
        // request.
        List<Future<Boolean>> resultList = new ArrayList<Future<Boolean>>(10);
        // One lock object is shared by every task of this build.
        Object lock = new Object();
        for (String taskId : context.getProgresser().getTaskIds()) {
            Future<Boolean> future = threadPoolCash.submit(
                    new TaskRuner(context.getTransId(), taskId, RequestContextCreator.createForThreadPool(), lock, TraceIdUtil.getCurrentTraceIdString()));
            resultList.add(future);
        }
        int taskDone = 0;
        int gv_taskDone = 0;
        BuildVchScheme scheme = ((BuildVchContext) context).getScheme();
        boolean isAsync = "C".equals(scheme.getBuildType()) && null != cache.get(scheme.getAsyncId() + "isFinish");
        // Futures are awaited in submission order, so the counters advance in that order even if
        // later tasks finish first; only a TRUE result increments "taskDoneCount", while the
        // single-group counter increments for each completed future.
        for (Future<Boolean> taskResult : resultList) {
            try {
                Boolean result = taskResult.get();
                if (isAsync && Boolean.TRUE.equals(result)) {
                    cache.put(scheme.getAsyncId() + "taskDoneCount", (++taskDone) + "");
                }
                //是否为单任务（即单组账簿），匹配DAP缓存key
                if(scheme.getGvMemory().isSingleTask()) {
                    gv_taskDone++;
                    //当前子任务完成
                    scheme.getGvMemory().currTaskToDone(gv_taskDone);
                    updateSingleTaskCache(scheme.getGvMemory());
                }
            } catch (Exception e) {
                context.getLogger().error(e);
                log.error(e);
                // get() wraps a task failure in an ExecutionException, so its cause is rewrapped
                // in a plain Exception; the first failure ends the loop, and the remaining futures
                // are neither awaited nor cancelled here.
                if (e.getCause() instanceof Exception) {
                    throw new Exception(e.getCause());
                } else {
                    throw (e);
                }
            }

        }
    }

    /**
     * 同步运行任务
     *
     * @param context
     * @param buildVchResult
     */
    private void synExecuteTasks(IBuildVchContext context, BuildVchResult buildVchResult) {
        // A lock is still created because each BuildVchServiceImpl passes it on to
        // SingleTaskEngine; tasks run one after another on this thread.
        Object lock = new Object();
        int taskDone = 0;
        int gv_taskDone = 0;
        BuildVchScheme scheme = ((BuildVchContext) context).getScheme();
        boolean isAsync = "C".equals(scheme.getBuildType()) && null != cache.get(scheme.getAsyncId() + "isFinish");
        for (String taskId : context.getProgresser().getTaskIds()) {
            BuildVchServiceImpl buildVchService = new BuildVchServiceImpl(lock);
            buildVchService.BuildSingleTask(context.getTransId(), taskId);
            if (isAsync) {
                // Unlike the pool path, every finished task increments the counter, since
                // BuildSingleTask returns no result to check.
                cache.put(scheme.getAsyncId() + "taskDoneCount", (++taskDone) + "");
            }
            //是否为单任务（即单组账簿），匹配DAP缓存key
            if(scheme.getGvMemory().isSingleTask()) {
                gv_taskDone++;
                //当前子任务完成
                scheme.getGvMemory().currTaskToDone(gv_taskDone);
                updateSingleTaskCache(scheme.getGvMemory());
            }
        }
    }

    private IBuildVchContext CreateContext(BuildVchScheme scheme) {
        BuildVchContext context = new BuildVchContext();
        context.setScheme(scheme);
        // Initialize is called only after the scheme is set.
        context.Initialize();
        return context;
    }

    private SingleTplContext CreateTplContext(IBuildVchContext context, AcctBookInfo book, SourceBillInfo sourceBill,
                                              VCHTemplate template) {
        SingleTplContext tempContext = new SingleTplContext();
        tempContext.setBuildVchContext(context);
        tempContext.setBook(book);
        tempContext.setSourceBill(sourceBill);
        tempContext.setVchTemplate(template);
        return tempContext;
    }

    /**
     * 把（输入参数，账簿，源单，凭证模板，状态信息） 放入缓存
     *
     * @param context
     */
    private void putCache(IBuildVchContext context) {
        // The context is stored in the cache first, and only then is the progresser's
        // initialisation ended.
        kd.fi.ai.mservice.builder.helper.CacheHelper.putContext((BuildVchContext) context);
        context.getProgresser().EndInitialize();
    }

    /**
     * 创建用于执行具体生成动作的逻辑单元
     *
     * @param bookInfo
     * @return
     */
    private List<AbstractSingleTemplateAction> CreateLogicUnits(AcctBookInfo bookInfo) {
        // Both chains start with plugin creation, variable setup, rights checking and net control,
        // and both end with task splitting. The GL-only chain loads existing business vouchers for
        // the book in between, while the other chain builds query parameters and a filter and
        // loads source bill ids.
        List<AbstractSingleTemplateAction> logicUnits = new ArrayList<>();
        if (bookInfo.getBuildVoucherType() == BuildVoucherType.OnlyGLVoucher) {
            logicUnits.add(new CreatePluginAction());
            logicUnits.add(new InitVariableAction());
            logicUnits.add(new CheckRightAction());
            logicUnits.add(new BeginNetControlAction());
            logicUnits.add(new LoadBizVoucherByBookAction());
            logicUnits.add(new SplitTaskAction());
        } else {
            logicUnits.add(new CreatePluginAction());
            logicUnits.add(new InitVariableAction());
            logicUnits.add(new CheckRightAction());
            logicUnits.add(new BeginNetControlAction());
            logicUnits.add(new CreateQueryParemeterAction());
            logicUnits.add(new BuildFilterAction());
            logicUnits.add(new LoadSourceBillIdsAction());
            logicUnits.add(new SplitTaskAction());
        }
        return logicUnits;
    }
}
