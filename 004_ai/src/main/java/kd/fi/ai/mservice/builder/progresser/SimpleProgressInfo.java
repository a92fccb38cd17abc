/*
 * Pairs the number of tasks with the number completed, stored in the cache per transaction so any
 * worker can tell when all tasks are done.
 */
package kd.fi.ai.mservice.builder.progresser;

import java.io.Serializable;

/**
 * @Description 凭证生成的简要信息
 */
public class SimpleProgressInfo implements Serializable {

    private static final long serialVersionUID = 2810222073105332726L;

    /**
     * Starts at 1, so a fresh record with 0 completed does not already count as done.
     */
    private int allTask = 1;

    private int completeTask = 0;

    public int getAllTask() {
        return allTask;
    }

    public void setAllTask(int allTask) {
        this.allTask = allTask;
    }

    public int getCompleteTask() {
        return completeTask;
    }

    public void setCompleteTask(int completeTask) {
        this.completeTask = completeTask;
    }
}
