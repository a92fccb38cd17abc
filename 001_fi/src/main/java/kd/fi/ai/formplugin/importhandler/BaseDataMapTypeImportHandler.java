/*
 * Turns the rows of the basedataimport entry into entryentity rows, factor value and name fields,
 * and a rebuilt fieldmapentry collection on a data model. setSourceDataToModel first collects, per
 * field key, a source entity or assistant-data group number plus a row-aligned list of value
 * numbers. It then resolves groups, assistant-data records and base-data records to ids through
 * organisation-filtered lookups; getAssistData and getBaseData throw KDBizException when they find
 * fewer records than requested numbers. Resolved ids are shared through the local
 * numberIdMapByType, keyed by entity number for groups and base data and by group id for
 * assistant-data records.
 */
package kd.fi.ai.formplugin.importhandler;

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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataMapTypeImportHandler{
    /**
     * 辅助资料分类实体类型
     */
    private static final String ENTITY_ASSISTDATAGROUP = "bos_assistantdatagroup";

    /**
     * Entity holding the individual assistant-data records; getAssistData narrows it by its group
     * field.
     */
    private static final String ENTITY_ASSISTDATAGROUPDETAIL = "bos_assistantdata_detail";

    private static final String SELECT_FIELDS = "id,number,name";

    /**
     * 将源数据模板取值填充到模型：
     * 按所选组织查询辅助资料和基础资料，不存在时报错；
     * 再设置分录字段值、因子值、因子名称以及字段映射
     */

    public void setSourceDataToModel(IDataModel model, IFormView view) {

        DynamicObjectCollection basedataimports = (DynamicObjectCollection) model.getValue("basedataimport");
        //源数据模板取值为空时不处理
        if (CollectionUtils.isEmpty(basedataimports)) {
            return;
        }
        // Only the first non-empty destdatanumber0 becomes the destination entity number, while
        // destList takes every row's destdatavalue0, nulls included, so its size equals the number
        // of import rows.
        String destNumber = null;
        List<String> destList = new ArrayList<String>();
        Long orgId = (Long) model.getValue("org_id");
        //索引0-9：辅助资料字段为 assistsouce+index，基础资料字段为 srcdatamapping+index
        Map<String, String> fieldEntryNameMap = new HashMap<String, String>();
        Map<String, List<String>> fieldEntryValueMap = new HashMap<String, List<String>>();

        //辅助资料分类编码和基础资料实体编码
        Map<String, String> fieldAssisNumberMap = new HashMap<>();
        Map<String, String> fieldBaseDataNumberMap = new HashMap<>();
        //子节点辅助资料编码号以及基础资料编码号
        Map<String, Set<String>> subAssisNumberMap = new HashMap<>();
        Map<String, List<String>> subBaseDataNumberMap = new HashMap<>();
        //按类型存放编码与Id的映射
        Map<String, Map<String, String>> numberIdMapByType = new HashMap<>();
        //按类型存放编码与名称的映射
        Map<String, Map<String, String>> numberNameMapByType = new HashMap<>();
        String sourceNumber = null;
        String sourceValue = null;
        DynamicObjectCollection entryEntities = (DynamicObjectCollection) model.getValue("entryentity");
        for (DynamicObject entryEntity : basedataimports) {
            if (StringUtils.isEmpty(destNumber)) {
                destNumber = entryEntity.getString("destdatanumber0");
            }
            destList.add(entryEntity.getString("destdatavalue0"));
            // One entryentity row is added per import row; later, value list index i is written to
            // entryEntities.get(i), so the lists line up with rows by position.
            entryEntities.addNew();
            //取源数据模板取值
            for (int i = 0; i < 10; i++) {
                sourceNumber = entryEntity.getString("sourcenumber" + i);
                sourceValue = entryEntity.getString("sourcevalue" + i);
                // Blank columns are skipped; values are padded with nulls so each keeps its row
                // position, though a value list can still end before the last row.
                if (StringUtils.isEmpty(sourceNumber)) {
                    continue;
                }
                //sourcenumber以[2]开头表示辅助资料分类，去掉前缀后为分类编码
                if (sourceNumber.startsWith("[2]")) {
                    // If rows disagree on the prefix, one column index can feed both an
                    // assistsouce key and a srcdatamapping key; for each key the number from the
                    // last row that set it wins.
                    fieldEntryNameMap.put("assistsouce" + i, sourceNumber.substring(3));
                    // destList.size() - 1 is the current row index, because destList grew by one
                    // for this row just above.
                    addRowValue(fieldEntryValueMap.computeIfAbsent("assistsouce" + i, key -> new ArrayList<>(10)), destList.size() - 1, sourceValue);
                } else {
                    //否则sourcenumber为基础资料实体编码
                    fieldEntryNameMap.put("srcdatamapping" + i, sourceNumber);
                    addRowValue(fieldEntryValueMap.computeIfAbsent("srcdatamapping" + i, key -> new ArrayList<>(10)), destList.size() - 1, sourceValue);
                }
            }
        }
        // The destination column is stored like a base-data column, so the split helpers route it
        // to the base-data path and getBaseData also validates the destination values.
        fieldEntryNameMap.put("destdatamapping", destNumber);
        fieldEntryValueMap.put("destdatamapping", destList);
        if (CollectionUtils.isEmpty(destList)) {
            return;
        }
        //拆分辅助资料分类和基础资料
        fillAssisBaseDataMap(fieldEntryNameMap, fieldAssisNumberMap, fieldBaseDataNumberMap);
        //填充辅助资料分类的id和name
        if (!fieldAssisNumberMap.isEmpty()) {
            List<QFilter> filterList = new ArrayList<>(10);
            QFilter orgFilter = getFactorBaseDataFilter(ENTITY_ASSISTDATAGROUP, orgId);
            if (orgFilter != null) {
                filterList.add(orgFilter);
            }
            filterList.add(new QFilter("number", "in", fieldAssisNumberMap.values()));
            // Group numbers not found under the org filter are absent from the map and are
            // reported below as not existing.
            Map<Object, DynamicObject> assistantMap = BusinessDataServiceHelper.loadFromCache(ENTITY_ASSISTDATAGROUP, "id,number,name", filterList.toArray(new QFilter[0]));
            // Group ids are kept under ENTITY_ASSISTDATAGROUP, while record ids found below are
            // kept under the group id and base-data ids under the entity number.
            for (Entry<Object, DynamicObject> ety : assistantMap.entrySet()) {
                //辅助资料分类ID
                Map<String, String> numberIdMap = numberIdMapByType.computeIfAbsent(ENTITY_ASSISTDATAGROUP, k -> new HashMap<>());
                numberIdMap.put(ety.getValue().getString("number"), ety.getValue().getString("id"));
                //辅助资料分类名称
                Map<String, String> numberNameMap = numberNameMapByType.computeIfAbsent(ENTITY_ASSISTDATAGROUP, k -> new HashMap<>());
                numberNameMap.put(ety.getValue().getString("number"), ety.getValue().getString("name"));
            }
            // Example: groups G1 and G2 requested but only G1 returned, so the error lists G2;
            // distinct() keeps a group used by two columns from being listed twice.
            List<String> missingGroups = fieldAssisNumberMap.values().stream().distinct()
                    .filter(n -> !numberIdMapByType.getOrDefault(ENTITY_ASSISTDATAGROUP, new HashMap<>()).containsKey(n))
                    .collect(Collectors.toList());
            if (!missingGroups.isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("辅助资料分类编码为%s的数据不存在，请检查",
                        "BaseDataMapTypeImportHandler_4", "fi-ai-formplugin", new Object[0]), String.join(",", missingGroups)));
            }
        }
        //填充子辅助数据以及基础数据
        fillSubAssisBaseDataMap(fieldEntryNameMap, fieldEntryValueMap, subAssisNumberMap, subBaseDataNumberMap);
        if (!subAssisNumberMap.isEmpty()) {
            for (Entry<String, Set<String>> subAssisNumber : subAssisNumberMap.entrySet()) {
                // The group query above has already confirmed every group number exists, so this
                // lookup finds an id.
                String id = numberIdMapByType.get(ENTITY_ASSISTDATAGROUP).get(fieldAssisNumberMap.get(subAssisNumber.getKey()));
                // getAssistData throws when it finds fewer records than distinct numbers, so after
                // this loop the assistant values of each column have been looked up within their
                // own group.
                Map<Object, DynamicObject> subAssistantMap = getAssistData(id, orgId, subAssisNumber.getValue());
                for (Entry<Object, DynamicObject> ety : subAssistantMap.entrySet()) {
                    //辅助资料ID
                    Map<String, String> numberIdMap = numberIdMapByType.computeIfAbsent(id, k -> new HashMap<>());
                    numberIdMap.put(ety.getValue().getString("number"), ety.getValue().getString("id"));
                    //辅助资料名称
                    Map<String, String> numberNameMap = numberNameMapByType.computeIfAbsent(id, k -> new HashMap<>());
                    numberNameMap.put(ety.getValue().getString("number"), ety.getValue().getString("name"));
                }
            }
        }
        if (!subBaseDataNumberMap.isEmpty()) {
            //子基础数据所在实体对象
            String entityName = "";
            for (Entry<String, List<String>> ety : subBaseDataNumberMap.entrySet()) {
                // entityName is the entity number for srcdatamapping keys and destNumber for the
                // destdatamapping key.
                entityName = fieldEntryNameMap.get(ety.getKey());
                Map<Object, DynamicObject> subBaseDataMap = getBaseData(entityName, orgId, ety.getValue());
                for (Entry<Object, DynamicObject> subBaseEty : subBaseDataMap.entrySet()) {
                    //子基础资料ID
                    Map<String, String> numberIdMap = numberIdMapByType.computeIfAbsent(entityName, k -> new HashMap<>());
                    numberIdMap.put(subBaseEty.getValue().getString("number"), subBaseEty.getValue().getString("id"));
                    //基础资料实体显示名称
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
        //填充factorvalue字段信息
        for (Entry<String, String> ety : fieldEntryNameMap.entrySet()) {
            curValue = ety.getValue();
            //填充辅助数据
            if (ety.getKey().startsWith("assistsouce") && factorvalue_asstdata.indexOf(numberIdMapByType.get(ENTITY_ASSISTDATAGROUP).get(curValue)) == -1) {
                factorvalue_asstdata.append(numberIdMapByType.get(ENTITY_ASSISTDATAGROUP).get(curValue)).append(",");
                factoryValue.append(numberIdMapByType.get(ENTITY_ASSISTDATAGROUP).get(curValue)).append(",");

            } else if (ety.getKey().startsWith("srcdatamapping") && factorvalue_basedata.indexOf(curValue) == -1) {
                //填充基础数据
                factorvalue_basedata.append(curValue).append(",");
                factoryValue.append(curValue).append(",");
            }

        }
        //同时设置到因子基础资料id字段中
        model.setValue("factorvalue_asst", convertToString(factorvalue_asstdata));
        model.setValue("factorvalue_base", convertToString(factorvalue_basedata));
        model.setValue("factorvalue", convertToString(factoryValue));
        //设置fieldmapping字段中
        DynamicObjectCollection fieldMapEntries = (DynamicObjectCollection) model.getValue("fieldmapentry");
        DynamicObjectType fieldMapType = fieldMapEntries.getDynamicObjectType();
        // Field mappings are rebuilt on every call, so any earlier mapping rows are discarded.
        fieldMapEntries.clear();
        int dataType = 0;
        //字段映射的实体id：基础资料为实体编码，辅助资料为分类id
        String entryId = "";
        String entryValueKey = "";
        for (Entry<String, List<String>> ety : fieldEntryValueMap.entrySet()) {
            entryValueKey = ety.getKey();
            dataType = 0;
            // For assistant columns entityid is the group id and the name is the group's name, or
            // the group entity's display name when that is empty; for base-data columns entityid
            // is the entity number and the name is its display name.
            if (ety.getKey().startsWith("assistsouce")) {
                dataType = 1;
                entryId = numberIdMapByType.get(ENTITY_ASSISTDATAGROUP).get(fieldEntryNameMap.get(ety.getKey()));
                curName = numberNameMapByType.get(ENTITY_ASSISTDATAGROUP).get(fieldEntryNameMap.get(ety.getKey()));
                if (StringUtils.isEmpty(curName)) {
                    DynamicObject dyAssist = BusinessDataServiceHelper.newDynamicObject(ENTITY_ASSISTDATAGROUP);
                    curName = dyAssist.getDataEntityType().getDisplayName().getLocaleValue();
                }
            } else if (ety.getKey().startsWith("srcdatamapping")) {
                dataType = 0;
                entryId = fieldEntryNameMap.get(ety.getKey());
                curName = "";
                if (StringUtils.isEmpty(curName)) {
                    DynamicObject dySubBase = BusinessDataServiceHelper.newDynamicObject(entryId);
                    curName = dySubBase.getDataEntityType().getDisplayName().getLocaleValue();
                }
            }
            //1.填充分录各行对应字段的值
            for (int i = 0; i < ety.getValue().size(); i++) {
                DynamicObject dyData;
                Map<String, String> dataMap;
                // dataType 0 builds an object of the key's entity and reads ids by entity number;
                // dataType 1 builds a group-entity object and reads ids stored under the group id.
                if (dataType == 0) {
                    dyData = BusinessDataServiceHelper.newDynamicObject(fieldEntryNameMap.get(ety.getKey()));
                    dataMap = numberIdMapByType.get(fieldEntryNameMap.get(ety.getKey()));
                } else {
                    dyData = BusinessDataServiceHelper.newDynamicObject(ENTITY_ASSISTDATAGROUP);
                    String asstGroupId = numberIdMapByType.get(ENTITY_ASSISTDATAGROUP).get(fieldEntryNameMap.get(ety.getKey()));
                    dataMap = numberIdMapByType.get(asstGroupId);
                }
                String subNumber = ety.getValue().get(i);
                if (Objects.nonNull(dataMap)) {
                    dyData.set("id", dataMap.get(subNumber));
                    dyData.set("number", subNumber);
                    entryEntities.get(i).set(entryValueKey, dyData);
                }
            }
            //2.填充字段映射
            if (!factorNameList.contains(curName)) {
                factorNameList.add(curName);
                factoryName.append(curName).append(",");
                //设置字段映射
                DynamicObject dyFieldMap = new DynamicObject(fieldMapType);
                dyFieldMap.set("datatype", dataType);
                dyFieldMap.set("fieldkey", ety.getKey());
                dyFieldMap.set("entityid", entryId);
                dyFieldMap.set("fieldname", curName);
                fieldMapEntries.add(dyFieldMap);
            }
        }
        //填充factorname字段信息
        model.setValue("factorname", convertToString(factoryName));
    }


    /**
     * 查询辅助资料以及存在性校验
     */
    public Map<Object, DynamicObject> getAssistData(String id, Long orgId, Set<String> numbers) {
        List<QFilter> filterList = new ArrayList<>(10);
        QFilter orgFilter = getFactorBaseDataFilter(ENTITY_ASSISTDATAGROUPDETAIL, orgId);
        if (orgFilter != null) {
            filterList.add(orgFilter);
        }
        // Long.valueOf needs id as a numeric string; here it is the group id found in
        // setSourceDataToModel.
        QFilter groupFilter = new QFilter("group", "=", Long.valueOf(id));
        filterList.add(groupFilter);
        filterList.add(new QFilter("number", "in", numbers));
        Map<Object, DynamicObject> subAssistantMap = BusinessDataServiceHelper.loadFromCache(ENTITY_ASSISTDATAGROUPDETAIL, "id,number,name", filterList.toArray(new QFilter[0]));
        // With nothing found, every requested number is listed in the error.
        if (subAssistantMap == null || subAssistantMap.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("源数据取值编码为%s的辅助资料不存在，请检查",
                    "BaseDataMapTypeImportHandler_0", "fi-ai-formplugin", new Object[0]), String.join(",", numbers)));
        }
        // Example: numbers {A, B, C} with only A and C returned gives 3 > 2, and the error lists
        // B; numbers is a set, so the sizes compare distinct numbers.
        if (numbers.size() > subAssistantMap.size()) {
            List<String> subAssistDataList = new ArrayList<>(subAssistantMap.size());
            for (Entry<Object, DynamicObject> subAssistEty : subAssistantMap.entrySet()) {
                subAssistDataList.add(subAssistEty.getValue().getString("number"));
            }
            Map<String, String> tempMap = subAssistDataList.parallelStream().collect(Collectors.toMap(Function.identity(), Function.identity(), (oldData, newData) -> newData));
            List<String> distinctList = numbers.parallelStream().filter(str -> !tempMap.containsKey(str)).collect(Collectors.toList());
            throw new KDBizException(String.format(ResManager.loadKDString("源数据取值编码为%s的辅助资料不存在，请检查",
                    "BaseDataMapTypeImportHandler_1", "fi-ai-formplugin", new Object[0]), String.join(",", distinctList)));
        }
        return subAssistantMap;
    }

    /**
     * 查询基础资料以及存在性校验
     */
    public Map<Object, DynamicObject> getBaseData(String entityName, Long orgId, List<String> numbers) {
        List<QFilter> filterList = new ArrayList<>(10);
        QFilter orgFilter = getFactorBaseDataFilter(entityName, orgId);
        if (orgFilter != null) {
            filterList.add(orgFilter);
        }
        QFilter numberFilter = new QFilter("number", "in", numbers);
        filterList.add(numberFilter);
        //实体有启用字段时只取已启用的数据
        final MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        // Entities with an enable field count only enabled records as found, so a disabled number
        // is reported like a missing one.
        if (entityType.getAllFields().get("enable") != null) {
            filterList.add(new QFilter("enable", "=", "1"));
        }
        Map<Object, DynamicObject> subBaseDataMap = BusinessDataServiceHelper.loadFromCache(entityName, "id,number,name", filterList.toArray(new QFilter[0]));
        // Duplicates are removed before counting, e.g. [A, A, B] with only A found compares 2 > 1
        // and the error lists B alone.
        List<String> newList = new ArrayList<>(new HashSet<>(numbers));
        if (subBaseDataMap == null || subBaseDataMap.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码为%s的基础资料不存在或被禁用，请检查",
                    "BaseDataMapTypeImportHandler_2", "fi-ai-formplugin", new Object[0]), String.join(",", newList)));
        }
        if (newList.size() > subBaseDataMap.size()) {
            List<String> subBaseDataList = new ArrayList<>(subBaseDataMap.size());
            for (Entry<Object, DynamicObject> subBaseEty : subBaseDataMap.entrySet()) {
                subBaseDataList.add(subBaseEty.getValue().getString("number"));
            }
            Map<String, String> tempMap = subBaseDataList.parallelStream().collect(Collectors.toMap(Function.identity(), Function.identity(), (oldData, newData) -> newData));
            List<String> distinctList = newList.parallelStream().filter(str -> !tempMap.containsKey(str)).collect(Collectors.toList());
            throw new KDBizException(String.format(ResManager.loadKDString("编码为%s的基础资料不存在或被禁用，请检查",
                    "BaseDataMapTypeImportHandler_3", "fi-ai-formplugin", new Object[0]), String.join(",", distinctList)));
        }
        return subBaseDataMap;
    }

    /**
     * Pads with nulls up to rowIndex and then appends, so the value lands at index rowIndex; e.g.
     * rowIndex 2 on an empty list gives [null, null, value].
     */
    private void addRowValue(List<String> values, int rowIndex, String value) {
        while (values.size() < rowIndex) {
            values.add(null);
        }
        values.add(value);
    }

    /**
     * Removes the trailing separator in place, changing the caller's buffer, and returns the text;
     * null or empty gives an empty string.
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
     * 填充子辅助数据以及子基础数据
     */
    private void fillSubAssisBaseDataMap(Map<String, String> fieldEntryNameMap, Map<String, List<String>> fieldEntryValueMap, Map<String, Set<String>> subAssisNumberMap, Map<String, List<String>> subBaseDataNumberMap) {
        // Blank numbers are dropped first, and a key left with none gets no entry and is never
        // queried; assistant numbers merge into a set per key, while base-data lists keep
        // duplicates that getBaseData removes before counting.
        for (Entry<String, List<String>> ety : fieldEntryValueMap.entrySet()) {
            List<String> numberVals = ety.getValue().stream().filter(p -> StringUtils.isNotBlank(p)).collect(Collectors.toList());
            if (numberVals == null || numberVals.isEmpty()) {
                continue;
            }
            if (ety.getKey().startsWith("assistsouce")) {

                //辅助资料编码按字段去重汇总，基础资料编码直接保存
                Set<String> subAssisNumberSet = subAssisNumberMap.computeIfAbsent(ety.getKey(), k -> new HashSet<>());
                subAssisNumberSet.addAll(numberVals);
            } else {
                subBaseDataNumberMap.put(ety.getKey(), numberVals);
            }
        }
    }

    /**
     * 按字段key拆分出辅助资料分类编码和基础资料实体编码
     */
    private void fillAssisBaseDataMap(Map<String, String> fieldEntryNameMap, Map<String, String> fieldAssisNumberMap, Map<String, String> fieldBaseDataNumberMap) {
        // Keys are split by prefix alone, so anything not starting with assistsouce, including
        // destdatamapping, lands in the base-data map.
        for (Entry<String, String> ety : fieldEntryNameMap.entrySet()) {
            if (ety.getKey().startsWith("assistsouce")) {
                fieldAssisNumberMap.put(ety.getKey(), ety.getValue());
            } else {
                fieldBaseDataNumberMap.put(ety.getKey(), ety.getValue());
            }
        }
    }

    /**
     * 获取实体按组织的基础资料过滤条件
     */
    private QFilter getFactorBaseDataFilter(String entityKey, Long orgId) {
        // A null result means no organisation restriction, and every caller checks for null before
        // adding it.
        return BaseDataServiceHelper.getBaseDataFilter(entityKey, orgId);
    }
}
