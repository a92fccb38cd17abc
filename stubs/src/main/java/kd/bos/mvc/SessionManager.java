// Stand-in for the platform class kd.bos.mvc.SessionManager: the one user session of the shell: its open forms (the last opened is current), what it has shown since last asked, and a message box waiting for an answer.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class SessionManager {
	private static final SessionManager current = new SessionManager();

	private final List<FormView> views = new ArrayList<>();
	private final List<String> output = new ArrayList<>();
	private Confirm confirm;

	/** A message box waiting for the user's answer. */
	public static class Confirm {
		public final FormView view;
		public final String message;
		public final MessageBoxOptions options;
		public final ConfirmCallBackListener listener;

		Confirm(FormView view, String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
			this.view = view;
			this.message = message;
			this.options = options;
			this.listener = listener;
		}
	}

	public static SessionManager getCurrent() {
		return current;
	}

	public FormView getCurrentView() {
		return views.isEmpty() ? null : views.get(views.size() - 1);
	}

	public List<FormView> getViews() {
		return views;
	}

	public FormView getView(String pageId) {
		for (FormView view : views)
			if (view.getPageId().equals(pageId))
				return view;
		return null;
	}

	/** Opens a form (a list, a bill, or another form) over the current one; null when a plug-in refused it. */
	public FormView open(FormShowParameter parameter, FormView parent) {
		FormView view;
		if (parameter instanceof ListShowParameter) {
			org.w3c.dom.Element entity = kd.bos.entity.MetadataFiles.get(((ListShowParameter) parameter).getBillFormId());
			if ("bos_list".equals(parameter.getFormId()) && entity != null && entity.hasAttribute("listform"))
				parameter.setFormId(entity.getAttribute("listform")); // the entity's list has a form of its own
			view = new ListView(this, (ListShowParameter) parameter, parent);
		} else {
			parameter = asBillParameter(parameter);
			view = parameter instanceof BillShowParameter ? new BillView(this, (BillShowParameter) parameter, parent)
					: new FormView(this, parameter, parent);
		}
		return view.open() ? view : null;
	}

	/** A bill or base data form gets the show parameter of its kind (a copy when it was opened with a plainer one). */
	private static FormShowParameter asBillParameter(FormShowParameter parameter) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(parameter.getFormId());
		String kind = type == null ? null : type.getKind();
		boolean base = "base".equals(kind);
		if (!base && !"bill".equals(kind) || parameter instanceof BaseShowParameter
				|| !base && parameter instanceof BillShowParameter)
			return parameter;
		BillShowParameter copy = base ? new BaseShowParameter() : new BillShowParameter();
		copy.setFormId(parameter.getFormId());
		copy.setCaption(parameter.getCaption());
		copy.setCustomParams(parameter.getCustomParams());
		copy.setCloseCallBack(parameter.getCloseCallBack());
		copy.setPageId(parameter.getPageId());
		copy.setParentPageId(parameter.getParentPageId());
		copy.setStatus(parameter.getStatus());
		copy.getOpenStyle().setShowType(parameter.getOpenStyle().getShowType());
		if (parameter instanceof BillShowParameter)
			copy.setPkId(((BillShowParameter) parameter).getPkId());
		return copy;
	}

	public void addView(FormView view) {
		views.add(view);
	}

	public void removeView(FormView view) {
		views.remove(view);
		if (confirm != null && confirm.view == view)
			confirm = null;
	}

	/** A line the user sees (a notification, a message, a form opened or closed, a client action). */
	public synchronized void print(String line) {
		output.add(line);
	}

	public synchronized List<String> takeOutput() {
		List<String> lines = new ArrayList<>(output);
		output.clear();
		return lines;
	}

	public void setConfirm(FormView view, String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
		confirm = new Confirm(view, message, options, listener);
		print("confirm: " + message + " [" + options + "; answer yes|no]");
	}

	public Confirm takeConfirm() {
		Confirm c = confirm;
		confirm = null;
		return c;
	}
}
