// Stand-in for the platform class kd.bos.servicehelper.operation.SaveServiceHelper: saves entities (insert or update) with their entries and texts in one transaction.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

public class SaveServiceHelper {

	/** Returns the saved entities; new ones now have their ids. */
	public static DynamicObject[] save(DynamicObject[] dataEntities) {
		Map<IDataEntityType, List<Object>> byType = new LinkedHashMap<>();
		for (DynamicObject obj : dataEntities)
			byType.computeIfAbsent(obj.getDataEntityType(), t -> new ArrayList<>()).add(obj);
		return DeleteServiceHelper.inTx(() -> {
			byType.forEach((type, objs) -> BusinessDataWriter.save(type, objs.toArray()));
			return dataEntities;
		});
	}

	public static Object[] save(IDataEntityType type, Object[] dataEntities) {
		return DeleteServiceHelper.inTx(() -> {
			BusinessDataWriter.save(type, dataEntities);
			return dataEntities;
		});
	}
}
