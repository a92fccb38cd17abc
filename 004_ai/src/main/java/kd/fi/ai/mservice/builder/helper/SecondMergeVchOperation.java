/*
 * Wraps the operate-key string that CacheHelper stores under a merge code's sortType key for the
 * second merge.
 */
package kd.fi.ai.mservice.builder.helper;

class SecondMergeVchOperation {

    private String operateKey;

    public String getOperateKey() {
        return this.operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }
}
