// Stand-in for the platform class kd.bos.service.operation.EntityOperateService: carries out one operation from metadata: plug-ins, validators, the work in a transaction.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EntityOperateService {

	private String entityId;
	private Map<String, Object> operation;
	private final OperationResult operationResult = new OperationResult();
	private OperateOption option;

	public OperationResult getOperationResult() {
		return operationResult;
	}

	public OperateOption getOption() {
		return option;
	}

	/**
	 * Runs the operation (a map from OperationMetadata) over the rows: plug-ins' prepare and add-validators,
	 * the validators, then for the rows without an error before, begin, the work, end (one transaction), after;
	 * on an exception the transaction is rolled back, the plug-ins' rollback runs and each row gets the error.
	 */
	public OperationResult invoke(String entityId, Map<String, Object> operation, DynamicObject[] dataEntities, OperateOption option) {
		this.entityId = entityId;
		this.operation = operation;
		this.option = option;
		List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
		for (Object className : (List<?>) operation.get("plugins")) {
			AbstractOperationServicePlugIn plugIn = TypesContainer.createInstance((String) className);
			plugIn.setOption(option);
			plugIns.add(plugIn);
		}
		DynamicObject[] valid = dataEntities;
		try {
			PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
			plugIns.forEach(p -> p.onPreparePropertys(prepareArgs));
			AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
			plugIns.forEach(p -> p.onAddValidators(validatorArgs));
			ExtendedDataEntity[] rows = new ExtendedDataEntity[dataEntities.length];
			for (int i = 0; i < rows.length; i++)
				rows[i] = new ExtendedDataEntity(dataEntities[i], i);
			ValidateContext context = new ValidateContext(entityId, option, operationResult.getValidateResult());
			for (AbstractValidator validator : validatorArgs.getValidators()) {
				validator.initialize(context, rows);
				validator.validate();
			}
			HashSet<Integer> failed = operationResult.getValidateResult().getErrorDataIndexs();
			List<DynamicObject> passed = new ArrayList<>();
			for (int i = 0; i < dataEntities.length; i++)
				if (!failed.contains(i))
					passed.add(dataEntities[i]);
			valid = passed.toArray(new DynamicObject[0]);
			if (valid.length == 0) {
				plugIns.forEach(p -> p.rollbackOperation(new RollbackOperationArgs()));
			} else {
				DynamicObject[] work = valid;
				plugIns.forEach(p -> p.beforeExecuteOperationTransaction(new BeforeOperationArgs(work)));
				try (TXHandle tx = TX.required("operate." + operation.get("key"))) {
					try {
						plugIns.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(work)));
						executeOperate(work);
						plugIns.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(work)));
					} catch (RuntimeException | Error e) {
						tx.markRollback();
						throw e;
					}
				}
				for (DynamicObject row : work) // unless the work itself gave the row's result
					if (!operationResult.getSuccessPkIds().contains(row.getPkValue())
							&& operationResult.getAllErrorInfo().stream().noneMatch(error -> row.getPkValue().equals(error.getPkValue())))
						operationResult.getSuccessPkIds().add(row.getPkValue());
				plugIns.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(work)));
				kd.bos.ext.fi.ai.operation.DapBizRule.afterOperation(entityId, (String) operation.get("key"), work);
			}
		} catch (RuntimeException e) {
			plugIns.forEach(p -> p.rollbackOperation(new RollbackOperationArgs()));
			String message = e.getMessage() != null ? e.getMessage() : e.toString();
			for (DynamicObject row : valid)
				operationResult.addErrorInfo(new OperateErrorInfo(row.getPkValue(), message, ErrorLevel.Error));
		}
		plugIns.forEach(p -> p.onReturnOperation(new ReturnOperationArgs(operationResult)));
		return operationResult;
	}

	/**
	 * The work of the operation's type: save (stamping the modify time and the current user as modifier,
	 * and as creator of new data, where the entity has these fields), delete, a status change (set the
	 * field, save), else nothing.
	 */
	@SuppressWarnings("unchecked")
	protected void executeOperate(DynamicObject[] dataEntities) {
		String type = (String) operation.get("type");
		Map<String, String> parameter = (Map<String, String>) operation.get("parameter");
		if ("save".equals(type)) {
			Long user = Long.valueOf(RequestContext.get().getUserId());
			for (DynamicObject row : dataEntities) {
				DataEntityPropertyCollection fields = row.getDataEntityType().getProperties();
				if (fields.containsKey("modifytime"))
					row.set("modifytime", new Date());
				if (fields.containsKey("creator") && !row.getDataEntityState().getFromDatabase())
					row.set("creator", user);
				if (fields.containsKey("modifier"))
					row.set("modifier", user);
			}
			SaveServiceHelper.save(dataEntities);
		} else if ("delete".equals(type)) {
			Object[] pks = new Object[dataEntities.length];
			for (int i = 0; i < pks.length; i++)
				pks[i] = dataEntities[i].getPkValue();
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityId), pks);
		} else if (parameter != null) {
			for (DynamicObject row : dataEntities)
				row.set(parameter.get("statusProp"), parameter.get("value"));
			SaveServiceHelper.save(dataEntities);
		}
	}
}
