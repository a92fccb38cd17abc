// Stand-in for the platform class kd.bos.mvc.list.ListView: the open list of an entity with its list plug-ins: filter panel, columns, setFilter, data provider, row selection, hyperlinks, bills opened from it, export of its rows; as an F7 it returns the selected rows; a generate-voucher operation runs behind the app's tip form (ai_genvouchertip).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.MetadataFiles;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {
	private final ListShowParameter listParameter;
	private final ControlFilters controlFilters = new ControlFilters();
	private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
	private final List<IListColumn> columns = new ArrayList<>();

	/** The app's form that shows a generate-voucher operation of a list while it runs. */
	private static final String GENERATE_TIP = "ai_genvouchertip";

	public ListView(SessionManager session, ListShowParameter parameter, FormView parent) {
		super(session, parameter, parent);
		this.listParameter = parameter;
		this.entityId = parameter.getBillFormId();
	}

	public ListShowParameter getListShowParameter() {
		return listParameter;
	}

	@Override
	public String describe() {
		return "list " + entityId;
	}

	@Override
	public String getBillFormId() {
		return entityId;
	}

	public BillList getBillList() {
		return (BillList) controls.get("billlistap");
	}

	/** The plug-ins of a list form of its own, else the entity's list plug-ins. */
	@Override
	protected List<String> pluginClasses() {
		if (meta != null && !formId.startsWith("bos_list"))
			return super.pluginClasses();
		List<String> classes = new ArrayList<>();
		Element entity = MetadataFiles.get(entityId);
		if (entity != null)
			for (Element e : MetadataFiles.children(entity, "listplugin"))
				classes.add(e.getAttribute("class"));
		return classes;
	}

	/** The list's grid, filter panel and toolbar (a group tree for tree lists), the controls of a list form of its own and the entity's list controls. */
	@Override
	protected void buildControls() {
		BillList billList = new BillList();
		billList.setBillFormId(entityId);
		addControl("billlistap", billList);
		addControl("filtercontainerap", new FilterContainer());
		addControl("toolbarap", new Toolbar());
		for (AbstractFormPlugin plugin : plugins)
			if (plugin instanceof AbstractTreeListPlugin)
				addControl("treeview", new TreeView());
		if (meta != null && !formId.startsWith("bos_list"))
			for (Element e : MetadataFiles.children(meta, "control"))
				addMetadataControl(e, null);
		Element entity = MetadataFiles.get(entityId);
		if (entity != null)
			for (Element e : MetadataFiles.children(entity, "listcontrol")) // controls the entity's list has
				addMetadataControl(e, null);
		if (entity != null)
			for (Element e : MetadataFiles.children(entity, "filter")) {
				CommonFilterColumn column = new CommonFilterColumn();
				column.setFieldName(e.getAttribute("field"));
				comboItems(column);
				commonFilterColumns.add(column);
			}
	}

	/** The choices of a filter on a base data field ("field.name"): the rows of the base data (value: id). */
	private void comboItems(CommonFilterColumn column) {
		String field = column.getFieldName();
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
		int dot = field.indexOf('.');
		if (type == null || dot < 0 || !(type.findProperty(field.substring(0, dot)) instanceof kd.bos.entity.property.BasedataProp))
			return;
		String ref = ((kd.bos.entity.property.BasedataProp) type.findProperty(field.substring(0, dot))).getBaseEntityId();
		String shown = field.substring(dot + 1);
		for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(ref, "id".equals(shown) ? "id" : "id," + shown, new QFilter[0], "id"))
			column.getComboItems().add(new kd.bos.form.field.ComboItem(new kd.bos.dataentity.entity.LocaleString(row.getString(shown)),
					row.getString("id")));
	}

	/** A list form of its own with fields of its own: its model is that form's; else the entity's. */
	@Override
	protected void createModel() {
		boolean ownFields = meta != null && !formId.startsWith("bos_list")
				&& !(MetadataFiles.children(meta, "field").isEmpty() && MetadataFiles.children(meta, "entry").isEmpty());
		String entity = entityId;
		if (ownFields)
			entityId = formId;
		super.createModel();
		entityId = entity;
	}

	/** The list's own events after initialize: beforeBindData, the filter panel, the columns, the query, afterBindData. */
	@Override
	protected void loadData() {
		model.createNewData();
	}

	@Override
	protected void bindData() {
		EventObject e = new EventObject(this);
		for (AbstractFormPlugin plugin : plugins)
			plugin.beforeBindData(e);
		FilterContainer filterContainer = (FilterContainer) controls.get("filtercontainerap");
		FilterContainerInitEvent init = new FilterContainerInitEvent(filterContainer, commonFilterColumns, new ArrayList<>());
		FilterContainerInitArgs initArgs = new FilterContainerInitArgs(init);
		for (AbstractFormPlugin plugin : plugins)
			if (plugin instanceof AbstractListPlugin)
				((AbstractListPlugin) plugin).filterContainerInit(initArgs);
		filterContainer.init(init);
		for (FilterColumn column : commonFilterColumns)
			if (!column.getDefaultValues().isEmpty())
				controlFilters.setFilter(column.getFieldName(), new ArrayList<>(column.getDefaultValues()));
		List<String> fields = BillList.defaultListFields(entityId);
		for (String field : fields)
			columns.add(new ListColumn(field, "billno".equals(field) || "number".equals(field)));
		BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(this, columns);
		for (AbstractFormPlugin plugin : plugins)
			if (plugin instanceof AbstractListPlugin)
				((AbstractListPlugin) plugin).beforeCreateListColumns(columnArgs);
		List<String> listFields = new ArrayList<>();
		for (IListColumn column : columns)
			listFields.add(column.getListFieldKey());
		getBillList().setListFields(listFields);
		refresh();
		if (listParameter.getSelectedRows() != null) {
			List<Integer> selected = new ArrayList<>();
			for (int row = 0; row < getBillList().getRows().size(); row++)
				for (String pk : listParameter.getSelectedRows())
					if (pk.equals(String.valueOf(getBillList().getRows().get(row).get("id"))))
						selected.add(row);
			getBillList().selectRows(selected.stream().mapToInt(Integer::intValue).toArray());
		}
		for (AbstractFormPlugin plugin : plugins)
			plugin.afterBindData(e);
	}

	@Override
	public ControlFilters getControlFilters() {
		return controlFilters;
	}

	@Override
	public void refresh() {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
		if (type.getAlias() != null) // an entity of no table (a form's model) has no rows to list
			getBillList().refresh();
	}

	/** A bill of the list's entity opened from it has closed: the list queries its rows again. */
	@Override
	protected void childClosed(FormView child) {
		if (entityId.equals(child.getEntityId()) && child.getFormShowParameter() instanceof BillShowParameter)
			refresh();
	}

	/** The filters of a query: those given, the scope its opener hands on (custom parameter "filter", a serialized QFilter), the filter panel's values, then the list plug-ins' setFilter. */
	public List<QFilter> setFilter(List<QFilter> filters) {
		List<QFilter> all = new ArrayList<>(filters);
		if (listParameter.getCustomParam("filter") instanceof String)
			all.add(JSONObject.parseObject((String) listParameter.getCustomParam("filter"), QFilter.class));
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
		String mainOrg = type == null ? null : type.getMainOrg();
		QFilter mainOrgFilter = null;
		for (Map.Entry<String, List<Object>> filter : controlFilters.getFilters().entrySet()) {
			if (filter.getValue().isEmpty())
				continue;
			String field = filter.getKey();
			int dot = field.indexOf('.');
			String base = dot > 0 ? field.substring(0, dot) : field;
			List<Object> values = new ArrayList<>();
			boolean ref = dot > 0 && type != null && type.findProperty(base) instanceof kd.bos.entity.property.BasedataProp;
			for (Object value : filter.getValue())
				values.addAll(ref ? refIds(((kd.bos.entity.property.BasedataProp) type.findProperty(base)).getBaseEntityId(), field.substring(dot + 1), value)
						: java.util.Collections.singletonList(value));
			QFilter qFilter = new QFilter(ref ? base + ".id" : field, "in", values);
			if (ref && base.equals(mainOrg))
				mainOrgFilter = qFilter;
			else
				all.add(qFilter);
		}
		if (mainOrgFilter != null)
			all.add(mainOrgFilter);
		SetFilterEvent evt = new SetFilterEvent(this, all, mainOrgFilter);
		for (AbstractFormPlugin plugin : plugins)
			if (plugin instanceof AbstractListPlugin)
				((AbstractListPlugin) plugin).setFilter(evt);
		return evt.getQFilters();
	}

	/** The ids of the base data a filter value names: its id, else the rows whose shown field (e.g. name) holds the text, else the text where the key is not a number (e.g. a form id). */
	private static List<Object> refIds(String entity, String shown, Object value) {
		String text = String.valueOf(value);
		List<Object> ids = new ArrayList<>();
		if (text.matches("-?\\d+"))
			ids.add(Long.valueOf(text));
		else
			for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(entity, "id", new QFilter[] { new QFilter(shown, "=", text) }))
				ids.add(row.get("id"));
		return ids.isEmpty() && EntityMetadataCache.getDataEntityType(entity).getPrimaryKey().getPropertyType() != Long.class ? java.util.Collections.singletonList(value) : ids;
	}

	/** The data provider a list plug-in sets, or null for the default one. */
	public ListDataProvider createDataProvider() {
		BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
		for (AbstractFormPlugin plugin : plugins)
			if (plugin instanceof AbstractListPlugin)
				((AbstractListPlugin) plugin).beforeCreateListDataProvider(args);
		return args.getListDataProvider();
	}

	/** The user searches with the filter panel: the values replace the panel's, the plug-ins hear the search, the list is queried again. */
	public void search(String field, List<Object> values) {
		controlFilters.setFilter(field, values);
		FilterContainer filterContainer = (FilterContainer) controls.get("filtercontainerap");
		SearchClickEvent evt = FilterContainer.searchEvent(filterContainer, controlFilters.getFilters(), field);
		FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(evt);
		for (AbstractFormPlugin plugin : plugins)
			if (plugin instanceof AbstractListPlugin)
				((AbstractListPlugin) plugin).filterContainerSearchClick(args);
		filterContainer.searchClick(evt);
		refresh();
	}

	/** The user clicks a hyperlink cell: the list plug-ins hear it; unless one cancels, the row's bill opens. */
	public void hyperLinkClick(String fieldName, int row) {
		BillList billList = getBillList();
		billList.selectRows(new int[] { row });
		HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList, fieldName, row));
		for (AbstractFormPlugin plugin : plugins)
			if (plugin instanceof AbstractListPlugin)
				((AbstractListPlugin) plugin).billListHyperLinkClick(args);
		if (!args.isCancel())
			openBill(billList.getFocusRowPkId(), OperationStatus.EDIT);
	}

	/** Opens a bill of the list's entity (new when pk is null); the list plug-ins may change the parameter. */
	public void openBill(Object pk, OperationStatus status) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
		BillShowParameter parameter = type != null && "base".equals(type.getKind()) ? new BaseShowParameter() : new BillShowParameter();
		parameter.setFormId(entityId);
		parameter.setPkId(pk);
		parameter.setStatus(pk == null ? OperationStatus.ADDNEW : status);
		BeforeShowBillFormEvent evt = new BeforeShowBillFormEvent(this, parameter);
		for (AbstractFormPlugin plugin : plugins)
			if (plugin instanceof AbstractListPlugin)
				((AbstractListPlugin) plugin).beforeShowBill(evt);
		if (!evt.isCancel())
			showForm(parameter);
	}

	@Override
	protected Map<String, Object> operation(String key) {
		return EntityMetadataCache.getDataEntityOperate(entityId, key);
	}

	/** Runs a data operation on the selected rows, then queries the list again. */
	@Override
	protected OperationResult runDataOperation(String key, OperateOption option) {
		Object[] pks = getBillList().getSelectedRows().getPrimaryKeyValues();
		if (pks.length == 0) {
			showTipNotification("请选择要执行的数据。");
			return new OperationResult();
		}
		Map<String, Object> op = operation(key);
		if ("generatevoucher".equals(op.get("type")) && MetadataFiles.get(GENERATE_TIP) != null) { // the build runs behind its tip
			FormShowParameter tip = new FormShowParameter();
			tip.setFormId(GENERATE_TIP);
			tip.setCustomParam("ids", SerializationUtils.toJsonString(pks));
			tip.setCustomParam("entityid", entityId);
			tip.setCustomParam("operateKey", key);
			tip.setCustomParam("option", SerializationUtils.toJsonString(option.getVariables()));
			tip.setCustomParam("pageid", getPageId());
			showForm(tip);
			return new OperationResult();
		}
		OperationResult result = OperationServiceHelper.executeOperate(key, entityId, pks, option);
		refresh();
		return result;
	}

	@Override
	protected OperationResult runFormOperation(String key, String type) {
		switch (type) {
		case "new":
			openBill(null, OperationStatus.ADDNEW);
			break;
		case "modify":
		case "view":
			Object pk = getBillList().getFocusRowPkId();
			if (pk == null)
				showTipNotification("请选择要执行的数据。");
			else
				openBill(pk, "view".equals(type) ? OperationStatus.VIEW : OperationStatus.EDIT);
			break;
		case "refresh":
			refresh();
			break;
		case "returndata":
			returnDataToParent(getBillList().getSelectedRows());
			close();
			break;
		case "exportlist":
			exportList();
			break;
		default:
			return super.runFormOperation(key, type);
		}
		return new OperationResult();
	}

	/**
	 * Exports the selected rows (all when none is selected): the whole entities, as the list plug-ins leave them
	 * in afterQueryOfExport, to a file of JSON rows (base data by number, else by id; entries as lists of rows)
	 * that the shell's import takes back; the file is offered to the user.
	 */
	private void exportList() {
		ListSelectedRowCollection selected = getBillList().getSelectedRows();
		if (selected.isEmpty())
			selected = getBillList().getCurrentListAllRowCollection();
		DynamicObject[] rows = BusinessDataServiceHelper.load(selected.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType(entityId));
		AfterQueryOfExportEvent evt = new AfterQueryOfExportEvent(this, rows);
		for (AbstractFormPlugin plugin : plugins)
			if (plugin instanceof AbstractListPlugin)
				((AbstractListPlugin) plugin).afterQueryOfExport(evt);
		JSONArray json = new JSONArray();
		for (DynamicObject row : evt.getQueryValues())
			json.add(exportRow(row));
		try {
			java.nio.file.Path file = java.nio.file.Files.createTempFile(entityId + "-", ".json");
			java.nio.file.Files.writeString(file, json.toJSONString());
			session.print("client: download " + file + " (" + json.size() + " rows)");
			session.print(json.toJSONString());
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	private static JSONObject exportRow(DynamicObject row) {
		JSONObject json = new JSONObject(true);
		for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
			Object value = p.getValue(row);
			if (value == null || p == row.getDynamicObjectType().getPrimaryKey() || p.isDbIgnore() || "seq".equals(p.getName()))
				continue;
			if (p instanceof MulBasedataProp || p instanceof DynamicCollectionProperty) {
				JSONArray items = new JSONArray();
				for (DynamicObject item : (DynamicObjectCollection) value)
					items.add(p instanceof MulBasedataProp ? exportRef(item.getDynamicObject("fbasedataid")) : exportRow(item));
				if (!items.isEmpty())
					json.put(p.getName(), items);
			} else
				json.put(p.getName(), value instanceof DynamicObject ? exportRef((DynamicObject) value)
						: value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value);
		}
		return json;
	}

	private static JSONObject exportRef(DynamicObject ref) {
		JSONObject json = new JSONObject(true);
		if (ref != null && ref.containsProperty("number") && ref.get("number") != null)
			json.put("number", ref.get("number"));
		else if (ref != null)
			json.put("id", ref.getPkValue());
		return json;
	}
}
