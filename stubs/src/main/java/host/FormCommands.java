// Stand-in for the platform's host: the shell commands for forms and lists (open, list, set, click, do, return, answer, show, ...); after each it prints what the user then sees.
package host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.MetadataFiles;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormCommands {
	private final PrintStream out;
	private final SessionManager session = SessionManager.getCurrent();

	private FormCommands(PrintStream out) {
		this.out = out;
	}

	public static void register(Shell shell) {
		FormCommands c = new FormCommands(shell.out);
		c.add(shell, "open", c::open);
		c.add(shell, "list", c::list);
		c.add(shell, "set", c::set);
		c.add(shell, "newrow", args -> c.view().getModel().createNewEntryRow(args.trim()));
		c.add(shell, "delrow", c::delrow);
		c.add(shell, "select", args -> c.select(args, false));
		c.add(shell, "dblclick", args -> c.select(args, true));
		c.add(shell, "unpick", c::unpick);
		c.add(shell, "expand", c::expand);
		c.add(shell, "click", args -> c.control(args.trim(), Control.class).click());
		c.add(shell, "item", args -> c.view().itemClick(args.trim()));
		c.add(shell, "do", args -> c.view().invokeOperation(args.trim()));
		c.add(shell, "f7", c::f7);
		c.add(shell, "node", c::node);
		c.add(shell, "link", c::link);
		c.add(shell, "filter", c::filter);
		c.add(shell, "search", c::search);
		c.add(shell, "filtergrid", c::filterGrid);
		c.add(shell, "upload", c::upload);
		c.add(shell, "tick", c::tick);
		c.add(shell, "return", c::returnData);
		c.add(shell, "close", args -> c.view().close());
		c.add(shell, "answer", c::answer);
		c.add(shell, "import", c::importRows);
		shell.register("show", args -> {
			for (String line : c.session.takeOutput())
				c.out.println("  " + line);
			c.show();
		});
	}

	/** A command that then prints what the user sees (also when it failed half way). */
	private void add(Shell shell, String name, Shell.Command command) {
		shell.register(name, args -> {
			FormView before = session.getCurrentView();
			try {
				if (before != null)
					before.beginRequest();
				command.run(args);
			} finally {
				flush(before);
			}
		});
	}

	private void flush(FormView before) {
		for (String line : session.takeOutput())
			out.println("  " + line);
		FormView now = session.getCurrentView();
		if (now != before || now instanceof ListView)
			show();
		else if (now != null)
			for (String change : now.getModel().takeChangeLog())
				out.println("  " + change);
	}

	private FormView view() {
		FormView view = session.getCurrentView();
		if (view == null)
			throw new IllegalStateException("no form is open");
		return view;
	}

	private <T extends Control> T control(String key, Class<T> type) {
		Control control = view().getControl(key);
		if (!type.isInstance(control))
			throw new IllegalArgumentException(view().getFormId() + " has no " + type.getSimpleName() + " " + key);
		return type.cast(control);
	}

	private static Object pk(String text) {
		return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text;
	}

	private static int[] ints(String[] words, int from) {
		int[] rows = new int[words.length - from];
		for (int i = from; i < words.length; i++)
			rows[i - from] = Integer.parseInt(words[i]);
		return rows;
	}

	/** open formId [pk] [json custom parameters]: a bill or base data form (new, or the stored one), or another form */
	private void open(String args) {
		String[] words = args.trim().split("\\s+", 2);
		String rest = words.length > 1 ? words[1].trim() : "";
		String params = rest.startsWith("{") ? rest : rest.contains(" ") ? rest.substring(rest.indexOf(' ') + 1).trim() : "";
		String pk = rest.startsWith("{") || rest.isEmpty() ? null : rest.split("\\s+")[0];
		FormShowParameter parameter = formParameter(words[0], pk == null ? null : pk(pk));
		if (!params.isEmpty())
			parameter.getCustomParams().putAll(com.alibaba.fastjson.JSON.parseObject(params));
		session.open(parameter, null);
	}

	private static FormShowParameter formParameter(String formId, Object pk) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
		String kind = type == null ? null : type.getKind();
		FormShowParameter parameter = "base".equals(kind) ? new BaseShowParameter()
				: "bill".equals(kind) || pk != null ? new BillShowParameter() : new FormShowParameter();
		parameter.setFormId(formId);
		if (pk != null)
			((BillShowParameter) parameter).setPkId(pk);
		return parameter;
	}

	/** list entity */
	private void list(String args) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId(args.trim());
		session.open(parameter, null);
	}

	/** set field value | set entry[row].field value */
	private void set(String args) {
		String[] words = args.trim().split("\\s+", 2);
		String name = words[0];
		String text = words.length > 1 ? words[1] : "";
		int row = -1;
		int bracket = name.indexOf('[');
		if (bracket > 0) {
			row = Integer.parseInt(name.substring(bracket + 1, name.indexOf(']')));
			name = name.substring(name.indexOf("].") + 2);
		}
		AbstractFormDataModel model = view().getModel();
		model.setValue(name, value(model.getProperty(name), text), row);
	}

	/** The value the user means: null for "null", base data by number (or id), several for a multi base data field. */
	private static Object value(IDataEntityProperty p, String text) {
		if (text.isEmpty() || "null".equals(text))
			return null;
		if (p instanceof MulBasedataProp) {
			List<Object> ids = new ArrayList<>();
			for (String item : text.split(","))
				ids.add(refId(((MulBasedataProp) p).getBaseEntityId(), item.trim()));
			return ids.toArray();
		}
		if (p instanceof BasedataProp)
			return refId(((BasedataProp) p).getBaseEntityId(), text);
		return text;
	}

	private static Object refId(String entity, String text) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		if (type != null && type.getProperties().containsKey("number")) {
			DynamicObject found = QueryServiceHelper.queryOne(entity, "id", new QFilter[] { new QFilter("number", "=", text) });
			if (found != null)
				return found.get("id");
		}
		if (!text.matches("-?\\d+"))
			throw new IllegalArgumentException("no " + entity + " with number " + text);
		return pk(text);
	}

	/** delrow entry row... */
	private void delrow(String args) {
		String[] words = args.trim().split("\\s+");
		view().getModel().deleteEntryRows(words[0], ints(words, 1));
	}

	/**
	 * select row... (a list) | select grid row[.field]... (an entry grid, the cell of the field);
	 * dblclick the same: a list then opens the row's bill.
	 */
	private void select(String args, boolean doubleClick) {
		String[] words = args.trim().split("\\s+");
		FormView view = view();
		if (words[0].matches("\\d+")) {
			BillList list = view instanceof ListView ? ((ListView) view).getBillList() : control("billlistap", BillList.class);
			list.clickListRows(ints(words, 0), doubleClick);
			if (doubleClick && view instanceof ListView)
				((ListView) view).openBill(list.getFocusRowPkId(), kd.bos.bill.OperationStatus.EDIT);
			return;
		}
		String field = null;
		for (int i = 1; i < words.length; i++)
			if (words[i].contains(".")) {
				field = words[i].substring(words[i].indexOf('.') + 1);
				words[i] = words[i].substring(0, words[i].indexOf('.'));
			}
		if (view.getControl(words[0]) instanceof ReportList)
			control(words[0], ReportList.class).clickRows(ints(words, 1), field, doubleClick);
		else
			control(words[0], EntryGrid.class).clickRows(ints(words, 1), field, doubleClick);
	}

	/** unpick list [value]: the user removes the item of that value from a selected-items list, or every item */
	private void unpick(String args) {
		String[] words = args.trim().split("\\s+");
		control(words[0], F7SelectedList.class).remove(words.length > 1 ? words[1] : null);
	}

	/** expand tree nodeId: the tree asks its listeners for the node's children */
	private void expand(String args) {
		String[] words = args.trim().split("\\s+");
		control(words[0], TreeView.class).expand(words[1]);
	}

	/** f7 field [row]: opens the F7 list of a base data field; `select` rows there, then `return`. */
	private void f7(String args) {
		String[] words = args.trim().split("\\s+");
		String key = words[0];
		int row = words.length > 1 ? Integer.parseInt(words[1]) : -1;
		FormView view = view();
		BasedataEdit edit = control(key, BasedataEdit.class);
		ListShowParameter parameter = edit.createF7Parameter(row);
		if (parameter == null)
			return;
		boolean multi = parameter.isMultiSelect();
		FormView list = session.open(parameter, view);
		if (list != null)
			list.setF7Target(data -> {
				if (data instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) data).isEmpty()) {
					Object[] pks = ((ListSelectedRowCollection) data).getPrimaryKeyValues();
					view.getModel().setValue(key, multi ? pks : pks[0], row);
				}
			});
	}

	/** node tree nodeId */
	private void node(String args) {
		String[] words = args.trim().split("\\s+");
		TreeView tree = control(words[0], TreeView.class);
		kd.bos.entity.tree.TreeNode node = tree.find(words[1]);
		tree.treeNodeClick(node == null ? null : node.getParentid(), words[1]);
	}

	/** link field row: a hyperlink cell of the list, report or entry grid */
	private void link(String args) {
		String[] words = args.trim().split("\\s+");
		int row = Integer.parseInt(words[1]);
		FormView view = view();
		IDataEntityProperty p = view.getModel().getProperty(words[0]);
		if (view instanceof ListView && (p == null || !(view.getControl(p.getParent().getName()) instanceof EntryGrid))) {
			((ListView) view).hyperLinkClick(words[0], row);
			return;
		}
		for (Control control : new ArrayList<>(view.getControls().values()))
			if (control instanceof ReportList) {
				((ReportList) control).hyperLinkClick(words[0], row);
				return;
			}
		control(p.getParent().getName(), EntryGrid.class).hyperLinkClick(words[0], row);
	}

	/** filter field value...: searches the list with the filter panel */
	private void filter(String args) {
		String[] words = args.trim().split("\\s+");
		List<Object> values = new ArrayList<>();
		for (int i = 1; i < words.length; i++)
			values.add(words[i]);
		if (!(view() instanceof ListView))
			throw new IllegalStateException("no list is open");
		((ListView) view()).search(words[0], values);
	}

	/** filtergrid key field compare value...: the user adds a row to a filter grid */
	private void filterGrid(String args) {
		String[] words = args.trim().split("\\s+");
		List<Object> values = new ArrayList<>();
		for (int i = 3; i < words.length; i++)
			values.add(words[i].matches("-?\\d+(\\.\\d+)?") ? (Object) new java.math.BigDecimal(words[i]) : words[i]);
		control(words[0], FilterGrid.class).addFilterRow(words[1], words[2], values);
		session.print(words[0] + ": " + words[1] + " " + words[2] + " " + values);
	}

	/** search key text */
	private void search(String args) {
		String[] words = args.trim().split("\\s+", 2);
		control(words[0], Search.class).search(words.length > 1 ? words[1] : "");
	}

	/** upload key file...: a local file, or one offered for download before (by its name), goes to the temp file cache; the panel gets its url and name. */
	private void upload(String args) throws java.io.IOException {
		String[] words = args.trim().split("\\s+");
		Object[] urls = new Object[words.length - 1];
		for (int i = 1; i < words.length; i++) {
			java.io.File file = new java.io.File(words[i]);
			String url = file.isFile()
					? kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(),
							java.nio.file.Files.readAllBytes(file.toPath()), 60)
					: kd.bos.cache.CacheFactory.getCommonCacheFactory().getOfferedUrl(words[i]);
			Map<String, Object> upload = new HashMap<>();
			upload.put("url", url != null ? url : words[i]);
			upload.put("name", file.getName());
			urls[i - 1] = upload;
		}
		control(words[0], AttachmentPanel.class).upload(urls);
	}

	/** tick [n]: the started progress bars of the form ask their listeners for the progress (n polls a second apart, while the form is open) */
	private void tick(String args) throws InterruptedException {
		FormView view = view();
		int polls = args.trim().isEmpty() ? 1 : Integer.parseInt(args.trim());
		for (int i = 0; i < polls && !view.isClosed(); i++) {
			if (i > 0)
				Thread.sleep(1000);
			for (Control control : new ArrayList<>(view.getControls().values()))
				if (control instanceof ProgressBar && ((ProgressBar) control).isStarted()) {
					((ProgressBar) control).tick();
					session.print(control.getKey() + ": " + control);
				}
		}
	}

	/** return [data]: the form returns the data (a JSON object or array as that, else the text; an F7 list its selected rows) and closes */
	private void returnData(String args) {
		FormView view = view();
		String data = args.trim();
		if (data.isEmpty() && view instanceof ListView)
			view.returnDataToParent(((ListView) view).getBillList().getSelectedRows());
		else
			view.returnDataToParent(data.startsWith("{") || data.startsWith("[") ? com.alibaba.fastjson.JSON.parse(data) : data);
		view.close();
	}

	/** answer yes|no|cancel: the waiting message box closes with that answer */
	private void answer(String args) {
		SessionManager.Confirm confirm = session.takeConfirm();
		if (confirm == null)
			throw new IllegalStateException("no message box is waiting");
		String word = args.trim().toLowerCase();
		MessageBoxResult result = word.startsWith("y") || word.equals("ok") ? MessageBoxResult.Yes
				: word.startsWith("c") || confirm.options == MessageBoxOptions.OKCancel ? MessageBoxResult.Cancel
						: MessageBoxResult.No;
		MessageBoxClosedEvent evt = new MessageBoxClosedEvent(confirm.view, confirm.listener.getCallBackId(), result);
		if (confirm.listener.getPlugin() != null)
			confirm.listener.getPlugin().confirmCallBack(evt);
		else
			for (AbstractFormPlugin plugin : confirm.view.getPlugins())
				((IConfirmCallBack) plugin).confirmCallBack(evt);
	}

	/**
	 * import formId [json option] [json rows | @file]: each row goes first to the import plug-ins the entity's
	 * metadata names (importplugin), which may refuse it (beforeImportData) or import it themselves
	 * (importData); else into a new form of its own: beforeImportData (a form plug-in may rewrite or refuse
	 * the row), the values in the order given, the header's before the entries' ({"number": ...} or {"id": ...}
	 * for base data, lists of rows for entries), afterImportData, then the entity's save with the option
	 * (importtype). Each refused row is logged.
	 */
	private void importRows(String args) throws java.io.IOException {
		String[] words = args.trim().split("\\s+", 2);
		String rest = words.length > 1 ? words[1].trim() : "[]";
		Map<String, Object> option = new HashMap<>();
		if (rest.startsWith("{")) { // the import's option (e.g. importtype), then the rows
			com.alibaba.fastjson.parser.DefaultJSONParser parser = new com.alibaba.fastjson.parser.DefaultJSONParser(rest);
			option.putAll(parser.parseObject());
			rest = rest.substring(parser.getLexer().pos()).trim();
		}
		if (rest.startsWith("@"))
			rest = java.nio.file.Files.readString(java.nio.file.Path.of(rest.substring(1)));
		com.alibaba.fastjson.JSONArray rows = (com.alibaba.fastjson.JSONArray) com.alibaba.fastjson.JSON.parse(rest.isEmpty() ? "[]" : rest,
				com.alibaba.fastjson.parser.Feature.OrderedField); // the values go in in the order given
		option.putIfAbsent("importtype", "new");
		List<IImportPlugin> importPlugins = new ArrayList<>();
		for (org.w3c.dom.Element e : MetadataFiles.children(MetadataFiles.get(words[0]), "importplugin"))
			importPlugins.add(TypesContainer.createInstance(e.getAttribute("class")));
		for (int i = 0; i < rows.size(); i++) {
			Map<String, Object> row = rows.getJSONObject(i);
			List<ImportLogger.ImportLog> logs = new ArrayList<>();
			List<Object> pks = new ArrayList<>();
			boolean go = true;
			for (IImportPlugin plugin : importPlugins)
				go = go && plugin.beforeImportData(row, option, logs);
			if (go) {
				for (IImportPlugin plugin : importPlugins)
					pks.addAll(plugin.importData(row, option, logs));
				String refused = pks.isEmpty() ? importRow(words[0], row, option, pks) : null;
				if (refused != null)
					logs.add(new ImportLogger.ImportLog(i, refused));
			} else if (logs.isEmpty())
				logs.add(new ImportLogger.ImportLog(i, "refused by the import plug-in"));
			for (IImportPlugin plugin : importPlugins)
				plugin.afterImportData(pks, logs);
			for (ImportLogger.ImportLog log : logs)
				session.print(log.toString());
			if (!pks.isEmpty())
				session.print("row " + i + " imported: " + pks);
		}
	}

	/** Imports one row through a new form of the entity; the reason when the row is refused, else null. */
	@SuppressWarnings("unchecked")
	private String importRow(String formId, Map<String, Object> row, Map<String, Object> importOption, List<Object> pks) {
		FormView view = session.open(formParameter(formId, null), null);
		if (view == null)
			return "the form did not open";
		try {
			BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(row, importOption);
			for (AbstractFormPlugin plugin : view.getPlugins())
				if (!before.isCancel())
					plugin.beforeImportData(before);
			if (before.isCancel())
				return before.getCancelMessage();
			AbstractFormDataModel model = view.getModel();
			// base data by number in a field whose entity the form sets from the other values: set once those are in
			List<Object[]> later = new ArrayList<>();
			model.beginInit();
			try {
				for (int pass = 0; pass < 2; pass++) // the header's fields, then the entries
				for (Map.Entry<String, Object> value : row.entrySet()) {
					IDataEntityProperty p = model.getDataEntityType().getProperty(value.getKey());
					boolean entry = p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp) && value.getValue() instanceof List;
					if (entry != (pass == 1))
						continue;
					if (entry)
						for (Object entryRow : (List<Object>) value.getValue()) {
							int index = model.createNewEntryRow(p.getName());
							for (Map.Entry<String, Object> field : ((Map<String, Object>) entryRow).entrySet()) {
								IDataEntityProperty fp = model.getProperty(field.getKey());
								if (fp instanceof BasedataProp && ((BasedataProp) fp).getBaseEntityId() == null && field.getValue() instanceof Map
										&& !((Map<String, Object>) field.getValue()).containsKey("id"))
									later.add(new Object[] { field.getKey(), field.getValue(), index });
								else if (fp != null)
									model.setValue(field.getKey(), importValue(fp, field.getValue()), index);
							}
						}
					else if (p != null)
						model.setValue(p.getName(), importValue(p, value.getValue()));
				}
				if (!later.isEmpty())
					view.updateEntityType();
				for (Object[] value : later)
					model.setValue((String) value[0], importValue(model.getProperty((String) value[0]), value[1]), (Integer) value[2]);
			} finally {
				model.endInit();
			}
			ImportDataEventArgs after = new ImportDataEventArgs(row);
			for (AbstractFormPlugin plugin : view.getPlugins())
				plugin.afterImportData(after);
			OperateOption option = OperateOption.create();
			for (Map.Entry<String, Object> variable : importOption.entrySet())
				option.setVariableValue(variable.getKey(), String.valueOf(variable.getValue()));
			OperationResult result = OperationServiceHelper.executeOperate("save", view.getEntityId(),
					new DynamicObject[] { model.getDataEntity(true) }, option);
			if (!result.isSuccess() || !result.getAllErrorInfo().isEmpty()) {
				List<String> errors = new ArrayList<>();
				for (OperateErrorInfo error : result.getAllErrorInfo())
					errors.add(error.getMessage());
				return String.join("; ", errors);
			}
			Object name = EntityMetadataCache.getDataEntityOperate(view.getEntityId(), "save").get("name");
			session.print("success: " + (name instanceof LocaleString ? ((LocaleString) name).getLocaleValue() : "save") + "成功");
			pks.addAll(result.getSuccessPkIds());
			return null;
		} catch (RuntimeException e) {
			return e.getMessage() != null ? e.getMessage() : e.toString();
		} finally {
			view.close();
		}
	}

	/** An imported value: base data given by number or id (several numbers, comma-separated, for a multi base data field), other values as they are. */
	@SuppressWarnings("unchecked")
	private static Object importValue(IDataEntityProperty p, Object value) {
		if (p instanceof MulBasedataProp && value instanceof List) {
			List<Object> ids = new ArrayList<>();
			for (Object item : (List<?>) value)
				ids.add(importValue(((MulBasedataProp) p).getItemType().getProperty("fbasedataid"), item));
			return ids.toArray();
		}
		if (value instanceof Map && p instanceof MulBasedataProp && ((Map<String, Object>) value).get("number") != null)
			return value(p, String.valueOf(((Map<String, Object>) value).get("number")));
		if (!(value instanceof Map) || !(p instanceof BasedataProp))
			return value;
		Map<String, Object> ref = (Map<String, Object>) value;
		return ref.containsKey("id") ? ref.get("id") : refId(((BasedataProp) p).getBaseEntityId(), String.valueOf(ref.get("number")));
	}

	/** What the user sees of the current form: its id, header values, entry rows, hidden and locked controls, the forms under it. */
	private void show() {
		FormView view = session.getCurrentView();
		if (view == null) {
			out.println("(nothing open)");
			return;
		}
		List<String> stack = new ArrayList<>();
		for (FormView open : session.getViews())
			stack.add(open.describe());
		if (view instanceof ListView && !view.getFormId().equals(view.getModel().getDataEntityType().getName())) {
			showList((ListView) view);
		} else {
			AbstractFormDataModel model = view.getModel();
			DynamicObject data = model.getDataEntity();
			out.println("form " + view.getFormId() + " [" + view.getFormShowParameter().getStatus() + "]"
					+ (data.getPkValue() == null || "0".equals(String.valueOf(data.getPkValue())) ? "" : " id=" + data.getPkValue()));
			showValues(data, model.getDataEntityType(), "  ");
		}
		for (Control control : view.getControls().values()) {
			if (control instanceof Label && ((Label) control).getText() != null)
				out.println("  label " + control.getKey() + ": " + ((Label) control).getText());
			if (control instanceof CodeEdit && ((CodeEdit) control).getText() != null)
				out.println("  code " + control.getKey() + ": " + ((CodeEdit) control).getText());
			if (control instanceof ReportList) {
				ReportList report = (ReportList) control;
				out.println("  report " + control.getKey() + ": " + report.getReportModel().getRowCount() + " rows");
				for (int i = 0; i < report.getReportModel().getRowCount(); i++)
					out.println("    [" + i + "] " + report.getReportModel().getRowData(i));
			}
			if (control instanceof BillList && !(view instanceof ListView)) {
				out.println("  list " + control.getKey() + ": " + ((BillList) control).getRows().size() + " rows, selected "
						+ ((BillList) control).getSelectedRows());
				showRows((BillList) control, "    ");
			}
		}
		if (!view.getHidden().isEmpty())
			out.println("  hidden: " + String.join(", ", view.getHidden()));
		if (!view.getLocked().isEmpty())
			out.println("  locked: " + String.join(", ", view.getLocked()));
		if (stack.size() > 1)
			out.println("  open: " + String.join(" > ", stack));
		if (view.getModel() != null)
			view.getModel().takeChangeLog();
	}

	/** The values of an entity or entry row, then its entries row by row. */
	private void showValues(DynamicObject data, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, String indent) {
		for (String value : values(data, type))
			out.println(indent + value);
		showEntries(data, type, indent);
	}

	private void showEntries(DynamicObject data, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, String indent) {
		for (IDataEntityProperty p : type.getProperties())
			if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof EntityType) {
				DynamicObjectCollection rows = (DynamicObjectCollection) p.getValue(data);
				out.println(indent + p.getName() + ": " + rows.size() + " rows");
				for (int i = 0; i < rows.size(); i++) {
					out.println(indent + "  [" + i + "] " + String.join(", ", values(rows.get(i), ((DynamicCollectionProperty) p).getItemType())));
					showEntries(rows.get(i), ((DynamicCollectionProperty) p).getItemType(), indent + "    ");
				}
			}
	}

	private static List<String> values(DynamicObject data, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
		List<String> values = new ArrayList<>();
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp) || "id".equals(p.getName())
					|| p.getName().endsWith("_id"))
				continue;
			Object value = p.getValue(data);
			if (value == null || "".equals(value) || value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty())
				continue;
			String text = AbstractFormDataModel.describe(value);
			if (!text.isEmpty())
				values.add(p.getName() + " = " + text);
		}
		return values;
	}

	private void showList(ListView view) {
		BillList list = view.getBillList();
		DynamicObjectCollection rows = list.getRows();
		out.println("list " + view.getBillFormId() + (view.getListShowParameter().isLookUp() ? " (F7)" : "") + ": "
				+ rows.size() + " rows");
		showRows(list, "  ");
	}

	/** The rows of a list, its selected ones marked. */
	private void showRows(BillList list, String indent) {
		DynamicObjectCollection rows = list.getRows();
		List<Integer> selected = new ArrayList<>();
		for (int row : list.getEntryState().getSelectedRows())
			selected.add(row);
		for (int i = 0; i < rows.size(); i++) {
			List<String> values = new ArrayList<>();
			for (IDataEntityProperty p : rows.get(i).getDynamicObjectType().getProperties()) {
				Object value = p.getValue(rows.get(i));
				if (value != null && !"".equals(value))
					values.add(p.getName() + "=" + AbstractFormDataModel.describe(value));
			}
			out.println(indent + "[" + i + "]" + (selected.contains(i) ? "* " : " ") + String.join(", ", values));
		}
	}
}
