// Stand-in for the platform class kd.bos.dataentity.serialization.SerializationUtils: JSON (through fastjson) and Base64 of Java serialization.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class SerializationUtils {

	/** A bean's properties: getters backed by a field (derived getters such as descriptions are not data); no text for no bean. */
	public static String toJsonString(Object value) {
		if (value == null)
			return null;
		return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.IgnoreNonFieldGetter);
	}

	@SuppressWarnings("unchecked")
	public static <T> T fromJsonString(String json, Class<?> type) {
		if (json != null && json.trim().startsWith("\"") && type != String.class)
			try { // a JSON text read as a type made from one text (a LocaleString)
				return (T) type.getConstructor(String.class).newInstance(JSON.parseObject(json, String.class));
			} catch (ReflectiveOperationException e) {
				// no such constructor: read as fastjson does
			}
		return (T) JSON.parseObject(json, type);
	}

	public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
		return JSON.parseArray(json, type);
	}

	public static String serializeToBase64(Object value) {
		try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
			out.flush();
			return Base64.getEncoder().encodeToString(bytes.toByteArray());
		} catch (IOException e) {
			throw new IllegalStateException("cannot serialize " + value.getClass().getName() + ": " + e.getMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T deSerializeFromBase64(String base64) {
		if (base64 == null)
			return null;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64))) {
			@Override
			protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				try {
					return Class.forName(desc.getName(), false, loader);
				} catch (ClassNotFoundException e) {
					return super.resolveClass(desc);
				}
			}
		}) {
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("cannot deserialize: " + e.getMessage(), e);
		}
	}
}
