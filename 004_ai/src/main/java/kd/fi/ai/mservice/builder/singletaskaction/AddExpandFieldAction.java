/*
 * Loads every extension-field definition, turns each into a formula-valued template field and
 * splits them into head and entry lists by their sort. Head formulas come from the template's own
 * extension JSON, and entry formulas from each voucher entry's JSON. The results are written back
 * onto the template object held by the task context, where later steps read them.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fi.ai.builder.plugin.field.VchTplField;
import kd.bos.ext.fi.ai.builder.plugin.fieldenum.ValDependFieldType;
import kd.bos.ext.fi.ai.builder.plugin.fieldenum.VchTplFieldSort;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * 添加扩展字段
 */
public class AddExpandFieldAction extends AbstractSingleTaskAction{
    public AddExpandFieldAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();

        // Loads all ai_vchtpl_extfield rows from the cache with no filter; only the map values are
        // used.
        Map<Object, DynamicObject> extFields = BusinessDataServiceHelper.loadFromCache("ai_vchtpl_extfield",null);
        List<VchTplField> headFieldList = new ArrayList<>();
        List<VchTplField> entryFieldList = new ArrayList<>();
        for(Map.Entry<Object, DynamicObject> entry:extFields.entrySet()){
            DynamicObject field = entry.getValue();
            VchTplField tplField = new VchTplField();
            // Every extension field is treated as formula-dependent; the formula text is filled in
            // below.
            tplField.setValDependFieldType(ValDependFieldType.Formula);
            tplField.setFieldName(field.getString("vchfieldname"));
            String fieldKey = field.getString("tplfieldkey");
            tplField.setTplFieldKey(fieldKey);
            tplField.setTplFieldName(field.getString("tplfieldname"));
            // valueOf throws IllegalArgumentException when the stored sort text matches no enum
            // constant, which aborts the action.
            VchTplFieldSort sort = VchTplFieldSort.valueOf(field.getString("tplfieldsort"));
            tplField.setVchTplFieldSort(sort);

            // Any sort other than Head goes to the entry list.
            if(VchTplFieldSort.Head.equals(sort)){
                headFieldList.add(tplField);
            }else{
                entryFieldList.add(tplField);
            }
        }


        VCHTemplate tpl = taskContext.getTemplate();

        String extFieldJson = tpl.getExtVchTplFieldJson();
        Map<String,String> headValue = new HashMap<String, String>();
        // A null or empty JSON leaves headValue empty, so every head field gets null as its value
        // dependency.
        if(extFieldJson!=null&&!extFieldJson.isEmpty()){
            // The JSON maps a template field key to formula text; for example {"f1":"x"} gives the
            // head field keyed f1 the formula "x".
            headValue = (Map<String,String>) SerializationUtils.fromJsonString(extFieldJson, Map.class);
        }
        for(VchTplField vchTplField:headFieldList){
            vchTplField.setValDepends(headValue.get(vchTplField.getTplFieldKey()));
        }
        tpl.setExtVchTplField(headFieldList);

        for(VchTplBizGroup bizGroup:tpl.getBizGroups()){
            // Null business groups are skipped.
            if(bizGroup==null){
                continue;
            }
            for(VchTplEntry entry:bizGroup.getVchEntrys()){
                String extEntryJson = entry.getExtVchTplEntryFieldJson();
                // Entries without extension JSON are left as they were, because
                // setExtVchTplEntryField is not called for them.
                if(extEntryJson==null||extEntryJson.isEmpty()){
                    continue;
                }
                Map<String,String> entryValue = new HashMap<String, String>();
                entryValue = (Map<String, String>) SerializationUtils.fromJsonString(extEntryJson, Map.class);
                List<VchTplField> entryExtFieldList = new ArrayList<>(entryFieldList.size());
                for(VchTplField vchTplField:entryFieldList){
                    // Each entry gets its own clones so that their value dependencies stay
                    // separate. Without cloning, the shared definitions would end up holding the
                    // last entry's values.
                    vchTplField = vchTplField.clone();
                    vchTplField.setValDepends(entryValue.get(vchTplField.getTplFieldKey()));
                    entryExtFieldList.add(vchTplField);
                }
                entry.setExtVchTplEntryField(entryExtFieldList);
            }
        }
        StringBuilder headFieldBuilder = new StringBuilder();
        StringBuilder entryFieldBuilder = new StringBuilder();
        for(VchTplField vchTplField:headFieldList){
            headFieldBuilder.append(vchTplField.getFieldName()).append(";");
        }
        for(VchTplField vchTplField:entryFieldList){
            entryFieldBuilder.append(vchTplField.getFieldName()).append(";");
        }

    }


}
