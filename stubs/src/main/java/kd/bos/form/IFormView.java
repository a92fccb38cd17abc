// Stand-in for the platform class kd.bos.form.IFormView: an open form as its plug-ins see it: model, controls, page cache, child forms, messages and operations.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
	String getPageId();

	String getEntityId();

	<T extends FormShowParameter> T getFormShowParameter();

	IDataModel getModel();

	<T extends Control> T getControl(String key);

	IPageCache getPageCache();

	<T> T getService(Class<T> type);

	IFormView getParentView();

	void showForm(FormShowParameter parameter);

	void close();

	void returnDataToParent(Object data);

	void setReturnData(Object data);

	void showMessage(String message);

	void showErrMessage(String message, String title);

	void showTipNotification(String message);

	void showErrorNotification(String message);

	void showSuccessNotification(String message);

	void showSuccessNotification(String message, Integer milliseconds);

	void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

	void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

	void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
			ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

	void showOperationResult(OperationResult result);

	void showOperationResult(OperationResult result, String title);

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enable, String... keys);

	void setEnable(Boolean enable, int row, String... keys);

	void updateView();

	void updateView(String key);

	void updateView(String key, int row);

	OperationResult invokeOperation(String operationKey);

	void openUrl(String url);

	void createControlIndex(List<Control> controls);

	void updateControlMetadata(String key, Map<String, Object> metadata);
}
