/*
 * Edits a mapping from one or more influence factors, which are base-data or assistant-data
 * entities the user picks, to the values of a chosen accounting dimension. Picking factors in a
 * modal list fills fieldmapentry and the summary fields, then reshapes entryentity: each factor
 * becomes a typed property and a grid column, with a final column for the dimension. getEntityType
 * repeats that reshaping from the stored factor rows whenever the form asks for its entity type.
 * The factor list is kept as JSON in the page cache under DS_FIELDS, which lets propertyChanged
 * and numberAutoMapping reuse it without reloading. Auto-mapping by number replaces entryentity
 * rows with pairs from a helper's dataset.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.formplugin.importhandler.AsstDimMapTypeImportHandler;
import kd.fi.ai.util.DsfieldAsstactTypeMappingHelper;
import kd.fi.ai.util.GLUtil;

public class asstDimMapTypeEdit extends AbstractBasePlugIn {

    private static final String ASSTACTTYPE = "asstacttype";
    private static final String ENTRYENTITY = "entryentity";
    private static final String ASSTFIELD_ASST = "asstfield_asst";
    private static final String ASSTFIELD = "asstfield";
    /**
     * Page cache key for the JSON list of DSField that reBuildModelAndGrid writes and that
     * propertyChanged and numberAutoMapping read back.
     */
    private static final String DS_FIELDS = "DSFields";
    /**
     * 选择框
     */
    private static String Key_FactorF7 = "factorname";
    /**
     * 辅助核算影响因素编码
     */
    private static String Key_FactorValue = "factorvalue";
    /**
     * 影响因素基础资料编码字段
     */
    private static String Key_FactorValue_BaseData = "factorvalue_basedata";
    /**
     * 影响因素辅助资料编码字段
     */
    private static String Key_FactorValue_AsstData = "factorvalue_asstdata";

    /**
     * 自动映射编码标识
     */
    private static final String Key_AutoMap_Number = "automap_number";
    /**
     * 核算维度分录标识
     */
    private static final String SELECTENTRY = "entryentity";

    /**
     * The factor field opens the factor list only through this listener, so in VIEW status
     * clicking it does nothing.
     */
    @Override
    public void initialize() {
        super.initialize();
        OperationStatus stat = getView().getFormShowParameter().getStatus();
        if (!OperationStatus.VIEW.equals(stat)) {
            addClickListeners(new String[]{Key_FactorF7});
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // Only the factor field was registered for clicks here, so other keys fall through.
        if (c.getKey().equals(Key_FactorF7)) {
            showFactorList();
        }

    }

    /**
     * Import checks are delegated whole to AsstDimMapTypeImportHandler.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        new AsstDimMapTypeImportHandler().beforeImporChecktData(e);
    }

    /**
     * 根据核算维度值编码号自动映射
     */
    private void numberAutoMapping() {
        // With no cached factor list the list stays empty, so the size check below rejects it like
        // any count other than one.
        String dsStr = getPageCache().get(DS_FIELDS);

        List<DSField> dsfields = new ArrayList<>(5);
        if (dsStr != null) {
            dsfields = SerializationUtils.fromJsonStringToList(dsStr, DSField.class);
        }
        IFormView view = this.getView();

        int size = dsfields.size();
        if (size != 1) {
            view.showTipNotification(ResManager.loadKDString("暂时只支持自动映射单个影响因素。", "asstDimMapTypeEdit_0", "fi-ai-formplugin", new Object[0]));
            return;
        }
        // A dimension must be chosen first, because its valuetype decides which entry column
        // receives the mapped values.
        DynamicObject asstacttype = (DynamicObject) getModel().getValue(ASSTACTTYPE);
        if (null == asstacttype) {
            view.showTipNotification(ResManager.loadKDString("核算维度不能为空。", "asstDimMapTypeEdit_1", "fi-ai-formplugin", new Object[0]));//$NON-NLS-1$
            return;
        }
        String valueType = asstacttype.getString("valuetype");
        // Valuetype "3" is the text column asstfield_text in createAssTypeColumn, which has no
        // data to match against.
        if ("3".equals(valueType)) {
            view.showTipNotification(ResManager.loadKDString("此核算维度类型不支持自动映射。", "asstDimMapTypeEdit_1", "fi-ai-formplugin", new Object[0]));//$NON-NLS-1$
            return;
        }
        final DSField dsField = dsfields.get(0);
        String fieldKey = dsField.getFieldKey();

        // Both filter lists stay null and are handed to the helper as they are.
        List<QFilter> dsFilters = null;
        List<QFilter> aTFilters = null;

        String asstactTypeKey = null;
        // "1" targets the base-data column asstfield and "2" the assistant-data column
        // asstfield_asst; any other value leaves the key null.
        if ("1".equals(valueType)) {
            asstactTypeKey = ASSTFIELD;
        } else if ("2".equals(valueType)) {
            asstactTypeKey = ASSTFIELD_ASST;
        }
        IDataModel model = getModel();
        Long orgId = (Long) model.getValue("useorg_id");
        // The helper matches the single factor and the dimension on their "number" field, scoped
        // to the use organisation.
        DsfieldAsstactTypeMappingHelper helper = new DsfieldAsstactTypeMappingHelper("number", dsField, dsFilters, asstacttype, aTFilters, orgId);
        // beginInit and the endInit in finally are paired so every row write below lands before
        // one view refresh of entryentity, even on early return.
        model.beginInit();
        try (DataSet ds = helper.mappingFinish();) {
            // A null dataset returns before any rows are deleted, so the existing mapping rows
            // stay.
            if(ds == null) {
                return;
            }
            /**
             * 映射成功，写入核算维度分录 复制一个快照用于统计数据量
             */
            model.deleteEntryData(ENTRYENTITY);
            // Counting runs on a copy so that ds itself is left for the row loop below.
            DataSet snapshot = ds.copy();
            int count = snapshot.count("asstact", false);
            // The entry was already cleared, so zero matches leaves it empty.
            if (count == 0) {
                return;
            }
            // Row indexes are used in dataset order; e.g. a row asstact=101, ds=7 with factor key
            // basefactor0 sets asstfield=101 and basefactor0=7 on the first new row.
            int[] indexs = getModel().batchCreateNewEntryRow(ENTRYENTITY, count);
            int i = 0;
            for (Row row : ds) {
                int index = indexs[i++];
                Object asstactTypeId = row.get("asstact");
                Object dsId = row.get("ds");
                model.setValue(asstactTypeKey, asstactTypeId, index);
                model.setValue(fieldKey, dsId, index);
            }
        } finally {
            model.endInit();
            getView().updateView(ENTRYENTITY);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit asstype = (BasedataEdit) getView().getControl(ASSTACTTYPE);
        // The dimension picker lists only ids returned by GLUtil.getAssistPKByOrg for the current
        // use organisation, and only enabled ones.
        asstype.addBeforeF7SelectListener(select -> {
            Long useOrgId = (Long) getModel().getValue("useorg_id");
            ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
            List<QFilter> filters = showParam.getListFilterParameter().getQFilters();
            filters.add(new QFilter("id", "in", GLUtil.getAssistPKByOrg(useOrgId)));
            filters.add(new QFilter("enable", "=", "1"));
            showParam.setCustomParam("isCustom", true);
        });
        // Lets itemClick receive the automap_number button on this toolbar.
        addItemClickListeners("advcontoolbarap"); // 指定标识的工具栏添加点击监听器;
    }

    public void closedCallBack(ClosedCallBackEvent e) {

        // 回调返回值指定类型或数据
        Object ret = e.getReturnData();
        // The action id matches the CloseCallBack built in showFactorList; a null return means the
        // list closed without a selection and is ignored.
        if (e.getActionId().equals("ai_accountfactorlistf7") && ret != null) {
            // Each map is read in genFactor by the keys fsrcentitynumber, fsrcentityname and
            // fbdtype.
            List<Map<String, String>> factorItems = (List<Map<String, String>>) ret;
            genFactor(factorItems);
        }
    }

    /**
     * 呼出影响因素列表
     */
    private void showFactorList() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_accountfactorlistf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The factors already chosen go to the list as the serialized "info" map keyed by
        // entityid, so two rows with the same entityid collapse to the last one.
        DynamicObjectCollection fieldmapentry = this.getModel().getEntryEntity("fieldmapentry");
        if (fieldmapentry.size() != 0) {
            Map<Object, FactorInfo> factorInfoMap = new HashMap<>();
            FactorInfo info = null;
            for (DynamicObject dyn : fieldmapentry) {
                info = new FactorInfo();
                // datatype is parsed as an integer, so a blank or non-numeric value makes parseInt
                // throw here.
                info.setBDType(Integer.parseInt(dyn.getString("datatype")));
                info.setSrcEntityName(dyn.getString("fieldname"));
                info.setSrcEntityNumber(dyn.getString("entityid"));
                info.setSrcPropKey(dyn.getString("entityid"));
                // 设置影响因素名称
                info.setFactorName(dyn.getString("fieldname"));
                factorInfoMap.put(dyn.getString("entityid"), info);
            }
            showParameter.setCustomParam("info", GLUtil.toSerializedString(factorInfoMap));
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "ai_accountfactorlistf7");
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }


    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    /**
     * 按影响因素重建实体模型
     *
     * @param e
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The "inited" flag splits the first call, which reads the saved record, from later calls,
        // which read the live model.
        if (getPageCache().get("inited") == null) {
            MainEntityType entitytype = e.getOriginalEntityType();
            BaseShowParameter baseparam = (BaseShowParameter) getView().getFormShowParameter();
            Object pk = baseparam.getPkId();
            // A new bill has no pk, so the original entity type is kept and the flag is still set.
            if (pk != null) {
                // On the first call the factor rows come from the stored record loaded by pk
                // rather than from the form model.
                DynamicObject editdata = BusinessDataServiceHelper.loadSingle(pk, entitytype.getName());
                DynamicObjectCollection mapdatas = editdata.getDynamicObjectCollection("fieldmapentry");
                List<DSField> list = new ArrayList<DSField>();
                DSField dsField = null;
                for (DynamicObject map : mapdatas) {
                    dsField = new DSField();
                    dsField.setDataType(map.getString("datatype"));
                    dsField.setEntityId(map.getString("entityid"));
                    dsField.setFieldKey(map.getString("fieldkey"));
                    dsField.setFieldName(new LocaleString(map.getString("fieldname")));
                    list.add(dsField);
                }
                // The dimension comes from the stored record as well, so its column is drawn with
                // the saved type.
                reBuildModelAndGrid(list, entitytype, editdata.getDynamicObject(ASSTACTTYPE), true);
                e.setNewEntityType(entitytype);
            }
            getPageCache().put("inited", "true");
        } else {
            // Later calls use the model's current dimension and factor rows.
            DynamicObject asstacttype = (DynamicObject) getModel().getValue(ASSTACTTYPE);
            DynamicObjectCollection mapdatas = getModel().getEntryEntity("fieldmapentry");
            List<DSField> list = new ArrayList<DSField>();
            DSField dsField = null;
            for (DynamicObject map : mapdatas) {
                dsField = new DSField();
                dsField.setDataType(map.getString("datatype"));
                dsField.setEntityId(map.getString("entityid"));
                dsField.setFieldKey(map.getString("fieldkey"));
                dsField.setFieldName(new LocaleString(map.getString("fieldname")));

                // Only the later path skips rows with a blank entityid; the first-load path keeps
                // every stored row.
                if (StringUtils.isNotBlank(map.getString("entityid"))) {
                    list.add(dsField);
                }
            }
            MainEntityType entitytype = e.getOriginalEntityType();
            reBuildModelAndGrid(list, entitytype, asstacttype, true);
            // The original type has been changed in place by reBuildModelAndGrid and is passed
            // back as the new type.
            e.setNewEntityType(entitytype);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only EDIT status runs this lookup of assistant data groups.
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            IDataModel model = this.getModel();

            // The field holds the comma-joined assistant entity numbers written by genFactor,
            // split again for the "in" filter.
            String asstData = model.getValue(Key_FactorValue_AsstData) + "";

            DynamicObjectCollection ids = QueryServiceHelper.query("bos_assistantdatagroup", "id",
                    new QFilter("number", "in", asstData.split(",")).toArray());
            Object[] idValues = new Object[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
                idValues[i] = ids.get(i).get("id");
            }
        }
    }

    /**
     * 重建单据体
     *
     * @param list
     * @param mainEntityType
     * @param asstacttype
     * @param rebuildGrid    否重新生成表格
     */
    private void reBuildModelAndGrid(List<DSField> list, MainEntityType mainEntityType, DynamicObject asstacttype, boolean rebuildGrid) {
        // Property types are set before the columns are drawn, then the list is cached for later
        // events.
        setFactorColumnMeta(list, mainEntityType);
        drawGrid(list, mainEntityType, asstacttype, rebuildGrid);

        getPageCache().put(DS_FIELDS, SerializationUtils.toJsonString(list));
    }

    /**
     * 核算维度类型改变时重画单据体
     *
     * @param e
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (ASSTACTTYPE.equals(key)) {
            // A change of dimension replaces only the last column; the factor columns come from
            // the cached list, which may be null if never cached.
            String dsStr = getPageCache().get(DS_FIELDS);
            List<DSField> dsfields = null;
            if (dsStr != null) {
                dsfields = SerializationUtils.fromJsonStringToList(dsStr, DSField.class);
            }
            // Old rows hold values for the previous dimension column, so they are dropped before
            // redrawing.
            getModel().deleteEntryData(ENTRYENTITY);
            drawGrid(dsfields, this.getModel().getDataEntityType(), (DynamicObject) getModel().getValue(ASSTACTTYPE), true);
            // One blank row is added so the grid is not empty after the redraw.
            getModel().createNewEntryRow(ENTRYENTITY);
        }
    }

    /**
     * 增加影响因素
     */
    private void genFactor(List<Map<String, String>> factorItems) {
        IDataModel model = getModel();

        // More than 10 selected factors are rejected and nothing in the model changes.
        if (factorItems.size() > 10) {
            getView().showMessage(ResManager.loadKDString("暂时只支持至多10个影响因素。", "asstDimMapTypeEdit_2", "fi-ai-formplugin", new Object[0]));//$NON-NLS-1$
            return;
        }

        // Items with fbdtype "0" get keys basefactor0, basefactor1…, and those with "1" get
        // asstfactor0…; e.g. A(0), B(1), C(0) give basefactor0, asstfactor0, basefactor1 and
        // entityNumber "A,B,C".
        String entityNumber = "", entityName = "", fbdtype = "0";
        String baseDataEntity = "";
        String asstDataEntity = "";
        List<DSField> fields = new ArrayList<DSField>(factorItems.size());
        int i = 0, j = 0;
        for (Map<String, String> map : factorItems) {
            entityNumber += map.get("fsrcentitynumber") + ",";
            entityName += map.get("fsrcentityname") + ",";
            // fbdtype ends as the last item's value; each field takes its own value inside the
            // loop.
            fbdtype = map.get("fbdtype");
            if ("0".equals(fbdtype)) {
                baseDataEntity += map.get("fsrcentitynumber") + ",";
            } else if ("1".equals(fbdtype)) {
                asstDataEntity += map.get("fsrcentitynumber") + ",";
            }
            DSField field = new DSField();
            field.setDataType(fbdtype);
            field.setEntityId(map.get("fsrcentitynumber"));

            // An fbdtype other than "0" or "1" leaves the field without a key but still adds it to
            // the list.
            if ("0".equals(fbdtype)) {
                field.setFieldKey("basefactor" + i);
                i++;
            } else if ("1".equals(fbdtype)) {
                field.setFieldKey("asstfactor" + j);
                j++;
            }

            field.setFieldName(new LocaleString(map.get("fsrcentityname")));

            fields.add(field);
        }
        // The trailing comma is cut only when at least one item was given; an empty selection
        // leaves both strings empty.
        if (factorItems.size() > 0) {
            entityNumber = entityNumber.substring(0, entityNumber.length() - 1);
            entityName = entityName.substring(0, entityName.length() - 1);
        }

        // These lists may have received no items, so they are trimmed only if they end with a
        // comma; in the A,B,C example they become "A,C" and "B".
        if (baseDataEntity.endsWith(",")) {
            baseDataEntity = baseDataEntity.substring(0, baseDataEntity.length() - 1);
        }
        if (asstDataEntity.endsWith(",")) {
            asstDataEntity = asstDataEntity.substring(0, asstDataEntity.length() - 1);
        }

        // The summary fields are written before the entries are rebuilt, and afterBindData later
        // splits the assistant list again.
        model.setValue(Key_FactorF7, entityName);
        model.setValue(Key_FactorValue, entityNumber);
        model.setValue(Key_FactorValue_BaseData, baseDataEntity);
        model.setValue(Key_FactorValue_AsstData, asstDataEntity);

        // This clears both entries first, so old mapping rows never sit under the new factor
        // columns.
        saveFactorDataToModel(fields);
        DynamicObject asstacttype = (DynamicObject) getModel().getValue(ASSTACTTYPE);
        // 重绘单据体
        reBuildModelAndGrid(fields, model.getDataEntityType(), asstacttype, true);
        // 增加一行记录
        getModel().createNewEntryRow(ENTRYENTITY);
    }


    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only automap_number acts; other toolbar items are ignored.
        switch (key) {
            case Key_AutoMap_Number:
                numberAutoMapping();
                break;
            default:
                break;
        }
    }

    /**
     * 保存用户选择的影响因素到表单Model
     *
     * @param refList 影响因素数据
     */
    private void saveFactorDataToModel(List<DSField> refList) {
        IDataModel model = getModel();
        // Both entries are cleared, since entryentity rows refer to the factor keys that are about
        // to be replaced.
        model.deleteEntryData("fieldmapentry");
        model.deleteEntryData(ENTRYENTITY);

        for (DSField field : refList) {
            // One fieldmapentry row per factor, in list order, storing the four values that
            // getEntityType reads back into DSField.
            int rowIndex = model.createNewEntryRow("fieldmapentry");
            model.setValue("datatype", field.getDataType(), rowIndex);
            model.setValue("entityid", field.getEntityId(), rowIndex);
            model.setValue("fieldname", field.getFieldName(), rowIndex);
            model.setValue("fieldkey", field.getFieldKey(), rowIndex);
        }
    }

    /**
     * 手工动态构造影响因素元数据
     *
     * @param refList
     * @param mainEntityType
     */
    private void setFactorColumnMeta(List<DSField> refList, MainEntityType mainEntityType) {

        // The entry's item type already holds a property for each factor key; here only its target
        // entity is changed.
        EntryProp entry = (EntryProp) mainEntityType.getProperty(ENTRYENTITY);

        for (DSField field : refList) {
            // "0" casts the property to base data and "1" to assistant data; any other datatype is
            // left untouched.
            if ("0".equals(field.getDataType())) {
                BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType().getProperty(field.getFieldKey());
                // 基础资料构建
                // 经营单位类型 bos_adminorg_structure ，实际取的时候bos_org
                if ("bos_adminorg_structure".equalsIgnoreCase(field.getEntityId())) {
                    prop.setBaseEntityId("bos_org");
                    prop.setComplexType(EntityMetadataCache.getDataEntityType("bos_org"));
                    continue;
                }
                // A blank entity id leaves the property as it was.
                if (StringUtils.isNotBlank(field.getEntityId())) {
                    try {
                        prop.setBaseEntityId(field.getEntityId());
                        prop.setComplexType(EntityMetadataCache.getDataEntityType(field.getEntityId()));
                    } catch (Exception e) {
                        // A failed metadata lookup shows its message as a tip and the remaining
                        // factors are still processed.
                        getView().showTipNotification(e.getMessage());
                    }
                }

            } else if ("1".equals(field.getDataType())) {
                AssistantProp prop = (AssistantProp) entry.getDynamicCollectionItemPropertyType().getProperty(field.getFieldKey());
                // 辅助资料构建
                prop.setAsstParentId(field.getEntityId());
                prop.setAsstTypeId(field.getEntityId());
            }
        }
    }

    /**
     * 重新加载影响因素表格
     *
     * @param refList
     * @param mainEntityType
     * @param asstacttype
     * @param rebuildGrid
     */
    private void drawGrid(List<DSField> refList, MainEntityType mainEntityType, DynamicObject asstacttype, boolean rebuildGrid) {
        // Column order is sequence, then one column per factor in list order, then the dimension
        // column if one can be built.
        List<Map<String, Object>> cols = new ArrayList<Map<String, Object>>();
        cols.add(createSeqColumn());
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

        // With rebuildGrid false the columns are built but never sent; every call in this class
        // passes true.
        if (rebuildGrid) {
            Map<String, Object> meta = new HashMap<String, Object>();
            meta.put("rk", "rk");
            meta.put("seq", "fseq");
            meta.put("columns", cols);

            // The column metadata reaches the client as a createGridColumns call on the
            // entryentity control.
            IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
            clientViewProxy.preInvokeControlMethod(ENTRYENTITY, "createGridColumns", new Object[]{meta});
        }
    }

    /**
     * 创建辅助核算维度列
     *
     * @param mainEntityType
     * @param asstacttype
     * @return
     */
    private Map<String, Object> createAssTypeColumn(MainEntityType mainEntityType, DynamicObject asstacttype) {
        // No dimension means no final column, and drawGrid then skips it.
        if (asstacttype == null) {
            return null;
        }
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setName(new LocaleString(asstacttype.getString("name")));
        f7Field.setFieldTextAlign("center");
        f7Field.setTextAlign("center");
        f7Field.setAlignSelf("center");
        f7Field.setWidth(new LocaleString("350"));
        f7Field.setLock("");
        f7Field.setQuickAddNew(false);
        EntryProp entry = (EntryProp) mainEntityType.getProperty(ENTRYENTITY);
        String valuetype = asstacttype.getString("valuetype");
        String displayProp = "number,name";

        // For base data the column and the asstfield property are both pointed at the entity from
        // valuesource; a missing source falls through to the null at the end.
        if ("1".equals(valuetype)) { // 基础资料 基础资料
            String entityNumber = getAsstactTypeEntityNumber(asstacttype);
            if (entityNumber != null) {
                BasedataField basedata = new BasedataField();
                basedata.setBaseEntityId(entityNumber);
                basedata.setKey(ASSTFIELD);
                basedata.setDisplayProp(displayProp);
                f7Field.setKey(ASSTFIELD);
                f7Field.setField(basedata);
                BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType().getProperty(ASSTFIELD);
                prop.setBaseEntityId(entityNumber);
                // The property type is updated alongside the column so that values written to
                // asstfield use the same entity as the grid.
                prop.setComplexType(EntityMetadataCache.getDataEntityType(entityNumber));
                return f7Field.createColumns().get(0);
            }
        } else if ("2".equals(valuetype)) { // 辅助资料
            // For assistant data the id of the linked assistanttype is used as both type id and
            // parent id, on the column and on the asstfield_asst property.
            DynamicObject source = asstacttype.getDynamicObject("assistanttype");
            if (source != null) {
                AssistantField asstData = new AssistantField();
                asstData.setAsstTypeId(source.getString("id"));
                asstData.setAsstParentId(source.getString("id"));
                asstData.setKey(ASSTFIELD_ASST);
                asstData.setDisplayProp(displayProp);
                f7Field.setKey(ASSTFIELD_ASST);
                f7Field.setField(asstData);
                AssistantProp prop = (AssistantProp) entry.getDynamicCollectionItemPropertyType().getProperty(ASSTFIELD_ASST);
                prop.setAsstParentId(source.getString("id"));
                prop.setAsstTypeId(source.getString("id"));
                return f7Field.createColumns().get(0);
            }
            // Without an assistanttype the user is told to check the dimension's setup and no
            // column is added.
            getView().showMessage(ResManager.loadKDString("核算维度绑定的辅助值来源为空，请检查核算维度基础资料配置。", "asstDimMapTypeEdit_3", "fi-ai-formplugin", new Object[0]));
            return null;
        } else if ("3".equals(valuetype)) { // 文本
            // Text dimensions get a free-text column of 0 to 200 characters with no property
            // change.
            TextField txtData = new TextField();
            txtData.setKey("asstfield_text");
            f7Field.setKey("asstfield_text");
            txtData.setMaxLength(200);
            txtData.setMinLength(0);
            f7Field.setField(txtData);
            return f7Field.createColumns().get(0);
        }

        // Reached by an unknown valuetype or by base data without a source entity.
        return null;
    }

    /**
     * 获取实体编码
     *
     * @param asstacttype
     * @return
     */
    private String getAsstactTypeEntityNumber(DynamicObject asstacttype) {
        // valuesource may be a DynamicObject, whose number is used, or a non-empty String used as
        // is; anything else yields null.
        String entityNumber = null;
        Object valueSource = asstacttype.get("valuesource");
        if (valueSource instanceof DynamicObject) {
            DynamicObject typeSource = asstacttype.getDynamicObject("valuesource");
            if (typeSource != null) {
                entityNumber = typeSource.getString("number");
            }
        } else if (valueSource instanceof String) {
            if (StringUtils.isNotEmpty((String) valueSource)) {
                entityNumber = (String) valueSource;
            }
        }
        return entityNumber;
    }

    /**
     * 创建影响因素字段列
     *
     * @param ds
     * @return
     */
    private Map<String, Object> createBaseDataColumn(DSField ds) {
        // Built the same way as the dimension column, except that the key and name come from the
        // factor itself.
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setKey(ds.getFieldKey());
        f7Field.setName(ds.getFieldName());
        f7Field.setFieldTextAlign("center");
        f7Field.setTextAlign("center");
        f7Field.setAlignSelf("center");
        f7Field.setWidth(new LocaleString("350"));
        f7Field.setLock("");
        f7Field.setQuickAddNew(false);
        String displayProp = "number,name";
        // Only "0" is treated as base data; any other datatype, including null, builds an
        // assistant column.
        if ("0".equals(ds.getDataType())) { // 基础资料
            BasedataField basedata = new BasedataField();
            // bos_adminorg_structure is shown as bos_org, matching what setFactorColumnMeta sets
            // on the property.
            if ("bos_adminorg_structure".equalsIgnoreCase(ds.getEntityId())) {
                // 经营单位类型
                basedata.setBaseEntityId("bos_org"); // 实际取的时候bos_org
            } else {
                basedata.setBaseEntityId(ds.getEntityId());
            }
            basedata.setKey(ds.getFieldKey());
            basedata.setDisplayProp(displayProp);
            f7Field.setField(basedata);
        } else { // 辅助资料
            AssistantField asstData = new AssistantField();
            asstData.setAsstTypeId(ds.getEntityId());
            asstData.setAsstParentId(ds.getEntityId());
            asstData.setKey(ds.getFieldKey());
            asstData.setDisplayProp(displayProp);
            f7Field.setField(asstData);
        }
        // Only the first generated column is used, and for bos_adminorg_structure its type is
        // changed to "org".
        Map<String, Object> map = (Map) f7Field.createColumns().get(0);
        if ("bos_adminorg_structure".equalsIgnoreCase(ds.getEntityId())) {
            // 经营单位类型
            map.put("type", "org");
        }

        return map;
    }

    /**
     * 创建序列号列
     *
     * @return
     */
    private Map<String, Object> createSeqColumn() {
        // The sequence column is 60 wide, numeric, and fixed in place during column paging.
        Map<String, Object> col = new HashMap<String, Object>();
        col.put("dataIndex", "seq");
        col.put("width", 60);
        col.put("header", new LocaleString(ResManager.loadKDString("序号", "asstDimMapTypeEdit_4", "fi-ai-formplugin", new Object[0])));
        col.put("type", "numberfield");
        col.put("isColPageFixed", Boolean.TRUE);
        return col;
    }

}
