/*
 * Evaluates an account template's expression as a formula, compiling it in the constructor into a
 * FormulaMode that both evaluation and getVars pass through to. Private helpers also test whether
 * a field's value lies under a given factor node of a tree-shaped base data entity. Whether an
 * entity is a tree is looked up first in a map held by the task context, then in a distributed
 * cache, and last in the entity metadata.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.cache.CacheHelper;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.DistributeCache;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;

public class AccountExpGetHandler extends FormulaGetHandle<Object> {
    private VchTplAccts vchTempAccts;
    /**
     * Distributed cache of the accSys module, holding entries keyed "<entityKey>_entityType" whose
     * value is the text "true" or "false".
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.accSys);

    public AccountExpGetHandler(ISingleTaskContext taskContext, VchTplAccts vchTempAccts) {
        super(taskContext, vchTempAccts.getExp(), 0L);
        this.vchTempAccts = vchTempAccts;
        preCompile();
    }

    public VchTplAccts getVchTempAccts() {
        return vchTempAccts;
    }

    /**
     * 取表达式的值
     */
    public void Compile() {
        valueMode = new FormulaMode<>(taskContext, this.formula);
    }

    public List<IVariableMode> getVars() {
        return valueMode.getVars();
    }

    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject factorData) {
        return super.GetVchFldValue(fldProperties, sourceRow, factorData);

    }


    /**
     * Walks fieldKeyMap from entity key to field key. For each tree entity whose field key equals
     * fieldKey, it loads the sub nodes under factorPK, and if the field's current value is among
     * them it overwrites that value with factorPK and returns true. Example: value 105 under
     * factor 100 becomes 100. The method returns false when nothing matches.
     */
    private boolean getParentInfo(Map<String, String> fieldKeyMap, String fieldKey, Map<String, Object> fieldKeyValue, Object factorPK) {
        for (Map.Entry<String, String> field : fieldKeyMap.entrySet()) {
            if (Objects.equals(fieldKey, field.getValue())) {
                boolean contain = containParent(field.getKey());
                if (contain) {
                    List<Object> allNodes = BaseDataLoader.loadBaseDataSubs(taskContext.getBuildVchContext(), field.getKey(), factorPK);
                    if (!allNodes.isEmpty() && allNodes.contains(fieldKeyValue.get(fieldKey))) {
                        fieldKeyValue.replace(fieldKey, factorPK);
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Stores each answer in the task context's tree entity map, so each entity key is looked up at
     * most once per task context; that map must accept put.
     */
    private boolean containParent(String entityKey) {
        Boolean isTree;
        Map<String, Boolean> treeEntityMap = taskContext.getTreeEntityMap();
        if (treeEntityMap.containsKey(entityKey)) {
            return treeEntityMap.get(entityKey);
        } else {
            isTree = isTreeEntity(entityKey);
            treeEntityMap.put(entityKey, isTree);
            return isTree;
        }


    }

    /**
     * A cached value is parsed with Boolean.valueOf. On a cache miss the entity counts as a tree
     * only when it has a "parent" field with a non-empty alias, and that result is written back to
     * the cache as text.
     */
    private Boolean isTreeEntity(String entityKey) {
        Boolean contain = false;
        //加缓存
        String dataCache = cache.get(entityKey + "_entityType");
        if (dataCache != null) {
            contain = Boolean.valueOf(dataCache);
        } else {
            MainEntityType type = MetadataServiceHelper.getDataEntityType(entityKey);
            if (type.getAllFields().containsKey("parent")) {
                contain = (StringUtils.isNotEmpty(type.getProperty("parent").getAlias()));
            }
            cache.put(entityKey + "_entityType", contain + "");
        }
        return contain;
    }


    private void preCompile() {
        Compile();

    }

}
