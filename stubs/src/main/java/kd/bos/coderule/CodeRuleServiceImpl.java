// Stand-in for the platform class kd.bos.coderule.CodeRuleServiceImpl: numbers from the enabled rule of bos_coderule, serials counted in bos_coderule_serial, handed-back numbers reused from bos_coderule_recycle.
package kd.bos.coderule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceImpl implements ICodeRuleService {

	private static final String CONSTANT = "1";
	private static final String DATE = "2";
	private static final String SERIAL = "4";
	private static final String TEXT = "8";
	private static final Object LOCK = new Object();

	@Override
	public CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
		DynamicObject[] rules = BusinessDataServiceHelper.load("bos_coderule",
				"id,entryentity.attributetype,entryentity.value,entryentity.valueattribute,entryentity.format,entryentity.length",
				new QFilter[] { new QFilter("bizobject", "=", entityNumber), new QFilter("enable", "=", "1") });
		if (rules.length == 0)
			return null;
		CodeRuleInfo rule = new CodeRuleInfo();
		rule.setId(rules[0].getLong("id"));
		for (DynamicObject row : rules[0].getDynamicObjectCollection("entryentity")) {
			CodeRuleEntryInfo part = new CodeRuleEntryInfo();
			part.setAttributeType(row.getString("attributetype"));
			part.setValue(row.getString("value"));
			part.setValueAtribute(row.getString("valueattribute"));
			part.setFormat(row.getString("format"));
			part.setLength(row.getInt("length"));
			rule.getRuleEntry().add(part);
		}
		return rule;
	}

	@Override
	public String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count) {
		synchronized (LOCK) {
			try (TXHandle tx = TX.requiresNew()) { // numbers handed out are taken at once, whatever the caller's transaction does
				return nextNumbers(entityNumber, dataEntity, orgId, count);
			}
		}
	}

	private String[] nextNumbers(String entityNumber, DynamicObject dataEntity, String orgId, int count) {
		CodeRuleInfo rule = getCodeRule(entityNumber, dataEntity, orgId);
		if (rule == null)
			return new String[0];
		String prefix = parts(rule, dataEntity, null);
		List<String> numbers = new ArrayList<>(count);
		DynamicObject[] recycled = BusinessDataServiceHelper.load("bos_coderule_recycle", "id,number",
				new QFilter[] { new QFilter("rule", "=", rule.getId()), new QFilter("prefix", "=", prefix) }, "number");
		List<Object> reused = new ArrayList<>();
		for (int i = 0; i < recycled.length && numbers.size() < count; i++) {
			numbers.add(recycled[i].getString("number"));
			reused.add(recycled[i].getPkValue());
		}
		if (!reused.isEmpty())
			DeleteServiceHelper.delete("bos_coderule_recycle", new QFilter[] { new QFilter("id", "in", reused) });
		if (numbers.size() < count) {
			DynamicObject[] found = BusinessDataServiceHelper.load("bos_coderule_serial", "id,rule,prefix,maxserial",
					new QFilter[] { new QFilter("rule", "=", rule.getId()), new QFilter("prefix", "=", prefix) });
			DynamicObject serial = found.length > 0 ? found[0] : BusinessDataServiceHelper.newDynamicObject("bos_coderule_serial");
			serial.set("rule", rule.getId());
			serial.set("prefix", prefix);
			int next = serial.getInt("maxserial");
			while (numbers.size() < count)
				numbers.add(parts(rule, dataEntity, ++next));
			serial.set("maxserial", next);
			SaveServiceHelper.save(new DynamicObject[] { serial });
		}
		return numbers.toArray(new String[0]);
	}

	@Override
	public boolean recycleNumber(String entityNumber, DynamicObject dataEntity, String orgId, String number) {
		CodeRuleInfo rule = getCodeRule(entityNumber, dataEntity, orgId);
		if (rule == null || number == null || number.isEmpty())
			return false;
		DynamicObject recycled = BusinessDataServiceHelper.newDynamicObject("bos_coderule_recycle");
		recycled.set("rule", rule.getId());
		recycled.set("prefix", parts(rule, dataEntity, null));
		recycled.set("number", number);
		synchronized (LOCK) {
			SaveServiceHelper.save(new DynamicObject[] { recycled });
		}
		return true;
	}

	/** The number with this serial, or without a serial the text of the other parts (the counter's key). */
	private static String parts(CodeRuleInfo rule, DynamicObject dataEntity, Integer serial) {
		StringBuilder sb = new StringBuilder();
		for (CodeRuleEntryInfo part : rule.getRuleEntry()) {
			String type = part.getAttributeType();
			if (CONSTANT.equals(type)) {
				sb.append(part.getValue() == null ? "" : part.getValue());
			} else if (DATE.equals(type)) {
				Object date = value(dataEntity, part.getValueAtribute());
				String format = part.getFormat() == null || part.getFormat().isEmpty() ? "yyyyMMdd" : part.getFormat();
				sb.append(new SimpleDateFormat(format).format(date instanceof Date ? (Date) date : new Date()));
			} else if (TEXT.equals(type)) {
				Object value = value(dataEntity, part.getValueAtribute());
				sb.append(value == null ? "" : value);
			} else if (SERIAL.equals(type) && serial != null) {
				String digits = String.valueOf(serial);
				for (int i = digits.length(); i < part.getLength(); i++)
					sb.append('0');
				sb.append(digits);
			}
		}
		return sb.toString();
	}

	/** A field value; a base data value gives its number. */
	private static Object value(DynamicObject dataEntity, String field) {
		if (field == null || field.isEmpty() || !dataEntity.getDataEntityType().getProperties().containsKey(field))
			return null;
		Object value = dataEntity.get(field);
		if (value instanceof DynamicObject)
			return ((DynamicObject) value).getString("number");
		return value;
	}
}
