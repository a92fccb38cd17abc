/*
 * Drives the progress dialog of batch voucher generation. The page first gets a progress tag, a
 * generated id plus "-dap-" plus the page id or a random UUID. Each progress callback reads a JSON
 * map stored in a distributed cache under that tag. When no entry exists yet, start() writes an
 * initial entry and launches a background task with ids, entity id, operation key and option from
 * the show parameters. Later callbacks show the percent and message. At 100 or more the result
 * goes back to the parent and the dialog closes, and closing writes a cancel flag to the "ai" app
 * cache.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 生成凭证批量操作弹出界面
 * 
 */
public class GenVoucherTip extends AbstractFormPlugin implements ProgresssListener {
	/**
	 * Key prefix inside the cached progress map; the percent, "_info" message and "_error" text
	 * use it.
	 */
	private static final String currTaskKey = "currProgress";
	private static final String TASKID = "taskid";
	private static final String KEY_PROGRESSBAR = "progressbarap";
	public static final String CACHEKEY_PROGRESS = "progress";

	public static final String CACHEKEY_STARTPROPGRESS = "startprogress";
	public static final String PROGRESS_TAG = "progress_tag_cache";
    public static final String ErrorMsg = "errormsg";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ProgressBar progressBar = (ProgressBar) this.getView().getControl(KEY_PROGRESSBAR);
		progressBar.addProgressListener(this);
	}

	@Override
	public void initialize() {

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String progress_tag = this.getPageCache().get(PROGRESS_TAG);
		// The tag is generated only once per page, so every later callback reads the same cache
		// entry.
		if (progress_tag == null) {
			Object pageid = this.getView().getFormShowParameter().getCustomParam("pageid");
			// If the caller passes no "pageid", a random UUID stands in for it in the tag.
			String newPageId = pageid != null ? pageid.toString() : UUID.randomUUID().toString();
			String curr_task_tag = DBServiceHelper.genStringId() + "-dap-" + newPageId;
			this.getPageCache().put(PROGRESS_TAG, curr_task_tag);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		ProgressBar bar = (ProgressBar) this.getView().getControl(KEY_PROGRESSBAR);
		// 表单初始化时先开启进度提示
		bar.start();

	}

	@Override
	public void onProgress(ProgressEvent event) {
		// 获取缓存中的进度
		String progress_tag = this.getPageCache().get(PROGRESS_TAG);
		DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
		String currProgress = distributeCache.get(progress_tag);
		// An empty entry means no task has run for this tag yet; start() writes the entry before
		// launching, so the next callback finds it and starts no second task.
		if (currProgress == null) {
			event.setProgress(0);
			this.start();
			this.setProgressTip(ResManager.loadKDString("正在开始处理分批...","GenVoucherTip_0", "fi-ai-formplugin"));
			return;
		}

		Map<String, Object> cacheDataMap = new HashMap<String, Object>(8);
		cacheDataMap = SerializationUtils.fromJsonString(currProgress, Map.class);
		int currprogress = 0;
		String message = "";
		Object progress = cacheDataMap.get(currTaskKey);
		Object info = cacheDataMap.get(currTaskKey + "_info"), error = cacheDataMap.get(currTaskKey + "_error");
		if (progress != null)
			currprogress = (int) progress;
		if (info != null)
			message = (String) info;
		// Only keys present in the cache map go into the returned data, each as a string, plus the
		// caller's page id.
		if (currprogress >= 100) {
			Object operationResult = cacheDataMap.get("OperationResult");
			Object billidstr = cacheDataMap.get("billids");
			Map<String, String> data = new HashMap<String, String>();
			data.put("pageid", this.getView().getFormShowParameter().getCustomParam("pageid"));
			if (operationResult != null)
				data.put("OperationResult", operationResult.toString());
			if (billidstr != null)
				data.put("billids", billidstr.toString());
			if(error != null)
			    data.put("error", error.toString());
			this.getView().returnDataToParent(SerializationUtils.toJsonString(data));
			this.getView().close();
		}
		
		// An error text replaces the info message shown on the label.
		if(error != null) {
		    message = (String)error;
		    progress = 100;
		}
		
		event.setProgress(currprogress);
		this.setProgressTip(message);
	}

	private void setProgressTip(String tip) {
		Label lblTip = (Label) this.getControl("labelap");
		lblTip.setText(tip);
	}
	
	private void start() {
		DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
		Map<String, Object> result = new HashMap<String,  Object>(8);
		// Marks the run as started and sets percent 0 with an initial message.
		result.put(CACHEKEY_STARTPROPGRESS, "true");
        result.put(currTaskKey, 0);
        result.put(currTaskKey + "_info",ResManager.loadKDString("开始执行生成凭证，正在调用生成凭证操作，正在校验待生成凭证数据...","GenVoucherTip_1", "fi-ai-formplugin"));
        String progress_tag = this.getPageCache().get(PROGRESS_TAG); 
        distributeCache.put(progress_tag, SerializationUtils.toJsonString(result));
		ProgressBar progressBar = (ProgressBar)this.getView().getControl(KEY_PROGRESSBAR);
		progressBar.setPercent(0);
		String idstr = (String)this.getView().getFormShowParameter().getCustomParam("ids");
		// The "ids" parameter is a JSON array of bill ids, read as a set.
		Set<Object> idSet = SerializationUtils.fromJsonString(idstr, Set.class);
		String entityid = (String)this.getView().getFormShowParameter().getCustomParam("entityid");
		String opKey = (String)this.getView().getFormShowParameter().getCustomParam("operateKey");
		String optionStr = (String)this.getView().getFormShowParameter().getCustomParam("option");
		// The task receives the current request context, page id and progress tag, so it can
		// report under the same cache key this page reads.
		MyTask myTask = new MyTask(RequestContext.get(), this.getView().getPageId(), idSet, entityid, progress_tag, opKey, optionStr);
		// The task is submitted once to the "GenVoucherTip" pool, and this call returns without
		// waiting.
		ThreadPools.executeOnce("GenVoucherTip", myTask);
	}

	private String getTaskId() {
		return this.getPageCache().get(TASKID);
	}

	private void stop() {
		// 给缓存中放入一个停止标志
		AppCache.get("ai").put("Execute" + getTaskId(), "cancel");
	}
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// 标记当前进程停止
		this.stop();
	}

}
