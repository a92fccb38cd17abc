/*
 * Loads the source-bill rows for each selected source entity and records how many attachments each
 * bill has, ahead of later build steps. DoAction walks the selected entities in the task result.
 * For each one, LoadSourceRows picks a way to fetch rows: a plain query, a grouped-and-summed
 * query, or the event data source. It then groups the rows by bill primary key into the entity's
 * SourceRows. BuildSourceRowPropsDictory must run on the fetched row type before grouping, because
 * grouping reads the primary-key property it registers. Attachment counts are merged into the task
 * context's shared attachment-count map.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.event.DataSourceFactory;
import kd.fi.ai.event.PkEntryPkPair;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;

public class LoadSouceBillRowsAction extends AbstractSingleTaskAction {
    private static final Log log = LogFactory.getLog(LoadSouceBillRowsAction.class);


    public LoadSouceBillRowsAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    //按所选主分录，加载本批次需要处理的源单数据行
    @SuppressWarnings({"deprecation", "unchecked"})
    protected void DoAction() {
        super.DoAction();

        this.WriteInfoLog(ResManager.loadKDString("按所选主分录，加载本批次需要处理的源单数据行",
                "LoadSouceBillRowsAction_0", "fi-ai-mservice", new Object[0]));

        if (taskContext.getShowInfo()) {
            log.info("按所选主分录，加载本批次需要处理的源单数据行{}", taskResult.getSelectedEntities().size());
        }
        // Each selected entity is loaded on its own, so one task can fill SourceRows for several
        // entities, such as a header and an entry.
        for (Map.Entry<String, SelectedSourceEntity> srcEntityItem : taskResult.getSelectedEntities().entrySet()) {
            SelectedSourceEntity sourceEntity = srcEntityItem.getValue();
            HashSet<Object> entryIds = new HashSet<>();

            //从数据查询服务，加载源单中相关字段行数据
            Map<Object, List<DynamicObject>> sourceRows = this.LoadSourceRows(sourceEntity, entryIds);

            if (taskContext.getShowInfo()) {
                log.info("--DAP--sourceRows的行数：{}", sourceRows.size());
            }

            //保存在源单实体对象的SourceRows中{源单ID：[行数据1，...]}
            sourceEntity.getSourceRows().putAll(sourceRows);

            // When a group entry name is set, the counts are taken as already held in the context
            // and no bos_attachment query runs.
            Map<Object, Integer> attachmentCounts;
            if (taskContext.getGroupEntryName() != null) {
                attachmentCounts = taskContext.getAttachs();
            } else {
                attachmentCounts = queryAttachmentCounts(sourceEntity);
            }
            // Query-built counts are keyed by the bill id's string form, and bills with no
            // attachment have no key, so readers must convert ids to strings and treat a missing
            // key as zero.
            taskContext.getAttachmentCount().putAll(attachmentCounts);

            String entityMessage = ResManager.loadKDString("加载主分录 - {0}，成功读取{1}行", "LoadSouceBillRowsAction_1",
                    "fi-ai-mservice", new Object[0]);
            // The pattern has placeholders {0} and {1}, filled with the entity display name and
            // the number of distinct bills loaded, not the number of rows.
            entityMessage = MessageFormat.format(entityMessage,
                    sourceEntity.getEntityType().getDisplayName().toString(), sourceRows.size());
            this.WriteInfoLog(entityMessage);
            if (taskContext.getShowInfo()) {
                log.info("--DAP--" + entityMessage);
            }
        }

    }

    /**
     * 查询单据附件数量
     */
    private Map<Object, Integer> queryAttachmentCounts(final SelectedSourceEntity sourceEntity) {
        final Map<Object, Integer> attachmentCounts = new HashMap<>();

        // The ids are turned into strings before filtering on finterid. Duplicate ids collapse in
        // the set.
        Set<String> billIdStrings = sourceEntity.getSrcBillIds().stream().map(billId -> billId.toString()).collect(Collectors.toSet());

        final QFilter billIdsFilter = new QFilter("finterid", "in", billIdStrings);

        // Grouping by finterid and counting gives one row per bill that has attachments. For
        // example, three attachment records on bill 100 give ("100", 3). The try block closes the
        // DataSet.
        try (DataSet ds = QueryServiceHelper.queryDataSet("ai-attachmentcount",
                "bos_attachment",
                "id,finterid",
                new QFilter[]{billIdsFilter}, null)
                .groupBy(new String[]{"finterid"}).count("ct").finish();) {

            for (Row row : ds) {
                attachmentCounts.put(row.getString("finterid"), row.getInteger("ct"));
            }
        }
        return attachmentCounts;
    }

    //从数据查询服务，加载源单中相关字段行数据
    private Map<Object, List<DynamicObject>> LoadSourceRows(SelectedSourceEntity sourceEntity, HashSet<Object> entryIds) {
        DynamicObjectCollection rows = null;

        MainEntityType mainEntityType = taskContext.getSrcEntityType();
        IDataEntityProperty pkProperty = mainEntityType.getPrimaryKey();
        String pkPropName = pkProperty.getName();

        // Every plain and summed query shares this filter, which limits rows to the bills selected
        // for this batch.
        final QFilter billIdsFilter = new QFilter(pkPropName, "in", sourceEntity.getSrcBillIds().toArray());

        DapConfig cfg = taskContext.getSourceBill().getConfig();
        // Entry summing applies only to entry-level entities. With an event class set, this branch
        // loads the rows from the event data source.
        if ((sourceEntity.getEntityType() instanceof EntryType) && cfg.isEntrysum()) {
            // An event class id of 0 means no event class is set, so rows come from the source
            // entity with a grouped sum. Otherwise the event data source supplies them and no
            // summing happens here.
            if (taskContext.getTemplate().getEventClassId() == 0) {
                try (DataSet dsn = QueryServiceHelper.queryDataSet(getClass().getName(),
                        taskContext.getSourceBill().getEntityNumber(),
                        sourceEntity.getSelectString(),
                        new QFilter[]{billIdsFilter}, null);) {
                    rows = getEntryRow(sourceEntity, dsn);//分组汇总
                }
            } else {
                rows = getEventSource(sourceEntity);
            }
        } else if ((sourceEntity.getEntityType() instanceof EntryType) &&
                taskContext.getGroupEntryName() != null && sourceEntity.getEntityType().getName().equalsIgnoreCase(taskContext.getGroupEntryName())) {
            // This branch applies only when the entity is the configured group entry, matched
            // without regard to case. An event class still takes precedence.
            if (taskContext.getTemplate().getEventClassId() != 0) {
                rows = getEventSource(sourceEntity);
            } else if (taskContext.getSrcBillIds().size() == 1) {
                // With exactly one bill in the context, rows are narrowed to that bill and to the
                // context's entry ids. With more bills, the next branch filters on bill ids only.
                QFilter entryIdFilter = new QFilter(sourceEntity.getEntityType().getName() + "." + sourceEntity.getEntityType().getPrimaryKey().getName(), "in", taskContext.getEntryIds());
                QFilter billIdFilter = new QFilter(pkPropName, "=", taskContext.getSrcBillIds().get(0));

                try (DataSet dsn = QueryServiceHelper.queryDataSet(getClass().getName(),
                        taskContext.getSourceBill().getEntityNumber(),
                        sourceEntity.getSelectString(),
                        new QFilter[]{billIdFilter, entryIdFilter}, null);) {
                    rows = ORM.create().toPlainDynamicObjectCollection(dsn);
                }
            } else {

                try (DataSet dsn = QueryServiceHelper.queryDataSet(getClass().getName(),
                        taskContext.getSourceBill().getEntityNumber(),
                        sourceEntity.getSelectString(),
                        new QFilter[]{billIdsFilter}, null);) {
                    rows = ORM.create().toPlainDynamicObjectCollection(dsn);
                }
            }
        } else if (taskContext.getTemplate().getEventClassId() != 0) {
            rows = getEventSource(sourceEntity);
        } else {
            // Queries run against the top-level entity type found by walking parents, while the
            // select string still names the entity's own fields.
            IDataEntityType type = getSourceEntityType(sourceEntity.getEntityType());

            try (DataSet dsn = QueryServiceHelper.queryDataSet(getClass().getName(),
                    type.getName(),
                    sourceEntity.getSelectString(),
                    new QFilter[]{billIdsFilter}, null);) {
                rows = ORM.create().toPlainDynamicObjectCollection(dsn);
                if (taskContext.getShowInfo()) {
                    log.info("-----取数-----{}-----SELECTOR----{}",rows,sourceEntity.getSelectString());
                }
            }
        }

        Map<Object, List<DynamicObject>> sourceRows = new HashMap<Object, List<DynamicObject>>();
        // If rows are null or empty, the method returns an empty map, and the property dictionary
        // is not rebuilt.
        if (rows != null && rows.size() > 0) {
            DynamicObjectType dType = rows.getDynamicObjectType();
            BuildSourceRowPropsDictory(sourceEntity, dType);

            // Precondition: the primary-key name must have an alias in getFldAlias, so that
            // BuildSourceRowPropsDictory has registered its property.
            DynamicProperty pkProp = sourceEntity.getFldProperties().get(pkPropName);
            for (DynamicObject row : rows) {

                Object billId = pkProp.getValueFast(row);

                // The order of rows within each bill is kept. For example, rows (bill 7, e1),
                // (bill 9, e2), (bill 7, e3) give {7:[e1,e3], 9:[e2]}.
                if (!sourceRows.containsKey(billId)) {
                    sourceRows.put(billId, new ArrayList<DynamicObject>());
                }

                List<DynamicObject> billRows = sourceRows.get(billId);
                billRows.add(row);
            }

        }

        return sourceRows;
    }

    /**
     * Maps each logical field name to the property of its alias in the fetched row type, so later
     * steps can read row values by field name. This must run on the type of the rows actually
     * fetched, since the summed and event paths can produce a different type than a plain query.
     */
    private void BuildSourceRowPropsDictory(SelectedSourceEntity sourceEntity, DynamicObjectType dType) {
        for (Map.Entry<String, String> fldAliasItem : sourceEntity.getFldAlias().entrySet()) {
            String fldName = fldAliasItem.getKey();
            String alias = fldAliasItem.getValue();
            DynamicProperty property = dType.getProperty(alias);

            sourceEntity.getFldProperties().put(fldName, property);
        }

        // -------- make EntryPKProperty --------
        String entryPKPropName = sourceEntity.getEntryPKPropName();
        String entryPKPropAlias = sourceEntity.getFldAlias().get(entryPKPropName);
        // The entry primary key is resolved the same way, by its name, then its alias, then the
        // row type, and is stored separately on the entity.
        DynamicProperty entryPKProp = dType.getProperty(entryPKPropAlias);
        sourceEntity.setEntryPKProperty(entryPKProp);
    }

    /**
     * Turns the current task's event info into the form the event data source takes, then fetches
     * rows with the entity's select string.
     */
    private DynamicObjectCollection getEventSource (SelectedSourceEntity sourceEntity) {
        context.getProgresser().getTaskInfos();
        Object eventInfo = context.getProgresser().getCurrTaskInfo().getEventInfo();
        sourceEntity.getSrcBillIds();

        eventInfo = context.getProgresser().getCurrTaskInfo().getEventInfo();

        // A map event becomes a PkEntryPkPair. A missing "pk" becomes an empty string and a
        // missing "entryPk" becomes null.
        if (eventInfo instanceof Map) {
            Map<Object,Object> event = (Map)eventInfo;
            Object pk = "";
            Object entryPk = null;
            if (event.containsKey("pk")) {
                pk = event.get("pk");
            }

            if (event.containsKey("entryPk")) {
                entryPk = event.get("entryPk");
            }
            eventInfo = new PkEntryPkPair(pk, entryPk);
        } else if (eventInfo instanceof Collection) {
            // A collection event is copied into a HashSet, which removes duplicate entries. Any
            // other type is passed on unchanged.
            Collection<Object> eventList = (Collection)eventInfo;
            eventInfo = new HashSet<>(eventList);
        }

        DynamicObjectCollection rows = DataSourceFactory.getDataSource().
            getEventObjectCollection(taskContext.getTemplate().getEventClassId(), eventInfo, sourceEntity.getSelectString());

        log.info("-----取数EVENT-----{}-----SELECTOR----{}",rows, sourceEntity.getSelectString());
        return rows;
    }

    /**
     * Groups the queried rows by bill and group fields and sums the sum fields, giving one row per
     * distinct key. For example, two rows of bill 100 in dept A with amounts 10 and 20 become one
     * row (100, A, 30).
     */
    private DynamicObjectCollection getEntryRow(SelectedSourceEntity sourceEntity, DataSet dsn) {
        List<String> groupFieldVarAlias = new ArrayList<String>(sourceEntity.getSumFields().size() + sourceEntity.getGroupFields().size());
        // The bill primary key is added by its raw property name, not by an alias, so the select
        // string must return it under that name.
        groupFieldVarAlias.add(taskContext.getSrcEntityType().getPrimaryKey().getName());

        for (SourceBillFieldMode mode : (sourceEntity.getGroupFields().values())) {
            groupFieldVarAlias.add(sourceEntity.getFldAlias().get(mode.getVar()));
        }

        // Group keys come before the sum aliases are appended, so the same list serves both as the
        // group-by keys and as the leading part of the final select.
        GroupbyDataSet g = dsn.groupBy(groupFieldVarAlias.toArray(new String[groupFieldVarAlias.size()]));
        for (SourceBillFieldMode mode : (sourceEntity.getSumFields().values())) {
            g = g.sum(sourceEntity.getFldAlias().get(mode.getVar()));
            groupFieldVarAlias.add(sourceEntity.getFldAlias().get(mode.getVar()));
        }
        if (taskContext.getTemplate().getEventClassId() == 0l) {
            // Grouped rows have no single entry id, so a column named by the entry-PK alias is
            // added, filled with the literal 0L. This keeps the entry-PK property found by
            // BuildSourceRowPropsDictory.
            groupFieldVarAlias.add("0l " + sourceEntity.getFldAlias().get(sourceEntity.getEntryPKPropName()));
        }

        return ORM.create().toPlainDynamicObjectCollection(g.finish().select(groupFieldVarAlias.toArray(new String[groupFieldVarAlias.size()])));
    }

    /**
     * Returns the var name of each field mode, in the map's iteration order.
     */
    private String[] getFieldNameList(Map<String, SourceBillFieldMode> fields) {
        List<String> fieldNames = new ArrayList<String>(fields.size());
        for (Map.Entry<String, SourceBillFieldMode> fen : fields.entrySet()) {
            fieldNames.add(fen.getValue().getVar());
        }
        return fieldNames.toArray(new String[0]);
    }

    /**
     * Recursion climbs parents until it reaches a type with no parent. Given an entry type, that
     * is its owning bill type. Given a root type, it returns that type itself.
     */
    private IDataEntityType getSourceEntityType(IDataEntityType sourceEntity) {
        if (sourceEntity.getParent() == null) {
            return sourceEntity;
        }
        return getSourceEntityType(sourceEntity.getParent());
    }
}
