package kd.fi.ai.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.builder.plugin.field.VchTplField;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplMainAsst;
import kd.fi.ai.VchTplMainItemMap;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.util.EntityFieldUtil;

public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack{

    private Log logger = LogFactory.getLog(VchTemplateEdit.class);

    private Set<String> extTplHeadFieldKey;
    private Set<String> extTplEntryFieldKey;

    /**
     * 现金流量等号变数据后修改对应的挂辅信息
     */
    private void updateMainAsstFromCash(VchTplCashflow vchTempCash, VchTplMainAsst assts) {
        String sourceType = vchTempCash.getSourcetype();
        Set<String> allAsstTypeID = new HashSet<>();
        if ("fix".equalsIgnoreCase(sourceType)) {
            Long cashID = vchTempCash.getConstid();
            DynamicObject cash;
            try{
                // Any failure while loading the cash flow item is rethrown as a business exception
                // with a localized message.
                cash = BusinessDataServiceHelper.loadSingle(cashID, "gl_cashflowitem", "id,assistentry.id,assistentry.asstypeid");
            }catch(Exception e){
                throw new KDBizException(ResManager.loadKDString("根据科目ID查询科目出错，请检查科目配置", "VchTemplateEdit_26",
                        "fi-ai-formplugin", new Object[] {}));
            }
            DynamicObjectCollection assistentry = cash.getDynamicObjectCollection("assistentry");
            for (DynamicObject assitem : assistentry) {
                DynamicObject asstactitem = (DynamicObject)assitem.get("asstypeid");
                // Entries without an accounting item type are skipped. The ids are stored as
                // strings to match getItemClass.
                if (asstactitem != null)
                    allAsstTypeID.add(Long.toString(asstactitem.getLong("id")));
            }
        } else if ("mapping".equalsIgnoreCase(sourceType)
                || "exp".equalsIgnoreCase(sourceType)) {
            // 如果是会计科目引用或者表达式，则默认罗列所有核算项目
            DynamicObjectCollection queries = QueryServiceHelper.query("bd_asstacttype", "id",
                    new QFilter("1", "=", 1).toArray());
            for (DynamicObject query : queries) {
                allAsstTypeID.add(query.getString("id"));
            }
        }

        // For "exp" the full list of accounting item types is still collected, but item maps and
        // factors are left unchanged. For any source type other than "fix", "mapping" or "exp" the
        // set stays empty, so every item map is removed and none are added.
        if (!"exp".equalsIgnoreCase(sourceType))
        {
            // 不在更新后范围内的核算项目则删除
            boolean itemMapDeleteFlag = false;
            List<AbstractVchTplItemMap> acctItemMap = assts.getItemClassMaps();
            for (Iterator<AbstractVchTplItemMap> acctItemMapIt = acctItemMap.iterator(); acctItemMapIt.hasNext();) {
                AbstractVchTplItemMap x = acctItemMapIt.next();
                if (!allAsstTypeID.contains(x.getItemClass())) {
                    acctItemMapIt.remove();
                    // A non-zero mapping id means the removed item map had a dimension mapping,
                    // which requires pruning the factors.
                    if (x.getAsstDimMapID() != 0)
                        itemMapDeleteFlag = true;
                }
            }

            // This is read after the removals, so the types added below are exactly the allowed
            // types that are still missing.
            Set<String> currentItemIDs = assts.getAllItemID();
            // 更改后的如果不包括在当前范围内则增加
            for (String acctItemID : allAsstTypeID)
                if (!currentItemIDs.contains(acctItemID)) {
                    // Missing types are added as plain main item maps that carry only the item
                    // class.
                    VchTplMainItemMap itemMap = new VchTplMainItemMap();
                    itemMap.setItemClass(acctItemID);
                    assts.getItemClassMaps().add(itemMap);
                }

            // 删除了带映射的核算项目时，移除剩余映射不再引用的因子
            if (itemMapDeleteFlag) {
                Set<String> allFactorEntitys = new HashSet<>();
                for (AbstractVchTplItemMap x : acctItemMap) {
                    if (x.getAsstDimMapID() != 0) {
                        DynamicObject asstDimMap = BusinessDataServiceHelper
                                .loadSingle(x.getAsstDimMapID(), "ai_asstdimmaptype", "id,fieldmapentry.entityid");
                        DynamicObjectCollection mapentry = asstDimMap.getDynamicObjectCollection("fieldmapentry");
                        for (DynamicObject map : mapentry) {
                            allFactorEntitys.add(map.getString("entityid"));
                        }
                    }
                }

                List<VchTplAsstDimFactorSource> asstFactors = assts.getAsstFactors();
                for (Iterator<VchTplAsstDimFactorSource> asstFactorsIt = asstFactors.iterator(); asstFactorsIt
                        .hasNext();) {
                    VchTplAsstDimFactorSource x = asstFactorsIt.next();
                    if (allFactorEntitys.contains(x.getFactorKey()))
                        continue;

                    asstFactorsIt.remove();
                }
            }
        }
    }

    private void receiveMainAsstsSet(ClosedCallBackEvent closedCallBackEvent) {
        // A null return means the panel was closed without a result, and the row keeps its values.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        String returnStr = (String) closedCallBackEvent.getReturnData();
        // The row is the current vchentry row when the panel closes. It picks the fields to set
        // and the page cache key.
        int row = getModel().getEntryCurrentRowIndex("vchentry");
        if (StringUtils.isBlank(returnStr)) {
            getModel().setValue("mainfassts", "", row);
            getModel().setValue("mainfasstdesc", "", row);
        } else {
            // The return holds a second JSON string, getDataStr, which is parsed again as the main
            // accounting items setting.
            VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
            VchTplMainAsst vchTempAsst =
                    (VchTplMainAsst) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplMainAsst.class);
            String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
            // A setting with no item class maps is treated like a blank return: both fields are
            // cleared and this row's cache entry is cleared.
            if (vchTempAsst.getItemClassMaps().isEmpty()) {
                getModel().setValue("mainfassts", "", row);
                getModel().setValue("mainfasstdesc", "", row);
                EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
            } else {
                getModel().setValue("mainfassts", retData.getDataStr(), row);
                getModel().setValue("mainfasstdesc", vchTempAsst.getDesc(), row);
                EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        loadExtFieldInfo();
        String key = e.getKey();
        // replace removes every "desc", so both "abc" and "abcdesc" are checked against the key
        // "abc", while the control keeps the full key. A key that has "desc" elsewhere in it, such
        // as "descx", is checked as "x".
        key = key.replace("desc", "");
        //判断表头或分录的动态字段
        if (this.extTplHeadFieldKey.contains(key) || this.extTplEntryFieldKey.contains(key)) {
            //动态字段使用文本控件并注册点击监听
            TextEdit fieldEdit = new TextEdit();
            fieldEdit.setKey(e.getKey());
            fieldEdit.addClickListener(this);
            fieldEdit.setView(this.getView());
            e.setControl(fieldEdit);
        }
    }

    /**
     * 加动态列
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", "vchentry");

        FormShowParameter source = (FormShowParameter) e.getSource();
        Tuple<List, List> result = buildDyncColumns(source);

        // With a null result neither the entry columns nor the header items are registered; the
        // condition is only logged.
        if (null == result){
            this.logger.info("result can not be null");
            return;
        }

        mapEntry.put("columns", result.item1);
        e.getItems().add(mapEntry);

        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", "fs_baseinfo");
        mapHead.put("items", result.item2);
        e.getItems().add(mapHead);
    }

    /**
     * 创建动态字段控件
     */
    @Override
    public void beforeBindData(EventObject e) {
        createDynamicFieldEdit();
    }

    /**
     * 往分录和表头容器上加动态字段控件
     */
    private void createDynamicFieldEdit() {
        // The runtime controls are built from the same field lists as the metadata columns. Each
        // control gets the view before it is added to the grid or the panel.
        EntryAp entryAp = createDynamicEntryAp();

        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("vchentry");
        @SuppressWarnings("rawtypes")
        Container flexContainerEntry = (Container) entryAp.buildRuntimeControl();
        List<Control> entryFieldEdits = flexContainerEntry.getItems();
        for (Control fieldEdit : entryFieldEdits) {
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
        }
        FlexPanelAp flexPanelAp = createDynamicBaseInfoFlexAp();
        // Header controls go into fs_baseinfo, the container whose items buildDyncColumns extends.
        Container flexContainer = (Container)this.getView().getControl("fs_baseinfo");
        @SuppressWarnings("rawtypes")
        Container flexContainerHead = (Container)flexPanelAp.buildRuntimeControl();
        List<Control> fieldEdits = flexContainerHead.getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            flexContainer.getItems().add(fieldEdit);
        }
    }

    public void getEntityType(GetEntityTypeEventArgs e){
        //原有主实体类型
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The extra properties are added to a clone, and the clone is returned, so the
            // original entity type is not modified here.
            newMainType = (MainEntityType)oldMainType.clone();
        }catch (CloneNotSupportedException e1){
            throw new KDBizException(e1.getMessage());
        }

        List<VchTplField> entryFields = loadExtFieldInfo().get("entry");
        EntryProp bizEntry = (EntryProp)newMainType.getProperty("bizgroupentry");
        SubEntryProp sproperty = (SubEntryProp)bizEntry.getDynamicCollectionItemPropertyType().getProperty("vchentry");
        DynamicObjectType type = sproperty.getDynamicCollectionItemPropertyType();
        TextProp extProp = null;
        TextProp extDescProp = null;
        // Every entry field gets two text properties copied from flocalamountdesc: one named by
        // the field key and one by key + "desc". For key "abc" these are "abc" and "abcdesc", the
        // names the controls and onGetControl expect.
        TextProp prop = (TextProp)type.getProperty("flocalamountdesc");
        for (int i = 0; i < entryFields.size(); i++) {
            VchTplField field = (VchTplField)entryFields.get(i);
            String columnKey = field.getTplFieldKey();
            String name = field.getTplFieldName();
            try {
                extProp = (TextProp)prop.clone();
                extDescProp = (TextProp)extProp.clone();
            }catch (CloneNotSupportedException e1){

            }
            if (extProp != null) {
                extProp.setAlias(columnKey);
                extProp.setName(columnKey);
                extProp.setDisplayName(new LocaleString(name));
                type.addProperty(extProp);
            }
            if (extDescProp != null) {
                extDescProp.setAlias(columnKey + "desc");
                extDescProp.setName(columnKey + "desc");
                extDescProp.setDisplayName(new LocaleString(name));
                type.addProperty(extDescProp);
            }
        }
        //表头字段
        List<VchTplField> headFields = loadExtFieldInfo().get("head");
        TextProp extHeadProp = null;
        TextProp extHeadDescProp = null;
        // Header fields are copied from conditiondesc in the same key / key + "desc" pairs.
        TextProp headProp = (TextProp)newMainType.getProperty("conditiondesc");
        for (int i = 0; i < headFields.size(); i++) {
            VchTplField field = (VchTplField)headFields.get(i);
            String columnKey = field.getTplFieldKey();
            String name = field.getTplFieldName();

            try {
                extHeadProp = (TextProp)headProp.clone();
                extHeadDescProp = (TextProp)headProp.clone();
            }catch (CloneNotSupportedException e1){

            }
            if (extHeadProp != null) {
                extHeadProp.setAlias(columnKey);
                extHeadProp.setName(columnKey);
                extHeadProp.setDisplayName(new LocaleString(name));
                newMainType.addProperty(extHeadProp);
            }
            if (extHeadDescProp != null) {
                // 设置列key
                extHeadDescProp.setAlias(columnKey + "desc");
                extHeadDescProp.setName(columnKey + "desc");
                extHeadDescProp.setDisplayName(new LocaleString(name));
                newMainType.addProperty(extHeadDescProp);
            }
        }
        // Runs once, after all properties are added to the entry and the header.
        newMainType.createPropIndexsNoCache();
        e.setNewEntityType(newMainType);
    }

    //创建表头动态字段
    private FlexPanelAp createDynamicBaseInfoFlexAp() {

        FlexPanelAp ap = new FlexPanelAp();
        ap.setKey("fs_baseinfo");
        List<VchTplField> headFields = loadExtFieldInfo().get("head");
        for (int i = 0; i < headFields.size(); i++) {
            // Each header field yields a value control keyed by the field key and a description
            // control keyed by key + "desc". Only the value control is given setVisible("").
            FieldAp fieldAp = new FieldAp();
            VchTplField headField = (VchTplField)headFields.get(i);
            String columnKey = headField.getTplFieldKey();
            fieldAp.setId(columnKey);
            fieldAp.setKey(columnKey);
            fieldAp.setName(new LocaleString(headField.getTplFieldName()));
            fieldAp.setFireUpdEvt(new Boolean(false));
            TextField field = new TextField();
            field.setId(columnKey);
            field.setEditStyle(1);
            field.setKey(columnKey);
            fieldAp.setField(field);
            fieldAp.setVisible("");
            ap.getItems().add(fieldAp);

            //描述字段
            FieldAp fieldApDesc = new FieldAp();
            String columnKeyDesc = headField.getTplFieldKey() + "desc";
            fieldApDesc.setId(columnKeyDesc);
            fieldApDesc.setKey(columnKeyDesc);
            fieldApDesc.setName(new LocaleString(headField.getTplFieldName()));
            fieldApDesc.setFireUpdEvt(new Boolean(false));
            TextField fieldDesc = new TextField();
            fieldDesc.setId(columnKeyDesc);
            fieldDesc.setEditStyle(1);
            fieldDesc.setKey(columnKeyDesc);
            fieldApDesc.setField(fieldDesc);
            ap.getItems().add(fieldApDesc);
        }
        return ap;
    }

    private EntryAp createDynamicEntryAp() {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("vchentry");
        List<VchTplField> entryFields = loadExtFieldInfo().get("entry");
        for (int i = 0; i < entryFields.size(); i++) {
            // Entry columns follow the same key / key + "desc" pairing, each 140px wide, not
            // frozen and not firing update events.
            EntryFieldAp fieldAp = new EntryFieldAp();
            VchTplField entryField = entryFields.get(i);
            String columnKey = entryField.getTplFieldKey();
            fieldAp.setId(columnKey);
            fieldAp.setKey(columnKey);
            fieldAp.setName(new LocaleString(entryField.getTplFieldName()));
            fieldAp.setWidth(new LocaleString("140px"));
            fieldAp.setFireUpdEvt(new Boolean(false));
            fieldAp.setFreeze(new Boolean(false));
            TextField field = new TextField();
            field.setId(columnKey);
            field.setEditStyle(1);
            field.setKey(columnKey);
            fieldAp.setField(field);
            fieldAp.setVisible("");
            entryAp.getItems().add(fieldAp);

            //描述字段
            EntryFieldAp fieldApDesc = new EntryFieldAp();
            String columnKeyDesc = entryField.getTplFieldKey() + "desc";
            fieldApDesc.setId(columnKeyDesc);
            fieldApDesc.setKey(columnKeyDesc);
            fieldApDesc.setName(new LocaleString(entryField.getTplFieldName()));
            fieldApDesc.setWidth(new LocaleString("140px"));
            fieldApDesc.setFireUpdEvt(new Boolean(false));
            fieldApDesc.setFreeze(new Boolean(false));
            TextField fieldDesc = new TextField();
            fieldDesc.setId(columnKeyDesc);
            fieldDesc.setEditStyle(1);
            fieldDesc.setKey(columnKeyDesc);
            fieldApDesc.setField(fieldDesc);
            entryAp.getItems().add(fieldApDesc);
        }
        return entryAp;
    }

    private Tuple<List, List> buildDyncColumns(FormShowParameter source) {
        //设置分录列分录
        EntryAp entryAp = createDynamicEntryAp();
        List<Map> newColumns = (List<Map>)entryAp.createControl().get("columns");

        MetadataService metaService = (MetadataService)ServiceFactory.getService(MetadataService.class);
        String metadata = metaService.loadClientFormMeta(source.getFormId());

        Map parseObj = (Map)JSON.parseObject(metadata);
        JSONArray items = (JSONArray)parseObj.get("items");
        JSONObject context = getJSONObject(items, "id", "context");
        // Each missing node on the path context, advconap_vchentry, advconchildap_vchentry,
        // vchentry, and fs_baseinfo ends the build with null.
        if (null == context){
            return null;
        }
        JSONArray contextItems = (JSONArray)context.get("items");

        JSONObject advconap_vchentry = getJSONObject(contextItems, "id", "advconap_vchentry");
        if (null == advconap_vchentry){
            return null;
        }
        JSONArray advconap_vchentryItems = (JSONArray)advconap_vchentry.get("items");

        JSONObject advconchildap_vchentry = getJSONObject(advconap_vchentryItems, "id", "advconchildap_vchentry");
        if (null == advconchildap_vchentry){
            return null;
        }
        JSONArray advconchildap_vchentryItems = (JSONArray)advconchildap_vchentry.getJSONArray("items");

        JSONObject component = getJSONObject(advconchildap_vchentryItems, "id", "vchentry");
        if (null == component){
            return null;
        }

        JSONArray columns = (JSONArray)component.getJSONArray("columns");
        for (int i = 0; i < newColumns.size(); i++) {
            Map map = newColumns.get(i);
            // Only generated columns from index 2 on are appended to the vchentry columns of the
            // form metadata.
            if (i >= 2) {
                JSONObject json = (JSONObject) JSON.toJSON(map);
                columns.add(json);
            }
        }

        FlexPanelAp flexPanelAp = createDynamicBaseInfoFlexAp();
        List<Map> map = (List<Map>)flexPanelAp.createControl().get("items");
        JSONObject fs_baseinfo = getJSONObject(contextItems, "id", "fs_baseinfo");
        if (null == fs_baseinfo){
            return null;
        }
        JSONArray fs_baseinfo_items = fs_baseinfo.getJSONArray("items");
        fs_baseinfo_items.addAll(map);

        // Both lists are the metadata's own arrays, with the new entries added in place. So item1
        // holds the full column list, not only the dynamic columns.
        Tuple<List, List> result = new Tuple(columns, fs_baseinfo_items);
        return  result;
    }

    /**
     * 根据key=value获取json对象
     */
    private JSONObject getJSONObject(JSONArray items, String key, String value) {
        for (int i = 0; i < items.size(); i++) {
            JSONObject obj = items.getJSONObject(i);
            // Returns the first element whose key equals value, or null if there is none.
            // value.equals lets an element without the key simply not match.
            if (value.equals(obj.get(key))) {
                return obj;
            }
        }
        return null;
    }

    //获取来源（事件类，或主表/多来源单据中的来源单据），用于获取字段
    private Tuple<Boolean, DynamicObject> getSourceTuple() {

        IDataModel model = this.getModel();
        // isevent must hold a Boolean, because the cast unboxes it.
        boolean isEvent = (boolean)model.getValue("isevent");
        DynamicObject obj = null;
        if (isEvent){
            obj = (DynamicObject) model.getValue("eventclass");
        }else{
        	/*多来源单据*/
        	String isEntry = this.getPageCache().get("isvoucherentry");
        	if(StringUtils.isNotEmpty(isEntry)){
        		// 如果在单据体上触发
                int curIndex = model.getEntryCurrentRowIndex("vchentry");
                Object value = model.getValue("belongsource",curIndex);
                Object values = getCurrentryRowEntityName(curIndex);
                // Source order for a row: the row's belongsource, then the row entity name, then
                // the header fsourcebill.
                if(value != null && StringUtils.isNotEmpty(value+"")){
                	obj = BusinessDataServiceHelper.loadSingle(model.getValue("belongsource",curIndex),
                            "bos_entityobject");
                }else if(values != null && StringUtils.isNotEmpty(values+"")){
                	obj = BusinessDataServiceHelper.loadSingle(values,"bos_entityobject");
                }else{
                	obj = (DynamicObject) model.getValue("fsourcebill");
                }
                // The flag only applies to one call: it is reset to empty here, so the next call
                // without a new flag reads fsourcebill.
                this.getPageCache().put("isvoucherentry", "");
        	}else{
        		obj = (DynamicObject) model.getValue("fsourcebill");
        	}
        }
        return new Tuple(isEvent,obj);
    }

    //打开字段面板
    private FormShowParameter getFormShowParameter() {
        Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
        DynamicObject sourceBill = sourceTuple.item2;
        // Fields can only be picked once a source bill or event class is set.
        if (sourceBill == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择来源单据！", "VchTemplateEdit_4",
                    "fi-ai-formplugin", new Object[] {}));
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("isevent", sourceTuple.item1);
        // The same primary key string is passed under three parameter names.
        showParameter.setCustomParam("billEntityNumber", ((DynamicObject)sourceTuple.item2).getPkValue().toString());

        showParameter.setCustomParam("entitynumber", ((DynamicObject)sourceTuple.item2).getPkValue().toString());
        showParameter.setCustomParam("sourcebill", ((DynamicObject)sourceTuple.item2).getPkValue().toString());
        return showParameter;
    }

    /**
     * 非事件来源时按当前分录的来源填充下拉，再从页面缓存取属性值
     */
    private String getFieldBySrcType(String property) {

        IDataModel model = getModel();

        Object value = model.getValue("isevent");
        // Combo boxes are only filled when isevent is exactly Boolean false; a null value skips
        // this.
        if (Objects.equals(false,value)) {
            //填充下拉
            int curIndex = model.getEntryCurrentRowIndex("vchentry");
            Object sourceNumber = model.getValue("belongsource",curIndex);
            Object sourceNumbers = getCurrentryRowEntityName(curIndex);
            // A row entity name from getCurrentryRowEntityName takes priority over belongsource
            // here, which is the reverse of the order used in getSourceTuple.
            sourceNumber = sourceNumbers != null? sourceNumbers : sourceNumber;
            // The literal text "null" is treated like a missing source, so no combo box is filled
            // for it.
            if(!"null".equals(sourceNumber) && sourceNumber != null && StringUtils.isNotEmpty(sourceNumber+"")){
                MainEntityType srcMainET = MetadataServiceHelper.getDataEntityType(sourceNumber.toString());
                fillEntryComboBox(srcMainET);
            }
        }
        // The value is read from the page cache whether or not a combo box fill happened above.
        return this.getPageCache().get(property);
    }
}
