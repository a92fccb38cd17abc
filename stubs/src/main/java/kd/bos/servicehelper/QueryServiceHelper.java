// Stand-in for the platform class kd.bos.servicehelper.QueryServiceHelper: queries over an entity's tables giving flat rows named by the select list.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.EntityQuery;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(null, entityName, selectFields, filters, null);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return query(null, entityName, selectFields, filters, orderBys);
	}

	public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
		try (DataSet ds = queryDataSet(algoKey, entityName, selectFields, filters, orderBys)) {
			return ORM.create().toPlainDynamicObjectCollection(ds);
		}
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return ORM.create().queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
	}

	/** The first row, or null. */
	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entityName, Object pk) {
		return exists(entityName, new QFilter("id", "=", pk).toArray());
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return !queryPrimaryKeys(entityName, filters, null, 1).isEmpty();
	}

	/** The ids of the entities that pass the filters, in order, at most top of them (-1: all). */
	public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
		return new EntityQuery(entityName).primaryKeys(filters, orderBys, top);
	}
}
