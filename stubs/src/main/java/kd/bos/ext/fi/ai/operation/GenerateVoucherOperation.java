// Stand-in for the platform's generate-voucher operation of a source bill (an operation of type generatevoucher or previewvoucher, named by class= in the bill's metadata): the app's BuildVoucherService builds the bills' vouchers (accounting events through its event entry, class by class), with the operation's option variables as its parameters, and the build reports since the start give the result (which also ends the build's progress, when it has a key). Run by the user in the bills' form, it lets the user choose the templates first when the app offers a choice.
package kd.bos.ext.fi.ai.operation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class GenerateVoucherOperation extends EntityOperateService {

	/** The app's form in which the user chooses the templates of a build (SelectTemplFormPlugin). */
	private static final String SELECT_TEMPLATE = "ai_selecttemplate";

	/**
	 * Run by the user in the form of the bills (not on time, no templates given), with manual choice on in their DAP
	 * config and more than one template offered (SelectTemplteService), the operation first opens the choice of
	 * templates and does nothing yet: it runs with the chosen ones when that form returns them.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public OperationResult invoke(String entityId, Map<String, Object> operation, DynamicObject[] dataEntities, OperateOption option) {
		FormView view = SessionManager.getCurrent().getCurrentView();
		if (view == null || !entityId.equals(view.getEntityId()) || option.getVariables().containsKey("tempId")
				|| "true".equals(option.getVariables().get("onTime")))
			return super.invoke(entityId, operation, dataEntities, option);
		List<Object> billIds = new ArrayList<>(dataEntities.length);
		for (DynamicObject dataObject : dataEntities)
			billIds.add(dataObject.getLong("id"));
		Map<Object, List<Object>> offered = (Map<Object, List<Object>>) DispatchServiceHelper.invokeBizService("fi", "ai",
				"SelectTemplteService", "getSelectSource", entityId, billIds);
		if (offered.get("useTemp") == null || offered.get("useTemp").size() < 2)
			return super.invoke(entityId, operation, dataEntities, option);
		FormShowParameter choice = new FormShowParameter();
		choice.setFormId(SELECT_TEMPLATE);
		choice.setCustomParam("tempId", SerializationUtils.toJsonString(offered));
		choice.setCustomParam("entityname", entityId);
		choice.setCustomParam("operationKey", operation.get("key"));
		choice.setCustomParam("pageId", view.getPageId());
		TemplatesChosen chosen = new TemplatesChosen();
		chosen.setView(view);
		choice.setCloseCallBack(new CloseCallBack(chosen, SELECT_TEMPLATE));
		view.showForm(choice);
		return getOperationResult();
	}

	/** The choice of templates returned: the operation runs on its bills with the chosen templates, the form shows the result. */
	private static class TemplatesChosen extends AbstractFormPlugin {
		@Override
		@SuppressWarnings("unchecked")
		public void closedCallBack(ClosedCallBackEvent evt) {
			if (evt.getReturnData() == null) // closed without a choice
				return;
			Map<String, String> chosen = SerializationUtils.fromJsonString(evt.getReturnData().toString(), Map.class);
			OperateOption option = OperateOption.create();
			option.setVariableValue("tempId", chosen.get("souandtemp"));
			List<Object> billIds = SerializationUtils.fromJsonString(chosen.get("sourceid"), List.class);
			OperationResult result = OperationServiceHelper.executeOperate(chosen.get("operationKey"), chosen.get("entityname"),
					billIds.toArray(), option);
			Object name = EntityMetadataCache.getDataEntityOperate(chosen.get("entityname"), chosen.get("operationKey")).get("name");
			if (result.isSuccess() && result.getAllErrorInfo().isEmpty())
				getView().showSuccessNotification((name instanceof LocaleString ? ((LocaleString) name).getLocaleValue() : name) + "成功");
			else
				getView().showOperationResult(result);
		}
	}

	/**
	 * Variables: onTime ("true": a build on the bill operation onTimeOperateKey), scheme (the wizard's
	 * build scheme), tempId (bill id -> chosen templates, handed on as tempInfo); the others go to the
	 * build as they are (BuildVoucherType, isBizGenerateVoucher, ...).
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void executeOperate(DynamicObject[] dataObjects) {
		String entityNumber = dataObjects[0].getDataEntityType().getName();
		Set<Long> billIds = new HashSet<>(dataObjects.length);
		for (DynamicObject dataObject : dataObjects)
			billIds.add(dataObject.getLong("id"));
		Map<String, Object> params = new HashMap<>();
		for (Map.Entry<String, String> variable : getOption().getVariables().entrySet()) // flags go as booleans
			params.put(variable.getKey(), "true".equals(variable.getValue()) || "false".equals(variable.getValue())
					? (Object) Boolean.valueOf(variable.getValue()) : variable.getValue());
		Object scheme = params.remove("scheme");
		Object tempId = params.remove("tempId");
		if (tempId != null)
			params.put("tempInfo", tempId);
		Calendar start = Calendar.getInstance();
		start.setTime(new Date());
		start.set(Calendar.SECOND, start.get(Calendar.SECOND) - 1);
		String paramJson = SerializationUtils.toJsonString(params);
		Map<Long, Set<Long>> eventClasses = new HashMap<>(); // accounting events build by the templates of their class
		if ("ai_event".equals(entityNumber))
			for (DynamicObject event : dataObjects)
				eventClasses.computeIfAbsent(event.getLong("eventclass_id"), c -> new HashSet<>()).add(event.getLong("id"));
		String eventError = null;
		for (Map.Entry<Long, Set<Long>> events : eventClasses.entrySet()) {
			Object classError = DispatchServiceHelper.invokeBizService("fi", "ai", "BuildVoucherService", "eventBuildVoucher", entityNumber,
					events.getValue(), paramJson, events.getKey());
			eventError = classError == null ? eventError : eventError == null ? (String) classError : eventError + classError;
		}
		Object error = !eventClasses.isEmpty() ? eventError : Boolean.TRUE.equals(params.get("onTime"))
				? DispatchServiceHelper.invokeBizService("fi", "ai", "BuildVoucherService", "onTimeBuildVoucher", entityNumber,
						params.get("onTimeOperateKey"), billIds, paramJson)
				: DispatchServiceHelper.invokeBizService("fi", "ai", "BuildVoucherService", "buildVoucher", entityNumber, billIds,
						paramJson, scheme);
		DapOperationResultHelper.buildResult(billIds.toArray(new Long[0]), (String) error, getOperationResult(), start.getTime());
		Object progressKey = params.get("GenerateProcessKey");
		if (progressKey != null) { // the build's progress ends with the operation's result
			DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
			String text = cache.get(progressKey.toString());
			Map<String, Object> progress = text == null ? new HashMap<>() : SerializationUtils.fromJsonString(text, Map.class);
			progress.put("currProgress", 100);
			progress.put("billids", SerializationUtils.toJsonString(billIds));
			progress.put("OperationResult", SerializationUtils.toJsonString(getOperationResult().getSuccessPkIds()));
			if (!getOperationResult().isSuccess())
				progress.put("currProgress_error", getOperationResult().getAllErrorInfo().get(0).getMessage());
			cache.put(progressKey.toString(), SerializationUtils.toJsonString(progress));
		}
	}
}
