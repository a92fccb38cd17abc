/*
 * Drives the add/edit form for a base-data mapping. The user opens a modal list from the
 * factorname field and picks up to 10 source types: base data ("0") or assistant data ("1"). Each
 * chosen source gets a field key, srcdatamapping<n> or assistsouce<n>, and is stored as a row of
 * fieldmapentry. The entryentity grid and its item property metadata are then rebuilt to hold one
 * column per source plus a destination column bound to destbasedata. The source list is cached
 * under DSFields so a destination change can redraw the grid. Before any rebuild, the current
 * entity is serialized; setSouceData then copies old row values back into the new rows by field
 * key. getEntityType repeats the metadata rebuild whenever the form asks for its entity type. The
 * rule, custom and plugin panels are shown or hidden from the type and bycustom values.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.formplugin.importhandler.BaseDataMapTypeImportHandler;
import kd.fi.ai.util.AiDynamicObjectSerializeUtil;
import kd.fi.ai.util.GLUtil;

/**
 * @description: 基础资料映射新增、编辑
 */
public class BasedataMappingEdit extends AbstractFormPlugin {

    private static final String BOS_ORG = "bos_org";
    private static final String BOS_ADMINORG_STRUCTURE = "bos_adminorg_structure";
    /**
     * Value of the type field that selects rule mapping, compared case-insensitively; the three
     * constants after it are the control keys whose visibility it drives.
     */
    private static final String Rule = "rule";
    private static final String RuleField = "rulemappingfield";
    private static final String CustomField = "custommappingfield";
    private static final String PluginField = "pluginmappingfield";
    /**
     * Page-cache key holding the id of the record being copied; afterBindData uses it to treat a
     * new record with id 0 as a copy.
     */
    private static final String KEY_AI_BDMCOPYID = "ai_bdm_copyid";
    /**
     * Page-cache key for the JSON list of DSField written by reBuildModelAndGrid; propertyChanged
     * reads it back when the destination changes.
     */
    private static final String DS_FIELDS = "DSFields";
    private static final String CENTER = "center";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = getModel();
        OperationStatus stat = getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW.equals(stat)) {
            getView().setEnable(false, "bar_save");
        }
        // Starts at 0 so a model with no id counts as a new record; the cast expects the id
        // property to hold a Long.
        Long id = 0L;
        Object objId = model.getValue("id");
        if (objId != null) {
            id = (Long) objId;
        }
        if (null != id && id == 0L) {
            Object idPk = getPageCache().get(KEY_AI_BDMCOPYID);
            // 单据编号为0且pageCache中有复制id，认为当前为复制新增状态
            if (idPk != null) {
                id = Long.parseLong(idPk.toString());
            }
        }
        // id为0，无对应单据id
        if (null != id && id == 0L) {
            getView().setVisible(Boolean.FALSE, PluginField, CustomField);
            Boolean bycustom = (Boolean) model.getValue("bycustom");
            getView().setVisible(bycustom, CustomField);
        } else {
            // Saved or copied records follow the stored type: "rule" shows the rule panel, with
            // custom per bycustom; any other value shows only the plugin panel.
            String type = (String) model.getValue("type");
            if (Rule.equalsIgnoreCase(type)) {
                getView().setVisible(Boolean.FALSE, PluginField);
                Boolean bycustom = (Boolean) model.getValue("bycustom");
                getView().setVisible(bycustom, CustomField);
            } else {
                getView().setVisible(Boolean.FALSE, RuleField, CustomField);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        OperationStatus stat = getView().getFormShowParameter().getStatus();
        // The factorname click listener is only added outside view status, so a read-only form
        // cannot open the source list.
        if (!OperationStatus.VIEW.equals(stat)) {
            addClickListeners("factorname");
        }
    }


    /**
     * 刷新来源映射数据
     *
     * @param dataStr
     * @param typeStr
     * @param idList
     */
    public void setSouceData(String dataStr, String typeStr, List<Long> idList) {
        // Nothing is restored without both the serialized data and its type.
        if (null == dataStr || null == typeStr) {
            return;
        }
        // The type and data are a snapshot taken by the caller before the entry rows were deleted,
        // so the fieldmapentry read below holds the field keys of the old grid.
        DynamicObjectType type = (DynamicObjectType) SerializationUtils.deSerializeFromBase64(typeStr);
        DynamicObject editdata = AiDynamicObjectSerializeUtil.deserialize(dataStr, type);

        IDataModel model = getModel();

        DynamicObjectCollection mapdatas = editdata.getDynamicObjectCollection("fieldmapentry");
        List<DSField> list = new ArrayList<>();
        for (DynamicObject map : mapdatas) {
            DSField ds = new DSField();
            ds.setDataType(map.getString("datatype"));
            ds.setEntityId(map.getString("entityid"));
            ds.setFieldKey(map.getString("fieldkey"));
            ds.setFieldName(new LocaleString(map.getString("fieldname")));
            list.add(ds);
        }
        DynamicObjectCollection coll = editdata.getDynamicObjectCollection("entryentity");
        if (coll != null && coll.size() > 0) {
            // Creates one new row per snapshot row; index[i] is the model row that receives
            // snapshot row i.
            int[] index = model.batchCreateNewEntryRow("entryentity", coll.size());
            int i = 0;
            DynamicObjectType collType = coll.getDynamicObjectType();
            for (DynamicObject row : coll) {
                for (DSField field : list) {
                    String fieldKey = field.getFieldKey();
                    // Copies a source value only when the snapshot's row type has that key, and
                    // stores the referenced object's id so the model can reload it against the new
                    // column metadata.
                    if (collType.getProperty(fieldKey) != null) {
                        DynamicObject fieldData = row.getDynamicObject(fieldKey);
                        if (fieldData != null) {
                            model.setValue(fieldKey, fieldData.getLong("id"), index[i]);
                        }
                    }
                }

                // idList is read by the same position i, so a non-empty list needs at least as
                // many entries as the snapshot has rows; generateFactor takes it from the row
                // count just before deletion, and the empty list from propertyChanged restores no
                // destination values.
                if (!idList.isEmpty()) {
                    model.setValue("destdatamapping", idList.get(i), index[i]);
                }
                i++;
            }
        }
    }

    /**
     * 控件点击
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // Only the factorname control opens the source list.
        if ("factorname".equals(control.getKey())) {
            showFactorList();
        }
    }


    /**
     * 弹出来源数据选择列表
     */
    private void showFactorList() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_accountfactorlistf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObjectCollection fieldmapentry = getModel().getEntryEntity("fieldmapentry");
        // Sources already chosen go to the list form as the serialized "info" parameter; with no
        // fieldmapentry rows the parameter is not set.
        if (null != fieldmapentry && 0 != fieldmapentry.size()) {
            Map<Object, FactorInfo> factorInfoMap = new HashMap<>();
            FactorInfo info = null;
            // 取出已选来源数据信息
            for (DynamicObject dyn : fieldmapentry) {
                info = new FactorInfo();
                // datatype must parse as an integer, or this throws NumberFormatException.
                info.setBDType(Integer.parseInt(dyn.getString("datatype")));
                info.setSrcEntityName(dyn.getString("fieldname"));
                info.setSrcEntityNumber(dyn.getString("entityid"));
                info.setSrcPropKey(dyn.getString("entityid"));
                info.setFactorName(dyn.getString("fieldname"));
                // The map is keyed by entityid, so two rows with the same entityid collapse to the
                // last one.
                factorInfoMap.put(dyn.getString("entityid"), info);
            }
            showParameter.setCustomParam("info", GLUtil.toSerializedString(factorInfoMap));
        }
        // The action id here must match the one checked in closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "ai_accountfactorlistf7");
        showParameter.setCloseCallBack(closeCallBack);
        // 弹出源对象列表
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Object ret = event.getReturnData();
        // Acts only on a return from the source list that carries data; cancelling returns null
        // and changes nothing.
        if ("ai_accountfactorlistf7".equals(event.getActionId()) && null != ret) {
            List<Map<String, String>> factorItems = (List<Map<String, String>>) ret;
            // More than 10 selected items shows a message and leaves the model untouched; exactly
            // 10 is accepted.
            if (factorItems.size() > 10) {
                // 10,数据来源数量限制
                this.getView().showMessage(ResManager.loadKDString("暂时只支持最多10个源数据。", "BasedataMappingEdit_2", "fi-ai-formplugin", new Object[0]));
                return;
            }
            generateFactor(factorItems);
        }
    }

    /**
     * 生成多个源表字段
     *
     * @param factorItems
     */
    private void generateFactor(List<Map<String, String>> factorItems) {
        // Rebuilds the whole mapping from the selection: works out field keys, writes the summary
        // fields, snapshots the entity, replaces fieldmapentry, clears the rows, rebuilds metadata
        // and grid, and then restores the row values.
        IDataModel model = getModel();

        StringBuilder entityNumber = new StringBuilder();
        StringBuilder entityName = new StringBuilder();
        String bdType = "0";
        StringBuilder baseDataEntity = new StringBuilder();
        StringBuilder asstDataEntity = new StringBuilder();

        List<DSField> fields = new ArrayList<>(factorItems.size());
        // i and j are separate counters for base-data keys and assistant keys.
        int i = 0;
        int j = 0;
        // Maps entityid to existing field key, for sources that stay selected, so their columns
        // and values keep the same key.
        Map<String, String> fieldMaps = getFieldMap(factorItems);

        for (Map<String, String> map : factorItems) {
            String srcentitynumber = map.get("fsrcentitynumber");
            String srcentityname = map.get("fsrcentityname");
            entityNumber.append(srcentitynumber).append(",");
            entityName.append(srcentityname).append(",");
            bdType = map.get("fbdtype");
            // 字段类型，0：基础资料，1：辅助资料
            DSField dsField = new DSField();
            dsField.setDataType(bdType);
            dsField.setEntityId(srcentitynumber);
            // 不在原有值之中
            if (fieldMaps.get(srcentitynumber) == null) {
                String fieldKey = "";
                if ("0".equals(bdType)) {
                    baseDataEntity.append(srcentitynumber).append(",");
                    fieldKey = "srcdatamapping" + i;
                    while (fieldMaps.containsValue(fieldKey)) {
                        i++;
                        fieldKey = "srcdatamapping" + i;
                    }
                    dsField.setFieldKey(fieldKey);
                    i++;
                } else if ("1".equals(bdType)) {
                    asstDataEntity.append(srcentitynumber).append(",");
                    fieldKey = "assistsouce" + j;
                    while (fieldMaps.containsValue(fieldKey)) {
                        j++;
                        fieldKey = "assistsouce" + j;
                    }
                    dsField.setFieldKey(fieldKey);
                    j++;

                }

            } else {
                // 有关联数据
                if ("0".equals(bdType)) {
                    baseDataEntity.append(srcentitynumber).append(",");
                } else if ("1".equals(bdType)) {
                    asstDataEntity.append(srcentitynumber).append(",");
                }
                dsField.setFieldKey(fieldMaps.get(srcentitynumber));
            }
            dsField.setFieldName(new LocaleString(srcentityname));
            fields.add(dsField);
        }
        // Names and numbers are joined with commas and the trailing comma is cut, for example
        // sources A and B give "A,B". An empty selection leaves these fields as they were, while
        // fieldmapentry and the rows are still cleared.
        if (factorItems.size() > 0) {
            model.setValue("factorname", entityName.substring(0, entityName.length() - 1));
            model.setValue("factorvalue", entityNumber.substring(0, entityNumber.length() - 1));
        }
        if (baseDataEntity.length() > 0) {
            model.setValue("factorvalue_base", baseDataEntity.substring(0, baseDataEntity.length() - 1));
        }
        if (asstDataEntity.length() > 0) {
            model.setValue("factorvalue_asst", asstDataEntity.substring(0, asstDataEntity.length() - 1));
        }
        // The snapshot must be taken before saveFactorDataToModel and deleteEntryData, because
        // setSouceData reads the old fieldmapentry and the old row values from it.
        DynamicObject oriEntity = model.getDataEntity(true);
        String dataStr = AiDynamicObjectSerializeUtil.serialize(oriEntity, oriEntity.getDynamicObjectType());
        String typeStr = SerializationUtils.serializeToBase64(oriEntity.getDynamicObjectType());

        saveFactorDataToModel(fields);

        //备份选定的映射字段值
        List<Long> idList = getNotChangeBaseDataIds("destdatamapping");

        // Rows are cleared so the new rows are created against the rebuilt column metadata.
        model.deleteEntryData("entryentity");
        DynamicObject desttype = (DynamicObject) getModel().getValue("destbasedata");

        // 更新明细模型及表格
        reBuildModelAndGrid(fields, model.getDataEntityType(), desttype, true);

        //刷新来源映射数据
        setSouceData(dataStr, typeStr, idList);
    }

    /**
     * 保留仍被选中的已有来源字段映射
     *
     * @param factorItems
     * @return
     */
    private Map<String, String> getFieldMap(List<Map<String, String>> factorItems) {
        // Builds a map from entityid to fieldkey out of the current fieldmapentry, then keeps only
        // sources still in the selection. Example: {A: srcdatamapping0, B: assistsouce0} with
        // selection A and C gives {A: srcdatamapping0}. A repeated entityid keeps its last row's
        // key.
        Map<String, String> factors = new HashMap<>(16);
        DynamicObjectCollection fieldMaps = getModel().getEntryEntity("fieldmapentry");
        for (DynamicObject fieldMap : fieldMaps) {
            factors.put(fieldMap.getString("entityid"), fieldMap.getString("fieldkey"));
        }
        Set<String> fields = new HashSet<>(16);
        for (Map<String, String> factorItem : factorItems) {
            fields.add(factorItem.get("fsrcentitynumber"));
        }
        factors.keySet().retainAll(fields);
        return factors;
    }

    /**
     * 保存明细映射模型
     *
     * @param refList
     */
    private void saveFactorDataToModel(List<DSField> refList) {
        IDataModel model = getModel();
        // Replaces every fieldmapentry row with one row per DSField, in list order.
        model.deleteEntryData("fieldmapentry");
        for (DSField field : refList) {
            int rowIndex = model.createNewEntryRow("fieldmapentry");
            model.setValue("datatype", field.getDataType(), rowIndex);
            model.setValue("entityid", field.getEntityId(), rowIndex);
            model.setValue("fieldname", field.getFieldName(), rowIndex);
            model.setValue("fieldkey", field.getFieldKey(), rowIndex);
        }
    }

    /**
     * 刷新基础资料
     *
     * @param list
     * @param mainEntityType
     * @param desttype
     * @param rebuildGrid
     */
    private void reBuildModelAndGrid(List<DSField> list, MainEntityType mainEntityType, DynamicObject desttype, boolean rebuildGrid) {
        // Property metadata is set first so the model can hold values for the new keys. The client
        // columns are drawn next, and the list is cached last for a later destination change.
        setFactorColumnMeta(list, mainEntityType);
        drawGrid(list, mainEntityType, desttype, rebuildGrid);
        getPageCache().put(DS_FIELDS, SerializationUtils.toJsonString(list));
    }


    /**
     * 按照基础资料数据源及字段情况，绘制列表
     *
     * @param refList
     * @param rebuildGrid 是否需要重绘
     */
    private void drawGrid(List<DSField> refList, MainEntityType mainEntityType, DynamicObject asstacttype, boolean rebuildGrid) {
        // Column order is sequence first, then one column per source in list order, then the
        // destination column when one can be built.
        List<Map<String, Object>> cols = new ArrayList<>();
        cols.add(createSeqColumn());

        // The list is null when propertyChanged finds no cached DSFields; only the sequence and
        // destination columns are then drawn.
        if (refList != null) {
            for (DSField ref : refList) {
                Map<String, Object> col = createBaseDataColumn(ref);
                cols.add(col);
            }
        }
        Map<String, Object> assCol = createAssTypeColumn(mainEntityType, asstacttype);
        if (assCol != null) {
            cols.add(assCol);
        }

        // Every caller in this class passes true, so the columns are always sent to the client.
        if (rebuildGrid) {
            Map<String, Object> meta = new HashMap<>();
            meta.put("rk", "rk");
            meta.put("seq", "fseq");
            meta.put("columns", cols);
            IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
            // Sends the column metadata to the entryentity control's createGridColumns method on
            // the client, with rk as row key and fseq as sequence field.
            clientViewProxy.preInvokeControlMethod("entryentity", "createGridColumns", new Object[]{meta});
        }
    }

    /**
     * 映射表格序列列
     *
     * @return
     */
    private Map<String, Object> createSeqColumn() {
        Map<String, Object> col = new HashMap<>();
        col.put("dataIndex", "seq");
        col.put("width", 60);
        col.put("header", new LocaleString(ResManager.loadKDString("序号", "BasedataMappingEdit_1", "fi-ai-formplugin", new Object[0])));
        col.put("type", "numberfield");
        // The sequence column stays fixed while the grid pages sideways.
        col.put("isColPageFixed", Boolean.TRUE);
        return col;
    }

    /**
     * 映射表格基础资料列
     *
     * @param ds
     * @return
     */
    private Map<String, Object> createBaseDataColumn(DSField ds) {
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setKey(ds.getFieldKey());
        f7Field.setName(ds.getFieldName());
        f7Field.setFieldTextAlign(CENTER);
        f7Field.setTextAlign(CENTER);
        f7Field.setAlignSelf(CENTER);
        f7Field.setWidth(new LocaleString("300"));
        f7Field.setLock("");
        f7Field.setQuickAddNew(false);
        String displayProp = "number,name";

        // Type "0" builds a base-data F7 column; any other type builds an assistant-data column
        // whose type and parent ids are both the source entity id.
        if ("0".equals(ds.getDataType())) {
            BasedataField basedata = new BasedataField();
            // Administrative org structure is swapped for the org entity so the F7 lists org
            // records.
            if (BOS_ADMINORG_STRUCTURE.equalsIgnoreCase(ds.getEntityId())) {
                // 行政组织结构转换为组织实体标识
                basedata.setBaseEntityId(BOS_ORG);
            } else {
                basedata.setBaseEntityId(ds.getEntityId());
            }
            basedata.setKey(ds.getFieldKey());
            basedata.setDisplayProp(displayProp);
            f7Field.setField(basedata);
        } else {
            AssistantField asstData = new AssistantField();
            asstData.setAsstTypeId(ds.getEntityId());
            asstData.setAsstParentId(ds.getEntityId());
            asstData.setKey(ds.getFieldKey());
            asstData.setDisplayProp(displayProp);
            f7Field.setField(asstData);
        }

        // Takes the first column map generated from the field layout.
        Map<String, Object> map = f7Field.createColumns().get(0);

        // The generated column type is replaced with "org" for the org-structure source, to match
        // the swapped entity.
        if (BOS_ADMINORG_STRUCTURE.equalsIgnoreCase(ds.getEntityId())) {
            // 行政组织结构按组织类型列展示
            map.put("type", "org");
        }
        return map;
    }

    /**
     * 映射表格目标资料列
     *
     * @param mainEntityType
     * @param asstacttype    目标基础资料类型
     * @return
     */
    private Map<String, Object> createAssTypeColumn(MainEntityType mainEntityType, DynamicObject asstacttype) {

        // With no destination chosen there is no destination column.
        if (asstacttype == null) {
            return null;
        }

        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setName(new LocaleString(asstacttype.getString("name")));
        f7Field.setFieldTextAlign(CENTER);
        f7Field.setTextAlign(CENTER);
        f7Field.setAlignSelf(CENTER);
        f7Field.setWidth(new LocaleString("300"));
        f7Field.setLock("");
        f7Field.setQuickAddNew(false);
        // Besides building the column, this retargets the destdatamapping item property on the
        // passed entity type, so the model and the column both refer to the chosen destination
        // entity.
        EntryProp entry = (EntryProp) mainEntityType.getProperty("entryentity");
        String entityNumber = asstacttype.getString("number");
        String displayProp = "number,name";

        if (entityNumber != null) {
            BasedataField basedata = new BasedataField();
            basedata.setBaseEntityId(entityNumber);
            basedata.setKey("destdatamapping");
            basedata.setDisplayProp(displayProp);
            f7Field.setKey("destdatamapping");
            f7Field.setField(basedata);
            BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType().getProperty("destdatamapping");
            prop.setBaseEntityId(entityNumber);
            prop.setComplexType(EntityMetadataCache.getDataEntityType(entityNumber));
            return f7Field.createColumns().get(0);
        }

        // A destination without a number also yields no column, and the property keeps its earlier
        // target.
        return null;
    }


    /**
     * 设置明细来源字段的元数据
     *
     * @param refList
     * @param mainEntityType
     */
    private void setFactorColumnMeta(List<DSField> refList, MainEntityType mainEntityType) {
        // Changes the entry item properties in place, one per DSField key; a key must exist on
        // entryentity's item type, or the cast property is null and the call below fails.
        EntryProp entry = (EntryProp) mainEntityType.getProperty("entryentity");
        for (DSField field : refList) {

            if ("0".equals(field.getDataType())) {
                BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType().getProperty(field.getFieldKey());
                // The org-structure source is pointed at the org entity, matching the grid column,
                // and skips the generic branch.
                if (BOS_ADMINORG_STRUCTURE.equalsIgnoreCase(field.getEntityId())) {
                    // 行政组织结构转换为组织实体标识
                    prop.setBaseEntityId(BOS_ORG);
                    prop.setComplexType(EntityMetadataCache.getDataEntityType(BOS_ORG));
                    continue;
                }

                // A blank entity id leaves the property's target unchanged. If metadata for the id
                // cannot be loaded, the error is shown as a tip and the remaining fields are still
                // processed.
                if (StringUtils.isNotBlank(field.getEntityId())) {
                    try {
                        prop.setBaseEntityId(field.getEntityId());
                        prop.setComplexType(EntityMetadataCache.getDataEntityType(field.getEntityId()));
                    } catch (Exception e) {
                        this.getView().showTipNotification(e.getMessage());
                    }
                }
            } else if ("1".equals(field.getDataType())) {
                // Assistant-data properties take the source entity id as both type id and parent
                // id.
                AssistantProp prop = (AssistantProp) entry.getDynamicCollectionItemPropertyType().getProperty(field.getFieldKey());
                prop.setAsstParentId(field.getEntityId());
                prop.setAsstTypeId(field.getEntityId());
            }
        }
    }

    /**
     * 文件导入
     *
     * @param e
     */
    public void afterImportData(ImportDataEventArgs e) {
        // Imported rows are mapped into the model by the import handler, using this model and
        // view.
        new BaseDataMapTypeImportHandler().setSourceDataToModel(getModel(), getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty prop = e.getProperty();
        ChangeData[] change = e.getChangeSet();
        if (prop.getName().equals("type")) {
            // Only the first change is read, and its new value is compared case-insensitively with
            // "rule" to pick which panels to show.
            if (Rule.equalsIgnoreCase(change[0].getNewValue().toString())) {
                getView().setVisible(Boolean.FALSE, PluginField, CustomField);
                getView().setVisible(Boolean.TRUE, RuleField);
                getView().setVisible((Boolean) getModel().getValue("bycustom"), CustomField);
            } else {
                getView().setVisible(Boolean.FALSE, RuleField, CustomField);
                getView().setVisible(Boolean.TRUE, PluginField);
            }
        } else if (prop.getName().equals("bycustom")) {
            getView().setVisible((Boolean) change[0].getNewValue(), CustomField);
        } else if (prop.getName().equals("destbasedata")) {
            // 数据源映射
            String dsFields = getPageCache().get(DS_FIELDS);
            List<DSField> dsFieldList = null;
            if (StringUtils.isNotEmpty(dsFields)) {
                dsFieldList = SerializationUtils.fromJsonStringToList(dsFields, DSField.class);
            }
            // The snapshot is taken before the rows are deleted, as in generateFactor.
            DynamicObject oriEntity = getModel().getDataEntity(true);
            String dataStr = AiDynamicObjectSerializeUtil.serialize(oriEntity, oriEntity.getDynamicObjectType());
            String typeStr = SerializationUtils.serializeToBase64(oriEntity.getDynamicObjectType());
            getModel().deleteEntryData("entryentity");
            // drawGrid also retargets the destdatamapping property through createAssTypeColumn;
            // the source property metadata is left as it is.
            drawGrid(dsFieldList, getModel().getDataEntityType(), (DynamicObject) getModel().getValue("destbasedata"), true);
            //刷新来源映射数据
            setSouceData(dataStr, typeStr, Collections.emptyList());
        }
    }

    /**
     * 获取明细各行指定字段的基础资料id
     *
     * @param name
     * @return
     */
    private List<Long> getNotChangeBaseDataIds(String name) {
        // Reads name + "_id" from each row, such as destdatamapping_id, and returns the ids in row
        // order; an empty entry returns an empty list.
        int count = getModel().getEntryRowCount("entryentity");
        List<Long> idList = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            idList.add((Long) getModel().getValue(name + "_id", i));
        }
        return idList;
    }

    /**
     * 复制&编辑单据获取实体后处理
     *
     * @param e
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The first call, before "inited" is set, loads the saved record by primary key and
        // rebuilds from its fieldmapentry. A new record with no pk leaves the entity type
        // unchanged but still sets the flag.
        if (getPageCache().get("inited") == null) {
            MainEntityType entitytype = e.getOriginalEntityType();
            BaseShowParameter baseparam = (BaseShowParameter) getView().getFormShowParameter();
            Object pk = baseparam.getPkId();
            if (pk != null) {
                DynamicObject editdata = BusinessDataServiceHelper.loadSingle(pk, entitytype.getName());
                DynamicObjectCollection mapdatas = editdata.getDynamicObjectCollection("fieldmapentry");
                List<DSField> list = new ArrayList<>();
                for (DynamicObject map : mapdatas) {
                    DSField sd = new DSField();
                    sd.setDataType(map.getString("datatype"));
                    sd.setEntityId(map.getString("entityid"));
                    sd.setFieldKey(map.getString("fieldkey"));
                    sd.setFieldName(new LocaleString(map.getString("fieldname")));
                    list.add(sd);
                }

                // The original entity type is changed in place and handed back as the new type, so
                // the form uses the dynamic column metadata.
                reBuildModelAndGrid(list, entitytype, editdata.getDynamicObject("destbasedata"), true);
                e.setNewEntityType(entitytype);
            }

            getPageCache().put("inited", "true");
        } else {
            // 已初始化时按当前模型中的映射数据重建明细动态属性
            DynamicObject asstacttype = (DynamicObject) getModel().getValue("destbasedata");
            DynamicObjectCollection mapdatas = getModel().getEntryEntity("fieldmapentry");
            List<DSField> list = new ArrayList<>();
            for (DynamicObject map : mapdatas) {
                DSField sd = new DSField();
                sd.setDataType(map.getString("datatype"));
                sd.setEntityId(map.getString("entityid"));
                sd.setFieldKey(map.getString("fieldkey"));
                sd.setFieldName(new LocaleString(map.getString("fieldname")));
                if (StringUtils.isNotBlank(map.getString("entityid"))) {
                    list.add(sd);
                }
            }

            MainEntityType entitytype = e.getOriginalEntityType();
            reBuildModelAndGrid(list, entitytype, asstacttype, true);
            e.setNewEntityType(entitytype);
        }
    }
}
