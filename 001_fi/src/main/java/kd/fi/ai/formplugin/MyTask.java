/*
 * Runs an operation on a set of bills from a worker thread under the caller's request context. The
 * constructor only stores its inputs. run installs the captured context on the thread, and doTask
 * then picks the operation key and builds an OperateOption from a JSON map of variables plus
 * "GenerateProcessKey" set to the task id. Last, it executes the operation on all ids in idSet for
 * the given entity.
 */
package kd.fi.ai.formplugin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class MyTask implements Runnable {
    private static Log logger = LogFactory.getLog(GenVoucherTip.class);

    private RequestContext rc;
    private Set<Object> idSet;
    private String entityid;
    private String taskid;
    private String operateKey;
    private String optionStr;

    public MyTask(RequestContext rc, String pageId, Set<Object> idSet, String entityid, String taskid, String operateKey, String optionStr) {
        this.rc = rc;
        this.idSet = idSet;
        this.entityid = entityid;
        this.taskid = taskid;
        this.operateKey = operateKey;
        this.optionStr = optionStr;
    }

    /**
     * 在发起请求的上下文中执行生成凭证操作
     */
    @Override
    public void run() {
        // Installs the captured context on this thread before any of the service calls in doTask
        // are made.
        RequestContext.set(rc);

        doTask();
    }

    private void doTask() {
        List<Map<String, Object>> opts = EntityMetadataCache.getDataEntityOperate(this.entityid);

        // When no key is given, the entity's operations are scanned for type "generatevoucher"
        // regardless of case; if several match the last one wins, and if none match the key stays
        // empty.
        String genVoucherOptName = operateKey;
        if (StringUtils.isEmpty(genVoucherOptName)) {
            for (Map<String, Object> opt : opts) {
                String optKey = (String) opt.get("type");
                if (optKey.equalsIgnoreCase("generatevoucher")) {
                    genVoucherOptName = (String) opt.get("key");
                }
            }
        }

        Map<String, String> optionMap = SerializationUtils.fromJsonString(optionStr, Map.class);
        OperateOption create = OperateOption.create();
        for (Map.Entry<String, String> entrySet : optionMap.entrySet()) {
            create.setVariableValue(entrySet.getKey(), entrySet.getValue());
        }

        // Set after the JSON options, so it overrides any "GenerateProcessKey" passed in
        // optionStr.
        create.setVariableValue("GenerateProcessKey", this.taskid);
        OperationServiceHelper.executeOperate(genVoucherOptName, this.entityid, this.idSet.toArray(), create);
    }
}
