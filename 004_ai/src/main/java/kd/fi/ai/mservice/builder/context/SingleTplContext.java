package kd.fi.ai.mservice.builder.context;

import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleTplContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.plugin.BuildVchPlugProxy;

/**
 * 单个模板执行上下文
 */
public class SingleTplContext implements ISingleTplContext {
    private IBuildVchContext buildVchContext; //生成凭证上下文
    private AcctBookInfo book; //账簿
    private SourceBillInfo sourceBill; // 源单
    private VCHTemplate vchTemplate; //模板类

    /**
     * Marked transient, so it is left out of Java serialization and comes back null after
     * deserialization.
     */
    private transient BuildVchPlugProxy plugProxy; //插件代理

    /**
     * 获取生成凭证上下文
     * @return IBuildVchContext 生成凭证上下文
     */
    @Override
    public IBuildVchContext getBuildVchContext() {
        return this.buildVchContext;
    }

    /**
     * 设置生成凭证上下文
     * @param buildVchContext 生成凭证上下文
     */
    public void setBuildVchContext(IBuildVchContext buildVchContext) {
        this.buildVchContext = buildVchContext;
    }

    /**
     * 获取账簿信息
     * @return AcctBookInfo 账簿信息
     */
    @Override
    public AcctBookInfo getBook() {
        return this.book;
    }

    /**
     * 设置账簿信息
     * @param book 账簿信息
     */
    public void setBook(AcctBookInfo book) {
        this.book = book;
    }

    /**
     * 获取源单信息
     * @return SourceBillInfo 源单信息
     */
    @Override
    public SourceBillInfo getSourceBill() {
        return this.sourceBill;
    }

    /**
     * 设置源单信息
     * @param sourceBill 源单信息
     */
    public void setSourceBill(SourceBillInfo sourceBill) {
        this.sourceBill = sourceBill;
    }

    /**
     * 获取模板对象
     * @return VCHTemplate 凭证模板
     */
    @Override
    public VCHTemplate getVchTemplate() {
        return this.vchTemplate;
    }

    /**
     * 设置模板对象
     * @param vchTemplate 凭证模板
     */
    public void setVchTemplate(VCHTemplate vchTemplate) {
        this.vchTemplate = vchTemplate;
    }

    /**
     * 获取插件代理
     * @return BuildVchPlugProxy 插件代理
     */
    @Override
    public BuildVchPlugProxy getPlugProxy() {
        return this.plugProxy;
    }

    /**
     * 设置插件代理
     * @param plugProxy 插件代理
     */
    @Override
    public void setPlugProxy(BuildVchPlugProxy plugProxy) {
        this.plugProxy = plugProxy;
    }
}
