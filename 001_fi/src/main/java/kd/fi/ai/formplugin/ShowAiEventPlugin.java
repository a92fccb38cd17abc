/*
 * Builds a read-only bill view of an accounting event whose header fields and entry grids come
 * from the event's event-class model rather than from fixed form metadata. loadCustomControlMetas
 * loads the model, splits it into header fields, entry definitions and per-entry fields, stores
 * all three as Base64-serialized custom params on the show parameter, and emits the header panel
 * and grid columns. getEntityType, beforeBindData and afterBindData read those params back: the
 * first registers matching non-persisted text properties on a cloned entity type, the second
 * attaches runtime controls, the third fills values from the JSON in the "data_tag" field. Entry
 * grids are matched to the model by position, as "entryentity" plus a zero-based index.
 */
package kd.fi.ai.formplugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Classname ShowAiEventPlugin
 * @Description 查看事件模型
 */
public class ShowAiEventPlugin extends AbstractBillPlugIn {
/**
 * Instance field initializers run before this body, so fieldmap exists when filled here; its
 * insertion order becomes the display order of the six fixed header fields. The style entries go
 * into the static map on every construction, overwriting the same three keys with equal values.
 */
public ShowAiEventPlugin() {

   fieldmap.put("bill_eventclass", ResManager.loadKDString("事件模型", "ShowAiEventPlugin_0",    "fi-ai-formplugin"));
   fieldmap.put("bill_number", ResManager.loadKDString("会计事件号", "ShowAiEventPlugin_1",    "fi-ai-formplugin"));
   fieldmap.put("bill_org", ResManager.loadKDString("业务单元", "ShowAiEventPlugin_2",    "fi-ai-formplugin"));
   fieldmap.put("bill_sourcesys", ResManager.loadKDString("来源系统", "ShowAiEventPlugin_3",    "fi-ai-formplugin"));
   fieldmap.put("bill_description", ResManager.loadKDString("描述", "ShowAiEventPlugin_4",    "fi-ai-formplugin"));
   fieldmap.put("bill_status", ResManager.loadKDString("状态", "ShowAiEventPlugin_5",    "fi-ai-formplugin"));
   //字段自定义样式
    fieldMethodMap.put("number",new MethodNameArgPair("setTextAlign", "right" ));
    fieldMethodMap.put("date",new MethodNameArgPair("setTextAlign", "center" ));
    fieldMethodMap.put("boolean",new MethodNameArgPair("setTextAlign", "center" ));
}

    private static final Log log = LogFactory.getLog(ShowAiEventPlugin.class);
    private static final String FIELDENTRYENTITY = "fieldentryentity";                      //事件模型子单据体
    private static final String ENTRYENTITY = "entryentity";                                //单据体
    private static final String ENTRY = "entry";                                            //分录
    private static final String FIELDTYPE = "fieldtype";                                    //字段类型
    private static final String FIELDNAME = "fieldname";                                    //字段名称
    private static final String FIELDALIAS = "fieldalias";                                  //字段别名
    private static final String ENTRYFIELDNAME = "entryfieldname";                          //单据体字段名称
    private static final String ENTRYFIELDALIAS = "entryfieldalias";                        //单据体字段别名
    private static final String BASEDATA = "basedata";                                      //基础资料
    private static final String ASSISTANT = "assistant";                                    //辅助资料
    /**
     * Fixed header fields mirrored from the event itself; each key is both a dynamic property name
     * and a control key, and setOldBillValue fills them.
     */
    private LinkedHashMap<String, String> fieldmap = new LinkedHashMap<>();                 //事件单单头字段
    private static final String HEAD_FILED = "head_field";                                  //单头字段
    private static final String ENTRY_NAME = "entry_name";                                  //分录单据体
    private static final String ENTRY_INFO = "entry_info";                                  //分录字段
    /**
     * Key of the header panel, used both when emitting design-time metadata and when looking up
     * the runtime container in beforeBindData.
     */
    private static final String FLEXPANELAPBASE= "flexpanelapbase";                       //头布局控件
    private static final String ADVCONAP= "advconap";                                     //分录高级字段
    /**
     * Prefix of the entry panels, numbered from 1, so the panel for entryentity0 is flexpanelap1.
     */
    private static final String FLEXPANELAP= "flexpanelap";                                   //分录布局控件


    /**
     * Keyed by the value of an entry field's "entryfieldtype"; fields whose type has no entry get
     * no custom style.
     */
    private static Map<String, MethodNameArgPair> fieldMethodMap = new HashMap<String, MethodNameArgPair>();
    /**
     * Reflection lookups keyed by method name only, so every pair sharing a name must also share
     * argument runtime classes.
     */
    private static Map<String, Method> methodCache = new HashMap<String, Method>();

    /**
     * Entry point of the dynamic layout: it caches the model on the show parameter so that later
     * hooks can rebuild the same structure without reloading it.
     */
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        BillShowParameter bsp = (BillShowParameter) e.getSource();
        // Concatenating with "" lets pk ids of any boxed type be parsed; an id that is not numeric
        // throws NumberFormatException.
        Long eventId = Long.parseLong(bsp.getPkId() + "");
        Map<String, Object> eventClassInfo = getEventClassInfo(eventId);
        List<DynamicObject> headFields = (List<DynamicObject>)eventClassInfo.get(HEAD_FILED);
        List<DynamicObject> entryNames = (List<DynamicObject>)eventClassInfo.get(ENTRY_NAME);
        Map<String,List<DynamicObject>> entryFields = (Map<String,List<DynamicObject>>)eventClassInfo.get(ENTRY_INFO);
        // Serialized so the lists survive in the show parameter; every later hook deserializes
        // these three keys.
        bsp.setCustomParam(HEAD_FILED ,SerializationUtils.serializeToBase64(headFields));
        bsp.setCustomParam(ENTRY_NAME,SerializationUtils.serializeToBase64(entryNames));
        bsp.setCustomParam(ENTRY_INFO , SerializationUtils.serializeToBase64(entryFields));
        drawEntryHead(e, headFields,fieldmap);
        drawEntryGrid(e, entryNames,entryFields);
    }

    //基础资料和辅助资料需判断id和编码
   private  Map<String, Map<String, Object>> getFiledAndEntityName(Long eventId){

       // Maps a field name to a single-entry map from its kind (basedata or assistant) to the
       // referenced entity id or assistant group id. Header and entry fields share one map, so a
       // duplicate name keeps the later definition.
       Map<String, Map<String, Object>> filedAndEntityName = new HashMap<>();

       // The event comes from cache here, while getEventClassInfo loads it directly; only the
       // event-class id is read from it.
       DynamicObject event = BusinessDataServiceHelper.loadSingleFromCache(eventId, "ai_event");
       Long eventClassId = event.getLong("eventclass.id");
       DynamicObject eventClass = BusinessDataServiceHelper.loadSingle(eventClassId, "ai_eventclass");
           DynamicObjectCollection fieldentryentity = eventClass.getDynamicObjectCollection(FIELDENTRYENTITY);
           for (DynamicObject fieldentity : fieldentryentity) {
               // Only basedata, assistant and entry types are recorded; other header types are
               // absent, so their values are shown raw.
               if (BASEDATA.equals(fieldentity.get(FIELDTYPE))) {
                   Map<String,Object> map = new HashMap<>();
                   map.put(BASEDATA,fieldentity.getString("refobj.id"));
                   filedAndEntityName.put(fieldentity.getString(FIELDNAME),map);
               }else if (ASSISTANT.equals(fieldentity.get(FIELDTYPE))) {
                   Map<String,Object> map = new HashMap<>();
                   map.put(ASSISTANT,fieldentity.getString("assistant.id"));
                   filedAndEntityName.put(fieldentity.getString(FIELDNAME),map);
               }else if (ENTRY.equals(fieldentity.get(FIELDTYPE))) {
                   // Entry-type rows hold their columns in a child collection, scanned with the
                   // entry-prefixed property names.
                   DynamicObjectCollection entryentity = fieldentity.getDynamicObjectCollection(ENTRYENTITY);
                   for (DynamicObject entity : entryentity) {
                       if (BASEDATA.equals(entity.get("entryfieldtype"))) {
                           Map<String,Object> map = new HashMap<>();
                           map.put(BASEDATA,entity.getString("entryrefobj.id"));
                           filedAndEntityName.put(entity.getString(ENTRYFIELDNAME),map);
                       }else if (ASSISTANT.equals(entity.get("entryfieldtype"))) {
                           Map<String,Object> map = new HashMap<>();
                           map.put(ASSISTANT,entity.getString("entryassistant.id"));
                           filedAndEntityName.put(entity.getString(ENTRYFIELDNAME),map);
                       }
                   }
               }
           }
       return filedAndEntityName;
   }

    //单据头
    private void drawEntryHead(LoadCustomControlMetasArgs e,  List<DynamicObject> headFields,LinkedHashMap<String,String>map) {
        // Wraps the panel's generated items under the fixed id so they are merged into the
        // existing header container.
        FlexPanelAp panelAp = createDynamicPanel(map,headFields);
        Map<String,Object> mapHead = new HashMap<>();
        mapHead.put("id", FLEXPANELAPBASE);
        mapHead.put("items",panelAp.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    //分录
    private void drawEntryGrid(LoadCustomControlMetasArgs e, List<DynamicObject> entryNames,Map<String,List<DynamicObject>>entryFields) {
        // Index i ties grid i to entryentity i, entryap i and advconap i used elsewhere.
        for (int i = 0; i < entryNames.size(); i++) {
            List<DynamicObject> list = entryFields.get(entryNames.get(i).getString(FIELDNAME));
            //分录没有字段时停止绘制
            if (CollectionUtils.isEmpty(list)){
                return;
            }
            EntryAp dynEntry = createDynamicEntryAp(list, i);
            setEntryStyle(dynEntry);
            Map<String,Object> mapEntry = new HashMap<>();
            // Requires the form to already hold grids keyed entryentity0, entryentity1 and so on;
            // only their columns and width are supplied.
            mapEntry.put("id", ENTRYENTITY + i);
            mapEntry.put("columns", dynEntry.createControl().get("columns"));
            // Width shrinks with the column count, e.g. 4 fields give "25%".
            mapEntry.put("w", new LocaleString(getWidth(list.size())));
            e.getItems().add(mapEntry);
        }
    }
    /**
     * Shows the row sequence number column on every generated grid.
     */
    private void setEntryStyle(EntryAp entryAp) {
        entryAp.setShowSeq(true);
    }

    /**
     * Integer division: 3 gives "33%", 200 gives "0%", and 0 throws ArithmeticException, so
     * callers must pass a positive size.
     */
    private String getWidth(int size){
        return 100/size+"%";
    }
    /**
     * Fixed fields come first, in fieldmap order, then model header fields in model order; all
     * render as locked text fields with vertical labels on a white background.
     */
    private FlexPanelAp createDynamicPanel(LinkedHashMap<String,String> map, List<DynamicObject> headFields) {
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey(FLEXPANELAPBASE);
        Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry<String, String> entry = it.next();
            String key = entry.getKey();
            FieldAp fieldAp = new FieldAp();
            fieldAp.setId(key);
            fieldAp.setKey(key);
            fieldAp.setName(new LocaleString(entry.getValue()));
            fieldAp.setBackColor("#FFFFFF");
            fieldAp.setLabelDirection("v");
            fieldAp.setLock("new,edit,view,submit,audit");

            TextField field = new TextField();
            field.setId(key);
            field.setKey(key);
            fieldAp.setField(field);
            headPanelAp.getItems().add(fieldAp);
        }
        // Model header fields are keyed by FIELDNAME and labelled by FIELDALIAS, matching the
        // properties registered in registDynamicProps.
        for (DynamicObject dyn : headFields) {
            String key = dyn.getString(FIELDNAME);
            FieldAp fieldAp = new FieldAp();
            fieldAp.setId(key);
            fieldAp.setKey(key);
            fieldAp.setName(new LocaleString(dyn.getString(FIELDALIAS)));
            fieldAp.setBackColor("#FFFFFF");
            fieldAp.setLabelDirection("v");
            fieldAp.setLock("new,edit,view,submit,audit");

            TextField field = new TextField();
            field.setId(key);
            field.setKey(key);
            fieldAp.setField(field);
            headPanelAp.getItems().add(fieldAp);

        }
        return headPanelAp;
    }


    /**
     * Builds one grid's columns, all locked text fields of equal width, keyed by entry field name.
     */
    private EntryAp  createDynamicEntryAp(List<DynamicObject> list , int index) {
        // The empty-list guard avoids division by zero in getWidth; an empty entry gets a grid
        // with no columns.
        String width = list.size()==0?"":getWidth(list.size());
        EntryAp entryAp = new EntryAp();
        // The "entryap" index is the same position index used for entryentity.
        entryAp.setKey("entryap" + index);
        for (int i = 0; i < list.size(); i++) {
            DynamicObject dyn = list.get(i);
            EntryFieldAp fieldAp = new EntryFieldAp();
            fieldAp.setId(dyn.getString(ENTRYFIELDNAME));
            fieldAp.setKey(dyn.getString(ENTRYFIELDNAME));
            fieldAp.setName(new LocaleString(dyn.getString(ENTRYFIELDALIAS)));
            fieldAp.setLock("new,edit,view,submit,audit");
            fieldAp.setWidth(new LocaleString(width));

            TextField field = new TextField();
            field.setId(dyn.getString(ENTRYFIELDNAME));
            field.setKey(dyn.getString(ENTRYFIELDNAME));
            // Styling is applied by field type, e.g. a "number" column gets setTextAlign("right").
            customStyle(fieldAp, dyn.getString("entryfieldtype"));
            fieldAp.setField(field);
            entryAp.getItems().add(fieldAp);
        }
        return entryAp;
    }
    /**
     * Applies an optional style call by reflection; any lookup or invocation failure is logged and
     * turned into a business exception, which aborts building the page.
     */
    private void customStyle(EntryFieldAp fieldAp, String columnType){
        try {
            MethodNameArgPair typeArgGroup = fieldMethodMap.get(columnType);
            // Types without a style entry leave the field unchanged.
            if (typeArgGroup == null) { return; }

            Method method = getCustomStyleSetMethod(typeArgGroup);

            // args is passed as the whole varargs array, so each element becomes one parameter of
            // the setter.
            method.invoke(fieldAp, typeArgGroup.args);
        } catch (Exception e) {
            // The third placeholder receives the exception message, not its class.
            log.error(String.format("字段：【%s】 类型：【%s】设置自定义样式错误 异常类型：【%s】",
                    fieldAp.getId(), columnType, e.getMessage()));
            throw new KDBizException(ResManager.loadKDString("创建页面出错，请联系开发人员检查。", "ShowAiEventPlugin_6", "fi-ai-formplugin"));
        }
    }

    /**
     * Resolves the public setter on EntryFieldAp from the argument runtime classes:
     * ("setTextAlign", "right") looks up setTextAlign(String).
     */
    private Method getCustomStyleSetMethod(MethodNameArgPair typeArgGroup)
            throws NoSuchMethodException {
        // On a cache miss the Method is found and stored; later calls with the same name reuse it
        // regardless of arguments.
        Method method = methodCache.get(typeArgGroup.name);
        if (method == null) {
            List<Class> argClassArr = new ArrayList<>(typeArgGroup.args.length);
            // Primitive-typed setters cannot be matched this way, since arguments are boxed and
            // getMethod compares exact classes.
            Arrays.stream(typeArgGroup.args).forEach(arg -> argClassArr.add(arg.getClass()));
            method = EntryFieldAp.class.getMethod(typeArgGroup.name, argClassArr.toArray(new Class[0]));
            methodCache.put(typeArgGroup.name, method);
        }
        return method;
    }

    /**
     * Pairs a setter name with the arguments it is invoked with in customStyle.
     */
    private static class MethodNameArgPair {
        protected String name;
        protected Object[] args;

        private MethodNameArgPair(String name, Object... args) {
            this.name = name;
            this.args = args;
        }
    }

    /*设置实体*/
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Reads the model stored by loadCustomControlMetas; without it the original entity type is
        // kept.
        BillShowParameter bsp = (BillShowParameter) this.getView().getFormShowParameter();
        if (bsp.getCustomParam(HEAD_FILED) == null) {
            return;
        }
        List<DynamicObject> headFields = (List<DynamicObject>)SerializationUtils.deSerializeFromBase64((String) bsp.getCustomParam(HEAD_FILED));
        List<DynamicObject> entryNames = (List<DynamicObject>)SerializationUtils.deSerializeFromBase64((String)bsp.getCustomParam(ENTRY_NAME));
        Map<String,List<DynamicObject>> entryFields = (Map<String,List<DynamicObject>> )SerializationUtils.deSerializeFromBase64((String)bsp.getCustomParam(ENTRY_INFO));

        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // New properties are registered on the clone, which is then handed back as the
            // replacement type.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("ShowAiEventPlugin", exp.getMessage()), new Object[0]);
        }
        // Property names must match the control keys built in createDynamicPanel and
        // createDynamicEntryAp so that values can bind.
        registDynamicProps(newMainType, headFields,entryFields,entryNames);
        e.setNewEntityType(newMainType);
    }

    /**
     * Registers one text property per displayed field; setDbIgnore(true) keeps them out of
     * persistence, and each gets an empty alias.
     */
    private void registDynamicProps(MainEntityType newMainType, List<DynamicObject> headFields, Map<String,List<DynamicObject>> entryFields,List<DynamicObject> entryNames) {
        //事件单头字段
        Iterator<Map.Entry<String, String>> it = fieldmap.entrySet().iterator();
        // Fixed header fields are registered first, named by their fieldmap key and labelled by
        // the loaded text.
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            TextProp textProp = new TextProp();
            textProp.setName(entry.getKey());
            textProp.setDisplayName(new LocaleString(entry.getValue()));
            textProp.setDbIgnore(true);
            textProp.setAlias("");
            newMainType.registerSimpleProperty((textProp));
        }

        //事件模型单头字段
        for (DynamicObject field : headFields) {
            TextProp textProp = new TextProp();
            textProp.setName(field.getString(FIELDNAME));
            textProp.setDisplayName(new LocaleString(field.getString(FIELDALIAS)));
            textProp.setDbIgnore(true);
            textProp.setAlias("");
            newMainType.registerSimpleProperty((textProp));
        }

        //事件模型分录字段
        int index = 0;
        // Unlike drawEntryGrid, this loop covers every entry; an empty field list just registers
        // nothing.
        for (DynamicObject entryName : entryNames) {
                String name = entryName.getString(FIELDNAME);
                List<DynamicObject> entryField = entryFields.get(name);
                // The entry entity for position i must exist in the form's entity type under
                // entryentity plus i; otherwise the cast yields null and registration throws.
                EntryType entryType = (EntryType) newMainType.getAllEntities().get(ENTRYENTITY + index );
                for (DynamicObject entry : entryField) {
                    TextProp textProp = new TextProp();
                    textProp.setName(entry.getString(ENTRYFIELDNAME));
                    textProp.setDisplayName(new LocaleString(entry.getString(ENTRYFIELDALIAS)));
                    textProp.setDbIgnore(true);
                    textProp.setAlias("");
                    entryType.registerSimpleProperty((textProp));
                }
                index ++ ;
            }
        }

   /**
    * Attaches runtime controls built from the same model to the existing header container and
    * grids so the view can bind values to the dynamic fields.
    */
   @Override
    public void beforeBindData(EventObject e) {
         BillShowParameter bsp = (BillShowParameter) ((BillView)e.getSource()).getFormShowParameter();

       // Reads the custom params without the null check done in getEntityType, so they must
       // already be present.
       List<DynamicObject> headFields = (List<DynamicObject>)SerializationUtils.deSerializeFromBase64((String) bsp.getCustomParam(HEAD_FILED));
       List<DynamicObject> entryNames = (List<DynamicObject>)SerializationUtils.deSerializeFromBase64((String)bsp.getCustomParam(ENTRY_NAME));
       Map<String,List<DynamicObject>> entryFields = (Map<String,List<DynamicObject>> )SerializationUtils.deSerializeFromBase64((String)bsp.getCustomParam(ENTRY_INFO));
       //加载头
        FlexPanelAp panelAp = createDynamicPanel(fieldmap,headFields);
        // The header panel must exist on the form under FLEXPANELAPBASE.
        Container myFldPanel = this.getView().getControl(FLEXPANELAPBASE);
        myFldPanel.getItems().addAll(((Container) panelAp.buildRuntimeControl()).getItems());
        // Indexes the added controls so the view can find them by key later.
        this.getView().createControlIndex(myFldPanel.getItems());

        //加载分录
        for (int i = 0; i < entryNames.size(); i++) {
            // Each runtime field control is bound to this view before joining grid i.
            EntryAp dynEntry = createDynamicEntryAp(entryFields.get(entryNames.get(i).getString(FIELDNAME)), i);
            EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY + i);
            List<Control> fieldEdits = ((Container) dynEntry.buildRuntimeControl()).getItems();
            for (Control fieldEdit : fieldEdits) {
                fieldEdit.setView(this.getView());
                entryGrid.getItems().add(fieldEdit);
            }

        }
    }

    /**
     * Fills the dynamic view after binding: fixed header values from the event, model values from
     * the "data_tag" JSON, grid titles, and visibility of the entry panels.
     */
    @Override
    public void afterBindData(EventObject e) {
        BillShowParameter bsp = (BillShowParameter) ((BillView)e.getSource()).getFormShowParameter();
        // Calls toString on the pk id, so unlike loadCustomControlMetas this throws if the id is
        // null.
        Long eventId = Long.parseLong(bsp.getPkId().toString());
        Map<String, Map<String, Object>> filedAndEntityName = getFiledAndEntityName(eventId);
        List<DynamicObject> headFields = (List<DynamicObject>)SerializationUtils.deSerializeFromBase64((String) bsp.getCustomParam(HEAD_FILED));
        List<DynamicObject> entryNames = (List<DynamicObject>)SerializationUtils.deSerializeFromBase64((String)bsp.getCustomParam(ENTRY_NAME));
        Map<String,List<DynamicObject>> entryFields = (Map<String,List<DynamicObject>> )SerializationUtils.deSerializeFromBase64((String)bsp.getCustomParam(ENTRY_INFO));
        // "data_tag" holds a JSON object whose keys are model field names; header keys map to
        // values and entry keys map to lists of row maps.
        Map<String, Object> map = SerializationUtils.fromJsonString(getModel().getValue("data_tag") + "", Map.class);
        changeTitleName(entryNames);
        setOldBillValue();
        setEventClassHeadValue(map,headFields,filedAndEntityName);
        setEventClassEntryValue(map,entryNames,entryFields,filedAndEntityName);
        hideEntry(entryNames.size());
        // Clears the changed flag so that values set programmatically above do not leave the model
        // marked as modified.
        this.getModel().setDataChanged(Boolean.FALSE);
    }

    /**
     * For entry i, the list under its field name in the JSON gives one grid row per element; each
     * column takes the element's value under the column's field name.
     */
    private void setEventClassEntryValue(Map<String, Object> map, List<DynamicObject> entryNames, Map<String, List<DynamicObject>> entryFields, Map<String, Map<String, Object>> filedAndEntityName) {
        IDataModel model = this.getModel();
        for (int i = 0; i < entryNames.size(); i++) {
            String fieldname = entryNames.get(i).getString(FIELDNAME);
            // A missing key hides that entry's panel, numbered i+1, e.g. entry 0 hides
            // flexpanelap1.
            if (!map.containsKey(fieldname)){
                this.getView().setVisible(Boolean.FALSE, new String[]{FLEXPANELAP+(i + 1)});
                continue;
            }
            List<DynamicObject> entryField = entryFields.get(fieldname);
            List<Map<String, Object>> dataList = (List<Map<String, Object>>)map.get(fieldname);
            // Rows are created in one batch so that row j matches dataList element j.
            model.batchCreateNewEntryRow(ENTRYENTITY+i, dataList.size());
            for (int j = 0; j < dataList.size(); j++) {
                Map<String, Object> dataMap = dataList.get(j);
                for (DynamicObject entry : entryField) {
                    String fieldName = entry.getString(ENTRYFIELDNAME);
                    // Basedata and assistant columns store ids in the JSON and are shown as the
                    // referenced record's number; other columns keep the raw value.
                    if (filedAndEntityName.containsKey(fieldName)) {
                        String value = getNumber(filedAndEntityName.get(fieldName), dataMap.get(fieldName));
                        model.setValue(fieldName, value, j);
                    }  else {
                        model.setValue(fieldName, dataMap.get(fieldName), j);
                    }
                }
                }
            this.getView().updateView(ENTRYENTITY+i);
        }
    }


    /**
     * Sets each model header field from the JSON map, converting referenced ids to numbers the
     * same way as entry columns.
     */
    private void setEventClassHeadValue(Map<String, Object> map, List<DynamicObject> headFields,Map<String, Map<String, Object>> filedAndEntityName) {
        IDataModel model = this.getModel();
        for (DynamicObject head : headFields) {
            String fieldName = head.getString(FIELDNAME);
            if (filedAndEntityName.containsKey(fieldName)) {
                String value = getNumber(filedAndEntityName.get(fieldName), map.get(fieldName));
                model.setValue(fieldName, value);
            }   else {
                model.setValue(fieldName,map.get(head.getString(FIELDNAME)));
            }
        }
    }


    /**
     * Turns a referenced id into its number. The map holds one entry (kind to entity or group id),
     * so only the first entry is read; an empty map yields null.
     */
    private String getNumber(Map<String, Object> map, Object object) {
        String number = null;
        Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
        if (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            // A null or empty value falls back to id 0; a non-numeric value throws
            // NumberFormatException.
            Long id = 0L;
            if (object != null && !StringUtils.isEmpty(object + "")) {
                id = Long.parseLong(object + "");
            }
            String type = entry.getKey();
            if (BASEDATA.equals(type)) {
                // The page-cache key concatenates the reference, the id and the kind, e.g.
                // reference "12", id 45 and basedata give "1245basedata"; a miss is not cached, so
                // it repeats the query.
                if (StringUtils.isBlank(getPageCache().get(entry.getValue() + "" + id + type))) {
                    DynamicObject[] dyns = BusinessDataServiceHelper.load(
                            entry.getValue() + "", "number",
                            new QFilter("id", "=", id).toArray());
                    if (dyns != null && dyns.length > 0) {
                        getPageCache().put(entry.getValue() + "" + id + type, dyns[0].getString("number"));
                        number = dyns[0].getString("number");
                    }
                } else {
                    number = getPageCache().get(entry.getValue() + "" + id + type);
                }
                return number;
            }   else {
                // Any kind other than basedata takes this branch; the stored value must parse as a
                // Long group id, and the row's masterid is matched to the value id.
                QFilter group_id = new QFilter("group.id", "=", Long.parseLong(entry.getValue() + ""));//辅助资料分组id
                QFilter master_id = new QFilter("masterid", "=", id);
                if (StringUtils.isBlank(getPageCache().get(entry.getValue() + "" + id + type))) {
                    DynamicObject[] dyns = BusinessDataServiceHelper.load(
                            "bos_assistantdata_detail", "number",
                            new QFilter[]{group_id, master_id});
                    // Only the first matching row's number is used; when nothing matches the
                    // result stays null.
                    if (dyns != null && dyns.length > 0) {
                        getPageCache().put(entry.getValue() + "" + id + type, dyns[0].getString("number"));
                        number = dyns[0].getString("number");
                    }
                } else {
                    number = getPageCache().get(entry.getValue() + "" + id + type);
                }
            }
            return number;
        }
        return null;
    }

    //设置单头字段
    private void setOldBillValue(){
        // Copies the event's own fields into the fixed display fields; eventclass and org show
        // their names, or "" when unset.
        IDataModel model = this.getModel();
        // eventclass and org values are read as DynamicObject so that the name can be taken.
        model.setValue("bill_eventclass", model.getValue("eventclass")==null?"":((DynamicObject)model.getValue("eventclass")).getString("name"));
        model.setValue("bill_number", model.getValue("number"));
        model.setValue("bill_org", model.getValue("org")==null?"":((DynamicObject)model.getValue("org")).getString("name"));
        model.setValue("bill_sourcesys", model.getValue("sourcesys"));
        model.setValue("bill_description", model.getValue("description"));
        model.setValue("bill_status",getDesc(model.getValue("status")+""));
    }

     /**
      * Status "1" and "2" map to localized labels; any other value, including "null" from an unset
      * status, gives "".
      */
     private String getDesc(String value) {
         String desc = "";
         switch (value) {
             case "1" :
                 desc  = ResManager.loadKDString("生效", "ShowAiEventPlugin_7",    "fi-ai-formplugin");
                 break;
             case "2" :
                 desc  = ResManager.loadKDString("废弃", "ShowAiEventPlugin_8",    "fi-ai-formplugin");
                 break;
             default:
                 break;
         }
         return desc;
    }

    /**
     * Renames the title control advconap i to entry i's alias, so titles follow model order.
     */
    private void changeTitleName(List<DynamicObject> entryNames) {
        int size = entryNames.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> props = new HashMap<String, Object>(1);
            props.put("text", new LocaleString(entryNames.get(i).getString(FIELDALIAS)));
            // Only the "text" property is updated; the rest of the control metadata is unchanged.
            this.getView().updateControlMetadata(ADVCONAP + i, props);
        }
    }

    /**
     * Hides the unused entry panels from size+1 up to 9, e.g. size 3 hides flexpanelap4 to
     * flexpanelap9; with nine or more entries nothing is hidden here.
     */
    private void hideEntry(int size) {
        for (int i = size; i <=8 ; i++) {
            this.getView().setVisible(Boolean.FALSE, new String[]{FLEXPANELAP+(i + 1)});
        }
    }

    /*获取模型单据信息*/
    private Map<String, Object> getEventClassInfo(Long id) {
        // Returns three values under HEAD_FILED, ENTRY_NAME and ENTRY_INFO, the keys
        // loadCustomControlMetas reads.
        Map<String, Object> eventClassInfo = new HashMap<>(3);
        List<DynamicObject> headFields = new ArrayList<>(16);
        List<DynamicObject> entryNames = new ArrayList<>(16);
        Map<String, List<DynamicObject>> entryFields = new LinkedHashMap<>(16);
        //事件id获取事件单模型信息
        DynamicObject event = BusinessDataServiceHelper.loadSingle(id, "ai_event");
        DynamicObject dyn = event.getDynamicObject("eventclass");
        DynamicObjectCollection fieldEntrys = dyn.getDynamicObjectCollection(FIELDENTRYENTITY);
        for (DynamicObject fieldEntry : fieldEntrys) {
            // Any field type other than "entry", including basedata and assistant, becomes a
            // header field.
            if (!ENTRY.equals(fieldEntry.getString(FIELDTYPE))) {
                headFields.add(fieldEntry);
            } else {
                entryNames.add(fieldEntry);
                DynamicObjectCollection entryentity = fieldEntry.getDynamicObjectCollection(ENTRYENTITY);
                List<DynamicObject> list = new ArrayList<>(entryentity.size());
                for (DynamicObject entity : entryentity) {
                    list.add(entity);
                }
                // The LinkedHashMap keeps model order, and every entry row gets a list, possibly
                // empty; a duplicate entry name replaces the earlier list while entryNames keeps
                // both rows.
                entryFields.put(fieldEntry.getString(FIELDNAME), list);
            }
        }
        eventClassInfo.put(HEAD_FILED, headFields);
        eventClassInfo.put(ENTRY_NAME, entryNames);
        eventClassInfo.put(ENTRY_INFO, entryFields);
        return eventClassInfo;
    }

}
