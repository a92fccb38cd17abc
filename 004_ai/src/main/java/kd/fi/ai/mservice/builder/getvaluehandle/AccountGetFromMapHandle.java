/*
 * Turns the template's mapping factors into an account id. The constructor compiles one handle per
 * factor: field factors read a source field directly, and the others are evaluated through
 * expression handles. At run time GetVchFldValue loads the mapping that applies to the book's
 * accounting org. It reads each factor through its handle, converts the value to a master id and
 * scans the mapping rows with isMatch, which may fall back to isChild for tree base data.
 * asstFactorHandles is filled once by Compile and read by getVars and GetVchFldValue.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.ai.AccountMapType;
import kd.fi.ai.AccountMapTypeEntry;
import kd.fi.ai.AccountMapTypeFieldMapEntry;
import kd.fi.ai.VchTplAcctFactorMap;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * <p>
 * 科目映射取值
 * </p>
 * Reads the template's mapping factors from the source row and returns the account of the first
 * row of the account mapping (ai_accountmaptype) whose factor values agree; 0 when none does. A
 * factor value also agrees with a mapping value that is one of its parents in a tree base data.
 */
public class AccountGetFromMapHandle extends AbstractGetValueHandle<Object> {

    /**
     * Account settings of the template; a mapping id of 0 means there is no mapping, and
     * GetVchFldValue then returns 0.
     */
    private VchTplAccts vchTempAccts;

    /**
     * Key: factor entity id; value: the handle reading the factor from the source row.
     */
    private Map<String, AbstractGetValueHandle<?>> asstFactorHandles = new HashMap<>();

    /**
     * The expression handles are also stored in asstFactorHandles; this list exposes them again
     * for callers that need them by themselves.
     */
    private List<AccGetFromMappingExpHandel> accGetFromMappingExpHandel = new ArrayList<>();

    /**
     * 是否记录自动检查信息
     */
    private boolean aiAutoCheck = false;

    /**
     * Trace text written by the last GetVchFldValue call. It is an empty string when aiAutoCheck
     * is off or the mapping id is 0, so read it right after the call.
     */
    private String info;

    public AccountGetFromMapHandle(ISingleTaskContext taskContext, VchTplAccts vchTempAccts) {
        super(taskContext);
        this.vchTempAccts = vchTempAccts;
        // Compiles at once, so the factor handles exist before the first GetVchFldValue or getVars
        // call.
        preCompile();
    }

    public VchTplAccts getVchTempAccts() {
        return vchTempAccts;
    }

    public Map<String, AbstractGetValueHandle<?>> getAsstFactorHandles() {
        return asstFactorHandles;
    }

    public List<AccGetFromMappingExpHandel> getAccGetFromMappingExpHandel() {
        return accGetFromMappingExpHandel;
    }

    public void setAiAutoCheck(boolean aiAutoCheck) {
        this.aiAutoCheck = aiAutoCheck;
    }

    public String getInfo() {
        return info;
    }

    @Override
    public void Compile() {
        // The description is the localized prefix followed by the factor ids joined by '+'. For
        // factors bd_customer and bd_material it ends in "bd_customer+bd_material". The substring
        // below cuts the trailing '+'.
        StringBuilder desc = new StringBuilder(ResManager.loadKDString("科目映射取值：", "AccountGetFromMapHandle_0", "fi-ai-mservice", new Object[0]));
        for (VchTplAcctFactorMap factorMap : vchTempAccts.getFactorMaps()) {
            // If two factor maps share a factor id, the later handle replaces the earlier one in
            // the map.
            if (factorMap.isField()) {
                asstFactorHandles.put(factorMap.getFactor(), new AsstFactorHandle<Long>(taskContext, factorMap.getSourceFieldKey(), null));
            } else {
                AccGetFromMappingExpHandel expHandle = new AccGetFromMappingExpHandel(taskContext, factorMap);
                accGetFromMappingExpHandel.add(expHandle);
                asstFactorHandles.put(factorMap.getFactor(), expHandle);
            }
            desc.append(factorMap.getFactor()).append('+');
        }
        this.description = desc.substring(0, desc.length() - 1);
    }

    @Override
    public List<IVariableMode> getVars() {
        // Returns the variables of every factor handle in map order; duplicates are not removed.
        List<IVariableMode> vars = new ArrayList<>();
        for (AbstractGetValueHandle<?> factorHandle : asstFactorHandles.values()) {
            vars.addAll(factorHandle.getVars());
        }
        return vars;
    }

    @Override
    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        StringBuilder infoJilu = new StringBuilder();
        // With no mapping nothing is loaded; info is cleared and the account is 0.
        if (vchTempAccts.getMappingid() == 0L) {
            info = "";
            return 0L;
        }
        long orgId = taskContext.getBookInfo().getAcctOrgId();
        // The template stores the mapping's master id; this resolves the id of the mapping used by
        // the book's accounting org before loading it through the build context.
        Long mapId = BaseDataLoader.getBaseDataByMasterId("ai_accountmaptype", vchTempAccts.getMappingid(), orgId);
        AccountMapType acctMap = BaseDataLoader.loadAccountmaptype(taskContext.getBuildVchContext(), mapId);

        // 要素实体 -> 映射字段，映射字段 -> 取masterid的实体
        Map<String, String> fieldKeyMap = new HashMap<>();
        Map<String, String> entityFieldMap = new HashMap<>();
        Map<String, Long> assistIdMap = new HashMap<>();
        // Only mapping fields whose entity has a factor handle are kept. With data type "0" the
        // entity id is a base data entity. Otherwise the values are assistant data details, and
        // the entity id is parsed as a long group id, which throws NumberFormatException if it is
        // not numeric.
        for (AccountMapTypeFieldMapEntry fieldMap : acctMap.getFieldMapEntrys()) {
            String entityid = fieldMap.getEntityid();
            if (!asstFactorHandles.containsKey(entityid)) {
                continue;
            }
            fieldKeyMap.put(entityid, fieldMap.getFieldkey());
            if ("0".equals(fieldMap.getDataType())) {
                entityFieldMap.put(fieldMap.getFieldkey(), entityid);
            } else {
                entityFieldMap.put(fieldMap.getFieldkey(), "bos_assistantdata_detail");
                assistIdMap.put(fieldMap.getFieldkey(), Long.parseLong(entityid));
            }
        }

        // 单据上各要素的masterid，取不到的记为0
        Map<String, Object> fieldKeyValue = new HashMap<>();
        // Factors without a mapping field are skipped. A value whose master id cannot be found is
        // stored as 0L, so it can only agree with a mapping value through isChild.
        for (Map.Entry<String, AbstractGetValueHandle<?>> factorEntry : asstFactorHandles.entrySet()) {
            String fieldKey = fieldKeyMap.get(factorEntry.getKey());
            if (fieldKey == null) {
                continue;
            }
            Object factorValue = factorEntry.getValue().GetVchFldValue(fldProperties, sourceRow, extRow);
            Object masterid = BaseDataLoader.loadAcctItemMasterID(taskContext.getBuildVchContext(), factorValue,
                    entityFieldMap.get(fieldKey), orgId, assistIdMap.get(fieldKey));
            fieldKeyValue.put(fieldKey, masterid == null ? 0L : masterid);
        }
        if (aiAutoCheck) {
            infoJilu.append("\t | \t\t").append("mappingid：").append(vchTempAccts.getMappingid())
                    .append(" ; permission mappingid：").append(acctMap.getId()).append('\n');
            infoJilu.append("\t | \t\t").append("fieldKeyMap：").append(fieldKeyMap)
                    .append(" ; fieldKeyValue：").append(fieldKeyValue).append('\n');
        }

        // 映射行已按层级由深到浅排序，取第一条匹配的行
        long accountId = 0L;
        // The scan stops at the first agreeing row; if none agrees the result stays 0.
        for (AccountMapTypeEntry entry : acctMap.getEntrys()) {
            if (isMatch(entry, fieldKeyValue, entityFieldMap)) {
                accountId = entry.getAccountid();
                break;
            }
        }
        if (aiAutoCheck) {
            infoJilu.append("\t | \t\t").append("the result is: ").append(accountId).append('\n');
        }
        info = infoJilu.toString();
        return accountId;
    }

    /**
     * A mapping row agrees when every factor it sets equals the bill's value or is a parent of it;
     * a row that sets none of the bill's factors does not agree.
     */
    private boolean isMatch(AccountMapTypeEntry entry, Map<String, Object> fieldKeyValue, Map<String, String> entityFieldMap) {
        // Example: the bill values are customer 10 and material 0. The row {customer 10} agrees;
        // the row {customer 10, material 5} does not. A row {customer 7} agrees only if 10 is
        // among the subordinates of 7.
        boolean match = false;
        for (Map.Entry<String, Object> field : fieldKeyValue.entrySet()) {
            Object mapValue = entry.getMapData().get(field.getKey());
            // A null or 0L mapping value means the row does not restrict this factor.
            if (mapValue == null || Long.valueOf(0L).equals(mapValue)) {
                continue;
            }
            Object billValue = field.getValue();
            if (!mapValue.equals(billValue) && !isChild(entityFieldMap.get(field.getKey()), mapValue, billValue)) {
                return false;
            }
            match = true;
        }
        return match;
    }

    /**
     * Only entities with a parent property are checked for a hierarchy. Otherwise just the
     * exact-equality test in isMatch applies. The child test asks whether the bill's master id is
     * among the subordinates loaded for the mapping value.
     */
    private boolean isChild(String entityKey, Object parentMasterid, Object masterid) {
        if (entityKey == null || !isTreeEntity(entityKey)) {
            return false;
        }
        return BaseDataLoader.loadBaseDataSubs(taskContext.getBuildVchContext(), entityKey, parentMasterid).contains(masterid);
    }

    private boolean isTreeEntity(String entityKey) {
        // Caches the answer in the task context per entity key, so the metadata of each entity is
        // read at most once per context.
        return taskContext.getTreeEntityMap().computeIfAbsent(entityKey,
                key -> EntityMetadataCache.getDataEntityType(key).getProperties().containsKey("parent"));
    }

    private void preCompile() {
        Compile();
    }
}
