/*
 * Per-task state shared through the cache: the task description, whether it has finished, and the
 * items counted but not yet added to the overall progress, with the time of the last flush.
 */
package kd.fi.ai.mservice.builder.progresser;

import java.util.Date;

import kd.fi.ai.builder.SingleTaskInfo;

/**
 * @Description 任务进度信息
 */
public class TaskProgressInfo {

    private SingleTaskInfo taskInfo;

    private boolean finished;

    /**
     * Defaults to creation time; BeginTask resets it so the 2-second flush interval starts when
     * the task begins.
     */
    private Date lastUpCacheTime = new Date();

    /**
     * Items finished since the last flush; cleared whenever they are added to the progress value.
     */
    private int noUpCacheCount = 0;

    public SingleTaskInfo getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(SingleTaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public Date getLastUpCacheTime() {
        return lastUpCacheTime;
    }

    public void setLastUpCacheTime(Date lastUpCacheTime) {
        this.lastUpCacheTime = lastUpCacheTime;
    }

    public int getNoUpCacheCount() {
        return noUpCacheCount;
    }

    public void setNoUpCacheCount(int noUpCacheCount) {
        this.noUpCacheCount = noUpCacheCount;
    }
}
