/*
 * Edits an account-mapping type whose factor columns and account columns are built at runtime
 * instead of being fixed in the form design. The factor list in fieldmapentry and the
 * account-table list in acctmapentry decide which dynamic fields the display grid entryentityshow
 * carries; getEntityType and reBuildModelAndGrid add those fields to a cloned entity type and
 * redraw the grid columns to match. loadData spreads the flat stored rows of entryentity into the
 * wide display grid, and handleSaveAccountMap folds the grid back into one stored row per filled
 * account cell before saving through the operation service. When the factors or account tables
 * change, rebuildDataEntity serializes the current data into the page cache and recreates the
 * model, and afterCreateNewData then restores that data into the new column layout.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.metadata.edit.AccountEdit;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.AssistantEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.formplugin.importhandler.AccountMapTypeImportHandler;
import kd.fi.ai.util.AiDynamicObjectSerializeUtil;
import kd.fi.ai.util.DapUtil;
import kd.fi.ai.util.DynamicModifyViewAndModelUtil;
import kd.fi.ai.util.GLUtil;

/**
 * Description: 科目映射类型编辑界面
 *
 */
public class AccountMapTypeEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Page-cache keys for the serialized data entity and its type; rebuildDataEntity writes them,
     * and afterCreateNewData reads them and then removes both, so a later new-data event takes the
     * default path.
     */
    private static final String ORIGINAL_ENTITY = "originalEntity";
    private static final String ORIGINAL_TYPE = "originalType";
    /**
     * Prefix of the generated account column keys, such as accfieldshow0; removing "show" gives
     * "accfield", the account field on the stored entry.
     */
    private static final String ACCFIELDSHOW = "accfieldshow";
    /**
     * Prefix of assistant-data factor columns; onGetControl picks the control type for a key by
     * this prefix.
     */
    private static final String ASSTFACTORSHOW = "asstfactorshow";
    /**
     * Prefix of base-data factor columns; removing "show" and adding "_id" gives the stored field,
     * so basefactorshow0 reads basefactor0_id.
     */
    private static final String BASEFACTORSHOW = "basefactorshow";


    /**
     * The display grid holds one row per factor combination with one column per account table,
     * while entryentity holds the persisted flat rows; the two are converted by loadData and
     * handleSaveAccountMap.
     */
    private static final String ENTRY_SHOWENTITY = "entryentityshow";
    private static final String ENTRY_ACCTMAPENTRY = "acctmapentry";
    /**
     * Page-cache key under which reBuildModelAndGrid stores the current factor list as JSON.
     */
    private static final String DS_FIELDS = "DSFields";
    private static final String ENTRY_SAVEENTITY = "entryentity";

    /**
     * Text field that lists factor names; clicking it opens the factor picker, and clearing it
     * removes every factor column.
     */
    private static final String Key_FactorF7 = "factorname";
    /**
     * Comma-joined entity numbers of all factors, in the same order as the names in factorname.
     */
    private static final String Key_FactorValue = "factorvalue";

    /**
     * Comma-joined entity numbers of the factors whose data type is "0" only.
     */
    private static final String Key_FactorValue_BaseData = "factorvalue_basedata";

    /**
     * Comma-joined entity numbers of the factors whose data type is "1" only.
     */
    private static final String Key_FactorValue_AsstData = "factorvalue_asstdata";

    private static final String ENTRY_FIELDMAPENTRY = "fieldmapentry";

    /**
     * Multi-select of account tables; each change reassigns the account columns and rebuilds the
     * entity type and grid.
     */
    private static final String KEY_MULACCTTABLE = "mulaccttable";


    /**
     * Supplies controls for the runtime fields, which have no design-time control. A key with the
     * base-data prefix gets a BasedataEdit, one with the assistant prefix an AssistantEdit, and
     * one listed in acctmapentry an AccountEdit, each bound to the display grid. Any other key
     * keeps the default control.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

        String key = e.getKey();
        Set<String> accFieldKeySet = new HashSet<>();
        // If reading acctmapentry fails, the set stays empty, so only the two prefix checks can
        // match.
        try {
            accFieldKeySet = this.getAcctTableFieldKeyFromModel();
        } catch (Exception ex) {
        }

        if (key.startsWith(BASEFACTORSHOW)) {
            BasedataEdit fieldEdit = new BasedataEdit();
            fieldEdit.setKey(e.getKey());
            fieldEdit.setView(this.getView());
            fieldEdit.setEntryKey(ENTRY_SHOWENTITY);
            e.setControl(fieldEdit);
        } else if (key.startsWith(ASSTFACTORSHOW)) {
            AssistantEdit fieldEdit = new AssistantEdit();
            fieldEdit.setKey(e.getKey());
            fieldEdit.setView(this.getView());
            fieldEdit.setEntryKey(ENTRY_SHOWENTITY);
            e.setControl(fieldEdit);
        } else if (accFieldKeySet.contains(key)) {
            AccountEdit fieldEdit = new AccountEdit();
            fieldEdit.setKey(e.getKey());
            fieldEdit.setView(this.getView());
            fieldEdit.setEntryKey(ENTRY_SHOWENTITY);
            e.setControl(fieldEdit);
        }
    }

    /**
     * 从模型中获得科目表字段KEY
     *
     * @return
     */
    private Set<String> getAcctTableFieldKeyFromModel() {
        // Collects the column key of each acctmapentry row; repeated keys collapse into one entry.
        Set<String> fieldKeySet = new HashSet<>();
        DynamicObjectCollection acctMapdatas = this.getModel().getEntryEntity(ENTRY_ACCTMAPENTRY);
        for (DynamicObject map : acctMapdatas) {
            fieldKeySet.add(map.getString("acctfieldkey"));
        }
        return fieldKeySet;
    }

    /**
     * 从模型中获得字段KEY
     *
     * @return
     */
    private Set<String> getFactorFieldKeyFromModel() {
        // Collects the column key of each factor row in fieldmapentry; repeated keys collapse into
        // one entry.
        Set<String> fieldKeySet = new HashSet<>();
        DynamicObjectCollection acctMapdatas = this.getModel().getEntryEntity(ENTRY_FIELDMAPENTRY);
        for (DynamicObject map : acctMapdatas) {
            fieldKeySet.add(map.getString("fieldkey"));
        }
        return fieldKeySet;
    }

    /**
     * Wires events for the runtime layout. The factor field is clickable only when the form is not
     * in view status, and every account column plus the mulaccttable field routes its F7 lookup
     * through beforeF7Select, which filters accounts and enforces the row limit.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        OperationStatus stat = this.getView().getFormShowParameter().getStatus();
        if (!OperationStatus.VIEW.equals(stat)) {
            this.addClickListeners(new String[]{Key_FactorF7});
        }

        Set<String> accFieldKeySet = new HashSet<>();
        try {
            accFieldKeySet = this.getAcctTableFieldKeyFromModel();
            // The cache refresh runs only after the keys have been read without an exception.
            this.getModel().updateCache();
        } catch (Exception ex) {
        }

        // Account columns absent from the current view return null and are skipped.
        for (String accFieldKey : accFieldKeySet) {
            BasedataEdit accFieldEdit = (BasedataEdit) this.getControl(accFieldKey);
            if (accFieldEdit != null) {
                accFieldEdit.addBeforeF7SelectListener(this);
            }
        }
        BasedataEdit mulaccttableEdit = (BasedataEdit) this.getControl(KEY_MULACCTTABLE);
        mulaccttableEdit.addBeforeF7SelectListener((this));

    }

    /**
     * Validation of imported data is delegated to the import handler before the import runs.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        new AccountMapTypeImportHandler().beforeImporChecktData(e);

    }

    /**
     * After import, the handler writes the imported source data into the model and view.
     */
    public void afterImportData(ImportDataEventArgs e) {

        new AccountMapTypeImportHandler().setSourceDataToModel(this.getModel(),this.getView());

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();

        // Only the save operation is intercepted; every other operation runs unchanged.
        switch (key) {
            case "save":
                handleSaveAccountMap(args);
                break;
            default:

        }
    }

    /**
     * Fills the display grid from the stored rows, then in view status disables the toolbar items
     * and buttons that could change data.
     */
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        loadData();
        // 预览状态--只读
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            this.getView().setEnable(false, "advconbaritemap4", "advconbaritemap11", "advconbaritemap21","batchfillentry","bar_save");

        }
    }

    /**
     * 加载数据
     */
    public void loadData() {

        // Builds the display rows in a TableValueSetter whose columns are the factor keys followed
        // by the account keys, with each key's position kept in fieldKeyMap. Stored rows sharing a
        // rowindex belong to one display row: the first one adds a row, and later ones write their
        // account into row rowindex-1. For example, stored rows (rowindex 1, table A, account 11)
        // and (rowindex 1, table B, account 22) give one display row with 11 in A's column and 22
        // in B's.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();

        Set<String> fieldKeySet = this.getFactorFieldKeyFromModel();
        Set<String> accFieldKeySet = this.getAcctTableFieldKeyFromModel();
        Map<Long, String> accFieldMap = this.getAcctTableFieldMapFromModel();

        DynamicObjectCollection saveEntity = model.getEntryEntity(ENTRY_SAVEENTITY);
        // Rows numbered from 0 would make rowindex-1 negative below, so the record is reloaded,
        // renumbered 1..n in order and saved, and those rows are used instead. Because each row
        // gets its own number, no renumbered rows are merged into one display row.
        if (null != saveEntity && !saveEntity.isEmpty() && saveEntity.get(0).getInt("rowindex") == 0) {
            // rowindex从0开始的数据，重新从1开始编号并保存
            Long id = (Long) model.getValue("id");
            DynamicObject dyn = BusinessDataServiceHelper.loadSingle(id, "ai_accountmaptype");
            DynamicObjectCollection entrys = dyn.getDynamicObjectCollection(ENTRY_SAVEENTITY);
            for (int i = 0; i < entrys.size(); i++) {
                entrys.get(i).set("rowindex", i + 1);
            }
            SaveServiceHelper.save(new DynamicObject[]{dyn});
            saveEntity = entrys;
        }

        // With no stored entry, the grid is created from a setter that has neither columns nor
        // rows.
        if (null == saveEntity) {
            model.batchCreateNewEntryRow(ENTRY_SHOWENTITY, vs);
            return;
        }

        // Column order is fixed here: factor keys first, then account keys, each numbered from 0
        // in set iteration order.
        int fieldColIndex = 0;
        Map<String, Integer> fieldKeyMap = new HashMap<>(16);
        for (String fieldKey : fieldKeySet) {
            vs.addField(fieldKey);
            fieldKeyMap.put(fieldKey, fieldColIndex++);
        }
        for (String accFieldKey : accFieldKeySet) {
            vs.addField(accFieldKey);
            fieldKeyMap.put(accFieldKey, fieldColIndex++);
        }

        Set<Integer> indexSet = new HashSet<>();
        // The array width is the total column count, factor columns plus account columns.
        int rows = fieldKeySet.size() + accFieldKeySet.size();
        for (DynamicObject saveRow : saveEntity) {
            int rowIndex = saveRow.getInt("rowindex");

            Object[] rowVal = new Object[rows];

            for (String fieldKey : fieldKeySet) {
                // Each factor column reads its stored id field, formed by removing "show" from the
                // key and adding "_id".
                rowVal[fieldKeyMap.get(fieldKey)] = saveRow.get(fieldKey.replace("show", "") + "_id");
            }

            DynamicObject acct = saveRow.getDynamicObject(ACCFIELDSHOW.replace("show", ""));
            if (acct != null) {
                // The account's table id selects the column; an account whose table is not in
                // acctmapentry is skipped, and if it was the first row for its rowindex no display
                // row is added.
                String accFieldKey = accFieldMap.get(acct.get("accounttable_id"));
                if (accFieldKey != null) {
                    long acctId = acct.getLong("id");
                    rowVal[fieldKeyMap.get(accFieldKey)] = acctId;
                    // A later stored row of an already added display row sets only its account
                    // cell, at the zero-based index rowindex-1.
                    if (indexSet.contains(rowIndex)) {
                        // 当前行加科目数据
                        vs.set(accFieldKey, acctId, rowIndex - 1);
                    } else {
                        vs.addRow(rowVal);
                        indexSet.add(rowIndex);
                    }
                }
            } else {
                // A stored row without an account still adds a display row carrying just its
                // factor values.
                vs.addRow(rowVal);
                indexSet.add(rowIndex);
            }
        }
        model.batchCreateNewEntryRow(ENTRY_SHOWENTITY, vs);
    }

    /**
     * 处理保存，将填写的数据保存
     *
     * @param args
     */
    private void handleSaveAccountMap(BeforeDoOperationEventArgs args) {
        // Does nothing if another handler already cancelled the save; otherwise cancels the
        // standard save and performs its own, since the display grid cannot be persisted as it is.
        if (args.isCancel()) {
            return;
        }
        args.setCancel(true);

        BaseShowParameter baseparam = (BaseShowParameter) this.getView().getFormShowParameter();
        // 单据标识
        String formId = baseparam.getFormId();

        // Passing true loads the full entity, including every entry collection.
        DynamicObject saveObj = this.getModel().getDataEntity(true);
        DynamicObjectCollection showEntity = saveObj.getDynamicObjectCollection(ENTRY_SHOWENTITY);
        DynamicObjectCollection saveEntity = saveObj.getDynamicObjectCollection(ENTRY_SAVEENTITY);
        // The stored entry is rebuilt from scratch on every save, so rows removed from the grid
        // vanish.
        saveEntity.clear();

        Set<String> fieldKeySet = this.getFactorFieldKeyFromModel();
        Set<String> accFieldKeySet = this.getAcctTableFieldKeyFromModel();
        Map<String, Object> saveValMap = new HashMap<>(16);

        // seq numbers the stored rows 1..n across all display rows, in grid order.
        int seq = 1;
        // Each display row expands into one stored row per non-empty account cell, each repeating
        // that row's factor values. For example, a row with basefactorshow0=5 and accounts 11 and
        // 33 in two of three account columns gives two stored rows, both with basefactor0=5,
        // holding accounts 11 and 33. A row with no account yields nothing.
        for (DynamicObject showRow : showEntity) {
            saveValMap.clear();
            for (String fieldKey : fieldKeySet) {
                Object value = showRow.get(fieldKey);
                saveValMap.put(fieldKey, value);
            }

            for (String accFieldKey : accFieldKeySet) {
                DynamicObject accVal = showRow.getDynamicObject(accFieldKey);
                if (accVal != null) {
                    DynamicObject row = saveEntity.addNew();
                    row.set("seq", seq++);
                    for (String fieldKey : fieldKeySet) {
                        String saveFieldKey = fieldKey.replace("show", "");
                        row.set(saveFieldKey, saveValMap.get(fieldKey));
                    }
                    // The account object and its id field are both set so the stored row holds the
                    // reference as well as the raw id.
                    String accField = ACCFIELDSHOW.replace("show", "");
                    row.set(accField, accVal);
                    row.set(accField + "_id", Long.valueOf(accVal.getLong("id")));
                }
            }
        }

        // An existing record is reloaded from storage and overwritten with the edited values;
        // copyDynamicObjectData skips the display entry, so the saved object keeps the stored type
        // without the runtime columns. A new record (id 0) is saved straight from the model
        // entity.
        DynamicObject originObj = null;
        long pkId = saveObj.getLong("id");
        if (pkId != 0) {
            originObj = BusinessDataServiceHelper.loadSingle(pkId, formId);
            this.copyDynamicObjectData(saveObj, originObj);
        } else {
            originObj = saveObj;
        }

        // The option of the triggering save is reused if present, otherwise a fresh one is
        // created.
        Save save = (Save) args.getSource();
        OperateOption option = save.getOption();
        option = option == null ? OperateOption.create() : option;

        OperationResult result = OperationServiceHelper.executeOperate("save", formId, new DynamicObject[]{originObj}, option);
        // On failure the message is shown only when the result asks for it, and the model stays
        // marked as changed.
        if (!result.isSuccess()) {
            if (result.isShowMessage()) {
                this.getView().showOperationResult(result);
            }
            return;
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AccountMapTypeEdit_6", "fi-ai-formplugin", new Object[0]));
        // The first saved key is written back to id so the next save takes the reload-and-update
        // path, and clearing the changed flag stops a prompt about unsaved data.
        List<Object> pkIdList = result.getSuccessPkIds();
        this.getModel().setValue("id", pkIdList.get(0));
        this.getModel().setDataChanged(false);

    }

    /**
     * 复制DynamicObject，包括明细
     *
     * @param from
     * @param to
     */
    public void copyDynamicObjectData(DynamicObject from, DynamicObject to) {

        // Copies by walking the target's properties, so properties found only in the source are
        // ignored. Entry collections are cleared and refilled by calling this method again on each
        // row, multilingual collections are copied field by field by position, and every other
        // property is assigned by name.
        DataEntityPropertyCollection propColl = to.getDataEntityType().getProperties();

        for (IDataEntityProperty prop : propColl) {
            String propName = prop.getName();
            // 过滤掉显示的动态字段
            if (ENTRY_SHOWENTITY.equals(propName)) {
                continue;
            }

            if (prop instanceof DynamicCollectionProperty && !(prop instanceof DynamicLocaleProperty)) {
                DynamicObjectCollection fromColl = from.getDynamicObjectCollection(propName);
                DynamicObjectCollection toColl = to.getDynamicObjectCollection(propName);

                // Clearing first makes the target hold exactly the source rows, with no leftovers
                // from earlier content.
                toColl.clear();

                for (DynamicObject fromRow : fromColl) {
                    DynamicObject toRow = toColl.addNew();
                    copyDynamicObjectData(fromRow, toRow);
                }
            } else if (prop instanceof DynamicLocaleProperty) {
                DynamicObjectCollection fromColl = from.getDynamicObjectCollection(propName);
                DynamicObjectCollection toColl = to.getDynamicObjectCollection(propName);
                toColl.clear();
                // Multilingual rows are matched by property position, so property i of a source
                // row goes to property i of the target row; both types must list their properties
                // in the same order.
                DataEntityPropertyCollection fromPropColl = fromColl.getDynamicObjectType().getProperties();
                DataEntityPropertyCollection toPropColl = toColl.getDynamicObjectType().getProperties();
                for (DynamicObject fromRow : fromColl) {
                    DynamicObject toRow = toColl.addNew();
                    for (int i = 0; i < toPropColl.size(); i++) {
                        IDataEntityProperty toProp = toPropColl.get(i);
                        IDataEntityProperty fromProp = fromPropColl.get(i);
                        toRow.set(toProp, fromRow.get(fromProp));
                    }
                }
            } else {
                to.set(propName, from.get(propName));
            }
        }
    }

    /**
     * Clicking the factor field opens the picker unless the stored entry has more than 1000 rows,
     * in which case a tip asks the user to add factors by export and import.
     */
    public void click(EventObject evt) {
        super.click(evt);

        Control c = (Control) evt.getSource();

        if (c.getKey().equals(Key_FactorF7)) {
            if (getModel().getEntryRowCount(ENTRY_SAVEENTITY) > 1000){
                getView().showTipNotification(ResManager.loadKDString("当前数据处理量超过1000行，请通过引出引入数据方式添加影响因素或者科目表。","AccountMapTypeEdit_7","fi-ai-formplugin"));
                return;
            }
            this.showFactorList();
        }
    }

    /**
     * 数据复制后，显示数据
     *
     * @param e
     */
    public void afterCopyData(EventObject e) {
        // Runs after a record is copied. The source record is reloaded by its key, the primary
        // keys of its entry rows are cleared so they save as new rows, and the data is copied into
        // the model and spread into the grid. Then id, number, name and masterid are cleared so
        // the copy saves as a separate record.
        super.afterCopyData(e);

        BillShowParameter param = (BillShowParameter) this.getView().getFormShowParameter();

        DynamicObject copyFrom = BusinessDataServiceHelper.loadSingle(param.getPkId(), "ai_accountmaptype");

        DataEntityPropertyCollection propColl = copyFrom.getDataEntityType().getProperties();

        for (IDataEntityProperty prop : propColl) {
            if (prop instanceof DynamicCollectionProperty) {
                clearEntryPkValue(copyFrom, prop.getName());
            }
        }

        this.copyDynamicObjectData(copyFrom, getModel().getDataEntity(true));
        this.loadData();
        getModel().setValue("id", null);
        getModel().setValue("number", null);
        getModel().setValue("name", null);
        getModel().setValue("masterid", null);

    }

    /**
     * 初始化方法，当新建数据的时候初始化
     *
     * @param e
     */
    public void afterCreateNewData(EventObject e) {
        // Two paths. If the page cache holds data left by rebuildDataEntity, that data is restored
        // into the reshaped model: the factor and account-table entries, the other properties, and
        // then the display rows mapped to the new columns. Otherwise the form is new, and the book
        // type and account table default from the main book of the organization.
        super.afterCreateNewData(e);

        String dataStr = this.getPageCache().get(ORIGINAL_ENTITY);
        if (dataStr != null) {
            String typeStr = this.getPageCache().get(ORIGINAL_TYPE);
            this.getPageCache().remove(ORIGINAL_ENTITY);
            this.getPageCache().remove(ORIGINAL_TYPE);
            // The type is deserialized first because the data can only be read back against it.
            DynamicObjectType type = (DynamicObjectType) SerializationUtils.deSerializeFromBase64(typeStr);
            DynamicObject editdata = AiDynamicObjectSerializeUtil.deserialize(dataStr, type);
            IDataModel model = getModel();

            // The factor list is written to fieldmapentry from the cached data, in the cached
            // order.
            DynamicObjectCollection mapdatas = editdata.getDynamicObjectCollection("fieldmapentry");
            List<DSField> list = new ArrayList<DSField>();

            for (DynamicObject map : mapdatas) {
                DSField ds = new DSField();
                ds.setDataType(map.getString("datatype"));
                ds.setEntityId(map.getString("entityid"));
                ds.setFieldKey(map.getString("fieldkey"));
                ds.setFieldName(new LocaleString(map.getString("fieldname")));
                list.add(ds);
            }
            this.saveFactorDataToModel(list);

            // The account-table list is rebuilt from acctmapentry, with each row's table id and
            // name plus its column key.
            DynamicObjectCollection acctMapdatas = editdata.getDynamicObjectCollection(ENTRY_ACCTMAPENTRY);
            List<AcctTableField> acctTblist = new ArrayList<>();
            for (DynamicObject map : acctMapdatas) {
                AcctTableField field = new AcctTableField();
                DynamicObject acctTb = map.getDynamicObject("entryaccttable");
                field.setAcctTableId(acctTb.getLong("id"));
                field.setAcctTableName(acctTb.getString("name"));

                field.setFieldKey(map.getString("acctfieldkey"));
                acctTblist.add(field);
            }
            this.saveAcctTableMapToModel(acctTblist);

            // The cached display rows are read before the copy, because copyDynamicObjectData
            // skips the display entry.
            DynamicObjectCollection coll = editdata.getDynamicObjectCollection(ENTRY_SHOWENTITY);

            this.copyDynamicObjectData(editdata, model.getDataEntity(true));
            // Maps account table id to column key in the new layout; it is used below to move each
            // account into the column that now hosts its table.
            Map<Long, String> tableKeyMap = new HashMap<Long, String>(16);
            for (AcctTableField acctTableField : acctTblist) {
                tableKeyMap.put(acctTableField.getAcctTableId(), acctTableField.getFieldKey());
            }



            if (coll != null && coll.size() > 0) {

                // As many display rows are created as the cached grid had; index holds their new
                // row positions.
                int[] index = model.batchCreateNewEntryRow(ENTRY_SHOWENTITY, coll.size());
                int i = 0;

                DynamicObjectType collType = coll.getDynamicObjectType();
                DataEntityPropertyCollection props = collType.getProperties();


                for (DynamicObject row : coll) {
                    for (DSField field : list) {
                        String fieldKey = field.getFieldKey();

                        // A factor whose column did not exist in the old layout has no cached
                        // value and is skipped; a factor that stayed keeps its column key through
                        // getFieldMap, so its value carries over.
                        if (collType.getProperty(fieldKey) == null) {
                            continue;
                        }

                        DynamicObject fieldData = row.getDynamicObject(fieldKey);
                        if (fieldData != null) {
                            model.setValue(fieldKey, Long.valueOf(fieldData.getLong("id")), index[i]);
                        }
                    }
                    Iterator<IDataEntityProperty> iterator = props.iterator();
                    while (iterator.hasNext()) {
                        IDataEntityProperty prop = iterator.next();
                        String propName = prop.getName();
                        // Every old account column (accfieldshow prefix, but not the _id
                        // companion) is read, and its account is placed by table id. For example,
                        // if the old accfieldshow1 held an account of table 7 and table 7 now
                        // comes first, the value goes to accfieldshow0; accounts of tables no
                        // longer listed are dropped.
                        if (propName.startsWith(ACCFIELDSHOW) && !propName.endsWith("_id")) {
                            DynamicObject fieldData = row.getDynamicObject(propName);
                            if (fieldData != null) {
                                long acctTabId = fieldData.getLong("accounttable_id");
                                String fieldKey = tableKeyMap.get(acctTabId);
                                if (fieldKey != null) {
                                    model.setValue(fieldKey, Long.valueOf(fieldData.getLong("id")), index[i]);
                                }
                            }
                        }
                    }
                    i++;
                }
            }
            model.updateCache();
            this.getView().updateView();
        } else {
            // The organization comes from the cache, which propertyChanged fills when org changes,
            // and otherwise from createorg_id.
            Long currentSignOrgId = 0l;
            if (getPageCache().get("orgID") != null) {
                currentSignOrgId = Long.valueOf(getPageCache().get("orgID"));

            } else {
                currentSignOrgId = Long.parseLong(getModel().getValue("createorg_id") + "");
            }
            // 若当前组织无主账簿，则取单据上组织对应的主账簿信息
            DynamicObject book = this.getMainBook(currentSignOrgId);

            // If the current organization has no main book, the main book of the org field on the
            // record is tried.
            if (book == null) {
                DynamicObject org = (DynamicObject) getModel().getValue("org");
                if (org != null) {
                    book = this.getMainBook(org.getLong("id"));
                }
            }
            // The book type and account table are prefilled only when a book was found.
            if (book != null) {
                getModel().setValue("booktype", Long.valueOf(book.getLong("bookstype.id")));
                getModel().setValue("accttable", Long.valueOf(book.getLong("accounttable.id")));
            }
        }
    }

    /**
     * 获得组织主账簿
     *
     * @param currentSignOrgId
     * @return
     */
    private DynamicObject getMainBook(Long currentSignOrgId) {
        // Returns one account book of the organization whose book type has accounttype "1", or
        // null when there is none.
        QFilter orgFilter = new QFilter("org", "=", currentSignOrgId);
        QFilter accountTypeFilter = new QFilter("bookstype.accounttype", "=", "1");
        return QueryServiceHelper.queryOne("gl_accountbook", "id,bookstype.id,accounttable.id,org.id",
                new QFilter[]{orgFilter, accountTypeFilter});
    }

    /**
     * 关闭弹出界面的回调函数，主要是引入因素字段或基础资料字段
     *
     * @param e
     */
    public void closedCallBack(ClosedCallBackEvent e) {

        // Handles the factor picker's return. A selection of more than 10 factors is rejected with
        // a message and leaves the model unchanged; otherwise the four summary fields are rebuilt,
        // each factor gets a column key, the factor entry is replaced, and the entity is rebuilt
        // with the current account tables.
        IDataModel model = this.getView().getModel();
        Object ret = e.getReturnData();

        if (ret != null && e.getActionId().equals("ai_accountfactorlistf7")) {
            List<Map<String, String>> factorItems = (List<Map<String, String>>) ret;

            if (factorItems.size() > 10) {
                this.getView().showMessage(ResManager.loadKDString("暂时只支持至多10个影响因素。", "AccountMapTypeEdit_8", "fi-ai-formplugin"));
                return;
            }
            this.getModel().updateCache();

            // Each string gains one entity number or name plus a trailing comma per factor, and
            // the commas are trimmed below.
            String entityNumber = "";
            String entityName = "";
            String fbdtype = "0";

            String baseDataEntity = "";
            String asstDataEntity = "";

            List<DSField> fields = new ArrayList<>(10);
            int i = 0, j = 0;

            // Holds the existing entity-to-key pairs, limited to entities still selected, so a
            // re-selected factor keeps its column key and with it its cell values.
            Map<String, String> fieldMaps = getFieldMap(factorItems);

            for (Map<String, String> map : factorItems) {
                entityNumber += map.get("fsrcentitynumber") + ",";
                entityName += map.get("fsrcentityname") + ",";

                fbdtype = map.get("fbdtype");

                if ("0".equals(fbdtype)) {
                    baseDataEntity += map.get("fsrcentitynumber") + ",";
                } else if ("1".equals(fbdtype)) {
                    asstDataEntity += map.get("fsrcentitynumber") + ",";
                }

                DSField field = new DSField();

                String entity = map.get("fsrcentitynumber");
                field.setDataType(fbdtype);
                field.setEntityId(entity);

                // A new factor gets the lowest free suffix for its type. For example, with
                // basefactorshow0 and basefactorshow2 already used, two new base factors get
                // basefactorshow1 (0 is taken) and basefactorshow3 (2 is taken). The counter
                // advances after each use, so keys given out in one call never repeat.
                if(fieldMaps.get(entity) != null){
                    field.setFieldKey(fieldMaps.get(entity));
                }else {
                    String fieldF = "";
                    if ("0".equals(fbdtype)) {
                        fieldF = BASEFACTORSHOW + i;
                        while (fieldMaps.containsValue(fieldF)) {
                            ++i;
                            fieldF = BASEFACTORSHOW + i;
                        }
                        field.setFieldKey(fieldF);
                        ++i;
                    } else if ("1".equals(fbdtype)) {
                        fieldF = ASSTFACTORSHOW + j;
                        while (fieldMaps.containsValue(fieldF)) {
                            ++j;
                            fieldF = ASSTFACTORSHOW + j;
                        }
                        field.setFieldKey(fieldF);
                        ++j;
                    }
                }
                field.setFieldName(new LocaleString(map.get("fsrcentityname")));
                fields.add(field);
            }

            // The trailing comma is removed only when at least one factor exists, so an empty
            // selection leaves empty strings.
            if (factorItems.size() > 0) {
                entityNumber = entityNumber.substring(0, entityNumber.length() - 1);
                entityName = entityName.substring(0, entityName.length() - 1);
            }

            if (baseDataEntity.endsWith(",")) {
                baseDataEntity = baseDataEntity.substring(0, baseDataEntity.length() - 1);
            }
            if (asstDataEntity.endsWith(",")) {
                asstDataEntity = asstDataEntity.substring(0, asstDataEntity.length() - 1);
            }

            model.setValue(Key_FactorF7, entityName);
            model.setValue(Key_FactorValue, entityNumber);
            model.setValue(Key_FactorValue_BaseData, baseDataEntity);
            model.setValue(Key_FactorValue_AsstData, asstDataEntity);

            this.saveFactorDataToModel(fields);

            // Account tables are unchanged here; they are read from the model so the rebuilt
            // layout keeps their columns.
            List<AcctTableField> acctFieldList = this.getAcctTableFieldFromModel();
            this.rebuildDataEntity(fields, acctFieldList);

        }
    }

    /**
     * 重构dataEntity
     *
     * @param dsList
     * @param accTabList
     */
    private void rebuildDataEntity(List<DSField> dsList, List<AcctTableField> accTabList) {

        // Reshapes the model in place without losing the user's data. The current entity and its
        // type are serialized into the page cache, the entity type and grid are rebuilt, and the
        // model is recreated from an empty object. That new-data event reaches afterCreateNewData,
        // which finds the cache and restores the values. The cache must be written before
        // createNewData, or the restore would find nothing.
        IDataModel model = this.getModel();
        // 将先前数据序列化后存入页面缓存
        DynamicObject oriEntity = model.getDataEntity(true);
        String dataStr = AiDynamicObjectSerializeUtil.serialize(oriEntity, oriEntity.getDynamicObjectType());
        this.getPageCache().put(ORIGINAL_ENTITY, dataStr);
        String typeStr = SerializationUtils.serializeToBase64(oriEntity.getDynamicObjectType());
        this.getPageCache().put(ORIGINAL_TYPE, typeStr);

        // The model's own entity type is rebuilt with the grid redraw enabled, so the client
        // receives the new columns.
        this.reBuildModelAndGrid(dsList, accTabList, getModel().getDataEntityType(), true);
        model.beginInit();
        model.createNewData(new DynamicObject(model.getDataEntityType()));
        model.endInit();

    }


    /**
     * Opens the factor picker as a modal form. With bill types chosen, the EntitySet parameter
     * limits the choice to entities shared by all of them, plus the target entities of
     * ai_basedatamapping. For example, bill types offering {A,B,C} and {B,C,D} allow {B,C} plus
     * the mapping targets. Factors already selected are passed in info so the picker can show
     * them.
     */
    private void showFactorList() {
        IDataModel model = this.getModel();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_accountfactorlistf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 按适用单据类型的属性实体过滤可选的影响因素
        DynamicObjectCollection billTypes = (DynamicObjectCollection) getModel().getValue("billtypes");
        if (null != billTypes && billTypes.size() > 0) {
            Set<String> propEntitys = null;
            if (billTypes.size() == 1) {
                propEntitys = DapUtil.getBillPropEntitys(billTypes.get(0).getString("fbasedataid_id"));
            } else if (billTypes.size() > 1) {
                for (DynamicObject billType : billTypes) {
                    Set<String> propEntitysTmp = DapUtil.getBillPropEntitys(billType.getString("fbasedataid_id"));
                    if (propEntitys == null) {
                        propEntitys = propEntitysTmp;
                    } else {
                        // The intersection is kept in the first bill type's set, narrowed by each
                        // later set.
                        propEntitys.retainAll(propEntitysTmp);
                    }
                }
            }
            // 将字典表添加进过滤条件
            DynamicObject[] dataMappings = BusinessDataServiceHelper.load("ai_basedatamapping", "id,destbasedata.id",
                    null);
            // Mapping targets are added only when an intersection exists; with a null set the
            // parameter is serialized from null.
            if (null != propEntitys) {
                for (DynamicObject dataMap : dataMappings) {
                    propEntitys.add(dataMap.getString("destbasedata.id"));
                }
            }

            showParameter.setCustomParam("EntitySet", SerializationUtils.toJsonString(propEntitys));
        }
        // 已选中的影响因素
        DynamicObjectCollection fieldmapentry = model.getEntryEntity("fieldmapentry");
        // The map is keyed by entityid, so two factor rows with the same entity leave only the
        // later one.
        if (fieldmapentry.size() != 0) {
            Map<Object, FactorInfo> factorInfoMap = new HashMap<>();
            FactorInfo info2 = null;
            for (DynamicObject dyn : fieldmapentry) {
                info2 = new FactorInfo();
                info2.setBDType(Integer.parseInt(dyn.getString("datatype")));
                info2.setSrcEntityName(dyn.getString("fieldname"));
                info2.setSrcEntityNumber(dyn.getString("entityid"));
                info2.setSrcPropKey(dyn.getString("entityid"));
                info2.setFactorName(dyn.getString("fieldname"));
                factorInfoMap.put(dyn.getString("entityid"), info2);
            }
            showParameter.setCustomParam("info", GLUtil.toSerializedString(factorInfoMap));
        }
        // The callback id equals the picker's form id, and closedCallBack matches on that id.
        CloseCallBack closeCallBack = new CloseCallBack(this, "ai_accountfactorlistf7");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }
    /**
     * Lays out the display grid: the sequence column first, then the columns produced for the
     * given factors and account tables. The server-side control list is replaced by runtime
     * controls bound to this view, so removed columns lose their controls. The column definition
     * is sent to the client only when rebuildGrid is true.
     */
    private void drawGrid(List<DSField> refList, List<AcctTableField> acctTbList, MainEntityType mainEntityType, boolean rebuildGrid) {

        List<Map<String, Object>> cols = new ArrayList<>();
        cols.add(this.createSeqColumn());

        EntryAp entryAp = DynamicModifyViewAndModelUtil.createDynamicEntryAp(ENTRY_SHOWENTITY, refList, acctTbList);
        List<Map<String, Object>> newColumns = (List<Map<String, Object>>) entryAp.createControl().get("columns");
        cols.addAll(newColumns);

        EntryGrid entryGrid = this.getView().getControl(ENTRY_SHOWENTITY);
        List<Control> items = entryGrid.getItems();

        // The existing items are cleared so controls for removed columns do not linger.
        items.clear();

        List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            items.add(fieldEdit);
        }

        if (rebuildGrid) {
            // 动态生成Grid的列表
            Map<String, Object> meta = new HashMap<>();
            meta.put("rk", "rk");
            meta.put("seq", "fseq");
            meta.put("columns", cols);

            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            // The client rebuilds the grid columns from this meta, with rk as the row key and fseq
            // as the sequence field.
            clientViewProxy.preInvokeControlMethod(ENTRY_SHOWENTITY, "createGridColumns", meta);
        }
    }

    /**
     * Defines the fixed sequence column: numeric, 60 wide, pinned when the grid pages
     * horizontally.
     */
    private Map<String, Object> createSeqColumn() {
        Map<String, Object> col = new HashMap<>();
        col.put("dataIndex", "seq");
        col.put("width", 60);
        col.put("header", new LocaleString(ResManager.loadKDString("序号", "AccountMapTypeEdit_3", "fi-ai-formplugin")));
        col.put("type", "numberfield");
        col.put("isColPageFixed", Boolean.TRUE);

        return col;
    }


    /**
     * Before the applicable bill types change, finds the factors the new set no longer allows and
     * asks for confirmation. Base-data factors whose entity is outside the new entities are
     * marked, and every other factor is marked when the new set lacks bos_assistantdatagroup. The
     * marked rows and the old bill-type ids are cached for confirmCallBack.
     */
    public void beforePropertyChanged(PropertyChangedArgs e) {
        String pName = e.getProperty().getName();
        IDataModel model = this.getModel();
        if ("billtypes".equals(pName)) {
            DynamicObjectCollection oldValue = (DynamicObjectCollection) e.getChangeSet()[0].getOldValue();
            List<String> ovl = new ArrayList<>();
            for (DynamicObject dyn : oldValue) {
                ovl.add(dyn.getString("fbasedataid_id"));
            }
            Object[] newValue = null;
            // The new value can arrive as an array of ids or as a map keyed by id; both are
            // reduced to an array of ids.
            if (e.getChangeSet()[0].getNewValue() instanceof Object[]) {
                newValue = (Object[]) e.getChangeSet()[0].getNewValue();
            } else {
                Map<String, DynamicObject> newValueColl = (HashMap<String, DynamicObject>) e.getChangeSet()[0].getNewValue();
                if (null != newValueColl) {
                    newValue = newValueColl.keySet().toArray();
                }
            }
            if (null != newValue && newValue.length > 0) {
                Map<Integer, String> basRow = new HashMap<>();
                List<Integer> auxiliaryRowIndex = new ArrayList<>();
                DynamicObjectCollection fieldmapentry = model.getEntryEntity("fieldmapentry");
                for (int i = 0; i < fieldmapentry.size(); i++) {
                    // Rows with data type "0" are treated as base data and kept with their entity;
                    // every other type is treated as assistant data.
                    if (fieldmapentry.get(i).getString("datatype").equals("0")) {
                        basRow.put(i, fieldmapentry.get(i).getString("entityid"));
                    } else {
                        auxiliaryRowIndex.add(i);
                    }
                }
                // 修改后的单据属性实体
                List<Integer> deleteRows = new ArrayList<>();
                Set<String> aftPropEntitys = null;
                aftPropEntitys = this.getpropEntitys(newValue);
                // 如果影响因素是辅助资料，需要判断新影响因素的属性实体是否包含辅助资料组，不包含则删除
                if (auxiliaryRowIndex.size() != 0 && aftPropEntitys != null
                        && !aftPropEntitys.contains("bos_assistantdatagroup")) {
                    deleteRows.addAll(auxiliaryRowIndex);
                }
                for (Map.Entry<Integer, String> ety : basRow.entrySet()) {
                    // When no allowed set can be found (null), no base-data factor is marked.
                    if (aftPropEntitys != null && !aftPropEntitys.contains(basRow.get(ety.getKey()))) {
                        deleteRows.add(ety.getKey());
                    }
                }
                // Both values are cached even when no row is marked, and each new change
                // overwrites them.
                this.getPageCache().put("deleteRows", GLUtil.toSerializedString(deleteRows));
                this.getPageCache().put("oldValue", GLUtil.toSerializedString(ovl));
                // With nothing marked no prompt appears, and the change goes through.
                if (deleteRows != null && deleteRows.size() > 0) {
                    this.getView().showConfirm(ResManager.loadKDString("适用单据类型修改后，不在单据范围内的影响因素将会清除，是否修改？",
                            "AccountMapTypeEdit_9", "fi-ai-formplugin"), MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("changeBilltypes"));
                }

            }

        }
    }

    /**
     * Applies the user's answer to the bill-type prompt. Yes deletes the marked factor rows and
     * rebuilds the four summary fields from the rows left; No restores the previous bill types.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        IDataModel model = this.getModel();
        if ("changeBilltypes".equals(messageBoxClosedEvent.getCallBackId())) {
            String result = messageBoxClosedEvent.getResult().name();
            if (result.equals("Yes")) {
                String deleteRowsStr = this.getPageCache().get("deleteRows");
                List<Integer> deleteRows = (List<Integer>) GLUtil.fromSerializedString(deleteRowsStr);
                // Rows are deleted from the highest index down so each deletion leaves lower
                // indexes valid; the list holds assistant rows before base rows, so it must be
                // sorted. For example, [3,0,2] sorts to [0,2,3] and rows 3, 2, 0 are deleted in
                // that order.
                Collections.sort(deleteRows);
                for (int i = deleteRows.size() - 1; i >= 0; i--) {
                    model.deleteEntryRow("fieldmapentry", deleteRows.get(i));
                }
                // 删除行的同时修改影响因素名称和编码
                DynamicObjectCollection col = model.getEntryEntity("fieldmapentry");
                StringBuilder actorName = new StringBuilder();
                StringBuilder actorNumber = new StringBuilder();
                StringBuilder baseDataEntity = new StringBuilder();
                StringBuilder asstDataEntity = new StringBuilder();
                String type = "";
                for (DynamicObject dyn : col) {
                    actorName.append(dyn.getString("fieldname")).append(',');
                    actorNumber.append(dyn.getString("entityid")).append(',');

                    type = dyn.getString("datatype");

                    if ("0".equals(type)) {
                        baseDataEntity.append(dyn.getString("entityid")).append(',');
                    } else if ("1".equals(type)) {
                        asstDataEntity.append(dyn.getString("entityid")).append(',');
                    }
                }
                // Names and numbers are trimmed together because both gain exactly one comma per
                // row.
                if(actorNumber.length() > 0) {
                    actorNumber.deleteCharAt(actorNumber.length() - 1);
                    actorName.deleteCharAt(actorName.length() - 1);
                }

                if(baseDataEntity.length() > 0) {
                    baseDataEntity.deleteCharAt(baseDataEntity.length() - 1);
                }
                if(asstDataEntity.length() > 0) {
                    asstDataEntity.deleteCharAt(asstDataEntity.length() - 1);
                }
                model.setValue("factorname", actorName.toString());
                model.setValue("factorvalue", actorNumber.toString());
                model.setValue(Key_FactorValue_BaseData, baseDataEntity.toString());
                model.setValue(Key_FactorValue_AsstData, asstDataEntity.toString());

            } else if (result.equals("No")) {
                String oldValueStr = this.getPageCache().get("oldValue");
                List<String> oldValue = (List<String>) GLUtil.fromSerializedString(oldValueStr);
                // Cached ids are written back as an array, the shape beforePropertyChanged
                // accepts.
                model.setValue("billtypes", oldValue.toArray());
            }
        }
    }


    /**
     * Intersects the property entities of the given bill types. Mapping targets of
     * ai_basedatamapping are used only when that gives null, for example for an empty array, and
     * then form the whole set; null is returned if there are also no mappings. Unlike
     * showFactorList, mapping targets are not added to a non-null intersection.
     */
    private Set<String> getpropEntitys(Object[] fbasedataid) {

        // 取各单据类型属性实体的交集
        Set<String> propEntitys = null;
        if (fbasedataid.length == 1) {
            propEntitys = DapUtil.getBillPropEntitys(fbasedataid[0].toString());
        } else if (fbasedataid.length > 1) {
            for (Object billType : fbasedataid) {
                Set<String> propEntitysTmp = DapUtil.getBillPropEntitys(billType.toString());
                if (propEntitys == null) {
                    propEntitys = propEntitysTmp;
                } else {
                    propEntitys.retainAll(propEntitysTmp);
                }
            }
        }
        // 将字典表添加进过滤条件
        DynamicObject[] dataMappings = BusinessDataServiceHelper.load("ai_basedatamapping", "id,destbasedata.id",
                null);
        if (null == propEntitys && dataMappings != null && dataMappings.length > 0) {
            propEntitys = new HashSet<>(dataMappings.length);
            for (DynamicObject dataMap : dataMappings) {
                propEntitys.add(dataMap.getString("destbasedata.id"));
            }
        }
        return propEntitys;
    }

    /**
     * 动态设置实体类，将显示的动态字段加入进AbsEntityType
     *
     * @param e
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Gives the form a clone of its entity type extended with the runtime fields. The first
        // call (no "inited" in the cache) loads the stored record by key and derives the factor
        // and account-table lists from it; a new record with no key keeps the original type. Later
        // calls, which come after rebuilds, read both lists from the current model and skip the
        // client grid redraw.
        MainEntityType entitytype = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The original type is cloned so the shared metadata is never changed; a clone failure
            // becomes a business exception.
            newMainType = (MainEntityType) entitytype.clone();
        } catch (CloneNotSupportedException ex) {
            throw new KDBizException(ex.getMessage());
        }

        // 首次进入为空。重走此方法时，inited值为true
        if (this.getPageCache().get("inited") == null) {
            BaseShowParameter baseparam = (BaseShowParameter) this.getView().getFormShowParameter();
            Object pk = baseparam.getPkId();
            if (pk != null) {
                DynamicObject editdata = BusinessDataServiceHelper.loadSingle(pk, newMainType.getName());
                DynamicObjectCollection mapdatas = editdata.getDynamicObjectCollection("fieldmapentry");
                List<DSField> list = new ArrayList<DSField>();

                for (DynamicObject map : mapdatas) {
                    DSField sd = new DSField();
                    sd.setDataType(map.getString("datatype"));
                    sd.setEntityId(map.getString("entityid"));
                    sd.setFieldKey(map.getString("fieldkey"));
                    sd.setFieldName(new LocaleString(map.getString("fieldname")));
                    list.add(sd);
                }

                DynamicObjectCollection acctMapdatas = editdata.getDynamicObjectCollection(ENTRY_ACCTMAPENTRY);
                List<AcctTableField> acctTblist = new ArrayList<>();
                for (DynamicObject map : acctMapdatas) {
                    AcctTableField field = new AcctTableField();
                    DynamicObject acctTb = map.getDynamicObject("entryaccttable");
                    // Account-table rows without a table are skipped, so they get no column.
                    if (null == acctTb) {
                        continue;
                    }
                    field.setAcctTableId(acctTb.getLong("id"));
                    field.setAcctTableName(acctTb.getString("name"));

                    field.setFieldKey(map.getString("acctfieldkey"));
                    acctTblist.add(field);
                }

                this.reBuildModelAndGrid(list, acctTblist, newMainType, true);
                e.setNewEntityType(newMainType);

            }

            // The flag is set on every first call, with or without a key, so later calls read from
            // the model.
            this.getPageCache().put("inited", "true");
        } else {
            // 加载动态属性
            List<DSField> list = this.getDsFieldFromModel();
            List<AcctTableField> acctTblist = this.getAcctTableFieldFromModel();
            this.reBuildModelAndGrid(list, acctTblist, newMainType, false);
            e.setNewEntityType(newMainType);
        }

    }

    /**
     * 从模型中获得所有 数据源字段
     *
     * @return
     */
    private List<DSField> getDsFieldFromModel() {
        // Factor rows with a blank entity are skipped, so they produce no column.
        DynamicObjectCollection mapdatas = this.getModel().getEntryEntity("fieldmapentry");
        List<DSField> list = new ArrayList<DSField>();

        for (DynamicObject map : mapdatas) {
            DSField sd = new DSField();
            sd.setDataType(map.getString("datatype"));
            sd.setEntityId(map.getString("entityid"));
            sd.setFieldKey(map.getString("fieldkey"));
            sd.setFieldName(new LocaleString(map.getString("fieldname")));
            // 跳过为空的数据源字段
            if (StringUtils.isNotBlank(map.getString("entityid"))) {
                list.add(sd);
            }
        }

        return list;
    }

    /**
     * 从模型中获得所有科目表
     *
     * @return
     */
    private List<AcctTableField> getAcctTableFieldFromModel() {

        // Unlike the first-load path, rows without a table are kept here with only the column key
        // set.
        DynamicObjectCollection acctMapdatas = this.getModel().getEntryEntity(ENTRY_ACCTMAPENTRY);
        List<AcctTableField> acctTblist = new ArrayList<>();
        for (DynamicObject map : acctMapdatas) {
            AcctTableField field = new AcctTableField();
            DynamicObject acctTb = map.getDynamicObject("entryaccttable");
            if (acctTb != null) {
                field.setAcctTableId(acctTb.getLong("id"));
                field.setAcctTableName(acctTb.getString("name"));
            }
            field.setFieldKey(map.getString("acctfieldkey"));
            acctTblist.add(field);
        }
        return acctTblist;
    }

    /**
     * 从模型中获得所有科目表,KEY是科目表ID,value是字段KEY值
     *
     * @return
     */
    private Map<Long, String> getAcctTableFieldMapFromModel() {
        // Rows without a table are left out; if two rows name the same table, the later row's key
        // wins.
        DynamicObjectCollection acctMapdatas = this.getModel().getEntryEntity(ENTRY_ACCTMAPENTRY);
        Map<Long, String> accFieldMap = new HashMap<Long, String>(16);
        for (DynamicObject map : acctMapdatas) {
            DynamicObject acctTb = map.getDynamicObject("entryaccttable");
            if (acctTb != null) {
                accFieldMap.put(acctTb.getLong("id"), map.getString("acctfieldkey"));
            }
        }
        return accFieldMap;
    }

    /**
     * 根据影响因素集合及科目表集合重建实体类
     *
     * @param mainEntityType
     */
    private void reBuildModelAndGrid(List<DSField> list, List<AcctTableField> acctTbList, MainEntityType mainEntityType, boolean rebuildGrid) {

        // Order matters: the type gets its fields first, the grid is drawn from the same lists,
        // and the property indexes are rebuilt without cache so the new fields can be found. If
        // the type rebuild fails, its message is shown as a tip and the grid is still drawn.
        try {
            DynamicModifyViewAndModelUtil.rebuildEntityType(mainEntityType, ENTRY_SHOWENTITY, list, acctTbList);
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
        }
        this.drawGrid(list, acctTbList, mainEntityType, rebuildGrid);
        mainEntityType.createPropIndexsNoCache();
        getPageCache().put(DS_FIELDS, SerializationUtils.toJsonString(list));
    }

    /**
     * Reacts to header changes. A new org is remembered for the main-book lookup, and a cleared
     * org clears the book type. A new account table clears accfieldshow in every grid row. A new
     * book type looks up the org's matching book and syncs both fields, or sets both to 0 when
     * none is found. A cleared factor field drops every factor column, and a mulaccttable change
     * reassigns the account columns.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty p = e.getProperty();
        String pName = p.getName();
        ChangeData[] cdata = e.getChangeSet();

        ChangeData changeData = cdata[0];

        IDataModel model = this.getModel();
        if ("org".equalsIgnoreCase(pName)) {
            DynamicObject newAcctOrg = (DynamicObject) changeData.getNewValue();
            if (newAcctOrg == null) {
                model.setValue("booktype", null);
                return;
            }
            // The org id is cached because rebuilding recreates the model, and afterCreateNewData
            // reads this value first.
            this.getPageCache().put("orgID", newAcctOrg.getPkValue().toString());

        } else if ("accttable".equalsIgnoreCase(pName)) {
            int entryCount = model.getEntryRowCount("entryentityshow");
            for (int i = 0; i < entryCount; i++) {
                model.setValue("accfieldshow", null, i);
            }

        } else if ("booktype".equalsIgnoreCase(pName)) {
            DynamicObject org = (DynamicObject) model.getValue("org");
            if (org != null) {
                QFilter orgFilter = new QFilter("org", "=", org.getPkValue());

                DynamicObject newBookType = (DynamicObject) changeData.getNewValue();
                if (newBookType == null) {
                    return;
                }

                QFilter bookTypeFilter = new QFilter("bookstype", "=", newBookType.getPkValue());

                DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "id,bookstype.id,accounttable.id",
                        new QFilter[]{orgFilter, bookTypeFilter});

                if (books == null || books.size() <= 0) {
                    model.setValue("accttable", Long.valueOf(0L));
                    model.setValue("booktype", Long.valueOf(0L));
                } else {
                    // When the org has several books of this type, only the first result is used.
                    model.setValue("accttable", books.get(0).getLong("accounttable.id"));
                    model.setValue("booktype", books.get(0).getLong("bookstype.id"));
                }
            }
        } else if (Key_FactorF7.equals(pName)) {
            // Only clearing is handled here; new factor choices go through closedCallBack.
            if (StringUtils.isBlank(changeData.getNewValue())) {
                List<DSField> list = new ArrayList<DSField>();
                this.saveFactorDataToModel(list);
                List<AcctTableField> acctList = this.getAcctTableFieldFromModel();
                this.reBuildModelAndGrid(list, acctList, getModel().getDataEntityType(), true);
                // After the factor columns are removed, the grid is reset to a single empty row.
                model.deleteEntryData(ENTRY_SHOWENTITY);
                model.createNewEntryRow(ENTRY_SHOWENTITY);
            }
        } else if (KEY_MULACCTTABLE.equals(pName)) {
            List<AcctTableField> acctTbList = new ArrayList<>();
            DynamicObjectCollection mulaccttable = (DynamicObjectCollection) changeData.getNewValue();
            // Account column keys are reassigned by selection order each time, so selecting T1
            // then T2 gives accfieldshow0 for T1 and accfieldshow1 for T2; afterCreateNewData
            // moves existing accounts to their new columns by table id.
            int accStartIndex = 0;

            for (DynamicObject accttable : mulaccttable) {
                AcctTableField field = new AcctTableField();
                DynamicObject acctTb = accttable.getDynamicObject("fbasedataid");
                long acctTabId = acctTb.getLong("id");
                field.setAcctTableId(acctTabId);
                String fieldKey = ACCFIELDSHOW + (accStartIndex++);
                field.setFieldKey(fieldKey);
                field.setAcctTableName(acctTb.getString("name"));
                acctTbList.add(field);
            }
            this.saveAcctTableMapToModel(acctTbList);

            this.rebuildDataEntity(this.getDsFieldFromModel(), acctTbList);
        }
    }

    /**
     * 保存科目表数据至模型中
     *
     * @param acctList
     */
    private void saveAcctTableMapToModel(List<AcctTableField> acctList) {
        // Replaces every acctmapentry row with the given list, one row per table holding its id
        // and column key.
        IDataModel model = this.getModel();
        model.deleteEntryData("acctmapentry");
        for (AcctTableField acctTableField : acctList) {
            int rowIndex = model.createNewEntryRow("acctmapentry");
            model.setValue("entryaccttable", acctTableField.getAcctTableId(), rowIndex);
            model.setValue("acctfieldkey", acctTableField.getFieldKey(), rowIndex);
        }
    }

    /**
     * 保存影响因素至模型中
     *
     * @param refList
     */
    private void saveFactorDataToModel(List<DSField> refList) {
        // Replaces every fieldmapentry row with the given list; an empty list leaves the entry
        // empty.
        IDataModel model = this.getModel();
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
     * For an account column, finds the table mapped to that column. If none is found the lookup is
     * cancelled with a message; otherwise it is limited to leaf accounts of that table within the
     * bd_accountview scope of the creating org. For mulaccttable, the lookup is blocked when the
     * stored entry has more than 1000 rows.
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {

        Object source = event.getSource();
        Control sourceCtl = (Control) source;
        String key = sourceCtl.getKey();
        if (key != null && key.startsWith(ACCFIELDSHOW)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter filterParam = showParameter.getListFilterParameter();

            List<AcctTableField> acctTableFieldList = this.getAcctTableFieldFromModel();
            Long acctTableId = this.getAcctTableByFieldKey(acctTableFieldList, key);

            if (acctTableId == null) {
                event.setCancel(true);
                this.getView().showMessage(ResManager.loadKDString("请选择科目表。", "AccountMapTypeEdit_10", "fi-ai-formplugin"));
                return;
            }
            List<QFilter> qFilters = filterParam.getQFilters();
            qFilters.add(new QFilter("accounttable", "=", acctTableId));
            qFilters.add(new QFilter("isleaf", "=", Boolean.TRUE));
            Long createorg = (Long) this.getModel().getValue("createorg_id");
            qFilters.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", createorg));

        }
        if (KEY_MULACCTTABLE.equals(key)) {
            if (getModel().getEntryRowCount(ENTRY_SAVEENTITY) > 1000){
                event.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("当前数据处理量超过1000行，请通过引出引入数据方式添加影响因素或者科目表。","AccountMapTypeEdit_7","fi-ai-formplugin"));
                return;
            }
        }
    }

    /**
     * 根据key从科目表字段中获得科目表ID
     *
     * @param acctTableFieldList
     * @param key
     * @return
     */
    private Long getAcctTableByFieldKey(List<AcctTableField> acctTableFieldList, String key) {
        // Returns the table id of the first entry whose key matches, or null when none matches;
        // null entries are skipped.
        for (AcctTableField acctTableField : acctTableFieldList) {
            if (acctTableField == null) {
                continue;
            }
            if (acctTableField.getFieldKey().equals(key)) {
                return acctTableField.getAcctTableId();
            }
        }
        return null;
    }

    /**
     * 获取影响因素的fieldKey和entityid的对应关系
     *
     * @param factorItems : 当前新增的影响因素
     * @return 返回：已有的影响因素fieldKey与entityid的对应关系
     */

    private Map<String, String> getFieldMap(List<Map<String, String>> factorItems) {
        // Returns the current entity-to-key pairs for entities also present in the new selection.
        // For example, existing {A:basefactorshow0, B:basefactorshow1} with a new selection {B, C}
        // gives {B:basefactorshow1}; C gets a fresh key in closedCallBack.
        Map<String, String> factors = new HashMap<>(16);
        DynamicObjectCollection fieldMaps = this.getModel().getEntryEntity(ENTRY_FIELDMAPENTRY);
        for (DynamicObject fieldMap : fieldMaps) {
            factors.put(fieldMap.getString("entityid"), fieldMap.getString("fieldkey"));
        }

        Set<String> fieldS = new HashSet<>(16);
        for (Map<String, String> factorItem : factorItems) {
            fieldS.add(factorItem.get("fsrcentitynumber"));
        }
        factors.keySet().retainAll(fieldS);

        return factors;
    }

    /**
     * 清除明细PK值
     *
     * @param entity
     * @param entryKey
     */
    private void clearEntryPkValue(DynamicObject entity, String entryKey) {
        // Sets each row's primary key to null so a save inserts the rows as new ones rather than
        // reusing the source rows' keys; a missing or empty collection is left as it is.
        DynamicObjectCollection coll = entity.getDynamicObjectCollection(entryKey);
        if (coll == null || coll.isEmpty()) {
            return;
        }
        ISimpleProperty prop = coll.getDynamicObjectType().getPrimaryKey();
        for (DynamicObject row : coll) {
            row.set(prop, null);
        }
    }


}
