// Stand-in for the platform class kd.bos.form.plugin.AbstractFormPlugin: the base of form plug-ins: its view, model, page cache and controls, and the form's events (all empty here).
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

public class AbstractFormPlugin implements ClickListener, ItemClickListener, IConfirmCallBack, IDataModelChangeListener {
	private IFormView view;

	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	public IPageCache getPageCache() {
		return view.getPageCache();
	}

	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String key) {
		return (T) view.getControl(key);
	}

	/** Makes this plug-in hear the clicks of the named controls. */
	public void addClickListeners(String... keys) {
		for (String key : keys) {
			Control control = view.getControl(key);
			if (control != null)
				control.addClickListener(this);
		}
	}

	/** Makes this plug-in hear the item clicks of the named toolbars. */
	public void addItemClickListeners(String... keys) {
		for (String key : keys) {
			Control control = view.getControl(key);
			if (control instanceof Toolbar)
				((Toolbar) control).addItemClickListener(this);
		}
	}

	public void preOpenForm(PreOpenFormEventArgs e) {
	}

	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
	}

	public void initialize() {
	}

	public void registerListener(EventObject e) {
	}

	public void onGetControl(OnGetControlArgs e) {
	}

	public void getEntityType(GetEntityTypeEventArgs e) {
	}

	public void createNewData(BizDataEventArgs e) {
	}

	public void afterCreateNewData(EventObject e) {
	}

	public void afterLoadData(EventObject e) {
	}

	public void afterCopyData(EventObject e) {
	}

	public void beforeBindData(EventObject e) {
	}

	public void afterBindData(EventObject e) {
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
	}

	public void afterDoOperation(AfterDoOperationEventArgs e) {
	}

	public void closedCallBack(ClosedCallBackEvent e) {
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
	}

	public void beforeClosed(BeforeClosedEvent e) {
	}

	public void beforeImportData(BeforeImportDataEventArgs e) {
	}

	public void afterImportData(ImportDataEventArgs e) {
	}
}
