package kd.fi.ai.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Writes the extension field values a voucher template gives onto a voucher or its entry. Values
 * come as the build produced them: dates as milliseconds, base data as an id or a number. A number
 * is looked up among the base data the organisation may use. Fields the object lacks are skipped.
 */
public class SetExpandFieldValueUtil {

	public static void setExpandFieldValue(DynamicObject target, Map<String, Object> values, long orgId) {
		// A null map writes nothing.
		if (values == null)
			return;
		for (Map.Entry<String, Object> item : values.entrySet()) {
			// Keys are property names of the target; unknown keys are skipped, not rejected.
			DynamicProperty prop = target.getDataEntityType().getProperty(item.getKey());
			if (prop == null)
				continue;
			target.set(item.getKey(), convert(prop, item.getValue(), orgId));
		}
	}

	private static Object convert(DynamicProperty prop, Object value, long orgId) {
		// Null and already loaded objects are written as given.
		if (value == null || value instanceof DynamicObject)
			return value;
		// Any other value for a base data field, whatever its type, goes through the id-or-number
		// lookup.
		if (prop instanceof BasedataProp)
			return findBasedata(((BasedataProp) prop).getBaseEntityId(), value, orgId);
		// Only numbers count as epoch milliseconds; other values for a date field are written
		// unchanged.
		if (prop instanceof DateTimeProp && value instanceof Number)
			return new Date(((Number) value).longValue());
		// Empty text clears the field; other non-numeric text throws NumberFormatException.
		if (prop instanceof DecimalProp && !(value instanceof BigDecimal))
			return value.toString().isEmpty() ? null : new BigDecimal(value.toString());
		return value;
	}

	private static DynamicObject findBasedata(String entity, Object value, long orgId) {
		String text = value.toString();
		// Empty text clears the field.
		if (text.isEmpty())
			return null;
		// Numeric text is tried as an id first and, when no record has that id, as a number, e.g.
		// "1001".
		if (DapUtil.isNumeric(text)) {
			DynamicObject byId = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(text), entity);
			if (byId != null)
				return byId;
		}
		QFilter filter = new QFilter("number", "=", text);
		// A null filter leaves the number as the only condition.
		QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
		return BusinessDataServiceHelper.loadSingleFromCache(entity,
				orgFilter == null ? filter.toArray() : new QFilter[] { filter, orgFilter });
	}
}
