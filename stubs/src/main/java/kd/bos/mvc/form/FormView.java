// Stand-in for the platform class kd.bos.mvc.form.FormView: an open form: made from its metadata (plug-ins, model, controls), it runs the form's events in the platform's order and hands the user's actions to the plug-ins.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.w3c.dom.Element;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.MetadataFiles;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryFieldContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.AssistantEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.entity.operate.Save;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {

	/** Control types a metadata control element may name. */
	private static final Map<String, Class<? extends Control>> CONTROL_TYPES = new LinkedHashMap<>();
	static {
		CONTROL_TYPES.put("button", Button.class);
		CONTROL_TYPES.put("label", Label.class);
		CONTROL_TYPES.put("toolbar", Toolbar.class);
		CONTROL_TYPES.put("baritem", Control.class);
		CONTROL_TYPES.put("entrygrid", EntryGrid.class);
		CONTROL_TYPES.put("treeview", TreeView.class);
		CONTROL_TYPES.put("progressbar", ProgressBar.class);
		CONTROL_TYPES.put("search", Search.class);
		CONTROL_TYPES.put("filtergrid", FilterGrid.class);
		CONTROL_TYPES.put("codeedit", CodeEdit.class);
		CONTROL_TYPES.put("attachmentpanel", AttachmentPanel.class);
		CONTROL_TYPES.put("container", Container.class);
		CONTROL_TYPES.put("tab", Tab.class);
		CONTROL_TYPES.put("entryfieldcontainer", EntryFieldContainer.class);
		CONTROL_TYPES.put("billlist", BillList.class);
		CONTROL_TYPES.put("f7selectedlist", F7SelectedList.class);
		CONTROL_TYPES.put("filtercontainer", FilterContainer.class);
		CONTROL_TYPES.put("reportlist", ReportList.class);
		CONTROL_TYPES.put("chart", kd.bos.form.chart.HistogramChart.class);
		CONTROL_TYPES.put("text", TextEdit.class);
		CONTROL_TYPES.put("combo", ComboEdit.class);
		CONTROL_TYPES.put("basedata", BasedataEdit.class);
		CONTROL_TYPES.put("mulbasedata", MulBasedataEdit.class);
		CONTROL_TYPES.put("daterange", DateRangeEdit.class);
		CONTROL_TYPES.put("timerange", TimeRangeEdit.class);
		CONTROL_TYPES.put("field", FieldEdit.class);
		CONTROL_TYPES.put("control", Control.class);
	}
	/** Operation types a form runs itself; every other type is a data operation of its entity. */
	protected static final List<String> FORM_OPERATIONS = java.util.Arrays.asList("close", "refresh", "new", "returndata",
			"modify", "view", "donothing", "exportlist");

	protected final SessionManager session;
	protected final FormShowParameter parameter;
	protected final String formId;
	protected final Element meta;
	protected String entityId;
	protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
	protected AbstractFormDataModel model;
	protected MainEntityType viewType;
	protected final Map<String, Control> controls = new LinkedHashMap<>();
	protected final Map<String, String> controlOperations = new LinkedHashMap<>();
	/** Keys of the controls the plug-ins supplied in onGetControl. */
	private final java.util.Set<String> supplied = new java.util.HashSet<>();
	/** A grid's columns were redrawn (createGridColumns): the next request has the plug-ins supply and listen to their controls anew. */
	private boolean redrawn;
	protected final PageCache pageCache;
	protected FormView parent;
	protected Object returnData;
	protected boolean closed;
	protected final TreeSet<String> hidden = new TreeSet<>();
	protected final TreeSet<String> locked = new TreeSet<>();
	/** Set when this form was opened as the F7 of a field of its parent: gets the return data. */
	protected Consumer<Object> f7Target;
	/** Set while the form makes or loads its own data (it runs the create and load events itself). */
	protected boolean loading;

	public FormView(SessionManager session, FormShowParameter parameter, FormView parent) {
		this.session = session;
		this.parameter = parameter;
		this.parent = parent;
		this.formId = parameter.getFormId();
		this.meta = MetadataFiles.get(formId);
		this.entityId = formId;
		this.pageCache = new PageCache(parameter.getPageId());
		if (parent != null && parameter.getParentPageId() == null)
			parameter.setParentPageId(parent.getPageId());
	}

	public String getFormId() {
		return formId;
	}

	/** The form's id, or "list <entity>" for a list. */
	public String describe() {
		return formId;
	}

	public List<AbstractFormPlugin> getPlugins() {
		return plugins;
	}

	public Map<String, Control> getControls() {
		return controls;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setF7Target(Consumer<Object> f7Target) {
		this.f7Target = f7Target;
	}

	/** The plug-in classes the metadata names for this view. */
	protected List<String> pluginClasses() {
		List<String> classes = new ArrayList<>();
		if (meta != null)
			for (Element e : MetadataFiles.children(meta, "plugin"))
				classes.add(e.getAttribute("class"));
		return classes;
	}

	protected void createPlugins() {
		for (String className : pluginClasses()) {
			AbstractFormPlugin plugin = TypesContainer.createInstance(className);
			plugin.setView(this);
			plugins.add(plugin);
		}
	}

	/**
	 * Opens the form: preOpenForm (a plug-in may refuse), loadCustomControlMetas, the controls,
	 * initialize, the model (getEntityType, createNewData or loading the bill, afterCreateNewData or
	 * afterLoadData), registerListener (over the model's data), beforeBindData, afterBindData. False when refused.
	 */
	public boolean open() {
		createPlugins();
		PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
		for (AbstractFormPlugin plugin : plugins) {
			plugin.preOpenForm(pre);
			if (pre.isCancel()) {
				session.print("refused: " + (pre.getCancelMessage() != null ? pre.getCancelMessage() : formId));
				return false;
			}
		}
		LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
		for (AbstractFormPlugin plugin : plugins)
			plugin.loadCustomControlMetas(metas);
		createModel();
		buildControls();
		session.addView(this);
		session.print("opened " + describe() + (parent == null ? "" : " (from " + parent.describe() + ")"));
		try {
			for (AbstractFormPlugin plugin : plugins)
				plugin.initialize();
			load();
			EventObject e = new EventObject(this);
			for (AbstractFormPlugin plugin : plugins)
				plugin.registerListener(e);
			bindData();
			queryReports();
		} catch (RuntimeException e) { // the form does not open
			closed = true;
			session.removeView(this);
			throw e;
		}
		return true;
	}

	/** Queries the lists and the report lists of the form. */
	protected void queryReports() {
		for (Control control : new ArrayList<>(controls.values()))
			if (control instanceof BillList && !(this instanceof kd.bos.mvc.list.ListView)) {
				BillList list = (BillList) control;
				if (list.getListFields().isEmpty())
					list.setListFields(BillList.defaultListFields(list.getBillFormId()));
				list.refresh();
			} else if (control instanceof ReportList)
				try {
					((ReportList) control).query();
				} catch (RuntimeException e) {
					throw e;
				} catch (Throwable e) {
					throw new IllegalStateException(e.getMessage(), e);
				}
	}

	/** The model over this form's own copy of its entity type (plug-ins may change it, or replace it in getEntityType). */
	protected void createModel() {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
		try {
			viewType = type == null ? new MainEntityType(entityId) : (MainEntityType) type.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		model = new FormDataModel(this::entityType, this::afterCreateNewData);
		model.setDataEntityType(viewType);
		for (AbstractFormPlugin plugin : plugins)
			model.addDataModelChangeListener(plugin);
	}

	/** The type of the model: this form's copy of its entity type, or the one a plug-in gives in getEntityType. */
	protected MainEntityType entityType() {
		GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(viewType);
		for (AbstractFormPlugin plugin : plugins)
			plugin.getEntityType(typeArgs);
		return typeArgs.getNewEntityType() != null ? typeArgs.getNewEntityType() : viewType;
	}

	private void load() {
		loading = true;
		try {
			loadData();
		} finally {
			loading = false;
		}
	}

	/** New data a plug-in makes (model.createNewData): the plug-ins' afterCreateNewData, as when the form opens. */
	private void afterCreateNewData() {
		if (loading)
			return;
		EventObject e = new EventObject(model);
		for (AbstractFormPlugin plugin : plugins)
			plugin.afterCreateNewData(e);
	}

	protected void loadData() {
		model.setDataEntityType(entityType());
		Object pk = pkId();
		model.beginInit();
		EventObject e = new EventObject(model);
		if (pk != null && !"".equals(pk) && !"0".equals(String.valueOf(pk))) {
			model.createNewData(load(pk));
			if (parameter.getStatus() == OperationStatus.ADDNEW)
				parameter.setStatus(OperationStatus.EDIT);
			model.endInit();
			for (AbstractFormPlugin plugin : plugins)
				plugin.afterLoadData(e);
		} else {
			BizDataEventArgs bizData = new BizDataEventArgs();
			for (AbstractFormPlugin plugin : plugins)
				plugin.createNewData(bizData);
			model.createNewData(bizData.getDataEntity() != null ? bizData.getDataEntity()
					: model.getDataEntityType().createInstance());
			defaultRows(meta);
			for (AbstractFormPlugin plugin : plugins) // still in init: the values a plug-in sets here fire no change events
				plugin.afterCreateNewData(e);
			model.endInit();
		}
		model.setDataChanged(false);
		model.takeChangeLog();
	}

	/** New data gets the rows its entries ask for in the metadata (rows="n"), a subentry's under each row of its entry. */
	private void defaultRows(Element parent) {
		for (Element entry : parent == null ? new ArrayList<Element>() : MetadataFiles.children(parent, null))
			if (entry.getTagName().endsWith("entry") && !entry.getAttribute("rows").isEmpty())
				for (int i = 0; i < Integer.parseInt(entry.getAttribute("rows")); i++) {
					model.createNewEntryRow(entry.getAttribute("name"));
					defaultRows(entry);
				}
	}

	/** Asks the plug-ins for the model's type again (getEntityType), after values that shape it were set. */
	public void updateEntityType() {
		model.setDataEntityType(entityType());
	}

	protected Object pkId() {
		return parameter instanceof kd.bos.bill.BillShowParameter ? ((kd.bos.bill.BillShowParameter) parameter).getPkId() : null;
	}

	/** The stored bill as an entity of the model's type. */
	protected DynamicObject load(Object pk) {
		DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, entityId);
		if (stored == null)
			throw new IllegalArgumentException("no " + entityId + " with id " + pk);
		DynamicObject data = copy(stored, model.getDataEntityType());
		data.getDataEntityState().setFromDatabase(true);
		return data;
	}

	/** A copy of an entity as an entity of another type (by property name; entries row by row). */
	protected static DynamicObject copy(DynamicObject source, DynamicObjectType type) {
		DynamicObject copy = new DynamicObject(type);
		for (IDataEntityProperty p : type.getProperties()) {
			IDataEntityProperty sp = source.getDynamicObjectType().getProperties().get(p.getName());
			if (sp == null)
				continue;
			if (p instanceof DynamicCollectionProperty) {
				DynamicObjectCollection rows = (DynamicObjectCollection) p.getValue(copy);
				for (DynamicObject row : (DynamicObjectCollection) sp.getValue(source))
					rows.add(copy(row, ((DynamicCollectionProperty) p).getItemType()));
			} else
				p.setValue(copy, refOfType(p, sp, sp.getValue(source)));
		}
		copy.getDataEntityState().setFromDatabase(source.getDataEntityState().getFromDatabase());
		return copy;
	}

	/** A bare id the stored type keeps for a field whose entity a plug-in set at run time: that entity's data. */
	private static Object refOfType(IDataEntityProperty p, IDataEntityProperty sp, Object value) {
		if (!(value instanceof DynamicObject) || !(p instanceof BasedataProp) || ((BasedataProp) p).getBaseEntityId() == null
				|| !(sp instanceof BasedataProp) || ((BasedataProp) sp).getBaseEntityId() != null)
			return value;
		DynamicObject ref = BusinessDataServiceHelper.loadSingle(((DynamicObject) value).getPkValue(), ((BasedataProp) p).getBaseEntityId());
		return ref != null ? ref : value;
	}

	protected void bindData() {
		EventObject e = new EventObject(this);
		for (AbstractFormPlugin plugin : plugins)
			plugin.beforeBindData(e);
		for (AbstractFormPlugin plugin : plugins)
			plugin.afterBindData(e);
	}

	/** The field edits of the model's fields, an entry grid per entry, and the controls the metadata names. */
	protected void buildControls() {
		for (EntityType type : model.getDataEntityType().getAllEntities().values()) {
			if (type != model.getDataEntityType())
				addControl(type.getName(), new EntryGrid());
			for (IDataEntityProperty p : type.getProperties())
				if (!(p instanceof DynamicCollectionProperty) || p instanceof MulBasedataProp)
					addControl(p.getName(), fieldEdit(p));
		}
		if (meta != null)
			for (Element e : MetadataFiles.children(meta, "control"))
				addMetadataControl(e, null);
	}

	private static FieldEdit fieldEdit(IDataEntityProperty p) {
		if (p instanceof MulBasedataProp)
			return new MulBasedataEdit();
		if (p instanceof OrgProp)
			return new OrgEdit();
		if (p instanceof AssistantProp)
			return new AssistantEdit();
		if (p instanceof BasedataProp)
			return new BasedataEdit();
		if (p instanceof ComboProp) {
			ComboEdit combo = new ComboEdit();
			if (((ComboProp) p).getComboItems() != null)
				for (ValueMapItem item : ((ComboProp) p).getComboItems())
					combo.getComboItems().add(new ComboItem(item.getName(), item.getValue()));
			return combo;
		}
		if (p instanceof TextProp || p.getPropertyType() == String.class)
			return new TextEdit();
		return new FieldEdit();
	}

	protected void addMetadataControl(Element e, Container owner) {
		String type = e.getAttribute("type");
		Control control;
		if (type.contains("."))
			control = TypesContainer.createInstance(type);
		else {
			Class<? extends Control> cls = CONTROL_TYPES.get(type.isEmpty() ? "control" : type.toLowerCase());
			if (cls == null)
				throw new IllegalStateException("metadata " + formId + ": unknown control type " + type);
			control = TypesContainer.createInstance(cls);
		}
		String key = e.getAttribute("key");
		if (control instanceof BillList && !e.getAttribute("entity").isEmpty())
			((BillList) control).setBillFormId(e.getAttribute("entity"));
		if (control instanceof ReportList)
			((ReportList) control).setDataPluginClass(e.getAttribute("plugin"));
		addControl(key, control);
		if (!e.getAttribute("operation").isEmpty())
			controlOperations.put(key.toLowerCase(), e.getAttribute("operation"));
		if (owner != null)
			owner.getItems().add(control);
		for (Element child : MetadataFiles.children(e, "control"))
			addMetadataControl(child, control instanceof Container ? (Container) control : null);
	}

	protected void addControl(String key, Control control) {
		control.setKey(key);
		control.setView(this);
		controls.put(key.toLowerCase(), control);
	}

	// ---- IFormView

	@Override
	public String getPageId() {
		return parameter.getPageId();
	}

	@Override
	public String getEntityId() {
		return entityId;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends FormShowParameter> T getFormShowParameter() {
		return (T) parameter;
	}

	@Override
	public AbstractFormDataModel getModel() {
		return model;
	}

	/** The control of the key: one a plug-in supplies in onGetControl (kept from then on, with its listeners), else the form's own (null when it has none). */
	@Override
	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String key) {
		if (key == null)
			return null;
		Control control = controls.get(key.toLowerCase());
		if (supplied.contains(key.toLowerCase()))
			return (T) control;
		OnGetControlArgs args = new OnGetControlArgs(this, key, control);
		for (AbstractFormPlugin plugin : plugins)
			plugin.onGetControl(args);
		if (args.getControl() != control && args.getControl() != null) {
			control = args.getControl();
			addControl(key, control);
			supplied.add(key.toLowerCase());
		}
		return (T) control;
	}

	/**
	 * A user's request begins: after a grid's columns were redrawn, the controls the plug-ins supplied are
	 * dropped and registerListener runs again, so the new columns' controls are supplied and listened to.
	 */
	public void beginRequest() {
		if (!redrawn)
			return;
		redrawn = false;
		for (String key : supplied)
			controls.remove(key);
		supplied.clear();
		EventObject e = new EventObject(this);
		for (AbstractFormPlugin plugin : plugins)
			plugin.registerListener(e);
	}

	@Override
	public IPageCache getPageCache() {
		return pageCache;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> type) {
		if (type == IClientViewProxy.class)
			return (T) new ClientProxy();
		if (type == IPageCache.class)
			return (T) pageCache;
		if (type == IDataModel.class)
			return (T) model;
		return null;
	}

	@Override
	public IFormView getParentView() {
		return parent;
	}

	@Override
	public void showForm(FormShowParameter parameter) {
		session.open(parameter, this);
	}

	/** beforeClosed (a plug-in may keep the form open), then the parent's closed callback gets the return data. */
	@Override
	public void close() {
		if (closed)
			return;
		BeforeClosedEvent before = new BeforeClosedEvent(this);
		for (AbstractFormPlugin plugin : plugins)
			plugin.beforeClosed(before);
		if (before.isCancel())
			return;
		closed = true;
		session.removeView(this);
		session.print("closed " + describe() + (returnData == null ? "" : ", returned " + describeReturn(returnData)));
		if (parent == null || parent.closed)
			return;
		if (f7Target != null)
			f7Target.accept(returnData);
		CloseCallBack callBack = parameter.getCloseCallBack();
		if (callBack != null) {
			ClosedCallBackEvent evt = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
			for (AbstractFormPlugin plugin : parent.plugins)
				if (callBack.getPlugin() != null ? plugin == callBack.getPlugin()
						: plugin.getClass().getName().equals(callBack.getClassName()))
					plugin.closedCallBack(evt);
			if (callBack.getPlugin() instanceof AbstractFormPlugin && !parent.plugins.contains(callBack.getPlugin()))
				((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(evt); // the host's own listener (an operation waiting for the form)
		}
		parent.childClosed(this);
	}

	/** A form this one opened has closed. */
	protected void childClosed(FormView child) {
	}

	private static String describeReturn(Object data) {
		return data instanceof DynamicObject || data instanceof DynamicObjectCollection ? AbstractFormDataModel.describe(data)
				: String.valueOf(data);
	}

	@Override
	public void returnDataToParent(Object data) {
		this.returnData = data;
	}

	@Override
	public void setReturnData(Object data) {
		this.returnData = data;
	}

	public Object getReturnData() {
		return returnData;
	}

	@Override
	public void showMessage(String message) {
		session.print("message: " + message);
	}

	@Override
	public void showErrMessage(String message, String title) {
		session.print("error message: " + title + ": " + message);
	}

	@Override
	public void showTipNotification(String message) {
		session.print("tip: " + message);
	}

	@Override
	public void showErrorNotification(String message) {
		session.print("error: " + message);
	}

	@Override
	public void showSuccessNotification(String message) {
		session.print("success: " + message);
	}

	/**
	 * The duration is ignored in this stub, which only prints the message; the platform shows the
	 * notification on the client for that many milliseconds.
	 */
	@Override
	public void showSuccessNotification(String message, Integer milliseconds) {
		showSuccessNotification(message);
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
		session.setConfirm(this, message, options, listener);
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
		session.setConfirm(this, message, options, listener);
	}

	/**
	 * The detail text, confirm type and button names are ignored in this stub; the platform uses
	 * them to shape the confirm dialog it shows on the client.
	 */
	@Override
	public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
			ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
		session.setConfirm(this, message, options, listener);
	}

	@Override
	public void showOperationResult(OperationResult result) {
		showOperationResult(result, null);
	}

	@Override
	public void showOperationResult(OperationResult result, String title) {
		String prefix = title == null || title.isEmpty() ? "" : title + ": ";
		if (result.isSuccess() && result.getAllErrorInfo().isEmpty()) {
			session.print("success: " + prefix + (result.getMessage() != null ? result.getMessage() : "done"));
			return;
		}
		if (result.getMessage() != null && !result.getMessage().isEmpty())
			session.print("error: " + prefix + result.getMessage());
		for (OperateErrorInfo error : result.getAllErrorInfo())
			session.print("error: " + prefix + error.getMessage());
	}

	/**
	 * This stub only records the keys in hidden and locked for the shell to read. The platform
	 * changes the controls on the client.
	 */
	@Override
	public void setVisible(Boolean visible, String... keys) {
		for (String key : keys)
			if (Boolean.TRUE.equals(visible))
				hidden.remove(key);
			else
				hidden.add(key);
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		for (String key : keys)
			if (Boolean.TRUE.equals(enable))
				locked.remove(key);
			else
				locked.add(key);
	}

	@Override
	public void setEnable(Boolean enable, int row, String... keys) {
		for (String key : keys)
			if (Boolean.TRUE.equals(enable))
				locked.remove(key + "[" + row + "]");
			else
				locked.add(key + "[" + row + "]");
	}

	public TreeSet<String> getHidden() {
		return hidden;
	}

	public TreeSet<String> getLocked() {
		return locked;
	}

	/**
	 * The updateView overloads do nothing in this stub. The platform sends the form's current
	 * values, or those of the given key and row, to the client.
	 */
	@Override
	public void updateView() {
	}

	@Override
	public void updateView(String key) {
	}

	@Override
	public void updateView(String key, int row) {
	}

	/**
	 * In this stub the URL is only printed. The platform has the client open it.
	 */
	@Override
	public void openUrl(String url) {
		session.print("client: openUrl " + url);
	}

	/** Indexes controls made at runtime (for example inside a container) so getControl finds them by key. */
	@Override
	public void createControlIndex(List<Control> list) {
		for (Control control : list) {
			addControl(control.getKey(), control);
			if (control instanceof Container)
				createControlIndex(((Container) control).getItems());
		}
	}

	/**
	 * This stub ignores the metadata. The platform applies it to the client's control of that key.
	 */
	@Override
	public void updateControlMetadata(String key, Map<String, Object> metadata) {
	}

	/** The operation of the key as the metadata of this form (or its model) names it; null when none. */
	protected Map<String, Object> operation(String key) {
		return EntityMetadataCache.getDataEntityOperate(formId, key);
	}

	/**
	 * The user runs an operation: beforeDoOperation (a plug-in may cancel), the operation (a data
	 * operation of the entity through OperationServiceHelper, or one the form runs itself), its
	 * result shown, afterDoOperation.
	 */
	@Override
	public OperationResult invokeOperation(String key) {
		Map<String, Object> op = operation(key);
		String type = op == null ? key : String.valueOf(op.get("type"));
		if (op == null && !FORM_OPERATIONS.contains(type))
			throw new IllegalArgumentException("the form " + formId + " has no operation " + key);
		FormOperate operate = "save".equals(type) ? new Save() : new FormOperate();
		operate.setOperateKey(key);
		operate.setView(this);
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
		for (AbstractFormPlugin plugin : plugins)
			plugin.beforeDoOperation(before);
		if (before.isCancel())
			return null;
		OperationResult result;
		if (FORM_OPERATIONS.contains(type))
			result = runFormOperation(key, type);
		else {
			result = runDataOperation(key, operate instanceof Save ? ((Save) operate).getOption() : OperateOption.create());
			if (result.isSuccess() && result.getAllErrorInfo().isEmpty()) {
				Object name = op.get("name");
				if (!result.getSuccessPkIds().isEmpty()) // no row done: nothing to report
					session.print("success: " + (name instanceof LocaleString ? ((LocaleString) name).getLocaleValue() : key) + "成功");
			} else
				showOperationResult(result);
		}
		AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
		for (AbstractFormPlugin plugin : plugins)
			plugin.afterDoOperation(after);
		return result;
	}

	/** Runs a data operation on the form's data; after a save the form edits the stored bill. */
	protected OperationResult runDataOperation(String key, OperateOption option) {
		OperationResult result = OperationServiceHelper.executeOperate(key, formId,
				new DynamicObject[] { model.getDataEntity(true) }, option);
		if (result.isSuccess() && parameter.getStatus() == OperationStatus.ADDNEW && model.getDataEntity().getPkValue() != null)
			parameter.setStatus(OperationStatus.EDIT);
		if (result.isSuccess() && parameter instanceof kd.bos.bill.BillShowParameter)
			((kd.bos.bill.BillShowParameter) parameter).setPkId(model.getDataEntity().getPkValue());
		if (result.isSuccess())
			model.setDataChanged(false);
		return result;
	}

	protected OperationResult runFormOperation(String key, String type) {
		switch (type) {
		case "close":
			close();
			break;
		case "refresh":
			if (pkId() != null)
				reload();
			queryReports();
			break;
		case "new":
			if (parameter instanceof kd.bos.bill.BillShowParameter)
				((kd.bos.bill.BillShowParameter) parameter).setPkId(null);
			parameter.setStatus(OperationStatus.ADDNEW);
			load();
			bindData();
			break;
		default:
			break;
		}
		return new OperationResult();
	}

	/** Reads the stored bill again and binds it (no create events). */
	protected void reload() {
		model.beginInit();
		loading = true;
		try {
			model.createNewData(load(pkId()));
		} finally {
			loading = false;
		}
		model.endInit();
		model.takeChangeLog();
		bindData();
	}

	/**
	 * The user clicks a toolbar item: the form's plug-ins and the item click listeners of its
	 * toolbars hear it, then the operation the item stands for runs.
	 */
	public void itemClick(String itemKey) {
		String operation = controlOperations.get(itemKey.toLowerCase());
		Toolbar source = null;
		List<ItemClickListener> listeners = new ArrayList<>(plugins);
		for (Control control : controls.values())
			if (control instanceof Toolbar) {
				source = source == null ? (Toolbar) control : source;
				for (ItemClickListener listener : ((Toolbar) control).getItemClickListeners())
					if (!listeners.contains(listener))
						listeners.add(listener);
			}
		ItemClickEvent evt = new ItemClickEvent(source != null ? source : this, itemKey);
		for (ItemClickListener listener : listeners)
			listener.itemClick(evt);
		if (operation != null && !closed)
			invokeOperation(operation);
	}

	/** Client-side actions, recorded and printed by the shell. */
	private class ClientProxy implements IClientViewProxy {
		@Override
		public void addAction(String action, Object param) {
			session.print("client: " + action + " " + param);
		}

		@Override
		public void invokeControlMethod(String key, String method, Object... args) {
			session.print("client: " + key + "." + method + " " + java.util.Arrays.deepToString(args));
		}

		@Override
		public void preInvokeControlMethod(String key, String method, Object... args) {
			redrawn |= "createGridColumns".equals(method);
			session.print("client: " + key + "." + method + " " + java.util.Arrays.deepToString(args));
		}

		@Override
		public void setFieldProperty(String key, String property, Object value) {
			session.print("client: " + key + "." + property + " = "
					+ (value instanceof Object[] ? java.util.Arrays.deepToString((Object[]) value) : value));
		}
	}
}
