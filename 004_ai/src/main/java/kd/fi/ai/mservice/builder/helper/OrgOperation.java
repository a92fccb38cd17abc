/*
 * Wraps one operate-key string that CacheHelper stores under a merge code's org key.
 */
package kd.fi.ai.mservice.builder.helper;

class OrgOperation {

    private String operateKey;

    public String getOperateKey() {
        return this.operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }
}
