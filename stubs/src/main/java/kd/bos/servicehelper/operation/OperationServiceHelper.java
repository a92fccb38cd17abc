// Stand-in for the platform class kd.bos.servicehelper.operation.OperationServiceHelper: runs an entity's operation, named in its metadata, over rows or primary keys; the queue messages it sends go out when it is over.
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.OperationMetadata;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MessageQueues;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
		DynamicObject[] rows = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entityNumber));
		return executeOperate(operationKey, entityNumber, rows, option);
	}

	/** Runs the operation of that key (or else of that type) on the entity; its element may name its own EntityOperateService class. */
	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
		Map<String, Object> operation = OperationMetadata.getOperation(entityNumber, operationKey);
		if (operation == null)
			throw new KDBizException("no operation " + operationKey + " on " + entityNumber);
		String serviceClass = (String) operation.get("class");
		EntityOperateService service = serviceClass == null ? new EntityOperateService() : TypesContainer.createInstance(serviceClass);
		boolean holding = MessageQueues.hold(); // what the operation sends to a queue reaches its consumer once the operation is over
		try {
			return service.invoke(entityNumber, operation, dataEntities, option == null ? OperateOption.create() : option);
		} finally {
			if (holding)
				MessageQueues.release();
		}
	}
}
