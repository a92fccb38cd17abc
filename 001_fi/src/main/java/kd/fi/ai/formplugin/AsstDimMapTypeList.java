/*
 * Adds each auxiliary dimension mapping type's mapping entry rows to the list export. For each
 * exported record, afterQueryOfExport reads the record's field mapping entries into DSField
 * objects. It passes them, with the record's asstacttype, to reBuildModelAndGrid, which points the
 * basedata properties of the entryentity row type at the entities those mappings name. It then
 * copies the record's full entryentity collection into the export row. getAsstactTypeEntityNumber
 * supplies the entity number for the asstfield column.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AsstDimMapTypeList extends AbstractListPlugin {

    @Override
    public void afterQueryOfExport(final AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);
        final DynamicObject[] queryVals = e.getQueryValues();
        // The entity type is fetched once and reused for every exported row, so each row's
        // retyping overwrites the base entity settings the previous row left on the same property
        // objects.
        final MainEntityType vchTemplateType = EntityMetadataCache.getDataEntityType("ai_asstdimmaptype");
        for (final DynamicObject queryVal : queryVals) {
            // Only the four mapping columns are loaded here; the whole record is loaded separately
            // once the properties have been retyped.
            final DynamicObject originalObject = BusinessDataServiceHelper.loadSingle(queryVal.get("id"), "ai_asstdimmaptype", "fieldmapentry.datatype,fieldmapentry.entityid,fieldmapentry.fieldkey,fieldmapentry.fieldname");
            final DynamicObjectCollection mapdatas = originalObject.getDynamicObjectCollection("fieldmapentry");
            final List<DSField> list = new ArrayList<>();
            for (final DynamicObject map : mapdatas) {
                final DSField dsField = new DSField();
                dsField.setDataType(map.getString("datatype"));
                dsField.setEntityId(map.getString("entityid"));
                dsField.setFieldKey(map.getString("fieldkey"));
                dsField.setFieldName(new LocaleString(map.getString("fieldname")));
                list.add(dsField);
            }
            // Retyping runs before the full record is loaded below.
            this.reBuildModelAndGrid(list, vchTemplateType, queryVal.getDynamicObject("asstacttype"));
            final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(queryVal.get("id"), "ai_asstdimmaptype");
            // Replaces the export row's entryentity value with the complete collection from the
            // stored record.
            queryVal.set("entryentity", dynamicObject.getDynamicObjectCollection("entryentity"));
        }
    }
    
    /**
     * Only mappings with data type "0" are treated as basedata; each names its entry property by
     * field key, and that property must be a BasedataProp or the cast fails. For example, a
     * mapping with field key f1 and entity id X points property f1 at X, while entity
     * bos_adminorg_structure points it at bos_org instead.
     */
    private void reBuildModelAndGrid(final List<DSField> list, final MainEntityType mainEntityType, DynamicObject asstacttype) {
        final EntryProp entry = (EntryProp)mainEntityType.getProperty("entryentity");
        for (final DSField field : list) {
            if ("0".equals(field.getDataType())) {
                final BasedataProp prop = (BasedataProp)entry.getDynamicCollectionItemPropertyType().getProperty(field.getFieldKey());
                if ("bos_adminorg_structure".equalsIgnoreCase(field.getEntityId())) {
                    prop.setBaseEntityId("bos_org");
                    prop.setComplexType(EntityMetadataCache.getDataEntityType("bos_org"));
                }
                else {
                    prop.setBaseEntityId(field.getEntityId());
                    prop.setComplexType(EntityMetadataCache.getDataEntityType(field.getEntityId()));
                }
            }
        }
        // With no asstacttype, asstfield keeps whatever base entity it already had.
        if (asstacttype != null) {
            final String valuetype = asstacttype.getString("valuetype");
            if("1".equals(valuetype)) {	//基础资料类型
        		String entityNumber = getAsstactTypeEntityNumber(asstacttype);
        		// A null entity number leaves asstfield unchanged.
        		if (entityNumber != null) {
        			final BasedataProp prop = (BasedataProp)entry.getDynamicCollectionItemPropertyType().getProperty("asstfield");
        			prop.setBaseEntityId(entityNumber);
        			prop.setComplexType(EntityMetadataCache.getDataEntityType(entityNumber));
        		}
        	}
        }
    }
    
    /**
     * Accepts valuesource either as a loaded DynamicObject, whose number is returned, or as a
     * plain string, returned when non-empty; null, an empty string or any other type gives null.
     */
    private String getAsstactTypeEntityNumber(DynamicObject asstacttype) {
    	String entityNumber = null;
    	Object valueSource =  asstacttype.get("valuesource");
    	if (valueSource instanceof DynamicObject) {
    		DynamicObject typeSource = asstacttype.getDynamicObject("valuesource");
    		if(typeSource != null) {
    			entityNumber = typeSource.getString("number");
    		} 
    	} else if (valueSource instanceof String) {
    		if (StringUtils.isNotEmpty((String) valueSource)){
    			entityNumber =(String)valueSource;
    		}
    	}
    	return entityNumber;
    	    	
    }
}
