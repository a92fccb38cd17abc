package kd.fi.ai.builder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.Plugin;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapConfig;

/**
 * One source bill type of a book in a voucher build: the bills selected, the templates to apply
 * in the order they were chosen, the build plugins and the settings read for the bill type.
 */
public class SourceBillInfo implements Serializable {

    /**
     * Fixed at 1; changing it stops serialized copies from being read back.
     */
    private static final long serialVersionUID = 1L;

    private String entityNumber;

    private LocaleString billName;

    /**
     * A set, so a bill id added twice is built only once.
     */
    private Set<Object> billIds = new HashSet<>();

    /**
     * Keyed by template id; keeps the order the templates were added in.
     */
    private Map<String, VCHTemplate> vchTemplates = new LinkedHashMap<>();

    private List<Plugin> pluginDefines = new ArrayList<>();

    private Plugin vchExtPluginDefine;

    /**
     * UnKnown until the currency type is read for the bill type.
     */
    private SourceBillCyType cyType = SourceBillCyType.UnKnown;

    /**
     * The switches all default to false until the bill type's settings are read.
     */
    private boolean ignoreBillNetControl = false;

    // 是否启动核算辅助数量参与运算的功能
    private boolean hsCalculate = false;

    private boolean ignorebillstatus = false;

    private String bizAppId;

    private String bizAppName;

    /**
     * Null until set; there is no default union type.
     */
    private GLVoucherUnionType unionType;

    private String unionFields;

    private DapConfig config;

    private boolean multiDap = false;

    private boolean ignoreTemplateUnique = false;

    private String mergeCode;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public LocaleString getBillName() {
        return billName;
    }

    public void setBillName(LocaleString billName) {
        this.billName = billName;
    }

    /**
     * The set is returned as it is, so callers add bill ids to it directly.
     */
    public Set<Object> getBillIds() {
        return billIds;
    }

    /**
     * Replaces the set; ids added to the earlier set are not carried over.
     */
    public void setBillIds(Set<Object> billIds) {
        this.billIds = billIds;
    }

    /**
     * The map is returned as it is; templates are added through it, and iteration follows the
     * order they were added in.
     */
    public Map<String, VCHTemplate> getVchTemplates() {
        return vchTemplates;
    }

    /**
     * The list is returned as it is, and callers register the build plugins into it.
     */
    public List<Plugin> getPluginDefines() {
        return pluginDefines;
    }

    /**
     * The voucher plugin (IVchPlugin) that saves and numbers the general-ledger vouchers.
     */
    public Plugin getVchExtPluginDefine() {
        return vchExtPluginDefine;
    }

    public void setVchExtPluginDefine(Plugin vchExtPluginDefine) {
        this.vchExtPluginDefine = vchExtPluginDefine;
    }

    public SourceBillCyType getCyType() {
        return cyType;
    }

    public void setCyType(SourceBillCyType cyType) {
        this.cyType = cyType;
    }

    public boolean isIgnoreBillNetControl() {
        return ignoreBillNetControl;
    }

    public void setIgnoreBillNetControl(boolean ignoreBillNetControl) {
        this.ignoreBillNetControl = ignoreBillNetControl;
    }

    public boolean isHsCalculate() {
        return hsCalculate;
    }

    public void setHsCalculate(boolean hsCalculate) {
        this.hsCalculate = hsCalculate;
    }

    public boolean isIgnorebillstatus() {
        return ignorebillstatus;
    }

    public void setIgnorebillstatus(boolean ignorebillstatus) {
        this.ignorebillstatus = ignorebillstatus;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getBizAppName() {
        return bizAppName;
    }

    public void setBizAppName(String bizAppName) {
        this.bizAppName = bizAppName;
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

    public DapConfig getConfig() {
        return config;
    }

    public void setConfig(DapConfig config) {
        this.config = config;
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

    public void setMergeCode(String mergeCode) {
        this.mergeCode = mergeCode;
    }

    /**
     * Field of the bill that holds its business book, as the bill's app configures it; null when
     * there is none.
     */
    public String getBillBookField() {
        // Without an entity number there is nothing to look up, so DapCache is not asked.
        return entityNumber == null ? null : DapCache.getBillBookField(entityNumber);
    }

    /**
     * Field of the bill that holds its book type; null when there is none.
     */
    public String getBillBookTypeField() {
        // Same guard as getBillBookField.
        return entityNumber == null ? null : DapCache.getBillBookTypeField(entityNumber);
    }
}
