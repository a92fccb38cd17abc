/*
 * Static helpers used while building vouchers. They gather the variables that need field queries
 * into a map keyed by variable name, decide which of two entity types a field set belongs to,
 * create configured plugins by class name, and compare amounts with null treated as zero.
 */
package kd.fi.ai.mservice.builder.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.plugin.Plugin;
import kd.fi.ai.builder.plugin.IBuildVchPlugin;
import kd.fi.ai.mservice.builder.getvaluemode.CustFieldMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.mservice.builder.plugin.IVchPlugin;

/**
 * 生成凭证任务的助手类
 */
public class BuildHelper {

    //region AddVarsToFldList
    public static void AddVarsToFldList(Map<String, IVariableMode> selectedFields, Map<String, IVariableMode> vars) {
        // Only the map values are used; each one goes through AddVarToFldList.
        for (Map.Entry<String, IVariableMode> varItem : vars.entrySet()) {
            AddVarToFldList(selectedFields, varItem.getValue());
        }
    }

    public static void AddVarsToFldList(Map<String, IVariableMode> selectedFields, List<IVariableMode> vars) {
        for (IVariableMode var : vars) {
            AddVarToFldList(selectedFields, var);
        }
    }

    public static void AddVarToFldList(Map<String, IVariableMode> selectedFields, IVariableMode var) {
        // The first variable registered under a name wins; later ones with the same name are
        // ignored.
        if (selectedFields.containsKey(var.getVar())) {
            return;
        }
        // Only source-bill and custom-table field modes are queued; any other mode is dropped.
        if (var instanceof SourceBillFieldMode) {    //读取来源单据字段,合并查询入队列
            selectedFields.put(var.getVar(), var);
        } else if (var instanceof CustFieldMode) {    //读取用户自定义表字段,合并查询入队列
            selectedFields.put(var.getVar(), var);
        }
    }

    /**
     * Either side null returns the other, and the same name returns entity1. Otherwise the more
     * detailed type wins: a subentry over an entry, and an entry over a main entity. Example: main
     * entity with entry e returns e; entry e with a subentry returns the subentry; two different
     * entries return entity1.
     */
    public static EntityType ComparerEntity(EntityType entity1, EntityType entity2) {
        if (entity1 == null) {
            return entity2;
        } else if (entity2 == null) {
            return entity1;
        }

        if (entity1.getName().equalsIgnoreCase(entity2.getName())) {
            return entity1;
        } else if (entity1 instanceof SubEntryType) {    //单据体字段是具体的分录实体，先取实体
            return entity1;
        } else if (entity1 instanceof EntryType && entity2 instanceof SubEntryType) {
            return entity2;
        } else if (entity1 instanceof EntryType) {
            return entity1;
        } else if (entity1 instanceof MainEntityType) {
            return entity2;
        } else {
            return entity1;
        }
    }

    /**
     * A null on either side gives false, and a cached main entity matches any row entity. A cached
     * subentry needs the same name. Any other cached entity never matches a main entity, matches a
     * subentry whose parent has its name, and otherwise needs an equal name.
     */
    public static boolean comparerEntityForBizasst(EntityType bizasstRowData, EntityType cachedRowData) {
        if (bizasstRowData == null || cachedRowData == null) {
            return false;
        } else if (cachedRowData instanceof MainEntityType) {
            return true;
        } else if (cachedRowData instanceof SubEntryType) {
            if (cachedRowData instanceof SubEntryType) {
                return bizasstRowData.getName().equalsIgnoreCase(cachedRowData.getName());
            }
            return false;
        } else {
            if (bizasstRowData instanceof MainEntityType) {
                return false;
            } else if (bizasstRowData instanceof SubEntryType) {
                //comparer body entity parent
                return ((SubEntryType) bizasstRowData).getParent().getName().equalsIgnoreCase(cachedRowData.getName());
            }
            return bizasstRowData.getName().equalsIgnoreCase(cachedRowData.getName());
        }
    }


    public static void AddRange(HashSet<Object> targetSet, Iterable<Object> sourceSet) {
        for (Object item : sourceSet) {
            // Items already in the set are skipped, so the target keeps one copy of each.
            if (!targetSet.contains(item)) {
                targetSet.add(item);
            }
        }
    }

    public static void AddRange(HashSet<String> targetSet, String sourceItem) {
        if (!targetSet.contains(sourceItem)) {
            targetSet.add(sourceItem);
        }
    }
    //endregion AddVarsToFldList

    public static List<IBuildVchPlugin> CreatePlugins(List<kd.bos.entity.plugin.Plugin> pluginDefines) {
        // Disabled definitions are skipped and the rest are created in list order by class name. A
        // class that does not implement IBuildVchPlugin fails with ClassCastException in
        // CreatePlugin.
        List<IBuildVchPlugin> plugins = new ArrayList<IBuildVchPlugin>();
        for (kd.bos.entity.plugin.Plugin pluginDefine : pluginDefines) {
            if (pluginDefine.isEnabled()) {
                IBuildVchPlugin plugin = CreatePlugin(pluginDefine);
                plugins.add(plugin);
            }
        }
        return plugins;
    }

    public static List<IVchPlugin> createVchPlugins(List<kd.bos.entity.plugin.Plugin> pluginDefines) {
        List<IVchPlugin> plugins = new ArrayList<IVchPlugin>();
        for (kd.bos.entity.plugin.Plugin pluginDefine : pluginDefines) {
            if (pluginDefine.isEnabled()) {
                // Same filtering as CreatePlugins, but the instance is cast to IVchPlugin.
                IVchPlugin plugin = (IVchPlugin) TypesContainer.createInstance(pluginDefine.getClassName());
                plugins.add(plugin);
            }
        }
        return plugins;
    }

    public static IBuildVchPlugin CreatePlugin(kd.bos.entity.plugin.Plugin pluginDefine) {
        //通过配置方式指定的插件类，加载对应插件
        return (IBuildVchPlugin) TypesContainer.createInstance(pluginDefine.getClassName());
    }

    public static boolean isEquals(BigDecimal a, BigDecimal b) {
        // Null counts as zero, and compareTo ignores scale, so null vs 0.00 and 1.0 vs 1.00 are
        // equal.
        if (a == null) {
            a = BigDecimal.ZERO;
        }
        if (b == null) {
            b = BigDecimal.ZERO;
        }
        int compare = a.compareTo(b);
        if (compare == 0) {
            return true;
        }
        return false;
    }

}
