package kd.fi.ai.mservice.service.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ai.SingleSplitAcctBook;

/**
 * 排序 字段实体
 */
public class SortTemplateDy {

    /**
     *  组织ID
     */
    private Long orgId = 0L;

    /**
     *   修改时间
     */
    private String modifyTime = null;

    /**
     *   凭证模板
     */
    private DynamicObject vchtemplate = null;

    /**
     *  原始账簿
     */
    private SingleSplitAcctBook sacctbook = null;

    /**
     *  IDS
     */
    private Set<Long> ids = new HashSet<Long>(8);

    /**
     * @param orgId 组织ID
     * @param modifyTime 修改时间
     * @param vchtemplate 凭证模板
     * @param ids IDS
     * @param sacctbook  原始账簿
     */
    public SortTemplateDy(Long orgId, Date modifyTime, DynamicObject vchtemplate, Set<Long> ids, SingleSplitAcctBook sacctbook) {
        super();
        this.orgId = orgId;
        // The date is stored as a string in yyyy-MM-dd HH:mm:ss, so later order by this field is
        // chronological only because the format runs from year down to second. A null modifyTime
        // throws here.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.modifyTime = sdf.format(modifyTime);
        this.vchtemplate = vchtemplate;
        // The caller's set is stored as given, so later changes to it show up here, and the
        // default empty set is replaced.
        this.ids = ids;
        this.sacctbook = sacctbook;
    }

    /**
     * 获取 组织ID
     */
    public Long getOrgId() {
        return orgId;
    }

    /**
     * 设置 组织ID
     */
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * 获取 修改时间
     */
    public String getModifyTime() {
        return modifyTime;
    }

    /**
     * 设置 修改时间
     */
    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * 获取 凭证模板
     */
    public DynamicObject getVchtemplate() {
        return vchtemplate;
    }

    /**
     * 设置 凭证模板
     */
    public void setVchtemplate(DynamicObject vchtemplate) {
        this.vchtemplate = vchtemplate;
    }

    /**
     * 获取 IDS
     */
    public Set<Long> getIds() {
        return ids;
    }

    /**
     * 设置 IDS
     */
    public void setIds(Set<Long> ids) {
        this.ids = ids;
    }

    /**
     * 获取 原始账簿
     */
    public SingleSplitAcctBook getSacctbook() {
        return sacctbook;
    }

    /**
     * 设置 原始账簿
     */
    public void setSacctbook(SingleSplitAcctBook sacctbook) {
        this.sacctbook = sacctbook;
    }
}
