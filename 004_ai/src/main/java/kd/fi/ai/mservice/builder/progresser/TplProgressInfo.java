/*
 * Collects, for one template of one source entity, the source bill ids, business voucher ids and
 * task ids assigned to it. Both id lists keep duplicates and each entry counts as one item, while
 * task ids form a set, so adding the same id twice keeps one.
 */
package kd.fi.ai.mservice.builder.progresser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * @Description 凭证模板进度
 */
public class TplProgressInfo {

    /**
     * 模板
     */
    private String templateId;

    /**
     * 单据id
     */
    private List<Object> billIds = new ArrayList<>();

    /**
     * 业务凭证id
     */
    private List<Long> bizVoucherIds = new ArrayList<>();

    /**
     * 任务
     */
    private HashSet<String> taskIds = new HashSet<>();

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public List<Object> getBillIds() {
        return billIds;
    }

    public void setBillIds(List<Object> billIds) {
        this.billIds = billIds;
    }

    public List<Long> getBizVoucherIds() {
        return bizVoucherIds;
    }

    public void setBizVoucherIds(List<Long> bizVoucherIds) {
        this.bizVoucherIds = bizVoucherIds;
    }

    /**
     * Returns the live set, which the progresser adds to and removes from directly.
     */
    public HashSet<String> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(HashSet<String> taskIds) {
        this.taskIds = taskIds;
    }
}
