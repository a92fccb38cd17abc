/*
 * Background data check that looks up to five times, ten seconds apart, for the ai_daptracker
 * record with primary key 100000. The first time the record is missing, it saves a failed result
 * for the "ai" application and returns false.
 */
package kd.fi.ai.formplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 检查Dap关系
 */
public class AiCheckDapRelationTask implements FIDataCheckTask {

	private static Log logger = LogFactory.getLog(AiCheckDapRelationTask.class);

	@Override
	public boolean execute() {
		try {
			// The stop flag is tested before each ten-second sleep, so a stop request ends the
			// loop within one interval.
			for (int i = 0; i < 5; i++) {
				// 停止的时候用来终止线程
				if (FIDataCheckUtil.isStop()) {
					return false;
				}
				Thread.sleep(10000);
				if (!checkDap()) {
					FIDataCheckUtil.saveResult(
							"ai", "ai", false,
							ResManager.loadKDString("检查Dap关系有问题","AiCheckDapRelationTask_1","fi-ai-formplugin", new Object[0]),
							"kd.fi.ai.formplugin.AiCheckDapRelationTask");
					return false;
				}
			}
			return true;
		} catch (InterruptedException e) {
			logger.error(e);
			return true;
		}
	}

	/**
	 * 是否存在指定主键的 ai_daptracker 记录
	 */
	private static boolean checkDap() {
		return QueryServiceHelper.exists("ai_daptracker", Long.valueOf(100000L));
	}
}
