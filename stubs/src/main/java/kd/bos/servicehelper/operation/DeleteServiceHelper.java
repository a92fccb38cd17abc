// Stand-in for the platform class kd.bos.servicehelper.operation.DeleteServiceHelper: deletes entities with their entries and texts in one transaction; gives the number deleted.
package kd.bos.servicehelper.operation;

import java.util.function.Supplier;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

	public static int delete(String entityName, QFilter[] filters) {
		return inTx(() -> BusinessDataWriter.delete(entityName, filters));
	}

	public static int delete(IDataEntityType type, Object[] pks) {
		return inTx(() -> BusinessDataWriter.delete(type, pks));
	}

	public static int delete(MainEntityType type, DynamicObject[] dataEntities) {
		Object[] pks = new Object[dataEntities.length];
		for (int i = 0; i < pks.length; i++)
			pks[i] = dataEntities[i].getPkValue();
		return delete(type, pks);
	}

	static <T> T inTx(Supplier<T> work) {
		try (TXHandle tx = TX.required()) {
			try {
				return work.get();
			} catch (RuntimeException e) {
				tx.markRollback();
				throw e;
			}
		}
	}
}
