// Stand-in for the platform class kd.bos.servicehelper.util.DynamicObjectSerializeUtil: data entities to JSON text and back (with every language of a text).
package kd.bos.servicehelper.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;

public class DynamicObjectSerializeUtil {

	public static String serialize(Object[] dataEntities, DynamicObjectType type) {
		return serializer(type).serializeToString(Arrays.asList(dataEntities), null);
	}

	public static Object[] deserialize(String json, DynamicObjectType type) {
		Object result = serializer(type).deserializeFromString(json, null);
		return result instanceof List ? ((List<?>) result).toArray() : new Object[] { result };
	}

	private static DcJsonSerializer serializer(DynamicObjectType type) {
		DcJsonSerializer serializer = new DcJsonSerializer(new DynamicObjectSerializationBinder(type));
		serializer.setIsLocaleValueFull(true);
		return serializer;
	}
}
