/*
 * Validates and completes an import of account-mapping type records: one pass checks the raw
 * import rows before they reach the model, and a second pass fills the form model from what was
 * imported. The check pass resolves the organization and every account-and-table pair against
 * enabled accounts, writing each account id back into the source entries. The fill pass reads up
 * to ten factor number and value pairs from each row of the factor import entry and resolves them
 * as assistant-data groups and details or as base-data records. It then writes summary fields, the
 * field-map entry, the factor objects on each account entry row and the account-table map entry.
 * The two passes share only the constants; the instance-level filter cache is used by the fill
 * pass alone.
 */
package kd.fi.ai.formplugin.importhandler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.formplugin.AcctTableField;

/**
 * 功能描述：科目映射分录类型导入的处理器
 */
public class AccountMapTypeImportHandler{

	// <editor-fold desc="字段常量">
	/**
	 * 影响因素基础资料字段前缀
	 */
	private static final String BASEFACTOR = "basefactorshow";
	/**
	 * 影响因素辅助资料字段前缀
	 */
	private static final String ASSTFACTOR = "asstfactorshow";

	// </editor-fold>

	// <editor-fold desc="实体常量">

	/**
	 * 组织
	 */
	public static final String ENTITY_BOSORG = "bos_org";
	/**
	 * 科目
	 */
	public static final String ENTITY_ACCOUNTVIEW = "bd_accountview";
	/**
	 * 辅助资料前缀
	 */
	public static final String PRE_ASSISTANT = "[2]";
	/**
	 * 基础资料前缀
	 */
	public static final String PRE_BDINFOIMPORT = "{X}";
	/**
	 * 辅助资料实体标识：辅助资料
	 */
	public static final String ENTITY_ASSISTDATAGROUP = "bos_assistantdatagroup";
	/**
	 * 辅助资料实体标识：辅助资料详细信息
	 */
	public static final String ENTITY_ASSISTDATAGROUPDETAIL = "bos_assistantdata_detail";
	/**
	 * 科目编码与科目表编码组合的 map Key 格式
	 */
	public static final String KEY_PLACEHOLDER = "%s_%s";
	// </editor-fold>

	/** 导入前检查数据是否完整等 */
	public void beforeImporChecktData(BeforeImportDataEventArgs e) {

		Map<String, Object> sourceData = e.getSourceData();

		Object inputOrg = sourceData.get("createorg");
		if (null == inputOrg) {
			e.setCancelMessage(ResManager.loadKDString("组织不能为空，请检查", "AccountMapTypeImportHandler_0", "fi-ai-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}

		// createorg is read as a map, and only its "number" key is used to find the organization.
		Map<String, String> orgMap = (Map) inputOrg;

		Object inputAccTable = sourceData.get("mulaccttable");
		if (null == inputAccTable) {
			e.setCancelMessage(ResManager.loadKDString("目标科目表不能为空，请检查", "AccountMapTypeImportHandler_1", "fi-ai-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}

		String orgNumber = orgMap.get("number");
		// A number that matches no bos_org record cancels the import, because its id is needed for
		// the account visibility filter built below.
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_BOSORG, "id", new QFilter("number", "=", orgNumber).toArray());
		if (org == null) {
			e.setCancelMessage(String.format(ResManager.loadKDString("编码%s的核算组织目标科目不能为空，请检查", "AccountMapTypeImportHandler_2", "fi-ai-formplugin", new Object[0]), orgNumber));
			e.setCancel(true);
			return;
		}

		Object inputEntries = sourceData.get("entryentity");
		if (null == inputEntries) {
			e.setCancelMessage(ResManager.loadKDString("科目取值分录不能为空，请检查", "AccountMapTypeImportHandler_3", "fi-ai-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}

		// Entries that are not already a JSONArray are converted by a JSON round trip, so the ids
		// added later land on new objects; they only take effect because the array is written back
		// into sourceData at the end.
		JSONArray entrys = inputEntries instanceof JSONArray ? (JSONArray) inputEntries : (JSONArray) JSONArray.parse(JSON.toJSONString(inputEntries));
		if (entrys.isEmpty()) {
			e.setCancelMessage(ResManager.loadKDString("科目取值分录不能为空，请检查", "AccountMapTypeImportHandler_3", "fi-ai-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}

		// 前置组织过滤条件
		QFilter qorg = BaseDataServiceHelper.getBaseDataFilter(ENTITY_ACCOUNTVIEW,org.getLong("id"));

		// 获取所有数据的科目表编码
		Set<String> acctTableNumber = new HashSet<>(1);
		// The set drops repeated table numbers, and rows without an accfieldtable add nothing.
		entrys.forEach(v -> {
			Map<String, Object> m = (Map) v;
			JSONObject accttable = (JSONObject) m.get("accfieldtable");
			if (accttable != null) {
				acctTableNumber.add(accttable.getString("number"));
			}
		});

		// 前置科目表过滤条件，只查询目标科目表中的科目，并且科目必须是启用状态的
		QFilter qaccounttableid = new QFilter("accounttable.number", "in", acctTableNumber).and(new QFilter("enable", "=", "1"));
		Map<String, Long> account = new HashMap<>();
		// Keys join account number and table number, for example account "1001" in table "T01"
		// gives "1001_T01", so the same account number in two tables stays distinct.
		QueryServiceHelper.query(
				ENTITY_ACCOUNTVIEW,
				String.join(",", new String[] { "id", "number", "accounttable.number" }),
				new QFilter[] { qorg, qaccounttableid }).forEach(v -> account.put(String.format(KEY_PLACEHOLDER, v.getString("number"), v.getString("accounttable.number")), v.getLong("id"))
		);
		// rowIndex starts at 1 and only advances after a row passes; rows skipped for a missing
		// account or table do not advance it.
		int rowIndex = 1;

		// 检查科目编码是否全部存在
		for (Object o : entrys) {
			Map<String, Object> m = (Map) o;
			JSONObject acct = (JSONObject) m.get("accfield");
			JSONObject accttable = (JSONObject) m.get("accfieldtable");
			// Rows lacking either object are not checked and get no id.
			if (accttable == null || acct == null) {
				continue;
			}
			String number = String.format(KEY_PLACEHOLDER, acct.getString("number"), accttable.getString("number"));
			if (!account.containsKey(number)) {
				e.setCancelMessage(String.format(ResManager.loadKDString("第%1$s行,组织不存在%2$s科目或此科目被禁用，请检查", "AccountMapTypeImportHandler_4", "fi-ai-formplugin", new Object[0]), rowIndex, number));
				e.setCancel(true);
				return;
			}
			// 填充科目ID到科目取值分录里
			acct.put("id", account.get(number));
			rowIndex++;
		}

		// Puts the array back, which matters when it came from the JSON round trip above.
		sourceData.put("entryentity", entrys);
	}

	/** 将导入数据存入model里面 */
	public void setSourceDataToModel(IDataModel model, IFormView view) {

		// 填充基础资料属性：状态
		model.setValue("status", "C");
		model.setValue("enable", "1");
		// 填充创建人
		model.setValue("creator",RequestContext.get().getUserId());

		// 获取组织并根据组织获取控制策略
		Long orgId = (Long) model.getValue("org_id");
		// createorg must be set on the model here; its id selects the control strategy for
		// ai_accountmaptype.
		DynamicObject dyOrg = (DynamicObject) model.getValue("createorg");

		String ctrStractegy=BaseDataServiceHelper.getBdCtrlStrgy("ai_accountmaptype", dyOrg.getString("id"));
		// When no strategy is configured, "5" is used as the fallback.
		if (StringUtils.isEmpty(ctrStractegy)) {
			ctrStractegy = "5";
		}
		model.setValue("ctrlstrategy", ctrStractegy);

		// 要查询的基础资料属性
		String selectFields = "id,number,name";
		// 导入的实际影响因素 Key：show字段ID Value：基础资料或辅助资料的Number
		Map<String, String> fieldEntryNameMap = new HashMap<>();
		// 导入的基础资料和辅助资料的取值 Key：show字段ID Value：基础资料或辅助资料的取值集合
		Map<String, List<String>> fieldEntryValueMap = new HashMap<>();
		// 辅助资料Number集合 Key字段标识ID Value:辅助资料Number
		Map<String, String> fieldAssisNumberMap = new HashMap<>();
		// 基础资料Number集合 Key字段标识ID Value:基础资料Number
		Map<String, String> fieldBaseDataNumberMap = new HashMap<>();
		// 辅助资料取值集合 辅助资料Key字段ID 辅助资料取值Number
		Map<String, Set<String>> subAssisNumberMap = new HashMap<>();
		// 基础资料取值集合 基础资料Key字段ID 基础资料取值Number
		Map<String, List<String>> subBaseDataNumberMap = new HashMap<>();
		// 基础资料和辅助资料Number与ID的映射 Key:表名  value:表数据Number_id集合
		Map<String, Map<String, String>> numberIdMapByType = new HashMap<>();
		// 基础资料和辅助资料Number与名称的映射 Key:表名  value:表数据Number_name集合
		Map<String, Map<String, String>> numberNameMapByType = new HashMap<>();
		// 获取科目取值分录，并校验
		Object objEntryEntities = model.getValue("entryentity");
		// 影响因素编码
		String factorNumber = "";
		// 影响因素取值
		String factorValue = "";
		// 辅助资料编码
		String assInfoValue = "";

		if (objEntryEntities == null) {
			throw new KDBizException(ResManager.loadKDString("科目取值分录不能为空", "AccountMapTypeImportHandler_5", "fi-ai-formplugin", new Object[0]));
		}

		DynamicObjectCollection entryEntities = (DynamicObjectCollection) objEntryEntities;
		// 获取影响因素，并校验
		DynamicObjectCollection factorimport = (DynamicObjectCollection) model.getValue("factorimport");
		// 影响因素是否为空
		boolean isFactorEmpty = true;
		// factorRow is the 0-based position of the factor import row, used to keep each value list
		// aligned with the account entry rows.
		int factorRow = 0;
		for (DynamicObject entryEntity : factorimport) {
			// Columns are numbered 1 to 10 but keys use 0 to 9, so factornumber1 maps to
			// basefactorshow0 or asstfactorshow0.
			for (int i = 0; i < 10; i++) {
				// 影响因素编码
				factorNumber = entryEntity.getString("factornumber" + (i + 1));
				// 影响因素取值
				factorValue = entryEntity.getString("factorvalue" + (i + 1));

				// Only a column with both parts blank is skipped; a number with an empty value
				// still registers its key with an empty value.
				if (factorNumber.equals("") && factorValue.equals("")) {
					continue;
				}

				isFactorEmpty = false;
				if (factorNumber.startsWith(PRE_ASSISTANT)) {
					// 去除[2]，告知当前字段属性为辅助资料
					assInfoValue = factorNumber.substring(3);
					// If several rows give different numbers in the same column, the last row's
					// number is kept for that key.
					fieldEntryNameMap.put(ASSTFACTOR + i, assInfoValue);
					addFactorValue(fieldEntryValueMap, ASSTFACTOR + i, factorRow, factorValue);
				} else {
					fieldEntryNameMap.put(BASEFACTOR + i, splitMark(factorNumber));
					addFactorValue(fieldEntryValueMap, BASEFACTOR + i, factorRow, factorValue);
				}
			}
			factorRow++;
		}

		if (isFactorEmpty) {
			throw new KDBizException(ResManager.loadKDString("至少填写一组影响因素", "AccountMapTypeImportHandler_10", "fi-ai-formplugin", new Object[0]));
		}

		// 辅助资料Number和基础资料Number填充
		fillAssisBaseDataMap(fieldEntryNameMap, fieldAssisNumberMap, fieldBaseDataNumberMap);

		// All assistant-data groups are loaded in one query with the org filter; their
		// number-to-id and number-to-name maps feed the detail lookups below.
		if (!fieldAssisNumberMap.isEmpty()) {
			List<QFilter> filterList = new ArrayList<>(10);
			QFilter orgFilter = getFactorBaseDataFilter(ENTITY_ASSISTDATAGROUP, orgId);
			if (orgFilter != null) {
				filterList.add(orgFilter);
			}
			filterList.add(new QFilter("number", "in", fieldAssisNumberMap.values()));
			Map<Object, DynamicObject> assistantMap = BusinessDataServiceHelper.loadFromCache(ENTITY_ASSISTDATAGROUP, selectFields,
					filterList.toArray(new QFilter[0]));
			// 填充辅助资料Number与ID的映射
			for (Entry<Object, DynamicObject> ety : assistantMap.entrySet()) {
				// numberIdMapByType uses three kinds of keys: this entity key for group numbers, a
				// group id for that group's detail numbers, and a base-data entity key for its
				// records.
				Map<String, String> numberIdMap = numberIdMapByType.computeIfAbsent(ENTITY_ASSISTDATAGROUP, k -> new HashMap<>());
				numberIdMap.put(ety.getValue().getString("number"), ety.getValue().getString("id"));

				Map<String, String> numberNameMap = numberNameMapByType.computeIfAbsent(ENTITY_ASSISTDATAGROUP, k -> new HashMap<>());
				numberNameMap.put(ety.getValue().getString("number"), ety.getValue().getString("name"));
			}
		}

		// 填充辅助资料和基础资料取值集合
		fillSubAssisBaseDataMap(fieldEntryNameMap, fieldEntryValueMap, subAssisNumberMap, subBaseDataNumberMap);

		if (!subAssisNumberMap.isEmpty()) {
			for (Entry<String, Set<String>> subAssisNumber : subAssisNumberMap.entrySet()) {

				// The group id is looked up through the group number loaded above. If the group
				// number was not found, the import stops with a message naming that number.
				Map<String, String> groupIdMap = numberIdMapByType.get(ENTITY_ASSISTDATAGROUP);
				String groupNumber = fieldAssisNumberMap.get(subAssisNumber.getKey());
				String id = groupIdMap == null ? null : groupIdMap.get(groupNumber);
				if (id == null) {
					throw new KDBizException(String.format(ResManager.loadKDString("影响因素编码为%s的辅助资料不存在，请检查", "AccountMapTypeImportHandler_11", "fi-ai-formplugin", new Object[0]), groupNumber));
				}
				List<QFilter> filterList = new ArrayList<>(10);
				QFilter orgFilter = getFactorBaseDataFilter(ENTITY_ASSISTDATAGROUPDETAIL, orgId);
				if (orgFilter != null) {
					filterList.add(orgFilter);
				}
				QFilter groupFilter = new QFilter("group", "=", Long.valueOf(id));
				filterList.add(groupFilter);
				filterList.add(new QFilter("number", "in", subAssisNumber.getValue()));
				Map<Object, DynamicObject> subAssistantMap = BusinessDataServiceHelper.loadFromCache(ENTITY_ASSISTDATAGROUPDETAIL,
						selectFields, filterList.toArray(new QFilter[0]));

				// The values come from a Set, so the list holds distinct numbers and the size
				// comparison below detects missing ones.
				List<String> newList = new ArrayList<>(subAssisNumber.getValue());
				if (subAssistantMap == null || subAssistantMap.isEmpty()) {
					throw new KDBizException(String.format(ResManager.loadKDString("影响因素取值编码为%s的辅助资料不存在，请检查", "AccountMapTypeImportHandler_6", "fi-ai-formplugin", new Object[0]), String.join(",", newList)));
				}
				// Example: numbers {A, B, C} requested and only A and C loaded gives 3 > 2, and
				// the message names B.
				if (newList.size() > subAssistantMap.size()) {
					List<String> subAssistDataList = new ArrayList<>(subAssistantMap.size());
					for (Entry<Object, DynamicObject> subAssistEty : subAssistantMap.entrySet()) {
						subAssistDataList.add(subAssistEty.getValue().getString("number"));
					}
					// tempMap serves as a lookup of loaded numbers; the merge function keeps a
					// repeated number from making toMap throw.
					Map<String, String> tempMap = subAssistDataList.parallelStream()
							.collect(Collectors.toMap(Function.identity(), Function.identity(), (oldData, newData) -> newData));
					List<String> distinctList = newList.parallelStream().filter(str -> !tempMap.containsKey(str))
							.collect(Collectors.toList());
					throw new KDBizException(String.format(ResManager.loadKDString("影响因素取值编码为%s的辅助资料不存在，请检查", "AccountMapTypeImportHandler_6", "fi-ai-formplugin", new Object[0]), String.join(",", distinctList)));
				}
				for (Entry<Object, DynamicObject> ety : subAssistantMap.entrySet()) {
					// Detail maps are keyed by the group id, which is how the fill loop below
					// finds them again.
					Map<String, String> numberIdMap = numberIdMapByType.computeIfAbsent(id, k -> new HashMap<>());
					numberIdMap.put(ety.getValue().getString("number"), ety.getValue().getString("id"));

					Map<String, String> numberNameMap = numberNameMapByType.computeIfAbsent(id, k -> new HashMap<>());
					numberNameMap.put(ety.getValue().getString("number"), ety.getValue().getString("name"));
				}
			}
		}

		if (!subBaseDataNumberMap.isEmpty()) {
			String entityName = "";

			for (Entry<String, List<String>> ety : subBaseDataNumberMap.entrySet()) {
				// entityName is the base-data entity key taken from the factor number after any
				// "{X}" prefix was removed.
				entityName = fieldBaseDataNumberMap.get(ety.getKey());
				List<QFilter> filterList = new ArrayList<>(10);
				QFilter orgFilter = getFactorBaseDataFilter(entityName, orgId);
				if (orgFilter != null) {
					filterList.add(orgFilter);
				}
				QFilter numberFilter = new QFilter("number", "in", ety.getValue());
				filterList.add(numberFilter);
				// 实体含启用字段时只查询启用的数据
				MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
				// The enable filter is added only when the entity has an enable field, since a
				// filter on an absent field cannot be applied.
				if (entityType.getAllFields().get("enable") != null) {
					filterList.add(new QFilter("enable", "=", "1"));
				}
				Map<Object, DynamicObject> subBaseDataMap = BusinessDataServiceHelper.loadFromCache(entityName, selectFields,
						filterList.toArray(new QFilter[0]));
				// Values for base data are kept as a list and may repeat, so they are deduplicated
				// before being counted against the loaded records.
				List<String> newList = new ArrayList<>(new HashSet<>(ety.getValue()));

				if (subBaseDataMap == null || subBaseDataMap.isEmpty()) {
					throw new KDBizException(
							String.format(ResManager.loadKDString("影响因素取值编码为%s的基础资料不存在或被禁用，请检查",
									"AccountMapTypeImportHandler_7", "fi-ai-formplugin", new Object[0]),
											String.join(",", newList)));
				}
				if (newList.size() > subBaseDataMap.size()) {
					List<String> subBaseDataList = new ArrayList<>(subBaseDataMap.size());
					for (Entry<Object, DynamicObject> subBaseEty : subBaseDataMap.entrySet()) {
						subBaseDataList.add(subBaseEty.getValue().getString("number"));
					}
					Map<String, String> tempMap = subBaseDataList.parallelStream()
							.collect(Collectors.toMap(Function.identity(), Function.identity(), (oldData, newData) -> newData));
					List<String> distinctList = newList.parallelStream().filter(str -> !tempMap.containsKey(str))
							.collect(Collectors.toList());
					throw new KDBizException(String.format(ResManager.loadKDString("影响因素取值编码为%s的基础资料不存在或被禁用，请检查", "AccountMapTypeImportHandler_7", "fi-ai-formplugin", new Object[0]), String.join(",", distinctList)));
				}
				for (Entry<Object, DynamicObject> subBaseEty : subBaseDataMap.entrySet()) {
					Map<String, String> numberIdMap = numberIdMapByType.computeIfAbsent(entityName, k -> new HashMap<>());
					numberIdMap.put(subBaseEty.getValue().getString("number"), subBaseEty.getValue().getString("id"));
					// For base data the name map stores the entity's display name, not the
					// record's own name.
					String baseDataName = subBaseEty.getValue().getDataEntityType().getDisplayName().getLocaleValue();
					Map<String, String> numberNameMap = numberNameMapByType.computeIfAbsent(entityName, k -> new HashMap<>());
					numberNameMap.put(subBaseEty.getValue().getString("number"), baseDataName);
				}
			}
		}

		StringBuffer factoryValue = new StringBuffer();
		StringBuffer factoryName = new StringBuffer();
		StringBuffer factorvalue_basedata = new StringBuffer();
		StringBuffer factorvalue_asstdata = new StringBuffer();
		List<String> factorNameList = new ArrayList<>(5);
		String curValue = "";
		String curName = "";
		// 根据影响因素填充： 影响因素取值、 影响因素基础资料、影响因素辅助资料、影响因素
		for (Entry<String, String> ety : fieldEntryNameMap.entrySet()) {
			curValue = ety.getValue();
			// Assistant keys contribute the group id and base keys the entity key; indexOf
			// prevents the same text from being appended twice.
			if (ety.getKey().startsWith(ASSTFACTOR) && factorvalue_asstdata.indexOf(numberIdMapByType.get(ENTITY_ASSISTDATAGROUP).get(curValue)) == -1) {
				factorvalue_asstdata.append(numberIdMapByType.get(ENTITY_ASSISTDATAGROUP).get(curValue)).append(",");
				factoryValue.append(numberIdMapByType.get(ENTITY_ASSISTDATAGROUP).get(curValue)).append(",");
			} else if (ety.getKey().startsWith(BASEFACTOR) && factorvalue_basedata.indexOf(curValue) == -1) {
				factorvalue_basedata.append(curValue).append(",");
				factoryValue.append(curValue).append(",");
			}
		}
		// 设置影响因素取值
		model.setValue("factorvalue_asstdata", convertToString(factorvalue_asstdata));
		model.setValue("factorvalue_basedata", convertToString(factorvalue_basedata));
		model.setValue("factorvalue", convertToString(factoryValue));
		DynamicObjectCollection fieldMapEntries = (DynamicObjectCollection) model.getValue("fieldmapentry");
		DynamicObjectType fieldMapType = fieldMapEntries.getDynamicObjectType();
		// 重新填充字段映射分录
		fieldMapEntries.clear();
		int dataType = 0;
		String entryId = "";
		String entryValueKey = "";

		// 填充基础资料取值、基础资料取值ID、辅助资料取值、辅助资料取值ID、影响因素名称、字段映射分录
		for (Entry<String, List<String>> ety : fieldEntryValueMap.entrySet()) {
			entryValueKey = ety.getKey();
			if (ety.getKey().startsWith(ASSTFACTOR)) {
				// dataType 1 marks assistant data and 0 marks base data; entityid holds the group
				// id or the entity key to match.
				dataType = 1;
				entryId = numberIdMapByType.get(ENTITY_ASSISTDATAGROUP).get(fieldEntryNameMap.get(ety.getKey()));
				curName = numberNameMapByType.get(ENTITY_ASSISTDATAGROUP).get(fieldEntryNameMap.get(ety.getKey()));
				if (StringUtils.isEmpty(curName)) {
					// A blank group name falls back to the assistant-data group entity's display
					// name.
					DynamicObject dyAssist = BusinessDataServiceHelper.newDynamicObject(ENTITY_ASSISTDATAGROUP);
					curName = dyAssist.getDataEntityType().getDisplayName().getLocaleValue();
				}
			} else {
				dataType = 0;
				entryId = fieldEntryNameMap.get(ety.getKey());
				// curName is reset to empty, so base-data columns always take the entity's display
				// name.
				curName = "";
				if (StringUtils.isEmpty(curName)) {
					DynamicObject dySubBase = BusinessDataServiceHelper.newDynamicObject(entryId);
					curName = dySubBase.getDataEntityType().getDisplayName().getLocaleValue();
				}
			}

			// 将影响因素取值填充到科目取值分录
			for (int i = 0; i < ety.getValue().size(); i++) {
				DynamicObject dyData;
				Map<String, String> dataMap;
				if (dataType == 0) {
					dyData = BusinessDataServiceHelper.newDynamicObject(fieldEntryNameMap.get(ety.getKey()));
					dataMap = numberIdMapByType.get(fieldEntryNameMap.get(ety.getKey()));
				} else {
					dyData = BusinessDataServiceHelper.newDynamicObject(ENTITY_ASSISTDATAGROUP);
					String asstGroupId = numberIdMapByType.get(ENTITY_ASSISTDATAGROUP).get(fieldEntryNameMap.get(ety.getKey()));
					// Assistant details are found through the group id, matching how their maps
					// were stored above.
					dataMap = numberIdMapByType.get(asstGroupId);
				}
				String subNumber = ety.getValue().get(i);
				// A key whose values were all blank never got a lookup map, so its rows are left
				// unset.
				if (Objects.nonNull(dataMap)) {
					dyData.set("id", dataMap.get(subNumber));
					dyData.set("number", subNumber);
					// The model field drops "show" from the key, so "basefactorshow3" writes to
					// "basefactor3".
					entryEntities.get(i).set(entryValueKey.replace("show", ""), dyData);
				}
			}

			// Only one field-map row is added per distinct display name, so two columns of the
			// same entity share a row and a single entry in factorname.
			if (!factorNameList.contains(curName)) {
				factorNameList.add(curName);
				factoryName.append(curName).append(",");
				DynamicObject dyFieldMap = new DynamicObject(fieldMapType);
				dyFieldMap.set("datatype", dataType);
				dyFieldMap.set("fieldkey", ety.getKey());
				dyFieldMap.set("entityid", entryId);
				dyFieldMap.set("fieldname", curName);
				fieldMapEntries.add(dyFieldMap);
			}
		}
		// 清理影响因素录入分录中的空行
		int updateRow = entryEntities.size() - factorimport.size();
		checkDirtyEntry(entryEntities, updateRow);
		// 设置影响因素名称
		model.setValue("factorname", convertToString(factoryName));
		// 填充科目字段映射和科目表
		List<AcctTableField> acctTbList = new ArrayList<>(10);
		DynamicObjectCollection mulaccttable = (DynamicObjectCollection) model.getValue("mulaccttable");
		int accStartIndex = 0;
		// Each account table gets a field key in list order, accfieldshow0, accfieldshow1 and so
		// on.
		for (DynamicObject accttable : mulaccttable) {
			AcctTableField field = new AcctTableField();
			String fieldKey = "accfieldshow" + accStartIndex++;
			field.setFieldKey(fieldKey);
			DynamicObject acctTb = accttable.getDynamicObject("fbasedataid");
			field.setAcctTableId(acctTb.getLong("id"));
			field.setAcctTableName(acctTb.getString("name"));
			acctTbList.add(field);
		}
		saveAcctTableMapToModel(model, acctTbList);
	}

	/**
	 * Replaces all acctmapentry rows with one row per table, storing the table id and its field
	 * key; the table name is not written.
	 */
	private void saveAcctTableMapToModel(IDataModel model,List<AcctTableField> acctList) {
		// 保存字段映射关系
		model.deleteEntryData("acctmapentry");
		for (AcctTableField acctTableField : acctList) {
			int rowIndex = model.createNewEntryRow("acctmapentry");
			model.setValue("entryaccttable",acctTableField.getAcctTableId(),rowIndex);
			model.setValue("acctfieldkey",acctTableField.getFieldKey(),rowIndex);
		}
	}

	/**
	 * Pads with empty strings so the value sits at index row; for example, a key first seen at row
	 * 2 gives ["", "", value].
	 */
	private void addFactorValue(Map<String, List<String>> valueMap, String key, int row, String value) {
		List<String> values = valueMap.computeIfAbsent(key, k -> new ArrayList<>(10));
		while (values.size() < row) {
			values.add("");
		}
		values.add(value);
	}

	/**
	 * Drops the last character, the trailing comma, so "a,b," becomes "a,b"; null or empty input
	 * gives "".
	 */
	private String convertToString(StringBuffer sbInfo) {
		if (sbInfo == null || sbInfo.length() == 0) {
			return "";
		}

		if (sbInfo.length() > 0) {
			sbInfo = sbInfo.deleteCharAt(sbInfo.length() - 1);
		}
		return sbInfo.toString();
	}

	/**
	 *
	 * @param fieldEntryNameMap   字段标识和类型集合
	 * @param fieldEntryValueMap  字段标识和取值集合
	 * @param subAssisNumberMap   字段标识和辅助资料取值集合
	 * @param subBaseDataNumberMap  字段标识和基础资料取值集合
	 */
	private void fillSubAssisBaseDataMap(Map<String, String> fieldEntryNameMap, Map<String, List<String>> fieldEntryValueMap,
			Map<String, Set<String>> subAssisNumberMap, Map<String, List<String>> subBaseDataNumberMap) {

		// Blank values are removed; assistant keys merge into a set that drops repeats, while base
		// keys keep a list that may repeat.
		for (Entry<String, List<String>> ety : fieldEntryValueMap.entrySet()) {
			List<String> numberVals = ety.getValue().stream().filter(p -> StringUtils.isNotBlank(p)).collect(Collectors.toList());
			if (numberVals == null || numberVals.isEmpty()) {
				continue;
			}

			if (ety.getKey().startsWith(ASSTFACTOR)) {
				Set<String> subAssisNumberSet = subAssisNumberMap.computeIfAbsent(ety.getKey(), k -> new HashSet<>());
				subAssisNumberSet.addAll(numberVals);
				continue;
			}
			subBaseDataNumberMap.put(ety.getKey(), numberVals);
		}
	}

	/**
	 *
	 * @param fieldEntryNameMap       字段标识和类型集合
	 * @param fieldAssisNumberMap    字段标识和辅助资料集合
	 * @param fieldBaseDataNumberMap 字段标识和基础资料集合
	 */
	private void fillAssisBaseDataMap(Map<String, String> fieldEntryNameMap, Map<String, String> fieldAssisNumberMap,
			Map<String, String> fieldBaseDataNumberMap) {
		// Splits factor keys by prefix into assistant group numbers and base-data entity keys; a
		// key without the assistant prefix counts as base data.
		for (Entry<String, String> ety : fieldEntryNameMap.entrySet()) {
			if (ety.getKey().startsWith(ASSTFACTOR)) {
				fieldAssisNumberMap.put(ety.getKey(), ety.getValue());
				continue;
			}
			fieldBaseDataNumberMap.put(ety.getKey(), ety.getValue());
		}
	}

	/**
	 * Caches the org visibility filter per entity and org id for the life of this handler
	 * instance, since the same entity can be queried for several columns.
	 */
	private Map<String, QFilter> baseDataFilterCache = new HashMap<>(16);
	private QFilter getFactorBaseDataFilter(String entityKey, Long orgId) {
		String cacheKey = entityKey + "_" + orgId;
		QFilter orgFilter = baseDataFilterCache.get(cacheKey);
		if (orgFilter == null) {
			orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityKey,orgId);
			baseDataFilterCache.put(cacheKey, orgFilter);
		}
		return orgFilter;
	}

	/**
	 * Removes the three-character base-data prefix when present and otherwise returns the number
	 * unchanged.
	 */
	private String splitMark(String entityNumber) {
		if (entityNumber.startsWith(PRE_BDINFOIMPORT)) {
			entityNumber = entityNumber.substring(3);
		}
		return entityNumber;
	}

	/**
	 * 检查影响因素录入分录中脏数据
	 */

	private void checkDirtyEntry(DynamicObjectCollection entryEntities, int updateRow) {
		if (entryEntities.isEmpty()) {
			return;
		}
		// The rows are cloned before clearing because the kept rows are added back in their
		// original order.
		DynamicObjectCollection clone = (DynamicObjectCollection) entryEntities.clone();
		entryEntities.clear();
		for (DynamicObject row : clone) {
			Boolean tipCheck = false;
			for (int i = 0; i < 10; i++) {
				DynamicObject bf = row.getDynamicObject("basefactor" + i);
				DynamicObject af = row.getDynamicObject("asstfactor" + i);
				if (bf != null || af != null) {
					tipCheck = true;
				}
			}
			if (tipCheck) {
				// accfield is read from the clone, so the source row index refers to positions
				// before rows were dropped.
				row.set("accfield", clone.get(updateRow).get("accfield"));
				entryEntities.add(row);
				updateRow++;
			}
		}
	}
}
