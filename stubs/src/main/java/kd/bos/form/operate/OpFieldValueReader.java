// Stand-in for the platform class kd.bos.form.operate.OpFieldValueReader: reads fields of the bills a form's operation ran on (their bill numbers).
package kd.bos.form.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OpFieldValueReader {
	private final String entityId;

	private OpFieldValueReader(String entityId) {
		this.entityId = entityId;
	}

	public static OpFieldValueReader get(IFormView view) {
		return new OpFieldValueReader(view.getEntityId());
	}

	/** The bill number of the bill with the key; null when there is none (or the form keeps no table). */
	public String getBillNo(Object pk) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
		String field = type instanceof BillEntityType && ((BillEntityType) type).getBillNo() != null
				? ((BillEntityType) type).getBillNo() : type != null && type.getProperties().containsKey("number") ? "number" : "billno";
		if (type == null || type.getAlias() == null || !type.getProperties().containsKey(field) || pk == null)
			return null;
		DynamicObject row = QueryServiceHelper.queryOne(entityId, field, new QFilter[] { new QFilter("id", "=", pk) });
		return row == null ? null : row.getString(field);
	}
}
