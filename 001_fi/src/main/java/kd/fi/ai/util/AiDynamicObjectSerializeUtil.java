/*
 * Converts a DynamicObject to and from a JSON string with DcJsonSerializer. Both directions build
 * the binder and serializer with the same settings (non-database properties included, full locale
 * values), so a string from serialize reads back through deserialize when the same
 * DynamicObjectType is given.
 */
package kd.fi.ai.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;

public class AiDynamicObjectSerializeUtil {
    public static String serialize(DynamicObject obj, DynamicObjectType dynamicObjectType){
        DynamicObjectSerializationBinder binder =  new DynamicObjectSerializationBinder(dynamicObjectType);
        binder.setOnlyDbProperty(false);
        DcJsonSerializer serializer = new DcJsonSerializer(binder);
        serializer.setIsLocaleValueFull(true);
        return serializer.serializeToString(obj, null);
    }

    public static DynamicObject deserialize(String json,DynamicObjectType dynamicObjectType){
        DynamicObjectSerializationBinder binder =  new DynamicObjectSerializationBinder(dynamicObjectType);
        binder.setOnlyDbProperty(false);
        DcJsonSerializer serializer = new DcJsonSerializer(binder);
        serializer.setIsLocaleValueFull(true);
        return (DynamicObject) serializer.deserializeFromString(json,null);
    }
}
