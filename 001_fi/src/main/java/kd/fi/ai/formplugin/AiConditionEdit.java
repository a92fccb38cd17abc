/*
 * Extends the BOTP condition editor for conditions over a source entity, which is either a regular
 * entity or event-defined metadata whose id is passed as entitynumber. afterCreateNewData loads
 * the formula and prepares the filter grid. afterBindData builds the field tree and keeps it in
 * the page cache, and tranExpression restores it before each translation. getEntityType supplies
 * the event entity type when the filter grid asks for it. The OK button goes through
 * checkOutEntry, which translates, validates entries and returns JSON to the parent.
 */
package kd.fi.ai.formplugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.ConditionEdit;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.formula.excel.FormulaException;
import kd.bos.orm.util.ReflectionUtils;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.BuildTree;
import kd.fi.ai.util.DapEntityTypeUtil;
import kd.fi.ai.util.EntityFieldUtil;

public class AiConditionEdit extends ConditionEdit {
	/**
	 * Same key that afterBindData reads, as a literal, to set whether the field tree shows its
	 * root.
	 */
	public static final String TREE_VIEW_ROOT_VISIBLE = "treeViewRootVisible";

	private static final String NON_FIELDS = "nonFields";

	private static final String BUILD = "build";

	@Override
	public void afterCreateNewData(EventObject e) {
		String conditonJson = (String) this.getView().getFormShowParameter().getCustomParam("formula");
		CRFormula formulaObj = this.deserialize(conditonJson);
		this.setFormulaObj(formulaObj);

		// 处理第三个页签用表达式还是过滤条件
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// When hideExpression is true, the expression tab page is removed, leaving only the
		// filter-condition editing.
		if (customParams.containsKey("hideExpression") && (Boolean) customParams.get("hideExpression")) {
			Tab tab = this.getControl("tabap_condition");
			tab.deleteControls(new String[] { "tabpageap_expression" });
		}

		String entityNumber = (String)customParams.get("entitynumber");
		// With isevent true, entitynumber holds a numeric event-metadata id that is parsed with
		// Long.valueOf, not an entity number.
		boolean isevent = customParams.containsKey("isevent") && (Boolean) customParams.get("isevent");// 是否是事件
		
		List<Map<String, Object>> filterColumns = (List<Map<String, Object>>) customParams.get("filterColumns");
		// 取数来源是本实体，那么就获取整个实体树
		
		if (null == filterColumns && StringUtils.isNotBlank(entityNumber)) {
			MainEntityType entityType = null;
			if (isevent) {
				entityType = AiEventMetaUtil.getEntityType(Long.valueOf(entityNumber));
			} else {
				entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			}
			filterColumns = DapEntityTypeUtil.getFilterColumnsAll(entityType);
		}
		if (null != filterColumns) {
			FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
			filterGrid.setFilterColumns(filterColumns);
			
			// 是事件的时候，就不要设置 过滤的 实体 类型，在getEntityType 事件里动态获取
			if (!isevent) {
				filterGrid.setEntityNumber(entityNumber);
			}
			
		}

	}

	public void click(EventObject evt) {
		try {
		// 反射设置值
		IDataModel model = getModel();
		MainEntityType type = getModel().getDataEntityType();
		// 获取反射成员变量 & 字段
		if (!type.getName().equals("ai_condition")) {
	        Field field = model.getClass().getSuperclass().getDeclaredField("mainEntityType");
			ReflectionUtils.makeAccessible(field);
			field.set(model, null);
	      }
		Control ctlSource = (Control)evt.getSource();
		// The OK button is handled by checkOutEntry instead of the parent; every other control
		// falls through to the parent's click handling.
		if ("btnok".equalsIgnoreCase(ctlSource.getKey()))
			checkOutEntry();
		else
			super.click(evt);
		} catch (Throwable e) {
			this.getView().showErrorNotification(e.getMessage());
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		String id = (String) this.getView().getFormShowParameter().getCustomParam(BUILD);
		String isEvent = (String) this.getView().getFormShowParameter().getCustomParam("event");
		String srcMainEntityType = (String) this.getView().getFormShowParameter()
				.getCustomParam("srcMainEntityType");
		TreeNode rootNode = new TreeNode();
		// The tree is built only when the build parameter is present. srcMainEntityType picks the
		// two boolean flags: expireDateSetHead passes false and false, dateHead false and true,
		// dateBody true and true, and anything else true and false.
		if (StringUtils.isNotBlank(id)) {
			MainEntityType srcMainET = BuildTree.getMainType(isEvent, id);
			if ("expireDateSetHead".equals(srcMainEntityType)) {
				// 失效日期设置在头上的都不要单据体的内容
				rootNode = BuildTree.buildTree(srcMainET, "fdatascopedesc", ExpressionType.Condition, false, null, false);
			} else if ("dateHead".equals(srcMainEntityType)) {
				// 日期在头的过滤条件中要去处单据体字段。
				rootNode = BuildTree.buildTree(srcMainET, "fdatascopedesc", ExpressionType.Condition, false, null, true);
			} else if ("dateBody".equals(srcMainEntityType)) {
				// 日期在体上的逻辑中过滤条件不能包含其他单据体内容
				rootNode = BuildTree.buildTree(srcMainET, "fdatascopedesc", ExpressionType.Condition, true, null, true);
			} else {
				// 其他不需要处理单据体是否
				rootNode = BuildTree.buildTree(srcMainET, "fdatascopedesc", ExpressionType.Condition, true, null, false);
			}
			// The serialized tree goes into both the show parameter and the page cache; the cached
			// copy is what tranExpression restores on later requests.
			this.getView().getFormShowParameter().setCustomParam("treenodes",
					SerializationUtils.toJsonString(rootNode));
			this.getPageCache().put("treenodes", SerializationUtils.toJsonString(rootNode));
		}
		super.afterBindData(e);
		TreeView treeView = this.getControl("tv_fields");
		// Root visibility is changed only when the caller passed a value; otherwise the tree keeps
		// its default.
		Boolean rootVisible = (Boolean) this.getView().getFormShowParameter().getCustomParam("treeViewRootVisible");
		if (rootVisible!=null) {
			treeView.setRootVisible(rootVisible.booleanValue());
		}
	}

	public void treeNodeClick(TreeNodeEvent e) {
		String nodeID = e.getNodeId().toString();
		// Clicking a field node inserts that node's id into the fexpression text at the editor's
		// position.
		FormulaEditHelper.insertExpression(this.getView(), "tv_fields", "fexpression", nodeID);
	}

	@Override
	protected String tranExpression(String expression) {
		// Copies the cached tree back into the show parameter before delegating, so the parent's
		// translation runs with the tree built in afterBindData.
		String treenodes = this.getPageCache().get("treenodes");
		this.getView().getFormShowParameter().setCustomParam("treenodes", treenodes);
		return super.tranExpression(expression);
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		// 重写父类实体
		// 处理事件 请求的是
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		
		String entityNumber = (String)customParams.get("entitynumber");
		boolean isevent = customParams.containsKey("isevent") && (Boolean) customParams.get("isevent");// 是否是事件
		
		
		// 调用栈不能固定， 有的版本第一个 是当前方法， 有的是第二个
		if (isevent) {
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			for (int i = 1; i < 10; i++) {
				if (stackTrace[i].toString().indexOf("kd.bos.form.control.FilterGrid.getMainEntityType") == 0) {
					MainEntityType newEntityType = AiEventMetaUtil.getEntityType(Long.valueOf(entityNumber));
					e.setNewEntityType(newEntityType);
					return;
				}
			}
		}
		

	}

	/**
	 * Deserializing an empty string gives a fresh formula object, which getFormulaObj fills from
	 * the form before translation. A translation error is shown, using the cause's message when
	 * one exists, and the form stays open. After validateDiffEntry, success sends the result as
	 * JSON to the parent and closes; a failure with a message shows it as a tip, and a failure
	 * without one stays silent.
	 */
	private void checkOutEntry() {
		String conditonJson = "";
		CRFormula formulaObj = this.deserialize(conditonJson);
		this.getFormulaObj(formulaObj);

		try {
			String tranExpr = this.tranFormula(formulaObj);
			formulaObj.setExprTran(tranExpr);
		} catch (FormulaException exp) {
			this.getView()
					.showErrorNotification(String.format(
							ResManager.loadKDString("表达式有语法错误：%s", "AiConditionEdit_0", "bos-designer-plugin", new Object[0]),
							exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage()));
			return;
		} catch (Throwable exp) {
			this.getView().showErrorNotification(String.format(
					ResManager.loadKDString("表达式有语法错误：%s", "AiConditionEdit_0", "bos-designer-plugin", new Object[0]),
					exp.getMessage()));
			return;
		}
		// 处理多体 分录的页面校验
		String currentFormId = (String) this.getView().getFormShowParameter().getCustomParam("ai_button_key");
		String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
		String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(this.getView());
		// 处理多体单据
		VchReturnData returnData = EntityFieldUtil.validateDiffEntry(formulaObj, currentFormId, entitynumber, cacheValue);
		// true 就关闭页面
		if(returnData.isStatus()) {
			 this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
			    this.getView().close();
		} else if (!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())) {
			this.getView().showTipNotification(returnData.getMessage());
		}
		
	}

	 /**
	  * Combines the translated expression with the description of the filter rows. This happens
	  * only when an entity number is set and the filter has at least one row. Example: filter text
	  * "A = 1" and expression "B > 2" join as "A = 1 且 B > 2", using the localized separator. The
	  * formula object is cast to CRCondition here.
	  */
	 protected String tranFormula(CRFormula formulaObj) {
	        String tranExpr = this.tranExpression(formulaObj.getExpression());
	        
	        
	        // 处理过滤字段
	        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
	        if (StringUtils.isBlank(entityNumber)) {
	            return tranExpr;
	        }

	        MainEntityType mainType = null;
	        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

			boolean isevent = customParams.containsKey("isevent") && (Boolean) customParams.get("isevent");// 是否是事件
			
			if (isevent) {
				mainType = AiEventMetaUtil.getEntityType(Long.valueOf(entityNumber));
			} else {
				mainType = EntityMetadataCache.getDataEntityType(entityNumber);
			}
	        
	        FilterCondition filterCondition = ((CRCondition) formulaObj).getFilterCondition();
	        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
	            String[] blankPair = new String[] { "", "" };
	            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
	            String[] scripts = filterBuilder.buildFilterScript();
	            List<String> descs = new ArrayList(2);
	            // The second element of the built filter script is the text joined into the
	            // description; blank parts are dropped so no dangling separator appears.
	            if (StringUtils.isNotBlank(scripts[1])) {
	                descs.add(scripts[1]);
	            }

	            if (StringUtils.isNotBlank(tranExpr)) {
	                descs.add(tranExpr);
	            }

	            tranExpr = StringUtils.join(descs.toArray(), ResManager.loadKDString(" 且 ",
						"AiConditionEdit_1", "bos-designer-plugin", new Object[0]));
	        }

	        return tranExpr;
	    }
	
}
