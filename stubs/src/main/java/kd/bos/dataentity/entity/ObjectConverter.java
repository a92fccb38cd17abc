// Stand-in for the platform class kd.bos.dataentity.entity.ObjectConverter: converts a value to a property's type (null to the type's empty value).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;

public class ObjectConverter {

	/**
	 * The value as the given type. Null gives null when null is allowed, else the type's empty
	 * value (0, false, "", zero); a value of another type is converted where that makes sense.
	 */
	public static Object convert(Object value, Class<?> type, boolean enableNull) {
		if (type == null || type == Object.class)
			return value;
		if (value == null || (value instanceof String && ((String) value).isEmpty() && type != String.class))
			return enableNull ? null : emptyValue(type);
		if (type.isInstance(value))
			return value;
		if (type == Long.class || type == long.class)
			return toNumber(value).longValue();
		if (type == Integer.class || type == int.class)
			return toNumber(value).intValue();
		if (type == BigDecimal.class)
			return value instanceof BigDecimal ? value : new BigDecimal(value instanceof Number ? value.toString() : value.toString().trim());
		if (type == Boolean.class || type == boolean.class)
			return toBoolean(value);
		if (type == String.class)
			return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue()
					: value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString();
		if (type == Double.class || type == double.class)
			return toNumber(value).doubleValue();
		if (type == Short.class || type == short.class)
			return toNumber(value).shortValue();
		if (Date.class.isAssignableFrom(type) && value instanceof Number)
			return new Date(((Number) value).longValue());
		if (Date.class.isAssignableFrom(type) && value instanceof java.time.LocalDateTime)
			return java.sql.Timestamp.valueOf((java.time.LocalDateTime) value);
		if (Date.class.isAssignableFrom(type) && value instanceof String) // yyyy-MM-dd[ HH:mm:ss]
			return java.sql.Timestamp.valueOf(((String) value).length() == 10 ? value + " 00:00:00" : ((String) value).trim());
		if (Date.class.isAssignableFrom(type) && value instanceof java.time.LocalDate)
			return java.sql.Date.valueOf((java.time.LocalDate) value);
		if (type.isEnum() && value instanceof String) // an enum by its name, as JSON writes it
			return com.alibaba.fastjson.util.TypeUtils.castToEnum(value, type, null);
		return value;
	}

	static Object emptyValue(Class<?> type) {
		if (type == Long.class || type == long.class)
			return 0L;
		if (type == Integer.class || type == int.class)
			return 0;
		if (type == BigDecimal.class)
			return BigDecimal.ZERO;
		if (type == Boolean.class || type == boolean.class)
			return Boolean.FALSE;
		if (type == String.class)
			return "";
		if (type == Double.class || type == double.class)
			return 0d;
		if (type == Short.class || type == short.class)
			return (short) 0;
		return null;
	}

	static Number toNumber(Object value) {
		if (value instanceof Number)
			return (Number) value;
		if (value instanceof Boolean)
			return (Boolean) value ? 1 : 0;
		if (value instanceof DynamicObject)
			return toNumber(((DynamicObject) value).getPkValue());
		String s = value.toString().trim();
		return s.isEmpty() ? 0 : new BigDecimal(s);
	}

	static Boolean toBoolean(Object value) {
		if (value instanceof Number)
			return ((Number) value).intValue() != 0;
		String s = value.toString().trim();
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}
}
