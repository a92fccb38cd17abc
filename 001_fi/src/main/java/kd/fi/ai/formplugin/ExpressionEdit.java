/*
 * Runs the expression editor dialog for a voucher template expression. The caller passes the
 * serialized expression, a field tree or a "build" id, and other options as custom show
 * parameters. The field tree is drawn in a tree view and cached as JSON in the page cache.
 * Clicking a tree node or an operator button appends text to the fexpression field. Each change to
 * that field is translated into readable text by replacing variables with tree node captions. OK
 * rebuilds the expression object, validates it through EntityFieldUtil, and returns the validation
 * result as JSON to the parent.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.func.FuncSettingHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.mservice.builder.getvaluemode.Token;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.EntityFieldUtil;

public class ExpressionEdit extends AbstractFormPlugin implements TreeNodeClickListener {
	private static Log logger = LogFactory.getLog(ExpressionEdit.class);
	/**
	 * Form id of this editor and the custom parameter keys a caller uses to pass the serialized
	 * expression and the field tree JSON; the tree key doubles as the page cache key of the text
	 * tree that tranExpression reads.
	 */
	public static final String FormId_Expression = "ai_expression";
	public static final String CustParamKey_ExpressionJson = "expression";
	public static final String CustParamKey_TreeNodes = "treenodes";

	private static final String Key_FDescription = "fdescription";
	private static final String Key_FExpression = "fexpression";
	private static final String Key_FTranExpr = "ftranexpr";
	private static final String Key_FJson = "fjson";
	private static final String Key_btnOK = "btnok";
	private static final String Key_btnCancel = "btncancel";
	private static final String Key_TreeView = "tv_fields";
	private static final String NON_FIELDS = "nonFields";
	private static final String BUILD = "build";

	public static final String Key_btnFunction = "btnfunction";
	public static final String CustParamKey_EntityNumber = "entitynumber";
	public static final String CustParamKey_FunctionTypes = "functiontypes";
	
	@Override
	public void initialize() {
		super.initialize();
		// OK, Cancel, the operator buttons and the function button all land in click(); any key
		// not matched there goes to clickCompareButton.
		this.addClickListeners(new String[] { Key_btnOK, Key_btnCancel });
		this.addClickListeners(new String[] { "btnadd", "btnsubtraction", "btnmultiplication", "btndivison",
				"btnequal", "btnnotequal", "btnlessthen", "btnmorethen", "btnlessequal", "btnmoreequal", "btnand",
				"btnor", "btnleft", "btnright", Key_btnFunction });
		// 注册Tree节点单击事件
		TreeView tv = (TreeView)this.getView().getControl(Key_TreeView);
		// Single clicks on field nodes go to treeNodeClick, which appends the node id to the
		// expression.
		tv.addTreeNodeClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		// 读取传入的表达式，缓存到页面
		String exprJson = (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_ExpressionJson);
		// With no incoming expression the fields stay empty, and getExprObj later creates a fresh
		// Condition expression.
		if (!StringUtils.isBlank(exprJson)) {
			VchTplExpression exprObj = SerializationUtils.fromJsonString(exprJson, VchTplExpression.class);
			this.getModel().setValue(Key_FDescription, exprObj.getDescription());
			this.getModel().setValue(Key_FExpression, exprObj.getExpression());

			// The field tree must be built and cached before the translation below, because
			// tranExpression reads node captions from the page cache; without it the translation
			// would show raw variable names.
			this.afterBindData(e);

			// 转换表达式文字说明
			String tranExpr = this.tranExpression(exprObj.getExpression());
			this.getModel().setValue(Key_FTranExpr, tranExpr);

			// The original JSON is kept so getExprObj can start from it and carry over properties
			// this form does not edit.
			this.getModel().setValue(Key_FJson, exprJson);
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		String oldJson = (String)this.getModel().getValue(Key_FJson);
		if(!StringUtils.isBlank(oldJson)){
			VchTplExpression expression = SerializationUtils.fromJsonString(oldJson, VchTplExpression.class);
		}
		
		String json = (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_TreeNodes);
		String id = (String)this.getView().getFormShowParameter().getCustomParam(BUILD);
		String isEvent = (String)this.getView().getFormShowParameter().getCustomParam("event");
		String srcMainEntityType = (String)this.getView().getFormShowParameter().getCustomParam("srcMainEntityType");
		TreeNode rootNode = new TreeNode();
		TreeNode rootNode_nottext = new TreeNode();
		// A "build" id takes precedence over passed tree JSON. Only this path caches both trees;
		// the caller-supplied JSON tree is drawn and cached as the text tree only.
		if (StringUtils.isNotBlank(id)) {
				// The source entity type is resolved from the "event" flag and the build id, and
				// both trees are built from it.
				MainEntityType srcMainET = BuildTree.getMainType(isEvent, id);
				// For "expressionForMatch" the text tree is built with the fourth argument false;
				// every other caller gets true.
				if("expressionForMatch".equals(srcMainEntityType))//凭证匹配/业务匹配
					rootNode = BuildTree.buildTree(srcMainET, "fexplanation", ExpressionType.DynamicText, false, null, false);
				else
					rootNode = BuildTree.buildTree(srcMainET, "fexplanation", ExpressionType.DynamicText, true, null, false);
				// A second tree of type Formula is cached separately and only used as the field
				// list of the function dialog.
				rootNode_nottext = BuildTree.buildTree(srcMainET, "fexplanation", ExpressionType.Formula, true, null, false);
				this.getPageCache().put(CustParamKey_TreeNodes, SerializationUtils.toJsonString(rootNode));
				this.getPageCache().put("treenodes_nottext", SerializationUtils.toJsonString(rootNode_nottext));
		} else if (StringUtils.isNotBlank(json)) {
			rootNode = (TreeNode)SerializationUtils.fromJsonString(json, TreeNode.class);
			this.getPageCache().put(CustParamKey_TreeNodes, json);
		}

		TreeView tree = (TreeView)this.getView().getControl(Key_TreeView);
		// When neither a build id nor tree JSON is given, an empty root node is added and
		// expanded.
		tree.addNode(rootNode);
		tree.expand(rootNode.getId());
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control ctlSource = (Control)evt.getSource();
		if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
			VchTplExpression exprObj = this.getExprObj();
			String currentFormId = (String)this.getView().getFormShowParameter().getCustomParam("ai_button_key");
			String entitynumber = (String)this.getView().getFormShowParameter().getCustomParam("entitynumber");
			String cacheValue= EntityFieldUtil.getCacheValueFromFormParameter(this.getView());
			// The result object, not the expression itself, is what goes back to the parent,
			// serialized as JSON.
			VchReturnData returnData=EntityFieldUtil.validateDiffEntry(exprObj,currentFormId,entitynumber,cacheValue);   //校验规则用
			// On failure with a message a tip is shown; on failure without a message the dialog
			// stays open and nothing is shown.
			if(returnData.isStatus()) {
				this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
				this.getView().close();
			}else if(returnData.isStatus()==false&&StringUtils.isNotEmpty(returnData.getMessage()))
				this.getView().showTipNotification(returnData.getMessage());
			
		} else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
			this.getView().close();
		} else if(StringUtils.equalsIgnoreCase(ctlSource.getKey(), Key_btnFunction)) {
			this.showFuncSetting();
		} else {
			this.clickCompareButton(ctlSource.getKey());
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent event) {
		String expression = (String)this.getModel().getValue(Key_FExpression);
		// Node ids are appended at the end with no separator; clicking node "{a}", then btnadd,
		// then node "{b}" gives "{a}+{b}".
		expression = expression + event.getNodeId();
		this.getModel().setValue(Key_FExpression, expression);
	
	}
	
	public void treeNodeDoubleClick(TreeNodeEvent e) {
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Only the function dialog's callback is handled; a blank return leaves the expression
		// unchanged.
		if(StringUtils.equals(closedCallBackEvent.getActionId(), Key_btnFunction)) {
			if(StringUtils.isBlank(closedCallBackEvent.getReturnData()))
				return;

			this.receiveFuncSetting((String)closedCallBackEvent.getReturnData());
		}
	}

	private VchTplExpression getExprObj() {
		
		String oldJson = (String)this.getModel().getValue(Key_FJson);
		VchTplExpression exprObj = null;
		// A new expression object defaults to the Condition type.
		if(StringUtils.isBlank(oldJson)) {
			exprObj = new VchTplExpression();
			exprObj.setExprType(ExpressionType.Condition);
		}else
			exprObj = SerializationUtils.fromJsonString(oldJson, VchTplExpression.class);
		
		String expression = (String)this.getModel().getValue(Key_FExpression);
		exprObj.setExpression(expression);
		
		ILocaleString desc = (ILocaleString)this.getModel().getValue(Key_FDescription);
		if(desc != null){
			// Description texts are merged per locale onto the existing description, so locales
			// missing from the field keep their old text.
			for(Map.Entry<String, String> item : desc.entrySet())
				exprObj.getDescription().setItem(item.getKey(), item.getValue());
		}

		String tranExpr = (String)this.getModel().getValue(Key_FTranExpr);
		exprObj.setExprTran(tranExpr);
		
		return exprObj;
	}
	
	private void clickCompareButton(String compareKey) {
		String compareValue = "";
		// Maps each button key to the literal text it appends; a key with no case leaves the value
		// empty, and nothing is appended.
		switch(compareKey) {
		case "btnadd":
			compareValue = "+";
			break;
		case "btnsubtraction":
			compareValue = "-";
			break;
		case "btnmultiplication":
			compareValue = "*";
			break;
		case "btndivison":
			compareValue ="/";
			break;
		case "btnequal":
			compareValue = "==";
			break;
		case "btnnotequal":
			compareValue = "<>";
			break;
		case "btnlessthen":
			compareValue ="<";
			break;
		case "btnmorethen":
			compareValue = ">";
			break;
		case "btnlessequal":
			compareValue = "<=";
			break;
		case "btnmoreequal":
			compareValue = ">=";
			break;
		case "btnand":
			compareValue = "and";
			break;
		case "btnor":
			compareValue = "or";
			break;
		case "btnleft":
			compareValue = "(";
			break;
		case "btnright":
			compareValue = ")";
			break;
		}
		
		if(!StringUtils.isBlank(compareValue)) {
			String expression = (String)this.getModel().getValue(Key_FExpression);
			expression = expression + compareValue;
			this.getModel().setValue(Key_FExpression, expression);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		
		// Every edit of fexpression, including those made by buttons and node clicks through
		// setValue, recomputes the translated text.
		if (e.getProperty().getName().equalsIgnoreCase("fexpression")) {
			String expression = (String)this.getModel().getValue(Key_FExpression);
			String tranExpr = "";
			try {
				tranExpr = this.tranExpression(expression);
			}
			catch (FormulaException exp)
			{
				// 表达式语法解析失败
				tranExpr = exp.getMessage();
			}
			catch(Throwable exp) {
				tranExpr = ResManager.loadKDString("表达式语法解析错误，自动翻译失败", "ExpressionEdit_0", "fi-ai-formplugin");
			}
			
			this.getModel().setValue(Key_FTranExpr, tranExpr);
		}
	}
	/**
	 * 
	 * 将表达式中的变量替换为字段树上对应节点的文字说明
	 * 
	 */
	protected String tranExpression(String expression) {
		// Blank input gives an empty description, and "@autoCal" in any letter case maps to a
		// fixed localized caption.
		if (StringUtils.isBlank(expression)) return "";
		
		if("@autoCal".equalsIgnoreCase(expression)) {
			return ResManager.loadKDString("系统自动计算", "ExpressionEdit_1", "fi-ai-formplugin");
		}

		String expressionDesc = expression;

		String[] vars = new String[0];
		try {
			// A '{' anywhere selects the local brace scanner; otherwise the formula engine
			// extracts bare variable names.
			int endIndex = expression.indexOf('{');
			if (endIndex != -1) {
				vars = extractVariables(expression);
			} else
				vars = FormulaEngine.extractVariables(expression);
		} catch (Throwable e) {
			// Any extraction failure is logged and the expression is returned untranslated.
			logger.error(e);
			return expression;
		}

		if (vars.length == 0 || StringUtils.isBlank(vars[0]))
			return expressionDesc;
		// Without a cached tree the root is empty, no node is found, and each variable keeps its
		// own name as caption.
		String json = this.getPageCache().get(CustParamKey_TreeNodes);
		TreeNode rootNode = new TreeNode();
		if (StringUtils.isNotBlank(json))
			rootNode = (TreeNode) SerializationUtils.fromJsonString(json, TreeNode.class);
		//为解决中英文混用时，被替换的参数名称先按照长度降序排列，防止翻译后中文字符长度不一致导致后面替换时误替换现象发生
		List<String> orderVars = new ArrayList<>(vars.length);
		for (String var : vars) {
			orderVars.add(var);
		}
		// Longer names are replaced first so a short name cannot break a longer one containing it,
		// with equal lengths in reverse lexical order; for vars "a" and "ab" the order is "ab",
		// then "a".
		orderVars.sort(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				if (o1.length() > o2.length()) {
					return -1;
				} else if (o1.length() < o2.length()) {
					return 1;
				} else {
					return o2.compareTo(o1);
				}
			}
		});

		Map<String, String> tmpVariables = new HashMap<>(orderVars.size());
		int i = 1;
		for (String var : orderVars) {
			// Each variable is first swapped for a numbered placeholder, so captions inserted
			// later are never matched as variables; "{a}+{ab}" becomes "{###2###}+{###1###}" and
			// then has captions substituted, braces kept.
			String tempVariable = String.format("###%s###", String.valueOf(i));
			String varCaption = var;
			TreeNode node = null;
			int endIndex = expression.indexOf('{');
			if (endIndex != -1) {
				// Braced expressions store tree node ids with braces, so the lookup adds them back
				// around the bare name.
				node = rootNode.getTreeNode("{" + var + "}", 5);
			} else {
				node = rootNode.getTreeNode(var, 5);
			}
			if (node != null)
				varCaption = node.getText();
			tmpVariables.put(tempVariable, varCaption);
			expressionDesc = expressionDesc.replace(var, tempVariable);
			i++;
		}

		// The second pass puts the captions in place of the placeholders.
		for (Map.Entry<String, String> tmpVariable : tmpVariables.entrySet()) {
			expressionDesc = expressionDesc.replace(tmpVariable.getKey(), tmpVariable.getValue());
		}

		return expressionDesc;
	}

	/**
	 * 提取表达式中以花括号包围的变量名，连续的"{{"视为转义
	 */
	private String[] extractVariables(String expression) {
		// Scans left to right and takes the text between a single '{' and the next '}' as a
		// variable name; "{a}*{b}" yields "a" and "b".
		List<String> variables = new ArrayList<>();

		int pos;
		int len;
		Token token;
		len = expression.length();
		token = Token.Text;
		for (pos = 0; pos < len; pos++) {
			char c = expression.charAt(pos);
			switch (c) {
			case '{': {
				// A '{' directly followed by another '{' does not start a variable at that
				// position.
				boolean condition = (pos + 1) < len && expression.charAt(pos + 1) == '{';
				token = condition ? Token.Escape : Token.Variable;
				break;
			}
			}

			if (token == Token.Variable) {
				int endIndex = expression.indexOf('}', pos + 1);
				// An unclosed '{' ends the scan; names found before it are still returned.
				if (endIndex == -1) break;
					
				String variableName = expression.substring(pos + 1, endIndex);
				variables.add(variableName);
				// Scanning continues after the closing brace, so braces are never nested.
				pos = endIndex;
				token = Token.Text;
			}
		}
		return variables.toArray(new String[variables.size()]);
	}
	
	private void showFuncSetting() {
		String funcsXML = (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_FunctionTypes);
		// Function types come from the show parameter first, then the page cache, then the
		// platform defaults.
		if(StringUtils.isBlank(funcsXML)) {
			//先检查页面缓存是否有
			funcsXML = this.getPageCache().get(CustParamKey_FunctionTypes);
			if(StringUtils.isBlank(funcsXML)) {
				//如果没有，取默认的
				FunctionTypes functionTypes = FunctionTypes.get();
				funcsXML = FunctionTypes.serializeToXML(functionTypes);
				// Default XML is cached so later clicks skip serializing again.
				this.getPageCache().put(CustParamKey_FunctionTypes, funcsXML);
			}
		}

		String jsonNode = (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_TreeNodes);
		// Without caller tree JSON the Formula tree cached on the build path is used.
		if(StringUtils.isBlank(jsonNode)) {
			jsonNode = this.getPageCache().get("treenodes_nottext");
		}

		String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam(CustParamKey_EntityNumber);
		// The action id matches the check in closedCallBack, which routes the result to
		// receiveFuncSetting.
		CloseCallBack closeCallBack = new CloseCallBack(this, Key_btnFunction);
		FuncSettingHelper.show(funcsXML, entityNumber, jsonNode, null, this.getView(), closeCallBack);
	}
	
	private void receiveFuncSetting(String funcSetting) {
		// The returned function text is wrapped in braces so it is parsed as one variable by
		// extractVariables and tranExpression.
		FormulaEditHelper.insertExpression(this.getView(), Key_btnFunction, Key_FExpression, "{"+funcSetting+"}");
	}

}
