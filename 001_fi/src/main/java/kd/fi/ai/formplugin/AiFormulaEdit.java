/*
 * Formula editor dialog built on the platform formula editor. When it opens with a JSON formula,
 * afterCreateNewData fills the expression and description and builds a field tree for the entity
 * resolved from the build and event parameters. It then fills ftranexpr with the translated
 * expression. The tree is kept as JSON in the page cache, and tranExpression copies it back into
 * the show parameter before the base class translates. That is why afterBindData must run before
 * any translation. On OK the formula is translated, checked by EntityFieldUtil.validateDiffEntry
 * and, if valid, sent back to the parent as JSON.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEdit;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.formula.excel.FormulaException;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.EntityFieldUtil;

/**
 * 公式编辑
 */
public class AiFormulaEdit extends FormulaEdit {

	private static final String NON_FIELDS = "nonFields";

	/**
	 * Custom parameter holding the id that BuildTree.getMainType turns into the source entity
	 * type, together with the event flag.
	 */
	private static final String BUILD = "build";

	@Override
	public void afterCreateNewData(EventObject e) {
		// A blank formula parameter leaves the expression, description and translation fields
		// empty.
		String formulaJson = (String) this.getView().getFormShowParameter().getCustomParam("formula");
		if (!StringUtils.isBlank(formulaJson)) {
			CRFormula crformula = (CRFormula) SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
			this.getModel().setValue("fexpression", crformula.getExpression());
			this.getModel().setValue("fdescription", crformula.getDescription());
			// Called here so the page cache holds the field tree before tranExpression reads it on
			// the next line.
			this.afterBindData(e);
			String tranExpr = this.tranExpression(crformula.getExpression());
			this.getModel().setValue("ftranexpr", tranExpr);
		}
	}

	public void afterBindData(EventObject e) {
		// With no build id, rootNode stays an empty TreeNode, but it is still cached so
		// tranExpression always finds a value.
		String id = (String) this.getView().getFormShowParameter().getCustomParam(BUILD);
		String isEvent = (String) this.getView().getFormShowParameter().getCustomParam("event");
		String srcMainEntityType = (String) this.getView().getFormShowParameter().getCustomParam("srcMainEntityType");
		TreeNode rootNode = new TreeNode();
		if (StringUtils.isNotBlank(id)) {
			MainEntityType srcMainET = BuildTree.getMainType(isEvent, id);
			// The caller kind picks the BuildTree arguments: dateHead and dateBody differ only in
			// the fourth argument, and formulaForm passes flocalamount instead of expression. Any
			// unlisted value takes the default branch.
			if ("dateHead".equals(srcMainEntityType)) {
				rootNode = BuildTree.buildTree(srcMainET, "expression", ExpressionType.Formula, false,
						DateTimeProp.class, true);
			} else if ("dateBody".equals(srcMainEntityType)) {
				rootNode = BuildTree.buildTree(srcMainET, "expression", ExpressionType.Formula, true, DateTimeProp.class,
						true);
			} else if ("VchTemplateRateEdit".equals(srcMainEntityType)) {
				rootNode = BuildTree.buildTree(srcMainET, "expression", ExpressionType.Formula, true, DecimalProp.class,
						false);
			} else if ("VchCreatorEdit".equals(srcMainEntityType)) {// 凭证模板
				rootNode = BuildTree.buildTree(srcMainET, "expression", ExpressionType.Formula, false, null, true);
			} else if ("VchReCommonFieldPlugin".equals(srcMainEntityType)) {
				rootNode = BuildTree.buildTree(srcMainET, "expression", ExpressionType.Formula, false, null, false);
			} else if ("formulaForm".equals(srcMainEntityType)) {
				rootNode = BuildTree.buildTree(srcMainET, "flocalamount", ExpressionType.Formula, true,
						DecimalProp.class, false);
			} else {
				rootNode = BuildTree.buildTree(srcMainET, "expression", ExpressionType.Formula, true, null, true);
			}
			// Only set on the show parameter when a tree was built; the page cache below is always
			// written.
			this.getView().getFormShowParameter().setCustomParam("treenodes", SerializationUtils.toJsonString(rootNode));
		}
		this.getPageCache().put("treenodes", SerializationUtils.toJsonString(rootNode));
		super.afterBindData(e);
	}

	@Override
	public void click(EventObject evt) {
		try {
			Control ctlSource = (Control) evt.getSource();
			// Only the OK button is handled here; every other control goes to the base click
			// handling.
			if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
				String conditonJson = (String) this.getView().getFormShowParameter().getCustomParam("formula");
				CRFormula formulaObj = deserialize(conditonJson);
				getFormulaObj(formulaObj);
				try {
					// If translation throws, an error is shown and the method returns, so the
					// dialog stays open. For FormulaException the cause's message is preferred
					// when a cause exists.
					String tranExpr = tranFormula(formulaObj);
					formulaObj.setExprTran(tranExpr);

				} catch (FormulaException exp) {
					this.getView().showErrorNotification(String.format(
							ResManager.loadKDString("表达式有语法错误：%s", "AiFormulaEdit_0", "bos-designer-plugin"),
							(exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage())));
					return;
				} catch (Throwable exp) {
					this.getView().showErrorNotification(String
							.format(ResManager.loadKDString("表达式有语法错误：%s", "AiFormulaEdit_0", "bos-designer-plugin"),
									(exp.getMessage())));
					return;
				}
				// 凭证模板校验
				String currentFormId = (String) this.getView().getFormShowParameter().getCustomParam("ai_button_key");
				String entitynumber = (String) super.getView().getFormShowParameter().getCustomParam("entitynumber");
				// The cache value read from the form parameters is passed to the validation
				// together with the button key and entity number.
				String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(this.getView());
				VchReturnData returnData = EntityFieldUtil.validateDiffEntry(formulaObj, currentFormId, entitynumber,
						cacheValue);
				// On success the whole VchReturnData goes back to the parent and the dialog
				// closes. A failure with an empty message shows nothing and leaves the dialog
				// open.
				if (returnData.isStatus()) {
					this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
					this.getView().close();
				} else if (!returnData.isStatus() && (StringUtils.isNotEmpty(returnData.getMessage()))) {
					this.getView().showTipNotification(returnData.getMessage());
				}
			} else {
				super.click(evt);
			}

		} catch (Throwable e) {
			// Any other throwable, including one from validation, is shown as an error
			// notification instead of propagating.
			this.getView().showErrorNotification(e.getMessage());
		}
	}


	protected String tranExpression(String expression) {
		// "@autoCal" (case-insensitive) maps to fixed localized text and never touches the tree.
		if("@autoCal".equalsIgnoreCase(expression)) {
			return ResManager.loadKDString("系统自动计算", "AiFormulaEdit_1", "fi-ai-formplugin");
		}
		String treenodes=this.getPageCache().get("treenodes");
		// Restores the cached tree, which the base translation reads from the show parameter.
		this.getView().getFormShowParameter().setCustomParam("treenodes", treenodes);
		return super.tranExpression(expression);
	}

	public void treeNodeClick(TreeNodeEvent e) {
		String nodeID = e.getNodeId().toString();
		// Inserts the clicked node's id into fexpression at the cursor, with tv_fields as the
		// control key.
		FormulaEditHelper.insertExpression(getView(), "tv_fields", "fexpression", nodeID);

	}

}
