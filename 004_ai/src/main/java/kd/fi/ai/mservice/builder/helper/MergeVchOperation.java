/*
 * Wraps a single operate-key string so CacheHelper can store it as a typed cache value.
 */
package kd.fi.ai.mservice.builder.helper;

class MergeVchOperation {

    private String operateKey;

    public String getOperateKey() {
        return this.operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }
}
