/*
 * Works out, for one voucher-building task, which source-bill entities and plugin custom entities
 * must be read, and builds a query select string for each. DoAction first registers the main
 * source entity, then one SelectedSourceEntity per usable template entry under a composed key. It
 * then merges compiler, header and group field sets into every registered entity and builds each
 * select string with sequential aliases f0, f1 and so on. Custom entities continue the numbering
 * where their owning entity stopped. All results are kept in the task result's selected-entity
 * map.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.fi.ai.builder.BuildVoucherType;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.plugin.events.PlugCustEntity;
import kd.fi.ai.builder.plugin.events.PlugCustField;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SelectedCustEntity;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;
import kd.fi.ai.mservice.builder.getvaluemode.CustFieldMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.mservice.builder.helper.BuildHelper;
import kd.fi.ai.util.AiCommonFieldUtils;

public class SelectSourceEntityAction extends AbstractSingleTaskAction{

    /**
     * Source bill type taken from the task context at the start of DoAction; the private helpers
     * read it, so they work only after DoAction has assigned it.
     */
    private MainEntityType srcEntityType;

    public SelectSourceEntityAction(ISingleTaskContext taskContext, SingleTaskResult taskResult)
    {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();

        this.WriteInfoLog(ResManager.loadKDString("分析凭证模板，确定需要加载的源单主分录，以及插件要求加载的扩展实体",
                "SelectSourceEntityAction_0", "fi-ai-mservice", new Object[0]));

        // Must be set before addMainEntityType, which compares its name with the template's source
        // bill.
        this.srcEntityType = this.taskContext.getSrcEntityType();

        this.addMainEntityType();
        // Without a template compiler only the main entity can be selected, because no template
        // entries are scanned.
        if(this.taskResult.getTplCompiler() != null) {
            this.addTplEntrysSelectedEntity();
        }

        // Fields are merged only after every entity has been registered, so an entity shared by
        // several template entries receives every field set once.
        for(Map.Entry<String, SelectedSourceEntity> selectedEntityItem : this.taskResult.getSelectedEntities().entrySet()) {
            SelectedSourceEntity sourceEntity = selectedEntityItem.getValue();

            // Keys starting with "multi" are built by addTplEntrySelectedEntity for multi-source
            // entries; their extra fields come from the related-bill compiler, not the main one.
            if (selectedEntityItem.getKey().startsWith("multi")) {
                Map<String, Map<String, IVariableMode>> srcbillSelectedFields = this.taskResult.getReSourcebillCompiler().getSrcbillSelectedFields();
                List<String> relationshipSourcebillcol = this.taskResult.getTplCompiler().getVchTemplate().getRelationshipSourcebillcol();
                // A key containing "voucher" reads the field set stored under "gl_voucher".
                if (selectedEntityItem.getKey().contains("voucher")) {
                    this.AddVarsToFldList(sourceEntity.getSelectedFields(), srcbillSelectedFields.get("gl_voucher"));
                } else {
                    // Each related bill name found in the key adds its fields, so a key containing
                    // two names gets both sets.
                    for (String rebill : relationshipSourcebillcol) {
                        if (selectedEntityItem.getKey().contains(rebill)) {
                            this.AddVarsToFldList(sourceEntity.getSelectedFields(), srcbillSelectedFields.get(rebill));
                        }
                    }
                }
            } else {
                //在源单分录取值中使用了主分录的字段，需要把主分录字段添加至分录选择字段中
                if (!sourceEntity.isSecond()) {
                    // Ordinary entities take the main source-bill compiler's fields.
                    Map<String, IVariableMode> keyFields = this.taskResult.getSourceBillCompiler().getSelectedFields();
                    this.AddVarsToFldList(sourceEntity.getSelectedFields(), keyFields);
                } else {
                    // Entities flagged as second bill take the second source-bill compiler's
                    // fields instead.
                    Map<String, IVariableMode> keyFields = this.taskResult.getSecondSourceBillCompiler().getSelectedFields();
                    this.AddVarsToFldList(sourceEntity.getSelectedFields(), keyFields);
                }
            }
            if(this.taskResult.getTplCompiler() != null) {
                Map<String, IVariableMode> tplHeadFields = this.taskResult.getTplCompiler().getSelectedFields();
                //如果模板中取的源单字段包含本单分录，就必须全部分录头字段都读出来
                if (!sourceEntity.isSecond() && !selectedEntityItem.getKey().startsWith("multi")) {
                    // Applies only to ordinary entities. An entry type gets only the header fields
                    // whose first path segment is a property of the source type; for example
                    // "org.number" is checked as "org" and kept only if srcEntityType has a
                    // property "org".
                    if (sourceEntity.getEntityType() instanceof EntryType) {
                        //只加本身已有属性
                        Map<String, IVariableMode> realHeadFields = new HashMap<>();
                        for (Map.Entry<String, IVariableMode> e : tplHeadFields.entrySet()) {
                            String key = e.getKey();
                            if (key.contains(".")) {
                                key = key.substring(0, key.indexOf("."));
                            }
                            if (this.srcEntityType.getProperty(key) != null) {
                                realHeadFields.put(e.getKey(), e.getValue());
                            }
                        }
                        this.AddVarsToFldList(sourceEntity.getSelectedFields(), realHeadFields);
                    } else
                        this.AddVarsToFldList(sourceEntity.getSelectedFields(), tplHeadFields);
                }

                //增加分组字段
                for (TplGroupCompiler tplGroupCompiler : this.taskResult.getTplCompiler().getTplGroupCompilers()) {
                    // Group fields are added to every entity, including second-bill and
                    // multi-source ones.
                    this.AddVarsToFldList(sourceEntity.getSelectedFields(), tplGroupCompiler.getSelectedFields());
                }
            }

            // Runs after all merging, so every field collected above gets an alias.
            this.BuildSelectString(selectedEntityItem.getValue());
        }
    }

    private void addMainEntityType()
    {
        // A non-event template whose source bill is named differently from the task's source type
        // gets no main entity; with no template compiler the main entity is always added.
        if(this.taskResult.getTplCompiler() != null && !this.taskResult.getTplCompiler().getVchTemplate().isEvent() && !Objects.equals(this.srcEntityType.getName(),this.taskResult.getTplCompiler().getVchTemplate().getSourceBill())) return;
        SelectedSourceEntity mainEntity = new SelectedSourceEntity();
        mainEntity.setEntityType(this.srcEntityType);

        // OnlyGLVoucher tasks read the bills behind historical business vouchers, taken from that
        // map's keys; other modes use the task's source bill ids.
        if(this.taskContext.getBookInfo().getBuildVoucherType() == BuildVoucherType.OnlyGLVoucher) {
            BuildHelper.AddRange(mainEntity.getSrcBillIds(), this.taskResult.getHistBizVouchers().keySet());
        } else {
            BuildHelper.AddRange(mainEntity.getSrcBillIds(), this.taskContext.getSrcBillIds());
        }

        // Keyed by entity name; a template entry that resolves to the same key reuses this object.
        this.taskResult.getSelectedEntities().put(mainEntity.getEntityType().getName(), mainEntity);
    }

    private void addTplEntrysSelectedEntity()
    {
        //扩展实体的字段要变为源单的分录字段读出来。
        for (TplGroupCompiler tplGroupCompiler : this.taskResult.getTplCompiler().getTplGroupCompilers()) {
            for (TplEntryCompiler tplEntryCompiler : tplGroupCompiler.getTplEntryCompilers()) {
                // Entries that failed to compile add nothing.
                if(tplEntryCompiler.isCompileError())
                    continue;
                this.addTplEntrySelectedEntity(tplEntryCompiler);
            }
        }
    }

    private void addTplEntrySelectedEntity(TplEntryCompiler tplEntryCompiler)
    {
        // Entries switched off in the template add nothing.
        if(tplEntryCompiler.getVchTempEntry().getIsuse() == false){
            return;
        }

        String billName = tplEntryCompiler.getVchTempEntry().getBelongSource();
        String relationshipSourcebill = this.taskResult.getTplCompiler().getVchTemplate().getRelationshipSourcebill();
        List<String> relationshipSourcebillcol = this.taskResult.getTplCompiler().getVchTemplate().getRelationshipSourcebillcol();
        EntityType entity = tplEntryCompiler.getSelectedSourceEntity();

        if (entity == null) {
            return;
        }
        // With no belong source or no related bill, the key falls back to the entry's selected
        // entity name.
        if (StringUtils.isEmpty(billName) || StringUtils.isEmpty(relationshipSourcebill)) {
            //没选择分录则使用单据头
            billName = entity.getName();
        }
        //在模板中选择了第二单据时，entry会给定单据
        if (!StringUtils.isEmpty(relationshipSourcebill)) {
            // With entity "E" and related bill "R", an entry belonging to "R" gets key "ER"; any
            // other entry gets "E".
            billName = relationshipSourcebill.equals(billName) ?  entity.getName() + relationshipSourcebill: entity.getName();
        }
        //多源单：用分录的belongSources区分
            if (!relationshipSourcebillcol.isEmpty()) {
                // If the related-bill list holds the entry's belong sources, or that name mapped
                // through getRebillEntityName, the key gets the "multi" prefix and the sources as
                // suffix; for example "E" with sources "B" becomes "multiEB".
                billName = (relationshipSourcebillcol.contains(tplEntryCompiler.getVchTempEntry().getBelongSources())
                        || relationshipSourcebillcol.contains(AiCommonFieldUtils.getRebillEntityName(tplEntryCompiler.getVchTempEntry().getBelongSources()))
                        ) ? "multi" + billName + tplEntryCompiler.getVchTempEntry().getBelongSources() : billName;
            }

        PlugCustEntity custEntity =tplEntryCompiler.getSelectedCustEntity();

        SelectedSourceEntity selectedSourceEntity =null;
        SelectedCustEntity selectedCustEntity =null;

        // The first entry with a key creates the entity; later entries with that key add to it.
        if (!this.taskResult.getSelectedEntities().containsKey(billName)) {
            selectedSourceEntity = new SelectedSourceEntity();
            selectedSourceEntity.setEntityType(entity);
            //选择第二单据，且tplEntryCompiler中关联了第二单据
            if (StringUtils.isNotEmpty(relationshipSourcebill)  && StringUtils.isNotEmpty(tplEntryCompiler.getBillName()) && Objects.equals(tplEntryCompiler.getBillName(),relationshipSourcebill) ) {
                selectedSourceEntity.setSecond(true);
            }
            this.taskResult.getSelectedEntities().put(billName, selectedSourceEntity);
        } else {
            selectedSourceEntity= this.taskResult.getSelectedEntities().get(billName);
        }

        //只能关联到一个自定义实体
        if(custEntity != null){
            // Custom entities are kept once per entity key inside each source entity; entries
            // naming the same key share one SelectedCustEntity.
            if (!selectedSourceEntity.getSelectedCustEntities().containsKey(custEntity.getEntityKey())) {
                selectedCustEntity = new SelectedCustEntity();
                selectedCustEntity.setCustEntity(custEntity);
                selectedSourceEntity.getSelectedCustEntities().put(custEntity.getEntityKey(), selectedCustEntity);
            } else {
                selectedCustEntity=selectedSourceEntity.getSelectedCustEntities().get(custEntity.getEntityKey());
            }
        }

        // Only SourceBillFieldMode values are read from the source query; other variable modes are
        // dropped here.
        for (Map.Entry<String, IVariableMode> fldItem : tplEntryCompiler.getSelectedFields().entrySet()) {
            if (fldItem.getValue() instanceof SourceBillFieldMode) {
                selectedSourceEntity.getSelectedFields().put(fldItem.getKey(), (SourceBillFieldMode)fldItem.getValue());
            }
        }

        //分录关联了其他单据时，读取第二单据的ID
        if(StringUtils.isNotEmpty(tplEntryCompiler.getBillName())  || StringUtils.isNotEmpty(tplEntryCompiler.getVchTempEntry().getBelongSources())){
            // An entry bound to the task's own source type reads the ids needing build; an entry
            // bound to another bill reads the union of all second-bill id lists.
            if (Objects.equals(this.srcEntityType.getName(), tplEntryCompiler.getBillName())) {
                BuildHelper.AddRange(selectedSourceEntity.getSrcBillIds(), this.taskResult.getSrcBillIdsNeedBuild());
            } else {
                Set<Object> secondIds = new HashSet<>();
                for (List<Long> object : this.taskResult.getSecondBillId().values()) {
                    secondIds.addAll(object);
                }
                BuildHelper.AddRange(selectedSourceEntity.getSrcBillIds(), secondIds);
            }
        }else{
            BuildHelper.AddRange(selectedSourceEntity.getSrcBillIds(), this.taskResult.getSrcBillIdsNeedBuild());
        }

        // Group and sum fields are collected only when the source bill is configured to sum
        // entries.
        if(this.taskContext.getSourceBill().getConfig().isEntrysum()) {
            for (Map.Entry<String, IVariableMode> fldItem : tplEntryCompiler.getGroupFields().entrySet()) {
                if (fldItem.getValue() instanceof SourceBillFieldMode) {
                    selectedSourceEntity.getGroupFields().put(fldItem.getKey(), (SourceBillFieldMode) fldItem.getValue());
                }
            }
            for (Map.Entry<String, IVariableMode> fldItem : tplEntryCompiler.getSumFields().entrySet()) {
                if (fldItem.getValue() instanceof SourceBillFieldMode) {
                    selectedSourceEntity.getSumFields().put(fldItem.getKey(), (SourceBillFieldMode) fldItem.getValue());
                }
            }
        }
    }

    /**
     * Select columns have positional aliases, so each alias is recorded in the entity's alias map
     * for later lookup by variable.
     */
    private void BuildSelectString(SelectedSourceEntity selectedSourceEntity)
    {
        //主要：查单据用的字段别名固定为f0, f1, f2...顺序编号，跟随本程序生成。
        //只要能着顺序生成别名，就不用记具体别名了。
        List<String> selectFldStrings = new ArrayList<>(10);
        int fldIndex=0;

        //加入单据主键
        MainEntityType mainEntityType = this.taskContext.getSrcEntityType();
        String pkPropName = mainEntityType.getPrimaryKey().getName();
        // The primary key keeps its own name as alias yet still uses one index. With the key and
        // entry key both new on a non-event template, the key takes index 0, the entry key gets
        // f1, and the two increments below leave the first field at f3.
        if(!selectedSourceEntity.getFldAlias().containsKey(pkPropName)) {
            selectedSourceEntity.getFldAlias().put(pkPropName,pkPropName);
            selectFldStrings.add(pkPropName);
            fldIndex++;
        }

        //非事件模板时加入分录主键
        if(this.taskContext.getTemplate().getEventClassId() == 0){
            String entryPKPropName  = selectedSourceEntity.getEntryPKPropName();
            if(!selectedSourceEntity.getFldAlias().containsKey(entryPKPropName)){
                String alias = "f" + Integer.toString(fldIndex);
                selectedSourceEntity.getFldAlias().put(entryPKPropName,alias);
                // A sub-entry's primary key is qualified with its parent entry's name.
                if(selectedSourceEntity.getEntityType() instanceof SubEntryType){
                    selectFldStrings.add(selectedSourceEntity.getEntityType().getParent().getName()+"."+entryPKPropName + " " + alias);
                }else{
                    selectFldStrings.add(entryPKPropName + " " + alias);
                }
                fldIndex++;
            }
            fldIndex++;
        }

        for (Map.Entry<String, SourceBillFieldMode> fldItem : selectedSourceEntity.getSelectedFields().entrySet()) {
            SourceBillFieldMode fldMode = fldItem.getValue();
            String var = fldMode.getVar();

            // A variable that already has an alias, such as the primary key, is not selected
            // twice.
            if(selectedSourceEntity.getFldAlias().containsKey(var))
                continue;

            String fldAlias = "f" + Integer.toString(fldIndex);
            String selectFldString = fldMode.getFullPropName()  + " " + fldAlias;
            selectFldStrings.add(selectFldString);

            //防止多次查询的多个实体有相同var
            selectedSourceEntity.getFldAlias().put(var, fldAlias);

            fldIndex++;
        }

        // A result can look like "id,entryid f1,org.number f3".
        String selectString = StringUtils.join(selectFldStrings.toArray(new Object[selectFldStrings.size()]),",");
        selectedSourceEntity.setSelectString(selectString);

        String message= ResManager.loadKDString("主分录：{0}; 需要读取的字段：{1}",
                "SelectSourceEntityAction_1", "fi-ai-mservice", new Object[0]);

        message = MessageFormat.format(message, selectedSourceEntity.getEntityType().getDisplayName().toString(), selectString);
        this.WriteInfoLog(message);

        //继续处理自定义实体
        for(Map.Entry<String, SelectedCustEntity> custEntityItem : selectedSourceEntity.getSelectedCustEntities().entrySet())
        {
            // fldIndex is passed by value, so every custom entity of this source entity starts
            // numbering at the same index, right after the source entity's last alias.
            this.BuildCustSelectString(custEntityItem.getValue(), fldIndex);
        }
    }

    /**
     * Starting from 5, the custom primary key gets f5, the foreign key f6, and each matching
     * custom field f7, f8 and so on.
     */
    private void BuildCustSelectString(SelectedCustEntity selectedCustEntity, int fldIndex)
    {
        List<String> selectFldStrings = new ArrayList<>();

        PlugCustEntity custEntity = selectedCustEntity.getCustEntity();
        String custEntityKey = selectedCustEntity.getCustEntity().getEntityKey();

        //加入分录ID
        selectedCustEntity.getFldAlias().put(custEntity.getPkFieldName(), "f" + Integer.toString(fldIndex));
        selectFldStrings.add(custEntity.getPkFieldName() + " f" + Integer.toString(fldIndex));
        fldIndex++;

        //加入外键
        selectedCustEntity.getFldAlias().put(custEntity.getFkFieldName(), "f" + Integer.toString(fldIndex));
        selectFldStrings.add(custEntity.getFkFieldName() + " f" + Integer.toString(fldIndex));

        fldIndex++;

        //加入全部字段
        for(Map.Entry<String, PlugCustField> custFldItem : this.taskContext.getCustFields().entrySet())
        {
            PlugCustField custField  = custFldItem.getValue();
            // Custom fields are matched to the entity by key, ignoring case; each match is also
            // registered as a CustFieldMode under its field key.
            if(custField.getEntityKey().equalsIgnoreCase(custEntityKey)){
                CustFieldMode custFieldMode = new CustFieldMode(custField.getKey(), new String[]{custField.getKey()}, custField);
                selectedCustEntity.getSelectedFields().put(custField.getKey() ,custFieldMode);

                String fldAlias = "f" + Integer.toString(fldIndex);
                selectedCustEntity.getFldAlias().put(custField.getKey(), fldAlias);

                String selectFldString = custField.getFieldName()  + " " + fldAlias;
                selectFldStrings.add(selectFldString);

                fldIndex ++;
            }
        }

        // Columns are joined with commas into the custom entity's select string.
        String selectString = StringUtils.join(selectFldStrings.toArray(),",");
        selectedCustEntity.setSelectString(selectString);

        String message = ResManager.loadKDString("自定义实体：{0}; 需要读取的字段：{1}",
                "SelectSourceEntityAction_2", "fi-ai-mservice", new Object[0]);
        message = MessageFormat.format(message, selectedCustEntity.getCustEntity().getEntityCaption(), selectString);

        this.WriteInfoLog(message);
    }

    /**
     * Copies only SourceBillFieldMode entries; an existing key is overwritten by the new value,
     * and vars must not be null.
     */
    private void AddVarsToFldList(Map<String, SourceBillFieldMode> selectedFields, Map<String, IVariableMode> vars)
    {
        for (Map.Entry<String, IVariableMode> varItem : vars.entrySet()) {
            if (varItem.getValue() instanceof SourceBillFieldMode) {
                selectedFields.put(varItem.getKey(), (SourceBillFieldMode)varItem.getValue());
            }
        }
    }
}
