/*
 * Builds the query filters used to fetch source bills for one template and appends them to the
 * template result's filter list. DoAction resolves the source entity's metadata first, because the
 * id and audit builders read its primary key, operations and properties. Filters are gathered in a
 * fixed order: bill ids, audit status, accounting org, date range, then plugin filters, and each
 * is skipped when it comes back null. Several builders also extend the result's filter alias text
 * with a clause saying why a bill could be excluded, but an empty alias is left empty.
 */
package kd.fi.ai.mservice.builder.singletplaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.Period;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.builder.plugin.events.BuildBillFilterEventArgs;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.helper.SourceBillHelper;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * 构建源单取数过滤条件
 */
public class BuildFilterAction extends AbstractSingleTemplateAction {

    /**
     * This is set in DoAction before BuildFilter runs, and the id and audit builders read it.
     */
    private MainEntityType mainEntityType;

    @Override
    protected void DoAction() {
        super.DoAction();
        this.WriteInfoLog(ResManager.loadKDString("开始构建源单取数条件", "BuildFilterAction_0", "fi-ai-mservice"));
        this.mainEntityType = SourceBillHelper.getMainEntityType(this.templateContext.getSourceBill().getEntityNumber());
        List<QFilter> qFilters = this.BuildFilter();
        // The new filters are appended rather than replacing the list, so filters already on the
        // result remain.
        this.templateResult.getQFilters().addAll(qFilters);
    }

    /**
     * 构建默认的筛选条件
     */
    private List<QFilter> BuildFilter() {
        List<QFilter> qFilters = new ArrayList<>();
        
        QFilter idsFilter = this.BuildIdsFilter(this.templateContext.getSourceBill().getBillIds());
        if (idsFilter != null) {
            qFilters.add(idsFilter);
        }

        BuildVchContext bc = (BuildVchContext) this.context;


        // The audit filter is skipped entirely when the source bill ignores bill status, and is
        // also dropped when the scheme names a page.
        if (!this.templateContext.getSourceBill().isIgnorebillstatus()) {
            QFilter auditFilter = this.BuildAuditFilter();
            if (auditFilter != null && StringUtils.isBlank(bc.getScheme().getPageId())) {
                qFilters.add(auditFilter);
            }
        }

        QFilter acctOrgFilter = this.BuildAcctOrgFilter();
        if (acctOrgFilter != null) {
            qFilters.add(acctOrgFilter);
        }



        QFilter dateFilter = this.BuildDateFilter();
        if (dateFilter != null) {
            qFilters.add(dateFilter);
        }


        // Plugin filters, including the fixed one for fa_card_fin, come last and are added even
        // when the list is empty.
        List<QFilter> paramQf = this.GetPlugFilters();
        qFilters.addAll(paramQf);

        return qFilters;
    }


    /**
     * 构造ID过滤条件
     */
    private QFilter BuildIdsFilter(Set<Object> billIds) {
        // Returns null for a null or empty id set, so no id restriction is applied.
        if (billIds != null && billIds.size() != 0) {

            BuildVchContext b = (BuildVchContext)this.context;
            Map<Object, Object> sourceAndTmp = b.getScheme().getSourceAndTmp();

            List<Object> list = new ArrayList<>();

            // Collects the bill ids whose mapped template id, compared as a string, equals this
            // template's id. For example, the map {101→7, 102→8} with template id 7 gives [101].
            for(Map.Entry<Object, Object> entry : sourceAndTmp.entrySet()) {
                if(templateContext.getVchTemplate().getId().equals(entry.getValue()+"")) {
                    list.add(entry.getKey());
                }
            }

            templateContext.getVchTemplate().getId();


            String pkPropName = this.mainEntityType.getPrimaryKey().getName();

            // With no source-to-template mapping, every requested bill id is used. Once the
            // mapping has entries, only the matched ids are used, even if that list is empty.
            return new QFilter(pkPropName, "in", sourceAndTmp.isEmpty() ? billIds : list );

        } else {
            return null;
        }
    }

    /**
     * 构造单据状态过滤条件
     */
    private QFilter BuildAuditFilter() {
        QFilter qFilter = null;
        BuildVchContext ct = (BuildVchContext) this.context;
        //实时生成或指定页面时不加单据状态过滤
        if (ct.getScheme().getOnTimeOperateKey() != null && ct.getScheme().getOnTimeOperateKey().trim().length() > 0 ||
                StringUtils.isNotEmpty(ct.getScheme().getPageId())) {
            return qFilter;
        }
        // Uses the first audit operation whose parameter is a map, keeping bills whose status
        // property is at or above the configured value.
        List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(this.mainEntityType.getName());
        for (Map<String, Object> map : dataEntityOperate) {
            if ("audit".equals(map.get("type"))) {
                if (map.get("parameter") instanceof Map) {
                    Map<String, String> m = (Map) map.get("parameter");
                    qFilter = new QFilter(m.get("statusProp"), ">=", m.get("value"));
                    break;
                }
            }
        }
        // When the entity has a billstatus property, billstatus >= C is OR-ed onto the audit
        // filter, or becomes the filter if no audit operation was found.
        String fldKey = "billstatus";
        IDataEntityProperty prop = this.mainEntityType.findProperty(fldKey);
        if (prop != null) {
            if (qFilter != null) {
                qFilter.or(new QFilter(fldKey, ">=", "C"));
            } else {
                qFilter = new QFilter(fldKey, ">=", "C");
            }
            String qFiltersAlias = templateResult.getqFiltersAlias();
            // The alias is extended only in this billstatus branch, not for an audit-operation
            // filter alone.
            this.templateResult.setqFiltersAlias(qFiltersAlias.equals("")? qFiltersAlias : String.format(ResManager.loadKDString(" %s 或 单据未审核", "BuildFilterAction_2", "fi-ai-mservice"),qFiltersAlias));
        }
        return qFilter;
    }

    /**
     * 构造核算体系过滤条件
     */
    private QFilter BuildAcctSysFilter() {
        return null;
    }

    /**
     * 构建会计政策过滤条件
     */
    private QFilter BuildAcctPolicyFilter() {
        return null;
    }

    /**
     * 构建核算组织过滤条件
     */
    private QFilter BuildAcctOrgFilter() {
        QFilter qFilter = null;
        String acctOrgFldKey = this.templateContext.getVchTemplate().getAcctOrgSet();
        // A blank acct-org field setting means the template does not restrict by org, and null is
        // returned.
        if (StringUtils.isNotBlank(acctOrgFldKey)) {
            qFilter = new QFilter(acctOrgFldKey, "=", this.templateContext.getBook().getBizOrgId());
            String qFiltersAlias = templateResult.getqFiltersAlias();
            // The org name is loaded from cache only to label the alias clause with the book's
            // business org.
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(this.templateContext.getBook().getBizOrgId(), "bos_org", "name");


            this.templateResult.setqFiltersAlias(qFiltersAlias.equals("")? qFiltersAlias : String.format(ResManager.loadKDString(" %1$s 或 业务组织不是[%2$s] ", "BuildFilterAction_3", "fi-ai-mservice"),qFiltersAlias, org.getString("name")));
        }

        return qFilter;
    }

    /**
     * 构建单据日期过滤条件
     */
    private QFilter BuildDateFilter() {
        QFilter qFilter = null;
        BuildVchContext ct = (BuildVchContext) this.context;
        VchExpireDate vchDateSet2 = this.templateContext.getVchTemplate().getVchDateSet2();
        String fldKey = vchDateSet2.getSingleField();
        // The date range applies only when the template names a single date field and the scheme
        // has no page id.
        if (StringUtils.isNotEmpty(fldKey) && StringUtils.isEmpty(ct.getScheme().getPageId())) {
            QFilter selectFilter;
            // Both bounds are inclusive, so a bill dated exactly on the selection start or end is
            // kept.
            QFilter filter1 = new QFilter(fldKey, ">=", this.templateContext.getBook().getSelectDateStart());
            QFilter filter2 = new QFilter(fldKey, "<=", this.templateContext.getBook().getSelectDateEnd());
            selectFilter = filter1.and(filter2);
            qFilter = selectFilter;
            String qFiltersAlias = templateResult.getqFiltersAlias();
            // The selected period is loaded only for its name in the alias clause.
            Period period = BaseDataLoader.loadPeriod(this.context, this.templateContext.getBook().getSelectPeriodId());
            this.templateResult.setqFiltersAlias(qFiltersAlias.equals("")? qFiltersAlias :
                    String.format(ResManager.loadKDString(" %1$s 或 凭证日期不在[%2$s]范围内 ", "BuildFilterAction_5", "fi-ai-mservice"),qFiltersAlias, period.getName()));

        }
        return qFilter;
    }

    //判断是否为纯字母正则表达式
    private boolean is_a_word(String str) {
        str = str.trim();
        String regEx = "^[A-Za-z]+$";//正则表达式
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.matches();
    }



    /**
     * 获取自定义的插件过滤条件
     */
    private List<QFilter> GetPlugFilters() {
        BuildBillFilterEventArgs eventArgs = new BuildBillFilterEventArgs();
        eventArgs.setTplContext(this.templateContext);
        // Plugins registered on the proxy supply their filters through the event args during this
        // call, so CreatePluginAction must already have set the proxy.
        this.templateContext.getPlugProxy().FireBuildBillFilter(eventArgs);
        List<QFilter> plugFilters = eventArgs.getPlugFilters();
        if (!plugFilters.isEmpty()) {
            String qFiltersAlias = templateResult.getqFiltersAlias();
            this.templateResult.setqFiltersAlias(qFiltersAlias.equals("")? qFiltersAlias : String.format(ResManager.loadKDString(" %1$s 或 不满足自定义插件过滤条件：%2$s ", "BuildFilterAction_7", "fi-ai-mservice"),qFiltersAlias, plugFilters.toString()));

        }
        String fldKey = "fa_card_fin";
        // For the fa_card_fin entity, compared ignoring case, a fixed endperiod.id condition is
        // appended to the same list taken from the event args.
        if(fldKey.equalsIgnoreCase(this.templateContext.getSourceBill().getEntityNumber())){
            plugFilters.add(QFilter.of("endperiod.id = 99999999999"));
            String qFiltersAlias = templateResult.getqFiltersAlias();
            this.templateResult.setqFiltersAlias(qFiltersAlias.equals("")? qFiltersAlias : String.format(ResManager.loadKDString(" %s 或 财务卡片是历史备份卡片 ", "BuildFilterAction_8", "fi-ai-mservice"),qFiltersAlias));
        }
        return plugFilters;
    }
}
