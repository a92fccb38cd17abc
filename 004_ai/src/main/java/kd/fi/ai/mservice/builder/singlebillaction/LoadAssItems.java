/*
 * Walks the compiled voucher-template entries of one source bill and collects the IDs of the
 * auxiliary data those entries would use. DoAction runs the entries in order. DoOneVchEntry picks
 * the source data pool and the rows for one entry. CreateEntryRow evaluates one row, or a row plus
 * its extension row, through the entry's filter, account-mapping factors, auxiliary items and main
 * cash-flow items. The lasting output is the task context's shared map (getAssItemMasterIDs),
 * keyed by base-data entity ID. Its inner maps use their keys as a set of IDs with null values.
 * The BizVoucherEntry objects built here only drive sequence numbering.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.fi.ai.AccountMapType;
import kd.fi.ai.AccountMapTypeFieldMapEntry;
import kd.fi.ai.AsstactType;
import kd.fi.ai.VchTplAcctFactorMap;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.AcctItemCompiler;
import kd.fi.ai.mservice.builder.compiler.CashFlowItemCompiler;
import kd.fi.ai.mservice.builder.compiler.SelectedCustEntity;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;
import kd.fi.ai.mservice.builder.getvaluehandle.AbstractGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AccountGetFromMapHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AcctGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AsstGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.MainAsstGetHandle;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * description: 遍历凭证分录，装载所有用到的辅助资料的ID值。
 */
public class LoadAssItems extends AbstractSingleBillAction {
    public LoadAssItems(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();

        TplGroupCompiler tplGroupCompiler = billResult.getTplGroupCompiler();
        // Entries are visited in the compiler's order. An entry that failed compilation is
        // skipped. A false result from DoOneVchEntry stops all remaining entries, and that only
        // happens when an in-use entry has no selected source entity.
        for (TplEntryCompiler tplEntryCompiler : tplGroupCompiler.getTplEntryCompilers()) {
            if (tplEntryCompiler.isCompileError())
                continue;

            boolean continueGenerate = true;
            continueGenerate = DoOneVchEntry(tplEntryCompiler);

            if (!continueGenerate) {
                break;
            }
        }
    }

    /**
     * Resolves the key of the data pool for this entry and takes that pool's rows for the current
     * bill. It then calls CreateEntryRow per row, or per extension row when a custom entity
     * applies. It returns false only to stop DoAction's loop; every other exit returns true.
     */
    private boolean DoOneVchEntry(TplEntryCompiler tplEntryCompiler) {
        if (!tplEntryCompiler.getVchTempEntry().getIsuse())
            return true;
        // This is the only early exit that returns false, so later template entries are not
        // processed at all.
        if (tplEntryCompiler.getSelectedSourceEntity() == null)
            return false;

        String entityName = tplEntryCompiler.getVchTempEntry().getBelongSource();
        String relationshipSourcebill = taskResult.getTplCompiler().getVchTemplate().getRelationshipSourcebill();
        List<String> relationshipSourcebillcol = taskResult.getTplCompiler().getVchTemplate().getRelationshipSourcebillcol();
        // The pool key starts as the entry's belong-source and falls back to the selected source
        // entity name when either that value or the template's relationship bill is empty.
        if (StringUtils.isEmpty(entityName) || StringUtils.isEmpty(relationshipSourcebill)) {
            entityName = tplEntryCompiler.getSelectedSourceEntity().getName();
        }
        //存在关联单据时，分录所属为关联单据则取关联数据池，否则取主单据分录的值
        if (!StringUtils.isEmpty(relationshipSourcebill)) {
            // With source entity "A" and relationship bill "R", an entry belonging to "R" reads
            // pool "AR" and any other entry reads pool "A".
            entityName = relationshipSourcebill.equals(entityName) ? tplEntryCompiler.getSelectedSourceEntity().getName() + relationshipSourcebill : tplEntryCompiler.getSelectedSourceEntity().getName();
        }
        //多行关联模板的分录使用单独的数据池
        if (!relationshipSourcebillcol.isEmpty()) {
            // With a non-empty multi-row list containing the entry's belong-sources value "S", the
            // key "AR" becomes "multiARS". Otherwise the key is left unchanged.
            entityName = relationshipSourcebillcol.contains(tplEntryCompiler.getVchTempEntry().getBelongSources()) ? "multi" + entityName + tplEntryCompiler.getVchTempEntry().getBelongSources() : entityName;
        }
        //业务单据源数据装载器
        SelectedSourceEntity selectedEntity = billResult.getTaskResult().getSelectedEntities().get(entityName);

        // A missing pool only skips this entry; the remaining entries still run.
        if (selectedEntity == null)
            return true;
        SelectedCustEntity custEntity = null;
        if (tplEntryCompiler.getSelectedCustEntity() != null) {
            // The extension pool is looked up inside the chosen pool by the compiler's custom
            // entity key. If it stays null, the plain per-row loop below is used.
            custEntity = selectedEntity.getSelectedCustEntities().get(tplEntryCompiler.getSelectedCustEntity().getEntityKey());
        }


        //本次循环针对的源单数据列表：主单列表或者主-辅列表
        List<DynamicObject> sourceRows = new ArrayList<>(16);
        //分录取值单据不是源单时，按关联单据ID收集源单数据行
        if (!"null".equals(tplEntryCompiler.getBillName()) && StringUtils.isNotEmpty(tplEntryCompiler.getBillName()) && !Objects.equals(taskContext.getSrcEntityType().getName(), tplEntryCompiler.getBillName())) {
            // The entry reads a bill other than the source type, so rows are gathered by the
            // related bill IDs mapped from the current source bill ID. Rows are concatenated in ID
            // order, and IDs with no rows in the pool are ignored.
            List<Long> ids = taskResult.getSecondBillId().get(billContext.getSrcBillId());
            // When there are no related IDs, the warning goes to the report and the log.
            // sourceRows stays empty, so the check below also logs the skip and returns true.
            if (ids == null || ids.isEmpty()) {
                String warmessage = ResManager.loadKDString("关联单据已经生成凭证，不支持重复生成。", "BuildVoucherEntry_7",
                        "fi-ai-mservice", new Object[0]);
                WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Warning, warmessage);
                WriteWarnLog(warmessage);
            } else {
                for (Long id : ids) {
                    if (selectedEntity.getSourceRows().get(id) != null) {
                        sourceRows.addAll(selectedEntity.getSourceRows().get(id));
                    }
                }
            }
        } else {
            // This can be null when the pool holds no rows for this bill; the next check handles
            // that.
            sourceRows = selectedEntity.getSourceRows().get(billContext.getSrcBillId());
        }
        //不含分录的业务单据，该集合为空,返回即可
        if (sourceRows == null || sourceRows.size() == 0) {
            String logMessage = ResManager.loadKDString("当前凭证模板分录，无相关源单数据行，略过",
                    "BuildVoucherEntry_4",
                    "fi-ai-mservice", new Object[0]);
            WriteInfoLog(logMessage);
            return true;
        }
        //装载基础的表头有效字段和物理行上的表体字段。所有后续的实际取值，都需要从此处取值。
        Map<String, DynamicProperty> fldProperties = new HashMap<>();
        // A copy is made so that merging the custom entity's properties later does not change the
        // pool's own map.
        fldProperties.putAll(selectedEntity.getFldProperties());

        //判断是否是分录业务单据
        String mainEntityName = taskContext.getSrcEntityType().getExtendName();
        // Event templates key each row by its running sequence number. Other templates key it by
        // the entry primary key when the pool's entity differs from the source type's extend name,
        // and by the row's "id" otherwise.
        boolean isEvent = taskContext.getTemplate().isEvent();
        String entityname = selectedEntity.getEntityType().getName();

        // Holds the unique keys already counted, and is used only in the non-event branch.
        Set<String> set = new HashSet<>();
        if (custEntity == null) {
            //本次生成结果的凭证分录序号
            int seq = 0;
            //逐行遍历来处理
            for (DynamicObject sourceRow : sourceRows) {
                if (isEvent) {
                    // The key is the sequence number as text. Because seq advances only when the
                    // filter accepts a row, a rejected row's number is reused by the next row.
                    BizVoucherEntry entryRow = CreateEntryRow(tplEntryCompiler, fldProperties, sourceRow, null, seq, seq + "");
                    if (entryRow != null) {
                        seq++;
                    }
                } else {
                    String enstryId = "";
                    // 判断是分录或子分录单据时，处理行序列号
                    if (!mainEntityName.equals(entityname)) {
                        enstryId = selectedEntity.getEntryPKProperty().getValueFast(sourceRow) + "";
                    } else {
                        enstryId = sourceRow.getString("id");
                    }
                    BizVoucherEntry entryRow = CreateEntryRow(tplEntryCompiler, fldProperties, sourceRow, null, seq, enstryId);
                    // A repeated key still has its IDs collected, but seq does not advance. For
                    // example, two rows with primary key 100 are both evaluated, with seq 0 and
                    // seq 1, yet the next distinct row also gets seq 1.
                    if (entryRow != null && !set.contains(entryRow.getUniqueKey())) {
                        seq++;
                        set.add(entryRow.getUniqueKey());
                    }
                }
            }
        } else {
            // Extension properties are merged over the main ones, so an extension property
            // replaces a main property of the same name.
            fldProperties.putAll(custEntity.getFldProperties());
            //本次生成结果的凭证分录序号
            int seq = 0;
            //逐行遍历来处理
            for (DynamicObject sourceRow : sourceRows) {
                //对应的主单行的扩展行列表
                String entryid = selectedEntity.getEntryPKProperty().getValueFast(sourceRow) + "";
                // Extension rows are grouped by the main row's entry primary key as text. A main
                // row with no extension rows yields nothing.
                List<DynamicObject> extRows = custEntity.getSourceRows().get(entryid);
                if (extRows == null) {
                    continue;
                }
                for (DynamicObject extRow : extRows) {
                    // Each extension row is evaluated together with its main row and shares the
                    // main row's entry ID as its unique key. seq counts every row the filter
                    // accepts.
                    BizVoucherEntry entryRow = CreateEntryRow(tplEntryCompiler, fldProperties, sourceRow, extRow, seq, entryid);

                    if (entryRow != null) {
                        seq++;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Applies the entry's row filter and then builds the entry row. Along the way it adds the IDs
     * produced by mapping factors, auxiliary items and, when present, main cash-flow items to the
     * shared map. It returns null when the filter rejects the row.
     */
    private BizVoucherEntry CreateEntryRow(TplEntryCompiler tplEntryCompiler,
                                           Map<String, DynamicProperty> fldProperties,
                                           DynamicObject sourceRow,
                                           DynamicObject extRow,
                                           int seq, String entryid) {
        // A rejected row produces a report warning naming the template entry's sequence number,
        // and none of its IDs are collected.
        if (!tplEntryCompiler.getCheckFilterHandle().GetVchFldValue(fldProperties, sourceRow, extRow)) {
            String message = String.format(
                    ResManager.loadKDString("第[%s]行分录不符合分录筛选条件",
                            "BuildVoucherEntry_8",
                            "fi-ai-mservice", new Object[0])
                    , tplEntryCompiler.getVchTempEntry().getSeq());

            WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Warning, message);
            return null;
        }

        BizVoucherEntry voucherEntryRow = new BizVoucherEntry();

        voucherEntryRow.setUniqueKey(entryid);
        voucherEntryRow.setSeq(seq);
        voucherEntryRow.setTplEntryId(tplEntryCompiler.getVchTempEntry().getId());
        voucherEntryRow.setTplEntrySeq(tplEntryCompiler.getVchTempEntry().getSeq());
        voucherEntryRow.setAutomatic(true);

        AcctGetHandle acctGetHandle = tplEntryCompiler.getAcctGetHandle();
        AbstractGetValueHandle<Object> acctGetValueHandle = acctGetHandle.getHandler();
        // This map is shared across the whole task. Each inner map uses its keys as a set, so a
        // repeated ID from many rows is stored once.
        Map<String, Map<Object, Object>> assItemMaps = taskContext.getAssItemMasterIDs();
        String sourceType = acctGetHandle.getVchTempAccts().getSourcetype();

        // The mapping factors are collected only when the account comes from an account-mapping
        // rule that is handled by the mapping handler.
        if ("mapping".equalsIgnoreCase(sourceType) && acctGetValueHandle instanceof AccountGetFromMapHandle) {
            AccountGetFromMapHandle acctMapHandle = (AccountGetFromMapHandle) acctGetValueHandle;
            VchTplAccts vchTempAccts = acctMapHandle.getVchTempAccts();
            // The mapping type's master ID is turned into a concrete record through the book's
            // accounting organization before it is loaded.
            Long qFilterId = BaseDataLoader.getBaseDataByMasterId("ai_accountmaptype",
                    vchTempAccts.getMappingid(), taskContext.getBookInfo().getAcctOrgId());
            AccountMapType asstDimMap = BaseDataLoader.loadAccountmaptype(taskContext.getBuildVchContext(), qFilterId);    //获取科目映射引用的的科目映射对象
            List<AccountMapTypeFieldMapEntry> fieldmapentry = asstDimMap.getFieldMapEntrys();   //获取科目映射对象的分录集合
            Map<String, String> fieldKeyMap = new HashMap<>(16);//定义集合存储辅助要素标识与科目映射关系
            Map<String, String> entityFieldMap = new HashMap<>(16);//定义集合存储字段标识与辅助要素实体ID
            // For each field entry of the mapping type, the first factor row of the template with
            // the same entity ID is taken. Its field key is recorded, together with the entity
            // that holds its values. For example, data type "0" keeps the entry's own entity ID,
            // while any other type maps to "bos_assistantdata_detail".
            for (AccountMapTypeFieldMapEntry fieldMap : fieldmapentry) { //遍历映射对象的分录
                String entityid = fieldMap.getEntityid();//获取分类实体ID
                for (VchTplAcctFactorMap source : vchTempAccts.getFactorMaps()) {   //遍历凭证中引用的科目映射的要素值分录
                    if (entityid.equals(source.getFactor())) {  //校验科目映射配置的要素数据
                        fieldKeyMap.put(entityid, fieldMap.getFieldkey());  //凭证要素标识为key,映射对象要素字段标识为value
                        if ("0".equals(fieldMap.getDataType())) { //分类
                            entityFieldMap.put(fieldMap.getFieldkey(), entityid);   //字段标识为KEY值,实体ID为value值
                        } else {
                            entityFieldMap.put(fieldMap.getFieldkey(), "bos_assistantdata_detail");//bos_assistantdata_detail实体ID
                        }
                        break;
                    }
                }
            }
            Map<String, AbstractGetValueHandle<?>> asstFactorHandles = acctMapHandle.getAsstFactorHandles();    //获取科目映射要素的handle
            // Each factor handle is evaluated against the row. The value is filed under the entity
            // found by going from the factor key to its field key and then to its entity ID.
            for (Map.Entry<String, AbstractGetValueHandle<?>> factorEntrySet : asstFactorHandles.entrySet()) {
                String factorKey = factorEntrySet.getKey(); //科目映射分录要素标识
                String fieldKey = fieldKeyMap.get(factorKey);   //映射对象要素字段标识
                AbstractGetValueHandle<?> handle = factorEntrySet.getValue();
                Object factorValue = handle.GetVchFldValue(fldProperties, sourceRow, extRow);   //获取单据要素值ID
                String entityID = entityFieldMap.get(fieldKey); //辅助要素实体ID
                assItemMaps.computeIfAbsent(entityID, key -> new HashMap<>(8));
                Map<Object, Object> itemSet = assItemMaps.get(entityID);
                // Empty strings are not added. Non-string values, such as numeric IDs, are added
                // as they are.
                if (factorValue instanceof String) {
                    if (StringUtils.isNotEmpty((String) factorValue))
                        itemSet.put(factorValue, null);
                } else
                    itemSet.put(factorValue, null);
            }
        }

        //对辅助项Handle进行计算，收集用到的辅助资料ID
        AsstGetHandle asstHandle = tplEntryCompiler.getAsstGetHandle();
        Map<String, AcctItemCompiler> acctItemCompilers = asstHandle.getAcctItemCompilers();
        for (Map.Entry<String, AcctItemCompiler> itemEntrySet : acctItemCompilers.entrySet()) {
            String itemKey = itemEntrySet.getKey();
            AcctItemCompiler itemComp = itemEntrySet.getValue();

            // Each auxiliary item key is parsed as the numeric ID of an auxiliary type. That
            // type's value source gives the base-data entity whose IDs are collected.
            AsstactType asstacttype = BaseDataLoader.loadAsstactType(taskContext.getBuildVchContext(), Long.valueOf(itemKey));

            String baseEntityKey = asstacttype.getValuesourceID();

            DynamicProperty masteridProp = null;

            if (baseEntityKey != null) {
                // Entity types are cached in the task context. The "masterid" property is cached
                // per thread under the key of the entity plus "masteridProperty".
                MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().computeIfAbsent(baseEntityKey,
                        key -> EntityMetadataCache.getDataEntityType(key));
                masteridProp = (DynamicProperty) ThreadCache.get(baseEntityKey + "masteridProperty", () -> entityType.getProperty("masterid"));
            }

            // The value is evaluated for every item. It is stored only when the value source is
            // set and its entity has a "masterid" property.
            Object acctItem = itemComp.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);

            if (masteridProp != null) {
                assItemMaps.computeIfAbsent(baseEntityKey, key -> new HashMap<>(8));
                Map<Object, Object> itemSet = assItemMaps.get(baseEntityKey);

                if (acctItem instanceof String) {
                    if (StringUtils.isNotEmpty((String) acctItem))
                        itemSet.put(acctItem, null);
                } else
                    itemSet.put(acctItem, null);
            }
        }
        // A cash-flow item ID of 0 means none. Only a non-zero ID is stored on the row and brings
        // the main auxiliary items into the collection.
        long maincfitemid = tplEntryCompiler.getCashflowGetHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
        if (maincfitemid != 0) {
            voucherEntryRow.setMaincfitemID(maincfitemid);
            MainAsstGetHandle mainAsstGetHandle = tplEntryCompiler.getMainAsstGetHandle();
            Map<String, CashFlowItemCompiler> acctItemCompilersM = mainAsstGetHandle.getAcctItemCompilers();
            for (Map.Entry<String, CashFlowItemCompiler> itemEntrySet : acctItemCompilersM.entrySet()) {
                String itemKey = itemEntrySet.getKey();
                CashFlowItemCompiler itemComp = itemEntrySet.getValue();
                AsstactType asstacttype = BaseDataLoader.loadAsstactType(taskContext.getBuildVchContext(), Long.valueOf(itemKey));
                String baseEntityKey = asstacttype.getValuesourceID();
                DynamicProperty masteridProp = null;
                if (baseEntityKey != null) {
                    // This follows the same steps as the auxiliary items above, but fills the
                    // entity type cache with an explicit get and put, and reads "masterid" without
                    // the thread cache.
                    MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().get(baseEntityKey);
                    if (entityType == null) {
                        entityType = EntityMetadataCache.getDataEntityType(baseEntityKey);
                        taskContext.getBaseDateEntityTypeCache().put(baseEntityKey, entityType);
                    }
                    masteridProp = entityType.getProperty("masterid");
                }
                Object acctItem = itemComp.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
                if (masteridProp != null) {
                    assItemMaps.computeIfAbsent(baseEntityKey, key -> new HashMap<>(8));
                    Map<Object, Object> itemSet = assItemMaps.get(baseEntityKey);
                    if (acctItem instanceof String) {
                        if (StringUtils.isNotEmpty((String) acctItem))
                            itemSet.put(acctItem, null);
                    } else
                        itemSet.put(acctItem, null);
                }
            }
        }
        // In this class, the returned row is used only for its null check and its unique key when
        // numbering.
        return voucherEntryRow;
    }

}
