/*
 * Turns a serialized list of flex-field entries, passed in the custom parameter "info", into
 * read-only labelled text fields shown inside the container "flexpanelap". loadCustomControlMetas
 * runs the lookups: it resolves each flex field to a label and a display value through
 * ai_asstacttype, stores both maps as Base64 custom parameters, and injects the control metadata.
 * getEntityType, createNewData and beforeBindData then read those parameters back to register
 * matching text properties, fill their values and add the runtime controls. When "info" is empty,
 * the parameters are never set and those three methods return early. The "btnok" button only
 * closes the view.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.util.GLUtil;

/**
 * 动态扩展基础资料插件
 *
 */
public class BussinessMessageEdit extends AbstractFormPlugin {

	/**
	 * The Constant KEY_MYFIELDCONTAINER.
	 */
	private static final String KEY_MYFIELDCONTAINER = "flexpanelap";
	/**
	 * Custom-parameter keys for two Base64-serialized maps, flex field to label and flex field to
	 * display value; loadCustomControlMetas writes them and the other event handlers read them
	 * back.
	 */
	private static final String NAME_FILED = "name_filed";
	private static final String VALUE_FILED = "value_filed";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("btnok");
	}
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
		FormShowParameter showParameter = (FormShowParameter) e.getSource();
		String infoMsg = (String) showParameter.getCustomParam("info");
		if(StringUtils.isEmpty(infoMsg)){
			return;
		}
		// The deserialized value is cast to a DynamicObjectCollection whose rows are read for
		// "flexfield" and "value".
		DynamicObjectCollection subDynsCollection = (DynamicObjectCollection) GLUtil.fromSerializedString(infoMsg);
		if(subDynsCollection.isEmpty()){
			return;
		}
		int size = subDynsCollection.size();
		Set<String> fieldSet = new HashSet<>(size);
		Map<String,String> fieldMap= new HashMap<>(size);
		String flexField=null;
		String flexValue=null;
		// If a flex field repeats, the set keeps it once and the map keeps the value from the last
		// row.
		for(DynamicObject dynamicObject:subDynsCollection){
			flexField=(String) dynamicObject.get("flexfield");
			flexValue = (String) dynamicObject.get("value");
			fieldSet.add(flexField);
			fieldMap.put(flexField,flexValue);
		}
		// Loads only the ai_asstacttype records whose flexfiled column is one of the flex fields
		// received.
		QFilter filters = new QFilter("flexfiled", "in", fieldSet);
		DynamicObject[] asstacttypeList = BusinessDataServiceHelper.load("ai_asstacttype",
				"asstacttype,datatype,valuesource,assistanttype,displayproperty,flexfiled,number,name", filters.toArray());
		Map<String,String> nameMap = new HashMap<>(size);
		Map<String,String> valueMap = new HashMap<>(size);
		// Every loaded type gets a label in nameMap even when no value resolves, so its field
		// still appears, just empty.
		for(DynamicObject dynamic:asstacttypeList){
			String flexfiled = (String) dynamic.get("flexfiled");
			nameMap.put(flexfiled,dynamic.getLocaleString("name").getLocaleValue());
			String datatype = (String) dynamic.get("datatype");
			String property = (String) dynamic.get("displayproperty");
			String value = fieldMap.get(flexfiled);
			// Datatype "1" treats the value as the id of a record of the entity whose number is
			// the valuesource's number. "2" treats it as an id in bos_assistantdata_detail. "3"
			// and "4" copy the raw value. Any other datatype gets a label but no value. A
			// non-numeric value under "1" or "2" makes Long.parseLong throw.
			switch (datatype){
				case "1":
					if(StringUtils.isNotBlank(value)){
						DynamicObject dynObject = (DynamicObject) dynamic.get("valuesource");
						DynamicObject dynamicObject = BusinessDataServiceHelper
								.loadSingleFromCache(Long.parseLong(value),dynObject.getString("number"));
						if(dynamicObject!=null){
							valueMap.put(flexfiled,setNameByDisplay(dynamicObject,property));
						}
					}
					break;
				case "2":
					if(StringUtils.isNotBlank(value)) {
						DynamicObject dynamicObject = BusinessDataServiceHelper
								.loadSingleFromCache(Long.parseLong(value), "bos_assistantdata_detail");
						if (dynamicObject != null) {
							valueMap.put(flexfiled,setNameByDisplay(dynamicObject,property));
						}
					}
					break;
				case "3":
					valueMap.put(flexfiled,fieldMap.get(flexfiled));
					break;
				case "4":
					valueMap.put(flexfiled,fieldMap.get(flexfiled));
					break;
			}
		}
		showParameter.setCustomParam(NAME_FILED,SerializationUtils.serializeToBase64(nameMap));
		showParameter.setCustomParam(VALUE_FILED,SerializationUtils.serializeToBase64(valueMap));
		// The panel is built from nameMap alone, and only its items are injected under the id
		// "flexpanelap", so the client renders the fields inside that existing container.
		FlexPanelAp headAp = createDynamicPanel(nameMap);
		Map<String, Object> mapHead = new HashMap<>();
		mapHead.put("id", KEY_MYFIELDCONTAINER);
		mapHead.put("items", headAp.createControl().get("items"));
		e.getItems().add(mapHead);
	}

	/**
	 * Picks the shown text by display property: "1" gives the number, "3" gives number and name
	 * joined by a colon, and anything else gives the name. For example, number "1001" with name
	 * "Cash" and property "3" yields "1001:Cash".
	 */
	private String setNameByDisplay(DynamicObject dynamic,String property){
		String display = "";
		switch (property){
			case "1":
				display =  dynamic.getString("number");
				break;
			case "3":
				display = dynamic.getString("number") +":"+dynamic.getString("name");
				break;
			default:
				display = dynamic.getString("name");
				break;
		}
		return display;
	}

	/**
	 * 建模型，配置字段元数据实体
	 */
	public void getEntityType(GetEntityTypeEventArgs e) {
		// Properties are registered on a clone, which then replaces the entity type. A
		// CloneNotSupportedException is rethrown as a KDException.
		MainEntityType oldMainType = e.getOriginalEntityType();
		MainEntityType newMainType = null;
		try {
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException exp) {
			throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
		}

		// 注册动态属性
		this.registDynamicProps(newMainType);

		// 设置新的实体类型
		e.setNewEntityType(newMainType);
	}

	/**
	 * Fills a new data entity from the value map. Its keys come from the same ai_asstacttype
	 * records as the name map, so each one names a property registered in registDynamicProps.
	 */
	public void createNewData(BizDataEventArgs e) {
		String customParam = (String) getView().getFormShowParameter().getCustomParam(VALUE_FILED);
		if(StringUtils.isEmpty(customParam)){
			return;
		}
		Map<String,String> valueMap = (Map<String,String>)SerializationUtils.deSerializeFromBase64(customParam);
		DynamicObject dataEntity = new DynamicObject(getModel().getDataEntityType());
		for(Map.Entry<String,String> entry:valueMap.entrySet()){
			dataEntity.set(entry.getKey(),entry.getValue());
		}
		e.setDataEntity(dataEntity);
	}
	@Override
	public void beforeBindData(EventObject e) {
		// Rebuilds the same panel from the label map, appends its runtime controls to
		// "flexpanelap", and indexes them so the view can find them by key.
		String customParam = (String) getView().getFormShowParameter().getCustomParam(NAME_FILED);
		if(StringUtils.isEmpty(customParam)){
			return;
		}
		Map<String,String> nameMap = (Map<String,String>)SerializationUtils.deSerializeFromBase64(customParam);
		FlexPanelAp dynamicPanel = createDynamicPanel(nameMap);
		Container myFldPanel = (Container) getView().getControl("flexpanelap");
		myFldPanel.getItems().addAll(((Container)dynamicPanel.buildRuntimeControl()).getItems());
		getView().createControlIndex(myFldPanel.getItems());
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if (StringUtils.equalsIgnoreCase(key, "btnok")) {
			getView().close();
		}
	}
	/**
	 *
	 * 创建一个动态控件
	 *
	 * @return the flex panel ap
	 */
	private FlexPanelAp createDynamicPanel(Map<String,String> nameMap) {
		// Each FieldAp and its TextField use the flex field as both id and key, which ties the
		// control to the TextProp of that name.
		FlexPanelAp headPanelAp = new FlexPanelAp();
		headPanelAp.setKey("headAp");
		String flexField=null;
		for(Map.Entry<String,String> entry:nameMap.entrySet()){
			flexField = entry.getKey();
			// 构建字段控件元数据
			FieldAp fieldAp = new FieldAp();
			fieldAp.setId(flexField);
			fieldAp.setKey(flexField);
			// 设置字段控件标题
			fieldAp.setName(new LocaleString(entry.getValue()));
			// 设置字段控件背景色
			fieldAp.setBackColor("#FFFFFF");
			// Locks the field in the new state, the state whose data createNewData fills in.
			fieldAp.setLock("new");

			TextField field = new TextField();
			field.setId(flexField);
			field.setKey(flexField);
			fieldAp.setField(field);
			// 设置字段自动换行
			fieldAp.setAutoTextWrap(true);
			// 设置字段控件自动换行
			fieldAp.setAutoWrap(true);
			headPanelAp.getItems().add(fieldAp);
		}
		return headPanelAp;
	}

	/**
	 *
	 * 注册Field中的属性
	 *
	 * @param newMainType the new main type
	 */
	private void registDynamicProps(MainEntityType newMainType) {
		// Without the label map, no dynamic properties are registered and the entity type stays as
		// cloned.
		String customParam = (String) getView().getFormShowParameter().getCustomParam(NAME_FILED);
		if(StringUtils.isEmpty(customParam)){
			return;
		}
		Map<String,String> nameMap = (Map<String,String>)SerializationUtils.deSerializeFromBase64(customParam);
		for(Map.Entry<String,String> entry:nameMap.entrySet()){
			TextProp textProp = new TextProp();
			textProp.setName(entry.getKey());
			textProp.setDisplayName(new LocaleString(entry.getValue()));
			// The property is marked to be ignored by the database, so its values exist only on
			// the in-memory entity.
			textProp.setDbIgnore(true);
			textProp.setAlias("");
			newMainType.registerSimpleProperty(textProp);
		}
	}
}
