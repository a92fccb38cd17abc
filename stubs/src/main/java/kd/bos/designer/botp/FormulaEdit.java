// Stand-in for the platform class kd.bos.designer.botp.FormulaEdit: the plug-in of a formula editor: the field tree (custom parameter treenodes), the function tree (custom parameter functiontypes), the expression (fexpression) and description (fdescription), and the expression translated into the fields' names.
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;

public class FormulaEdit extends AbstractFormPlugin implements TreeNodeClickListener {
	protected static final String KEY_TREE = "tv_fields";
	protected static final String KEY_EXPRESSION = "fexpression";
	protected static final String KEY_DESCRIPTION = "fdescription";
	protected static final String KEY_FUNCTIONS = "tv_functions";

	@Override
	public void registerListener(EventObject e) {
		addClickListeners("btnok", "btncancel");
		TreeView tree = getControl(KEY_TREE);
		if (tree != null)
			tree.addTreeNodeClickListener(this);
		TreeView functions = getControl(KEY_FUNCTIONS);
		if (functions != null)
			functions.addTreeNodeClickListener(new TreeNodeClickListener() {
				@Override
				public void treeNodeClick(TreeNodeEvent evt) {
					functionClick(String.valueOf(evt.getNodeId()));
				}
			});
	}

	/** Shows the field tree of the treenodes parameter and the functions of the functiontypes parameter. */
	@Override
	public void afterBindData(EventObject e) {
		TreeView tree = getControl(KEY_TREE);
		String json = getView().getFormShowParameter().getCustomParam("treenodes");
		if (tree != null && json != null && !json.trim().isEmpty())
			tree.addNode(JSON.parseObject(json, TreeNode.class));
		TreeView functions = getControl(KEY_FUNCTIONS);
		if (functions != null) {
			TreeNode root = new TreeNode("", KEY_FUNCTIONS, "函数");
			for (FunctionType function : functionTypes().getFunctions())
				root.addChild(new TreeNode(KEY_FUNCTIONS, function.getId(), function.getName()));
			functions.addNode(root);
		}
	}

	private FunctionTypes functionTypes() {
		String xml = getView().getFormShowParameter().getCustomParam("functiontypes");
		return xml == null || xml.trim().isEmpty() ? FunctionTypes.get() : FunctionTypes.deserializeFromXML(xml);
	}

	/**
	 * A function picked: one with a parameter form opens it (custom parameters funcid and entitynumber:
	 * the editor's entity, else the root of its field tree), and the call it returns goes into the
	 * expression (functionPicked); one without goes in as its name and opening parenthesis.
	 */
	private void functionClick(String funcId) {
		for (FunctionType function : functionTypes().getFunctions()) {
			if (!function.getId().equals(funcId))
				continue;
			if (function.getParamFormId() == null || function.getParamFormId().isEmpty()) {
				functionPicked(funcId, null);
				return;
			}
			String entity = getView().getFormShowParameter().getCustomParam("entitynumber");
			String json = getView().getFormShowParameter().getCustomParam("treenodes");
			if (entity == null && json != null && !json.trim().isEmpty())
				entity = JSON.parseObject(json, TreeNode.class).getId();
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId(function.getParamFormId());
			parameter.setCustomParam("funcid", funcId);
			parameter.setCustomParam("entitynumber", entity);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCloseCallBack(new CloseCallBack(this, KEY_FUNCTIONS));
			getView().showForm(parameter);
			return;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		if (KEY_FUNCTIONS.equals(e.getActionId()) && e.getReturnData() != null)
			functionPicked(null, e.getReturnData().toString());
	}

	/** A function picked: the call its parameter form built, else (call null) the function funcId without one. */
	protected void functionPicked(String funcId, String call) {
		FormulaEditHelper.insertExpression(getView(), KEY_FUNCTIONS, KEY_EXPRESSION, call == null ? funcId + "(" : call);
	}

	@Override
	public void click(EventObject evt) {
		if ("btncancel".equalsIgnoreCase(((Control) evt.getSource()).getKey()))
			getView().close();
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		FormulaEditHelper.insertExpression(getView(), KEY_TREE, KEY_EXPRESSION, String.valueOf(e.getNodeId()));
	}

	public CRFormula deserialize(String json) {
		return json == null || json.trim().isEmpty() ? new CRFormula() : JSON.parseObject(json, CRFormula.class);
	}

	/** Shows a formula in the editor. */
	public void setFormulaObj(CRFormula formula) {
		getModel().setValue(KEY_EXPRESSION, formula.getExpression());
		if (getModel().getProperty(KEY_DESCRIPTION) != null && formula.getDescription() != null)
			getModel().setValue(KEY_DESCRIPTION, formula.getDescription().getLocaleValue());
	}

	/** Fills a formula from the editor. */
	public void getFormulaObj(CRFormula formula) {
		Object expression = getModel().getValue(KEY_EXPRESSION);
		formula.setExpression(expression == null ? "" : expression.toString());
		if (getModel().getProperty(KEY_DESCRIPTION) != null) {
			Object description = getModel().getValue(KEY_DESCRIPTION);
			formula.setDescription(new LocaleString(description == null ? "" : description.toString()));
		}
	}

	protected String tranFormula(CRFormula formula) {
		return tranExpression(formula.getExpression());
	}

	/**
	 * The expression with each field of the tree (treenodes parameter) in its name; a formula the
	 * engine cannot parse throws its FormulaException.
	 */
	protected String tranExpression(String expression) {
		if (expression == null || expression.trim().isEmpty())
			return "";
		FormulaEngine.parseFormula(expression);
		Map<String, String> names = new HashMap<>();
		String json = getView().getFormShowParameter().getCustomParam("treenodes");
		if (json != null && !json.trim().isEmpty())
			collect(JSON.parseObject(json, TreeNode.class), names);
		List<String> vars = new ArrayList<>(java.util.Arrays.asList(FormulaEngine.extractVariables(expression)));
		vars.sort((a, b) -> b.length() - a.length());
		String text = expression;
		for (String var : vars)
			if (names.containsKey(var))
				text = text.replace(var, names.get(var));
		return text;
	}

	private static void collect(TreeNode node, Map<String, String> names) {
		if (node == null)
			return;
		if (node.getId() != null && node.getText() != null)
			names.put(node.getId(), node.getText());
		if (node.getChildren() != null)
			for (TreeNode child : node.getChildren())
				collect(child, names);
	}
}
