/*
 * Drives the progress bar shown while vouchers are built scheme by scheme. The building side
 * writes counters and flags into a distributed cache under keys made of the `pageId` custom
 * parameter plus the constant suffixes declared here. On each progress tick these keys are read
 * and turned into a percentage. Once the finish flag is "true", the result is returned to the
 * parent page, all keys for that page are removed and the form closes. Closing is refused while
 * the finish flag exists and is not "true".
 */
package kd.fi.ai.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.ai.cache.CacheHelper;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.DistributeCache;

public class BuildVchProgress extends AbstractFormPlugin implements ProgresssListener {
	private static final String KEY_PROGRESSBAR = "progressbarap";
	
	public static final String ERROR_MSG = "errorMsg";
	public static final String IS_FINISH = "isFinish";
	public static final String IS_SUCCESS = "isSuccess";
	public static final String PROGRESS = "progress";
	public static final String SCHEME_BUILT_COUNT = "schemeBuiltCount";
	public static final String TASK_COUNT = "taskCount";
	public static final String TASK_DONE_COUNT = "taskDoneCount";
	
	DistributeCache cache = CacheHelper
			.getDistributeCache(CacheModule.aiBuildVchWizard);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ProgressBar progressBar = this.getControl(KEY_PROGRESSBAR);
		progressBar.addProgressListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		ProgressBar bar = this.getControl(KEY_PROGRESSBAR);
		bar.start();
	}

	@Override
	public void onProgress(ProgressEvent evt) {
		String pageId = (String) this.getView().getFormShowParameter().getCustomParam("pageId");
		// `schemaCount` must be passed as an Integer custom parameter; it is the total number of
		// schemes to build.
		int count = (Integer) this.getView().getFormShowParameter().getCustomParam("schemaCount"); // 方案总数量
		boolean isFinish = Boolean.parseBoolean(cache.get(pageId + IS_FINISH));
		
		int builtCountInt = 0;// 已生成数量
		String builtCount = cache.get(pageId + SCHEME_BUILT_COUNT);
		if (null != builtCount) {
			builtCountInt = Integer.parseInt(builtCount);
		}		
		int taskCountInt = 0;// 当前方案任务数
		String taskCount = cache.get(pageId + TASK_COUNT);
		if (null != taskCount) {
			taskCountInt = Integer.parseInt(taskCount);
		}
		int taskDoneInt = 0;// 当前方案任务完成数
		String taskDone = cache.get(pageId + TASK_DONE_COUNT);
		if (null != taskDone) { 
			taskDoneInt = Integer.parseInt(taskDone);
		}
		// Each scheme gets an equal whole-number share of 100, at least 1. With 3 schemes the
		// share is 33. With 1 scheme built and the current one at 4 of 10 tasks, the ratio is
		// 0.4000, giving 13, so the progress is 33 + 13 = 46.
		int schemeProgress = 100 / count; //每个方案平均占总进度比例
		if (schemeProgress < 1) {
			schemeProgress = 1;
		}
		int currentSchemeProgressInt;//当前方案进度
		if (taskCountInt == 0 || taskDoneInt == 0) {
			currentSchemeProgressInt = 0;
		} else if (taskCountInt == taskDoneInt) {
			currentSchemeProgressInt = schemeProgress;
		} else {
			BigDecimal ratio = (new BigDecimal(taskDoneInt)).divide(new BigDecimal(taskCountInt), 4 , RoundingMode.HALF_UP);
			currentSchemeProgressInt = (new BigDecimal(schemeProgress)).multiply(ratio).intValue();
			if (currentSchemeProgressInt > schemeProgress ) {
				currentSchemeProgressInt = schemeProgress;
			}
		}
		int progressInt = builtCountInt * schemeProgress + currentSchemeProgressInt;
		// Kept below 100 until the finish flag arrives, and never below the last cached value, so
		// the bar does not move backwards between ticks.
		if (progressInt >= 100) {
			progressInt = 99;
		} 
		int progressCache = 0;//缓存中的进度
		String progress = cache.get(pageId + PROGRESS);
		if (null != progress) {
			progressCache = Integer.parseInt(progress);
		}
		if (progressInt < progressCache) {
			progressInt = progressCache;
		}
		evt.setProgress(progressInt);
		cache.put(pageId + PROGRESS, progressInt+"");
		// 凭证生成完成状态，进度条至100%,关闭页面并带回生成结果（是否成功、错误信息）
		if (isFinish) {
			evt.setProgress(100);
			Map<String, String> data = new HashMap<>();
			data.put("pageId", pageId);
			String errorMsg = cache.get(pageId + ERROR_MSG);
			if(null != errorMsg) {
				data.put("error", errorMsg);
			}
			String isSuccess = cache.get(pageId + IS_SUCCESS);
			// The success flag is passed to the parent only when it is "false"; a missing key or
			// "true" leaves it out of the returned JSON.
			if (Boolean.FALSE.toString().equals(isSuccess)) {
				data.put(IS_SUCCESS, isSuccess);	
			}
			this.getView().returnDataToParent(SerializationUtils.toJsonString(data));// 返回父页面
			// The result is returned before the keys are removed and the page closes, because the
			// error message and success flag are read from those keys.
			clearCache(pageId);
			this.getView().close();// 关闭页面
		}
	}
	
	private void clearCache(String pageId) {
		cache.remove(pageId + IS_FINISH);
		cache.remove(pageId + IS_SUCCESS);
		cache.remove(pageId + ERROR_MSG);
		cache.remove(pageId + SCHEME_BUILT_COUNT);
		cache.remove(pageId + TASK_COUNT);
		cache.remove(pageId + TASK_DONE_COUNT);
		cache.remove(pageId + PROGRESS);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String pageId = (String) this.getView().getFormShowParameter().getCustomParam("pageId");
		String isFinish =  cache.get(pageId + IS_FINISH);
		// Closing is blocked only when the finish flag is present and not "true"; if the key was
		// never written, or was already cleared, the page may close.
		if (StringUtils.isNotBlank(isFinish) && !Boolean.parseBoolean(isFinish)) {
			this.getView().showTipNotification(ResManager.loadKDString("凭证生成中，请勿关闭。", "BuildVchProgress_0", "fi-bd-formplugin"));
			e.setCancel(true);
			return;
		}
	}
}
