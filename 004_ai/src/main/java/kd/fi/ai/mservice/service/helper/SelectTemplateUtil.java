/*
 * Chooses which voucher templates apply to a set of source bills by compiling each template's
 * filter expression and evaluating it against bill rows read from the database. getTemplateToList
 * loads candidate ai_vchtemplate records through getTemplates. getTemplates narrows them by enable
 * state, source bill and the organisations found on the bills. getBillValidTemplates then drops
 * templates whose filter matches none of the bills. matchTemplate runs the same compile, select
 * and evaluate path over VchTemplateMainData and records, per template, the ids of bills that
 * matched. Both paths share a per-call task context, a map of compiled filters keyed by template
 * id and a SelectedSourceEntity that buildSelectString must fill before rows are read; rows are
 * evaluated in pages of 2000, and batch functions are resolved for each page before any filter is
 * evaluated.
 */
package kd.fi.ai.mservice.service.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.function.Function;
import kd.fi.ai.function.IBatchFunctionHandler;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.context.SingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.ConditionGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.mservice.builder.helper.BuildHelper;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.FieldReplaceUtil;

/**
 * 按单据数据筛选适用的凭证模板
 */
public class SelectTemplateUtil {

    public static final String USE_TEMP = "useTemp";
    public static final String SELECT_IDS = "selectId";

    /**
     * Same as the four-argument overload with no explicit filter, so getTemplates builds the
     * template filter from the bills themselves.
     */
    public static DynamicObject[] getTemplateToList(String entityname, Collection<? extends Object> ids, String select) {
        return getTemplateToList(entityname, ids, select, null);
    }

    /**
     * When getBillValidTemplates returns null, the unfiltered candidate list is returned instead;
     * an empty array is passed through as is. For example, when no accounting platform
     * configuration exists, getTemplates returns null, getBillValidTemplates turns that into an
     * empty array, and this method returns it.
     */
    public static DynamicObject[] getTemplateToList(String entityname, Collection<? extends Object> ids, String select, QFilter[] qf) {
        DynamicObject vchtemplate[] = getTemplates(entityname, ids, select, qf);
        DynamicObject[] tps = getBillValidTemplates(entityname, ids, vchtemplate);
        if (tps == null) {
            return vchtemplate;
        }
        return tps;
    }


    /**
     * Returns the templates that have no filter or whose filter is true for at least one bill row,
     * and null when that set is empty. It returns all input templates when the compiled filters
     * yield no variables or no entity type was resolved, and an empty array when the input is null
     * or any template's fxml cannot be parsed. The entity type is resolved from the first
     * template, and every later template is compiled against that same type.
     */
    public static DynamicObject[] getBillValidTemplates(String entityname, Collection<? extends Object> ids, DynamicObject[] vchtemplate) {

        ORM.create();

        if (vchtemplate == null) {
            return new DynamicObject[0];
        }

        List<DynamicObject> list = new ArrayList<>(vchtemplate.length);
        Collections.addAll(list, vchtemplate);

        ISingleTaskContext taskContext = new SingleTaskContext();
        taskContext.setBuildVchContext(new BuildVchContext());
        taskContext.getBuildVchContext().setReporter(new BuildVchReporter());
        taskContext.setSourceBill(new SourceBillInfo());

        MainEntityType dataEntityType = null;
        Map<String, IVariableMode> sourceFields = new HashMap<>(8);
        Map<Long, ConditionGetHandle> vtpFilter = new HashMap<>(8);
        for (DynamicObject load : list) {

            String toJson = load.getString("fxml");
            VCHTemplate vchTemplate = null;
            //模板格式异常时提前终止，返回空结果
            try {
                // One unparseable template aborts the whole selection rather than skipping only
                // that template.
                vchTemplate = DapCache.getTemplate(load.getLong("id"), toJson);
            } catch (Exception ex) {
                return new DynamicObject[0];
            }

            //模板来源单据与传入单据不同时
            String templateEntityNumber = vchTemplate.getSourceBill();
            // When a template was built on a different bill, its filter fields are rewritten
            // through the common-to-source field map before compiling. A template written for the
            // entity itself clears the map from the context again.
            if (!templateEntityNumber.equals(entityname)) {
                taskContext.setTemplateEntityName(templateEntityNumber);
                // 获取模板单据与传入单据之间字段的映射，存入taskContext供过滤时使用
                Map<String, String> commonAndSourceFieldcol = FieldReplaceUtil.getCommonAndSourceFieldcol(templateEntityNumber, entityname);
                taskContext.setCommonAndSourceFieldcol(commonAndSourceFieldcol);
            } else {
                // Both values are reset because taskContext is reused across templates; without
                // this a same-entity template would compile with the previous template's field
                // map.
                taskContext.setTemplateEntityName(null);
                taskContext.setCommonAndSourceFieldcol(null);
            }

            // Resolved only once: event-class templates take the event metadata, others the
            // entity's metadata, and the result also supplies the primary key used in the bill
            // query below.
            if (dataEntityType == null) {
                // 事件凭证
                if (vchTemplate.getEventClassId() != 0L) {
                    dataEntityType = AiEventMetaUtil.getEntityType(vchTemplate.getEventClassId());
                } else {
                    dataEntityType = MetadataServiceHelper.getDataEntityType(entityname);
                }
            }
            taskContext.setSrcEntityType(dataEntityType);

            if (vchTemplate.getFilterSet() != null) {
                // 替换模板过滤条件中的映射字段并构建完整表达式
                VchTplExpression filterSet = FieldReplaceUtil.replaceFilterSet(vchTemplate.getFilterSet(),
                        taskContext.getCommonAndSourceFieldcol());
                // The rewritten filter set is stored back on the VCHTemplate returned by
                // DapCache.getTemplate, and its condition is then replaced by the full formula
                // string.
                vchTemplate.setFilterSet(filterSet);
                String expression = null;
                // The expression text from before buildFullFormula is kept and passed to the
                // handle alongside the full formula.
                String oriExp = vchTemplate.getFilterSet().getExpression();
                expression = vchTemplate.getFilterSet().buildFullFormula(dataEntityType);
                vchTemplate.getFilterSet().setFilterCondition(null);
                vchTemplate.getFilterSet().setExpression(expression);
                ConditionGetHandle billFilterHandle = new ConditionGetHandle(taskContext, expression, oriExp, Boolean.TRUE);
                // Each compiled handle is keyed by template id; the variables it references are
                // merged into sourceFields, which decides the columns selected from the bill.
                vtpFilter.put(load.getLong("id"), billFilterHandle);
                billFilterHandle.Compile();
                BuildHelper.AddVarsToFldList(sourceFields, billFilterHandle.getVars());
            }
        }

        if (sourceFields.size() == 0 || dataEntityType == null) {
            return vchtemplate;
        }

        EntityType entity1 = null;
        // Folds the parent entity of every source-bill field variable into one entity type through
        // BuildHelper.ComparerEntity; other variable kinds contribute null. The result becomes the
        // selection's entity type, which buildSelectString checks when qualifying the entry key.
        for (Map.Entry<String, IVariableMode> varItem : sourceFields.entrySet()) {
            IVariableMode var = varItem.getValue();
            EntityType entity2 = null;
            if (var instanceof SourceBillFieldMode) {
                entity2 = (EntityType) ((SourceBillFieldMode) var).getSourceField().getParent();
            }
            entity1 = BuildHelper.ComparerEntity(entity1, entity2);
        }

        SelectedSourceEntity selectedSourceEntity = new SelectedSourceEntity();
        selectedSourceEntity.setEntityType(entity1);
        sourceFields.entrySet()
                .stream()
                .filter(e -> e.getValue() instanceof SourceBillFieldMode)
                .forEach(e -> selectedSourceEntity.getSelectedFields().put(e.getKey(), (SourceBillFieldMode) e.getValue()));

        // Must run before any filterRows call, since it assigns the column aliases that
        // buildSourceRowPropsDictory later resolves against each page.
        buildSelectString(selectedSourceEntity, dataEntityType);

        DynamicObjectCollection rows = null;
        IDataEntityProperty pkProperty = dataEntityType.getPrimaryKey();
        String pkPropName = pkProperty.getName();

        // Ids go through idCollectionSplitBatch, so each query carries an in filter over one batch
        // of bill keys rather than the whole set.
        List<List<Long>> splitbatch = idCollectionSplitBatch(ids);

        for(List<Long> newIds:splitbatch) {

            QFilter billIdsFilter = new QFilter(pkPropName, "in", newIds);

            // For ai_event no rows are read, so every template with a filter stays in vtpFilter
            // and is left out of the result at the end.
            if (!"ai_event".equals(entityname)) {
                try (DataSet dsn = QueryServiceHelper.queryDataSet(
                        SelectTemplateUtil.class.getName(),
                        entityname,
                        selectedSourceEntity.getSelectString(),
                        new QFilter[]	{billIdsFilter},
                        null)) {
                    List<Row> pageRows = new ArrayList<>(2000);
                    int index = 0;
                    RowMeta rowMeta = dsn.getRowMeta();
                    int cols = rowMeta.getFieldCount();
                    // 读取数据期间挂起事务
                    try (TXHandle txHandle = TX.notSupported()) {
                        while (dsn.hasNext()) {
                            Row row = dsn.next();
                            Object[] values = new Object[cols];
                            for (int i = 0; i < cols; i++) {
                                values[i] = row.get(i);
                            }
                            PersistedArrayRow prow = new PersistedArrayRow(rowMeta, values, false);
                            pageRows.add(prow);
                            index++;
                            // Rows are copied into PersistedArrayRow pages of 2000; for example,
                            // 4500 rows give two full pages filtered inside the loop and a last
                            // page of 500 filtered after it.
                            if (index % 2000 == 0) {
                            	// filterRows removes from vtpFilter every template that matched a
                            	// row of the page, so later pages and batches evaluate only the
                            	// templates still unmatched.
                            	rows = filterRows(taskContext,vtpFilter, selectedSourceEntity, dsn, pageRows);
                            	pageRows.clear();
                                rows.clear();
                            }
                        }
                        if (!pageRows.isEmpty()) {
                            rows = filterRows(taskContext,vtpFilter, selectedSourceEntity, dsn, pageRows);
                        }
                    }
                }
            }
        }
        // Templates still in vtpFilter matched no bill row, and the result keeps the rest. For
        // example, with A unfiltered, B matched and C unmatched it returns A and B; with only C it
        // returns null.
        if (vtpFilter.size() > 0) {
            DynamicObject[] tps = list.stream().filter(e -> !vtpFilter.containsKey(e.getLong("id"))).toArray(DynamicObject[]::new);
            if (tps == null || tps.length == 0) {
                return null;
            }
            return tps;
        }
        return vchtemplate;
    }

    /**
     * @description 将单据ID集合按每批2000条拆分
     * @params: [单据ID集合]
     * @return: java.util.List<java.util.List<java.lang.Long>>
     */
    public static List<List<Long>> idCollectionSplitBatch(Collection<? extends Object> ids) {
        // Only List and Set inputs are read; any other Collection leaves sids empty and yields no
        // batches. A List is used as is, and a Set is copied into a list.
        List<Object> sids = new ArrayList<>(8);
        if (ids instanceof List) {
            sids = (List<Object>) ids;
        } else if (ids instanceof Set) {
            sids = new ArrayList<Object>((Set<Object>) ids);
        }
        // Every element is converted through toString and Long.parseLong, so a non-numeric id
        // throws NumberFormatException.
        List<Long> collect = sids.stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toList());
        return DapBuildVoucherCommonUtil.splitbatch(collect, 2000);
    }

    /**
     * Evaluates one page of bill rows. It converts them to a plain DynamicObjectCollection, maps
     * each filter variable to a row property, lets each handle see every row through
     * matchFunction, runs the collected batch functions, and then evaluates the filters row by
     * row. Templates whose filter is true for some row are removed from the caller's vtpFilter
     * map, and evaluation stops once that map is empty.
     */
    private static DynamicObjectCollection filterRows(ISingleTaskContext taskContext, 
    													Map<Long, ConditionGetHandle> vtpFilter, 
    													SelectedSourceEntity selectedSourceEntity,
    													DataSet dsn,
    													List<Row> pageRows) {
        // The batchFunctionAvailable entry is absent during the matchFunction pass and present
        // only while filters are evaluated after batchCallFunction; the finally block removes it
        // even when evaluation throws.
        ThreadCache.remove("batchFunctionAvailable");
    	DynamicObjectCollection rows = ORMUtil.toDynamicObjectCollection(pageRows.iterator(), dsn.getRowMeta(), "PlainObject");
        DynamicObjectType dType = rows.getDynamicObjectType();
        
        // Redone for each page because the properties come from this page's DynamicObjectType.
        buildSourceRowPropsDictory(selectedSourceEntity, dType);
        
        for(DynamicObject r : rows) {
        	vtpFilter.entrySet().forEach(e -> e.getValue().matchFunction(selectedSourceEntity.getFldProperties(), r));
        }
        
        batchCallFunction(taskContext);
            
        try {
        	ThreadCache.put("batchFunctionAvailable", "batchFunctionAvailable");
	        for(DynamicObject r : rows) {
	            Set<Long> validTps = new HashSet<>(2);
	            vtpFilter.entrySet().forEach(e -> {
	                if (e.getValue().GetVchFldValue(selectedSourceEntity.getFldProperties(), r, null))
	                    validTps.add(e.getKey());
	            });
	
	            // Removal happens after all filters were checked for the row, so the map is never
	            // changed while its entry set is being iterated.
	            validTps.forEach(e -> {
	                ConditionGetHandle handle = vtpFilter.remove(e);
	            });
	
	            if (vtpFilter.size() == 0)
	                break;
	        }
        } finally {
        	ThreadCache.remove("batchFunctionAvailable");
        }
        return rows;
    }

    /**
     * Groups the Function keys of the context's batch value map by name and calls the batch
     * handler for each name once with its whole group. It writes the returned values back into
     * that same map shared through taskContext. A null result from a handler leaves its functions'
     * entries as they were.
     */
    private static void batchCallFunction(ISingleTaskContext taskContext) {
    	Map<Function, Object> batchFunValues = taskContext.getBatchFunValues();
    	// 根据不同的函数名字，分组批量调用
    	Map<String, Set<Function>> batchFunMap = new HashMap<String, Set<Function>>();
    	for(Function fc : batchFunValues.keySet()) {
    		Set<Function> fcSet = batchFunMap.computeIfAbsent(fc.getName(), key -> {
    			return new HashSet<Function>();
    		});
    		fcSet.add(fc);
    	}
    	
    	// 批量调用函数
    	for(Map.Entry<String, Set<Function>> entry : batchFunMap.entrySet()) {
    		IBatchFunctionHandler handler= Function.getBatchFunctionHandler(entry.getKey());
    		Map<Function, Object> vals = handler.execute(entry.getValue());
    		if(vals != null) {
    			batchFunValues.putAll(vals);
    		}
    	}
	}

	/**
	 * Maps each filter variable to the property behind its alias in the page's row type, and
	 * records the property for the entry primary key, whose alias buildSelectString always
	 * registers.
	 */
	private static void buildSourceRowPropsDictory(SelectedSourceEntity sourceEntity, DynamicObjectType dType) {
        for (Map.Entry<String, String> fldAliasItem : sourceEntity.getFldAlias().entrySet()) {
            String var = fldAliasItem.getKey();
            String alias = fldAliasItem.getValue();
            DynamicProperty property = dType.getProperty(alias);
            sourceEntity.getFldProperties().put(var, property);
        }

        String entryPKPropName = sourceEntity.getEntryPKPropName();
        String entryPKPropAlias = sourceEntity.getFldAlias().get(entryPKPropName);
        DynamicProperty entryPKProp = dType.getProperty(entryPKPropAlias);
        sourceEntity.setEntryPKProperty(entryPKProp);
    }

    /**
     * Builds the comma-separated select list and the variable-to-alias map. The bill key is
     * selected under its own name; the entry key and then each new field get aliases f0, f1 and so
     * on from one counter. For example, with key id not yet aliased and two new fields, the list
     * is id, then the entry key as f1, then the fields as f2 and f3. A variable that already has
     * an alias is not selected again.
     */
    private static void buildSelectString(
            SelectedSourceEntity selectedSourceEntity, MainEntityType mainEntityType) {
        List<String> selectFldStrings = new ArrayList<String>(selectedSourceEntity.getSelectedFields().size());
        int fldIndex = 0;
        String pkPropName = mainEntityType.getPrimaryKey().getName();
        // select field primary key

        if (!selectedSourceEntity.getFldAlias().containsKey(pkPropName)) {
            selectedSourceEntity.getFldAlias().put(pkPropName, pkPropName);
            selectFldStrings.add(pkPropName);
            fldIndex++;
        }

        String entryPKPropName = selectedSourceEntity.getEntryPKPropName();
        if (!selectedSourceEntity.getFldAlias().containsKey(entryPKPropName)) {
            String alias = "f" + Integer.toString(fldIndex);
            selectedSourceEntity.getFldAlias().put(entryPKPropName, alias);
            // When the selection entity is a SubEntryType, the entry key is qualified with its
            // parent entity's name.
            if (selectedSourceEntity.getEntityType() instanceof SubEntryType) {
                selectFldStrings.add(selectedSourceEntity.getEntityType().getParent().getName()
                        + "." + entryPKPropName + " " + alias);
            } else {
                selectFldStrings.add(entryPKPropName + " " + alias);
            }
            fldIndex++;
        }

        for (Map.Entry<String, SourceBillFieldMode> fldItem : selectedSourceEntity.getSelectedFields().entrySet()) {
            SourceBillFieldMode fldMode = fldItem.getValue();
            String var = fldMode.getVar();
            if (selectedSourceEntity.getFldAlias().containsKey(var)) {
                continue;
            } else {
                String fldAlias = "f" + Integer.toString(fldIndex);
                String selectFldString = fldMode.getFullPropName() + " " + fldAlias;
                selectFldStrings.add(selectFldString);
                selectedSourceEntity.getFldAlias().put(var, fldAlias);
                fldIndex++;
            }
        }

        String selectString = StringUtils.join(selectFldStrings.toArray(new Object[selectFldStrings.size()]), ",");
        selectedSourceEntity.setSelectString(selectString);
    }

    /**
     * Builds the template filter from the organisations on the bills. It reads every configured
     * business-organisation field of each bill, adds the accounting organisations linked to them
     * in bd_accountingsys, and keeps only organisations that own a gl_accountbook with isbizunit
     * set. It then collects the ai_vchtemplate ids available to each of those organisations. It
     * returns an id filter, a booktype filter, both joined by and, or null when neither applies.
     */
    public static QFilter getVchTemplateBillFilter(DapConfig cg, Collection<? extends Object> ids) {
        QFilter idQF = null;
        // A copy is taken so that adding id for the query leaves the configuration's own field
        // list unchanged; values are still read through the original list, so the bill id never
        // enters bizOrg.
        List<String> bizOrgFields = new ArrayList<>(cg.getBizOrgFields());
        logger.info("######getVchTemplateBillFilter----cg.getBizOrgFields:" + bizOrgFields + ";size:" + bizOrgFields.size());
        if (!bizOrgFields.contains("id")) {
            bizOrgFields.add("id");
        }
        String str = String.join(",", bizOrgFields);
        String entityName = cg.getBillentity();
        // ai_eventclass bills are queried as ai_event records.
        if ("ai_eventclass".equals(entityName)) {
            entityName = "ai_event";
        }

        Set<Long> bizOrg = new HashSet<>(2);
        List<List<Long>> splitbatch = idCollectionSplitBatch(ids);
        for (List<Long> newIds : splitbatch) {
            DynamicObjectCollection entityInfos = QueryServiceHelper.query(entityName, str, new QFilter("id", "in", newIds).toArray());
            entityInfos.stream().forEach(info -> cg.getBizOrgFields().forEach(field -> {
                bizOrg.add(info.getLong(field));
            }));
        }

        // 业务组织 转 核算组织
        String selectFields = "id,bizorgentry.bizorg bizorg,bizorgentry.bizacctorg bizacctorg";
        QFilter orgqf = new QFilter("bizorgentry.bizorg", "in", bizOrg);
        DynamicObjectCollection bizColl = QueryServiceHelper.query("bd_accountingsys", selectFields, new QFilter[]{orgqf});
        Set<Long> accOrg = bizColl.stream().map(e -> {
            return e.getLong("bizacctorg");
        }).collect(Collectors.toSet());
        accOrg.addAll(bizOrg);

        //  核算业务组织 从账簿取
        QFilter isBizQf = new QFilter("isbizunit", "=", "1");
        QFilter orgQf = new QFilter("org", "in", accOrg);
        DynamicObjectCollection query = QueryServiceHelper.query("gl_accountbook", "org", new QFilter[]{isBizQf, orgQf});
        Set<Long> bookOrg = new HashSet<>();
        query.stream().forEach(q -> {
            bookOrg.add(q.getLong("org"));
        });

        Set<Long> templateid = new HashSet<>(16);
        for (Long org : bookOrg) {
            // Only non-null values are used; each is cast to a Collection of template ids.
            Object value = BaseDataServiceHelper.getBaseDataIdInFilter("ai_vchtemplate", org).getValue();
            if (value != null) {
                Collection<Long> cc = (Collection)value;
                templateid.addAll(cc);
            }
        }
        if (!templateid.isEmpty()) {
            idQF = new QFilter("id", "in", templateid);
        }

        List<Long> orgIds = new ArrayList<>(bookOrg);
        List<Long> bookTypeList = AccSysUtil.getBookTypeDataPermission(orgIds);
        QFilter bookTypeFilter = null;
        // A null permission list adds no book type restriction, while an empty list still becomes
        // an in filter.
        if (bookTypeList != null) {
            bookTypeFilter = new QFilter("booktype", "in", bookTypeList);
            if (idQF == null) {
                idQF = bookTypeFilter;
            } else {
                idQF = bookTypeFilter.and(idQF);
            }
        }
        return idQF;
    }

    /**
     * Loads candidate templates. A caller filter replaces every filter built here. Otherwise
     * enable must not be 0, the source bill must be the entity or its configured parent bill, and
     * the template must pass the organisation filter. Returns null when DapCache has no DapConfig
     * for the entity.
     */
    private static DynamicObject[] getTemplates(String entityname, Collection<? extends Object> ids, String select, QFilter[] qf) {
        if ("ai_event".equals(entityname)) {
            entityname = "ai_eventclass";
        }

        if (qf != null) {
            return BusinessDataServiceHelper.load("ai_vchtemplate",
                    select,
                    qf);
        }

        //全局控制采用停启来控制
        QFilter enableFilter = new QFilter("enable", "!=", "0");
        //事件，拼接id
        if ("ai_eventclass".equals(entityname)) {
            // Only the first id is loaded, and its event class restricts the templates; an empty
            // ids collection makes next() throw NoSuchElementException.
            DynamicObject one = BusinessDataServiceHelper.loadSingle(ids.iterator().next(), "ai_event");
            if (one != null) {
                enableFilter.and(new QFilter("eventclass.id", "=", one.getLong("eventclass.id")));
            }
        }

        QFilter billTypeFilter = new QFilter("fsourcebill", "=", entityname);
        // The parent bill comes from the cached ai_dapconfig whose billentity id equals the entity
        // name; when it is set, templates sourced from it also qualify.
        DynamicObject dapConfigDynamicObject = BusinessDataServiceHelper.loadSingleFromCache("ai_dapconfig", "parentbill.id", new QFilter("billentity.id", "=", entityname).toArray());
        if (dapConfigDynamicObject != null && StringUtils.isNotEmpty(dapConfigDynamicObject.getString("parentbill.id"))) {
            billTypeFilter.or(new QFilter("fsourcebill", "=", dapConfigDynamicObject.getString("parentbill.id")));
        }
        DapConfig dapConfig = DapCache.getDapConfigCache(entityname);
        if(null == dapConfig) {
        	//没有找到单据对应的会计平台配置
            return null;
        }
        QFilter vchIdQF = getVchTemplateBillFilter(dapConfig, ids);
        if (vchIdQF != null) {
            enableFilter.and(vchIdQF);
        }
        return BusinessDataServiceHelper.load("ai_vchtemplate",
                select,
                new QFilter[]{
                        enableFilter,
                        billTypeFilter
                });

    }

    private static Log logger = LogFactory.getLog(SelectTemplateUtil.class);

    /**
     * Variant over VchTemplateMainData that keeps every template. For each template with a filter,
     * it sets a fresh matchSourcebillid set and fills it with the ids of bills whose row satisfies
     * the filter. The same list is returned, left unchanged when it is empty, when the filters
     * yield no variables or when no entity type was resolved.
     */
    public static List<VchTemplateMainData> matchTemplate(List<VchTemplateMainData> vchTempDataCol, String entityname, Set<Long> ids) {
        if (vchTempDataCol.isEmpty()) {
            return vchTempDataCol;
        }

        ISingleTaskContext taskContext = new SingleTaskContext();
        taskContext.setBuildVchContext(new BuildVchContext());
        taskContext.getBuildVchContext().setReporter(new BuildVchReporter());
        taskContext.setSourceBill(new SourceBillInfo());

        MainEntityType dataEntityType = null;
        Map<String, IVariableMode> sourceFields = new HashMap<>(8);
        Map<Long, ConditionGetHandle> vtpFilter = new HashMap<>(8);
        for (VchTemplateMainData vchTem : vchTempDataCol) {
            if (dataEntityType == null) {
                // 事件凭证
                if (vchTem.getEventClassId().longValue() != 0L) {
                    dataEntityType = AiEventMetaUtil.getEntityType(vchTem.getEventClassId());
                } else {
                    dataEntityType = MetadataServiceHelper.getDataEntityType(entityname);
                }
            }
            taskContext.setSrcEntityType(dataEntityType);
            if (vchTem.getFilterExpress() != null) {
                String expression = null;
                expression = vchTem.getFilterExpress().buildFullFormula(dataEntityType);
                vchTem.getFilterExpress().setFilterCondition(null);
                vchTem.getFilterExpress().setExpression(expression);
                // Unlike getBillValidTemplates, no field-map rewriting happens here and no
                // original expression is passed to the handle.
                ConditionGetHandle billFilterHandle = new ConditionGetHandle(taskContext, expression, Boolean.TRUE);
                vtpFilter.put(vchTem.getTemId(), billFilterHandle);
                billFilterHandle.Compile();
                BuildHelper.AddVarsToFldList(sourceFields, billFilterHandle.getVars());
            }
        }

        if (sourceFields.size() == 0 || dataEntityType == null) {
            return vchTempDataCol;
        }
        Set<Long> vtids = vtpFilter.keySet();
        //为有过滤条件的模板初始化匹配单据集合
        for (VchTemplateMainData vtdc :
                vchTempDataCol) {
            if (vtids.contains(vtdc.getTemId())) {
                // Must happen before filterRows, which adds to getMatchSourcebillid without
                // creating it.
                vtdc.setMatchSourcebillid(new HashSet<>(8));
            }
        }

        EntityType entity1 = null;
        for (Map.Entry<String, IVariableMode> varItem : sourceFields.entrySet()) {
            IVariableMode var = varItem.getValue();
            EntityType entity2 = null;
            if (var instanceof SourceBillFieldMode) {
                entity2 = (EntityType) ((SourceBillFieldMode) var).getSourceField().getParent();
            }
            entity1 = BuildHelper.ComparerEntity(entity1, entity2);
        }

        SelectedSourceEntity selectedSourceEntity = new SelectedSourceEntity();
        selectedSourceEntity.setEntityType(entity1);
        sourceFields.entrySet()
                .stream()
                .filter(e -> e.getValue() instanceof SourceBillFieldMode)
                .forEach(e -> selectedSourceEntity.getSelectedFields().put(e.getKey(), (SourceBillFieldMode) e.getValue()));

        buildSelectString(selectedSourceEntity, dataEntityType);

        IDataEntityProperty pkProperty = dataEntityType.getPrimaryKey();
        String pkPropName = pkProperty.getName();

        // All ids go into a single in filter here, not into batches from idCollectionSplitBatch.
        QFilter billIdsFilter = new QFilter(pkPropName, "in", ids);

        // For ai_event no bill rows are read, so the match sets created above stay empty.
        if (!"ai_event".equals(entityname)) {
            try (DataSet dsn = QueryServiceHelper.queryDataSet(
                    SelectTemplateUtil.class.getName(),
                    entityname,
                    selectedSourceEntity.getSelectString(),
                    new QFilter[]{billIdsFilter},
                    null)) {
                List<Row> pageRows = new ArrayList<>(2000);
                int index = 0;
                RowMeta rowMeta = dsn.getRowMeta();
                int cols = rowMeta.getFieldCount();
                // 读取数据期间挂起事务
                try (TXHandle txHandle = TX.notSupported()) {
                    while (dsn.hasNext()) {
                        Row row = dsn.next();
                        Object[] values = new Object[cols];
                        for (int i = 0; i < cols; i++) {
                            values[i] = row.get(i);
                        }
                        PersistedArrayRow prow = new PersistedArrayRow(rowMeta, values, false);
                        pageRows.add(prow);
                        index++;
                        if (index % 2000 == 0) {
                            // Matched templates are not removed from vtpFilter here, so every page
                            // evaluates every filter.
                            filterRows(taskContext, vtpFilter, selectedSourceEntity, dsn, pageRows, vchTempDataCol);
                            pageRows.clear();
                        }
                    }
                    if (!pageRows.isEmpty()) {
                        filterRows(taskContext, vtpFilter, selectedSourceEntity, dsn, pageRows, vchTempDataCol);
                    }
                }
            }
        }
        return vchTempDataCol;
    }

    /**
     * Handles a page the same way as the other filterRows, but records matches instead of removing
     * templates. Per template it gathers the ids of this page's matching rows, then adds them to
     * the match set of every VchTemplateMainData with that template id.
     */
    private static void filterRows(ISingleTaskContext taskContext,
                                   Map<Long, ConditionGetHandle> vtpFilter,
                                   SelectedSourceEntity selectedSourceEntity,
                                   DataSet dsn,
                                   List<Row> pageRows,
                                   List<VchTemplateMainData> vchTempDataCol) {
        ThreadCache.remove("batchFunctionAvailable");
        DynamicObjectCollection rows = ORMUtil.toDynamicObjectCollection(pageRows.iterator(), dsn.getRowMeta(), "PlainObject");
        DynamicObjectType dType = rows.getDynamicObjectType();

        buildSourceRowPropsDictory(selectedSourceEntity, dType);

        for (DynamicObject r : rows) {
            vtpFilter.entrySet().forEach(e -> e.getValue().matchFunction(selectedSourceEntity.getFldProperties(), r));
        }

        Map<Long, Set<Long>> templateAndBillCache = new HashMap<>(8);
        batchCallFunction(taskContext);
        //标记批量函数结果可用
        try {
            ThreadCache.put("batchFunctionAvailable", "batchFunctionAvailable");
            for (DynamicObject r : rows) {
                for (Map.Entry<Long, ConditionGetHandle> e : vtpFilter.entrySet()) {
                    // The id column is read; buildSelectString selects the primary key under its
                    // own name, so this is the bill key when that property is named id.
                    if (e.getValue().GetVchFldValue(selectedSourceEntity.getFldProperties(), r, null))
                        templateAndBillCache.computeIfAbsent(e.getKey(), v -> new HashSet<>()).add(Long.parseLong(r.getString("id")));
                }
            }
            templateAndBillCache.entrySet().stream().forEach(v -> {
                for (VchTemplateMainData vtm : vchTempDataCol) {
                    if (v.getKey().equals(vtm.getTemId())) {
                        vtm.getMatchSourcebillid().addAll(v.getValue());
                    }
                }
            });
        } finally {
            ThreadCache.remove("batchFunctionAvailable");
        }

    }
}
