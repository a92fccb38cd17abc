/*
 * Holds the bills of one entity chosen for voucher building under a book. It also carries the
 * union type and unique fields for merging entries, control flags, an optional merge code and an
 * ordered queue of template ids. Instances sit in SelectedAcctBook's selectedSourceBills list.
 */
package kd.fi.ai.mservice.builder;

import java.io.Serializable;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import kd.fi.ai.builder.GLVoucherUnionType;

/**
 * 已经过滤了账簿业务范围的单据
 *
 */
public class SelectedSourceBill implements Serializable{

    private static final long serialVersionUID = -7777345582011378261L;

    /**
     * Null until set; the boolean flags default to false and mergeCode to null.
     */
    private String entityNumber;

    /**
     * 单据id集合
     */
    private Set<Object> billIds = new HashSet<>();

    /**
     * 合并方式
     */
    private GLVoucherUnionType unionType;

    /**
     * 分录唯一标识
     */
    private String unionFields;

    // 为true时忽略单据网控
    private boolean ignoreBillNetControl = false;

    /**
     * 同时生成多种分录
     */
    private boolean multiDap = false;

    /**
     * 忽略模板唯一性
     */
    private boolean ignoreTemplateUnique = false;

    /**
     * 强制按mergecode 合并凭证
     */
    private String mergeCode;

    /**
     * Deque keeps insertion order and LinkedList accepts null elements; it starts empty, and the
     * setter may replace it.
     */
    private Deque<Long> templateIds = new LinkedList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Returns the stored HashSet, so adding an id that is already present changes nothing: adding
     * 5L twice yields one element. Because the elements are Object, 5L and Integer 5 count as
     * different ids.
     */
    public Set<Object> getBillIds() {
        return billIds;
    }

    public void setBillIds(Set<Object> billIds) {
        this.billIds = billIds;
    }

    public GLVoucherUnionType getUnionType() {
        return unionType;
    }

    public void setUnionType(GLVoucherUnionType unionType) {
        this.unionType = unionType;
    }

    public String getUnionFields() {
        return unionFields;
    }

    public void setUnionFields(String unionFields) {
        this.unionFields = unionFields;
    }

    public boolean isIgnoreBillNetControl() {
        return ignoreBillNetControl;
    }

    public void setIgnoreBillNetControl(boolean ignoreBillNetControl) {
        this.ignoreBillNetControl = ignoreBillNetControl;
    }

    /**
     * Callers get the live deque and can push or poll template ids on it directly.
     */
    public Deque<Long> getTemplateIds() {
        return templateIds;
    }

    public void setTemplateIds(Deque<Long> templateIds) {
        this.templateIds = templateIds;
    }

    public boolean isMultiDap() {
        return multiDap;
    }

    public void setMultiDap(boolean multiDap) {
        this.multiDap = multiDap;
    }

    public boolean isIgnoreTemplateUnique() {
        return ignoreTemplateUnique;
    }

    public void setIgnoreTemplateUnique(boolean ignoreTemplateUnique) {
        this.ignoreTemplateUnique = ignoreTemplateUnique;
    }

    public String getMergeCode() {
        return mergeCode;
    }

    public void setMergeCode(String mergeCode) {
        this.mergeCode = mergeCode;
    }
}
