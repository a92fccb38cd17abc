/*
 * Drives a list page for voucher templates (ai_vchtemplate). It builds a left tree of clouds, apps
 * and bill entities, plus business event groups and classes, and fills the entry grid with the
 * templates that match the selected node, the org filter and the enable filter. The page cache
 * holds the shared state: the selected node id, the org and enable filters, the permitted org ids,
 * and a JSON map from app or cloud ids to bill entity ids. Buttons and toolbar items open, copy,
 * delete, enable, disable, import, export and assign templates, and most of them first check a
 * permission item against the cached org. Changing a checkbox saves the node's ai_dapconfig record
 * and clears DapCache.
 */
package kd.fi.ai.formplugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.productsetting.ProductSettingServiceHelper;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapWriteAndBlackOpSetUtil;
import kd.fi.ai.enums.CheckBoxEnum;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.util.ContextUtil;
import kd.fi.ai.util.DapFileUtil;
import kd.fi.ai.util.StringUtil;

import org.apache.commons.io.FilenameUtils;

/**
 * 显示单据列表或选择其他类型进行查看
 */
public class VchTemplateConfigsListPlugin extends AbstractListPlugin implements ClickListener, RowClickEventListener,
		TreeNodeClickListener, TreeNodeQueryListener, HyperLinkClickListener, ItemClickListener,BeforeFilterF7SelectListener {

	/**
	 * Compared case-insensitively with a config's "oper" value in orgnizeConfigs.
	 */
	private static final String AUDIT="audit";
	// 分配权限
	private static final String assignPermItemID = "80513208000000ac";
	/**
	 * Page-cache key for a JSON list of org id strings. filterContainerInit fills it from the org
	 * combo items, getPerOrgList and isHashPer read it, and it is passed to the edit form.
	 */
	private static final String PERM_ORGS = "permOrgs";
	private static Log log = LogFactory.getLog(VchTemplateConfigsListPlugin.class);
	/**
	 * Page-cache key whose value is the id of the selected tree node, not a bill number. The value
	 * can be "1", "2", a cloud, app or bill entity id, or a prefixed event group or event class
	 * id.
	 */
	private static final String KEY_BILLNO = "number";
	/**
     * 组织筛选KEY
     */
	private static final String KEY_ORG_FILTER = "orgfilter";
	/**
	 * Page-cache key for the enable filter. An empty value means no filter; otherwise it holds "1"
	 * or "0".
	 */
	private static final String KEY_ENABLE_FILTER = "enableFilter";
	private static final String TOOLBARAP = "toolbarap";
	private static final String KEY_ENTRYENTITY = "entryentity";
	private static final String KEY_FBILLNO = "fbillno";
	private static final String Key_NewVchtemplateBtn = "newvchtemplatebtn";
	private static final String Key_DelVchtemplateBtn = "delvchtemplatebtn";
	private static final String Key_CoptyVchtemplateBtn = "copyvchtemplatebtn";
	private static final String Key_accounttable = "accounttable";
	public static final String FLAG_AI_EVENTCLASS = "@ai_eventclass";
	public static final String FLAG_AI_EVENTGROUP = "@ai_eventgroup";
	/**
	 * Id of the bill tree root. loadTempInfo and newTemplate also compare node ids with the
	 * literal "1", so the two must stay equal.
	 */
	private String BILL_ROOT_ID = "1";
	/**
	 * Id of the event tree root. loadTempInfo and initAllEntity treat it as "all event classes".
	 */
	private String AI_EVENT_ROOT_ID = "2";
	/**
	 * Kept from initialize so that initTree, run later from afterBindData, can add and focus nodes
	 * on the same control.
	 */
	private TreeView treev;

	@Override
	public void initialize() {
		super.initialize();
		// 添加单据树点击、查询事件
		TreeView fieldTree = getView().getControl("billtree");
		fieldTree.addTreeNodeClickListener(this);
		fieldTree.addTreeNodeQueryListener(this);
		// The tree control is stored here, which is why initialize must run before afterBindData
		// builds the tree.
		this.treev = fieldTree;
		// 添加单据表体行点击事件
		EntryGrid entryentity = this.getControl(KEY_ENTRYENTITY);
		entryentity.addRowClickListener(this);

		addClickListeners(Key_NewVchtemplateBtn);
		addClickListeners(Key_DelVchtemplateBtn);
		addClickListeners(Key_CoptyVchtemplateBtn);

		// Sets up the filter panel whose search event writes the org and enable values into the
		// page cache that every later query reads.
		setCommonFilter();

	}

	/**
	 * 按当前筛选的组织校验凭证模板的权限项
	 * 
	 * @param permItem
	 * @return
	 */
	private boolean checkPermission(String permItem) {
        // 单据索引，cos的appid
        String appId = AppMetadataCache.getAppInfo("iep").getId();
        // 核算组织ID
        Long orgId = null;
        // A missing cache entry becomes org 0. A value that is not a number makes this check
        // return false; that includes the empty string filterContainerInit stores when the user
        // has no permitted org.
        try {
            orgId = getPageCache().get(KEY_ORG_FILTER) == null ? 0 : Long.parseLong(getPageCache().get(KEY_ORG_FILTER));
        } catch (java.lang.NumberFormatException e) {
            return false;
        }
        // The permission result counts as granted only when the service returns exactly 1.
        return PermissionServiceHelper.checkPermission(Long.valueOf(ContextUtil.getUserId()), orgId, appId, "ai_vchtemplate",
                permItem) == 1;
    }

	/*
	 * 检查是否有新增权限,如果在组织一栏选择了组织,则按组织进行考虑权限 如果没有选择组织,则按全局进行考虑权限
	 */
	private boolean checkNewPermission() {
        String appId = AppMetadataCache.getAppInfo("iep").getId(); // 单据索引，cos的appid
        Long orgId=null;
        String orgFilter = getPageCache().get(KEY_ORG_FILTER);
        try {
            // Unlike checkPermission, this uses isEmpty, so an empty cached org maps to 0 instead
            // of failing the parse.
            orgId = StringUtils.isEmpty(orgFilter) ? 0 : Long.parseLong(orgFilter); // 核算组织ID
        }
        catch (java.lang.NumberFormatException e) {
            return false; 
        }
        //核算组织的权限也只判断单据权限
        return PermissionServiceHelper.checkPermission(Long.valueOf(ContextUtil.getUserId()), orgId, appId,"ai_vchtemplate", "47156aff000000ac") == 1;
	}
	
	//设置过滤条件
	private void setCommonFilter() {
		// Binds the filter panel to ai_vchtemplate. The init listener builds the columns, the
		// search listener copies the chosen values into the page cache and reloads the grid, and
		// the F7 listener limits the org choices.
		FilterContainer filterContainer = getControl("filtercontainerap");
		// 设置过滤条件实体
		filterContainer.setEntityId("ai_vchtemplate");
		filterContainer.setBillFormId("ai_vchtemplate");
		// 监听筛选面板初始化事件
		filterContainer.addFilterContainerInitListener(event -> {
			filterContainerInit(event);

		});

		// 监听点击查询按钮事件
		filterContainer.addSearchClickListener(event -> {
			filterSearchClickEvent(event);
		});
		filterContainer.addBeforeF7SelectListener(this);
	}
	
	private void filterSearchClickEvent(SearchClickEvent event) {
		// Each "customfilter" entry holds parallel "FieldName" and "Value" lists matched by index.
		// For example, FieldName ["org.id"] with Value [100] stores "100" under the org filter
		// key.
		Map<String, List<Map<String, List<Object>>>> map = event.getFilterValues();
		List<Map<String, List<Object>>> customlist = map.get("customfilter");
		List<Object> listValue;
		List<Object> listFieldName;
		if (customlist != null && customlist.size() > 0) {
			for (int i = 0; i < customlist.size(); i++) {
				Map<String, List<Object>> map1 = customlist.get(i);
				listValue = map1.get("Value");
				listFieldName = map1.get("FieldName");
				for (int j = 0; j < listFieldName.size(); j++) {
					if (listFieldName.get(j).equals("org.id")) {
						String key = listValue.get(j).toString();
						getPageCache().put(KEY_ORG_FILTER, key);
					} else if (listFieldName.get(j).equals("enable")) {
						String key = listValue.get(j).toString();
						getPageCache().put(KEY_ENABLE_FILTER, key);
					}

				}
			}
			// The grid is reloaded only when custom filter entries came back, using the node id
			// last stored by loadTempInfo.
			String billno = getPageCache().get(KEY_BILLNO);
			loadTempInfo(billno);
		}

	}
	
	/**
	 * Replaces all scheme columns and common columns with two: the applicable org and the usage
	 * state.
	 */
	private void filterContainerInit(FilterContainerInitEvent event) {
		// 1.清空方案，只留下通用条件区
		event.getSchemeFilterColumns().clear();
		// 调整通用条件区
		List<FilterColumn> listFilterColumns = event.getCommonFilterColumns();
		listFilterColumns.clear();
		CommonFilterColumn stateCol = new CommonFilterColumn();

		stateCol.setCaption(new LocaleString(ResManager.loadKDString("适用组织", "VchTemplateConfigsListPlugin_0", "fi-ai-formplugin", new Object[] {})));
		stateCol.setFieldName("org.id");
		// 基础资料型的filed要设置entityfile为false
		stateCol.setEntityField(false);
		// 初始化
		List<ComboItem> comboItems = getAcctOrgComboItem("ai_vchtemplate",PermissonType.VIEW);

		List<String> accOrgIdList = new ArrayList<>(comboItems.size());
		for(ComboItem cb: comboItems) {
			accOrgIdList.add(cb.getValue());
		}
		
		// Cached as JSON so that getPerOrgList and isHashPer can use the permitted orgs later
		// without querying them again.
		getPageCache().put(PERM_ORGS, SerializationUtils.toJsonString(accOrgIdList));
		
		stateCol.setComboItems(comboItems);
		// The default org is the request org if it is permitted, else the first permitted org,
		// else an empty string. With permitted ["10","20"] and request org 30, the default and the
		// cached filter become "10".
		String reqOrg=Long.toString(RequestContext.get().getOrgId());
		if(accOrgIdList.contains(reqOrg)) {
			getPageCache().put(KEY_ORG_FILTER, reqOrg);
			stateCol.setDefaultValue(reqOrg);
		}else if(accOrgIdList.size()>0) {
			reqOrg = accOrgIdList.get(0);
			stateCol.setDefaultValue(reqOrg);
			getPageCache().put(KEY_ORG_FILTER, reqOrg);
		}
		else {
			reqOrg = "";
			stateCol.setDefaultValue(reqOrg);
			getPageCache().put(KEY_ORG_FILTER, reqOrg);
		}
		// The cache entry is written in every branch above, so the org filter key is always set
		// after init, possibly to an empty string.
		listFilterColumns.add(stateCol);

		CommonFilterColumn enableCol = new CommonFilterColumn();

		enableCol.setCaption(new LocaleString(ResManager.loadKDString("使用状态", "VchTemplateConfigsListPlugin_1", "fi-ai-formplugin", new Object[] {})));
		enableCol.setFieldName("enable");
		List<ComboItem> enableList = new ArrayList<>(3);
		// The empty value means no enable filter, because addVchtemplateFilter skips an empty
		// cache entry.
		enableList.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限", "VchTemplateConfigsListPlugin_2", "fi-ai-formplugin", new Object[] {})), ""));
		enableList.add(new ComboItem(new LocaleString(ResManager.loadKDString("启用", "VchTemplateConfigsListPlugin_3", "fi-ai-formplugin", new Object[] {})), "1"));
		enableList.add(new ComboItem(new LocaleString(ResManager.loadKDString("禁用", "VchTemplateConfigsListPlugin_4", "fi-ai-formplugin", new Object[] {})), "0"));
		enableCol.setComboItems(enableList);  
		enableCol.setDefaultValue("1");
		enableCol.setEntityField(false);
		listFilterColumns.add(enableCol);
		// 如果不加一下，在点击查询按钮的时候getfiltervalues返回不了enable
		getPageCache().put(KEY_ENABLE_FILTER, "1");
	}

	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt); // 必须先调用.
		Control ctlSource = (Control) evt.getSource(); // 哪个按钮
		String ctlKey = ctlSource.getKey();
		// Delete and copy call checkOrgIsSelect first, which only shows a prompt when no org is
		// cached. The permission check inside each operation then reads the same cache entry.
		switch (ctlKey) {
		case Key_NewVchtemplateBtn:
			newTemplate();
			break;
		case Key_DelVchtemplateBtn:
			checkOrgIsSelect();
			confirmDeleteOperate();
			break;
		case Key_CoptyVchtemplateBtn:
			checkOrgIsSelect();
			copyTemplateOperate();
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the edit form in COPY mode for exactly one selected row. Selecting no rows or more
	 * than one row shows a tip instead.
	 */
	private void copyTemplateOperate() {
		boolean permission = checkPermission("47156aff000000ac");
		if(!permission) {
			getView().showMessage(ResManager.loadKDString("当前用户没有新增权限。", "VchTemplateConfigsListPlugin_5", "fi-ai-formplugin", new Object[] {}));
			return;
		}
		// 单据id列表
		EntryGrid eg = this.getControl(KEY_ENTRYENTITY);
		// getEntryState().getSelectedRows() returns grid row indexes, and each index is mapped
		// back to its model row.
		int[] rows = eg.getEntryState().getSelectedRows();
		if (rows != null && rows.length > 0) {
			List<Long> pkValueArr = new ArrayList<Long>(rows.length);
			for (int i = 0; i < rows.length; i++) {
				DynamicObject entryterity = this.getView().getModel().getEntryRowEntity(KEY_ENTRYENTITY, rows[i]);
				// fbillid holds the template id as text (genVchTemplateInfo writes it), so it is
				// parsed back to a Long here.
				Long pkValue = Long.parseLong(entryterity.get("fbillid").toString());
				pkValueArr.add(pkValue);
			}
			if (pkValueArr.size() > 1) {
				getView()
						.showTipNotification(ResManager.loadKDString("不支持批量复制。", "VchTemplateConfigsListPlugin_6", "fi-ai-formplugin", new Object[] {}));
				return;
			}
			showTemplateEditForm(pkValueArr.get(0), null, "COPY");
		} else {
			getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "VchTemplateConfigsListPlugin_7", "fi-ai-formplugin", new Object[] {}));

		}
	}

	/**
	 * Only checks permission and asks for confirmation. The delete itself runs in confirmCallBack
	 * through delTemplate, which reads the selected rows again. The method returns false only when
	 * permission is denied; it returns true even when nothing is selected.
	 */
	private boolean confirmDeleteOperate() {
		boolean permission = checkPermission("4715e1f1000000ac");
		if(!permission) {
			getView().showMessage(ResManager.loadKDString("当前用户没有删除权限。", "VchTemplateConfigsListPlugin_8", "fi-ai-formplugin", new Object[] {}));
			return false;
		}
		// 单据id列表
		AbstractGrid grid = getView().getControl(KEY_ENTRYENTITY);
		int[] rows = grid.getEntryState().getSelectedRows();
		if (rows != null && rows.length > 0) {
			// The id "callBackId" must match the id confirmCallBack checks, or the confirmed
			// delete never runs.
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("callBackId", this);
			this.getView().showConfirm(ResManager.loadKDString("是否删除选择的凭证模板。", "VchTemplateConfigsListPlugin_9", "fi-ai-formplugin", new Object[] {}),
					(MessageBoxOptions.OKCancel),
					(ConfirmTypes.Delete), confirmCallBackListener);

		} else {
			getView().showErrorNotification(ResManager.loadKDString("请选择要删除的凭证模板。", "VchTemplateConfigsListPlugin_10", "fi-ai-formplugin", new Object[] {}));
		}
		return true;
	}

	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// Only the delete confirmation is handled here, and the templates are deleted only when
		// the result value equals MessageBoxResult.Yes.
		if (e.getCallBackId().equals("callBackId")) {
			int result = e.getResult().getValue();
			if (result == MessageBoxResult.Yes.getValue()) {
				delTemplate();
			}
		}
	}

	/**
	 * Deletes the selected templates in this order: creator-org guard, disabled guard, delete
	 * operation, then a grid reload whatever the outcome.
	 */
	private void delTemplate() {
		// 单据id列表
		AbstractGrid grid = getView().getControl(KEY_ENTRYENTITY);
		int[] rows = grid.getEntryState().getSelectedRows();
		if (rows != null && rows.length > 0) {
			List<Long> pkValueArr = new ArrayList<Long>(rows.length);
			for (int rowIndex : rows) {
				DynamicObjectCollection entryterity = this.getView().getModel().getEntryEntity(KEY_ENTRYENTITY);
				// The entry collection is read again inside the loop, and each selected row index
				// picks its own row's fbillid.
				Long pkValue = Long.parseLong(entryterity.get(rowIndex).get("fbillid").toString());
				pkValueArr.add(pkValue);
			}
			String useOrgIDStr = getPageCache().get(KEY_ORG_FILTER);
			// Runs only when an org is selected. With org 100 selected, any selected template
			// whose createorg is 200 blocks the whole delete.
			if (StringUtils.isNotEmpty(useOrgIDStr) && isCreateDelete(pkValueArr, useOrgIDStr)) {
				getView().showTipNotification(
						ResManager.loadKDString("选择数据中存在当前组织不是数据的创建组织，不能删除。", "VchTemplateConfigsListPlugin_38", "fi-ai-formplugin", new Object[] {}));
				return;
			}
			// Despite its name, isEnable returns true when any selected template has enable "0",
			// so disabled templates block deletion.
			if (isEnable(pkValueArr)) {
				getView().showTipNotification(ResManager.loadKDString("选择数据中有被禁用数据，不能删除。", "VchTemplateConfigsListPlugin_11", "fi-ai-formplugin", new Object[] {}));
				return;
			}
			OperateOption option = OperateOption.create();
			// 按实体id忽略关联实体单据检查
			option.setVariableValue("ignorerefentityids", "ai_buildreport");
			// The delete operation runs on all selected ids at once, and its result decides
			// between a success toast and the full operation result view.
			OperationResult result = OperationServiceHelper.executeOperate("delete", "ai_vchtemplate", pkValueArr.toArray(),
					option);

			if (result.isSuccess()) {
				getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "VchTemplateConfigsListPlugin_12", "fi-ai-formplugin", new Object[] {}));
			} else {
				getView().showOperationResult(result);
			}
			// 刷新列表
			String nodeId = getPageCache().get(KEY_BILLNO);
			loadTempInfo(nodeId);
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// These action ids match the CloseCallBack ids set in showTemplateEditForm
		// ("ai_vchtemplateedit") and uploadFileAndImport ("import").
		if ("ai_vchtemplateedit".equals(closedCallBackEvent.getActionId())) {
			String billno = getPageCache().get(KEY_BILLNO);
			// The reload happens only when a non-blank node id is cached.
			if (null != billno && (billno.trim().length() > 0)) {
				loadTempInfo(billno);
			}
		} else if ("import".equals(closedCallBackEvent.getActionId())) {
			// The import form returns a map with "file" and "org" keys, which doImport reads.
			Map<String, Object> importData = (Map<String, Object>) closedCallBackEvent.getReturnData();
			doImport(importData);
		}

	}

	private void newTemplate() {
		// Permission is checked first. The selected node must then be an event class or a real
		// bill entity, and the isdap box must be ticked before the edit form opens.
		boolean permission = checkNewPermission();
		if(!permission) {
			getView().showMessage(ResManager.loadKDString("当前用户没有新增权限。", "VchTemplateConfigsListPlugin_5", "fi-ai-formplugin", new Object[] {}));
			return;
		}
		String billNo = getPageCache().get(KEY_BILLNO);
		// Event class nodes skip the metadata lookup. Any other node id is looked up as an entity,
		// and a failed lookup, such as for a cloud or app id, asks the user to pick a specific
		// bill.
		if (billNo.indexOf(FLAG_AI_EVENTCLASS)<0) {
			try {
				//查询实体是否存在，提示只支持在具体单据进行新增
				if("1".equals(billNo)) {
					// For the bill root "1", the empty string is what gets looked up and, if the
					// check passes, what is passed on as the number.
					billNo="";
				}
				EntityMetadataCache.getDataEntityType(billNo);
			} catch (Exception e) {
				log.error(e);
				getView().showTipNotification(ResManager.loadKDString("请在左树选择具体的单据进行新增。", "VchTemplateConfigsListPlugin_13", "fi-ai-formplugin", new Object[] {}));
				return;
			}
		}

		// isdap is set by initEntity from the node's ai_dapconfig record, or by the user through
		// propertyChanged.
		boolean isdap = (boolean) this.getModel().getValue("isdap");

		if (!isdap) {
			getView().showTipNotification(ResManager.loadKDString("请勾选参与生成凭证。", "VchTemplateConfigsListPlugin_14", "fi-ai-formplugin", new Object[] {}));
			return;
		}
		showTemplateEditForm(0L, billNo, "NEW");
	}

	/**
	 * Opens ai_vchtemplateedit in a new main tab. NEW and COPY need an org in the filter; EDIT
	 * does not. The cached "createOrg" entry is set for every mode that reaches the form.
	 */
	private void showTemplateEditForm(Long pkValue, String billNo, String status) {
		String useOrgIdStr = getPageCache().get(KEY_ORG_FILTER);
    	if(!("EDIT".equals(status))&&StringUtils.isEmpty(useOrgIdStr)) {
		 getView().showMessage(
                    ResManager.loadKDString("请先选择核算组织。", "VchTemplateConfigsListPlugin_36", "fi-ai-formplugin", new Object[] {}));
    	 return;	
    	}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ai_vchtemplateedit");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.getOpenStyle().setTargetKey("_submaintab_");
		showParameter.setParentPageId(this.getView().getPageId());
		// In COPY mode the source id goes out as "copyid" and pkvalue is reset to 0, so the form
		// gets no existing id and the create-org branch below runs.
		if ("COPY".equals(status)) {
			showParameter.setCustomParam("status", "COPY");
			showParameter.setCustomParam("copyid", pkValue.toString());
			pkValue = 0L;
		}
		showParameter.setCustomParam("pkvalue", pkValue.toString());
		showParameter.setCustomParam("number", billNo);
		showParameter.setCustomParam("permOrgs", getPageCache().get("permOrgs"));

		// A pkValue of 0 (NEW or COPY) takes the org filter as the default createorg; only a
		// non-empty org is sent as a parameter.
		if (pkValue == 0) {
			// 新增状态，给凭证模板的归属组织默认为当前组织
			String orgId = getPageCache().get(KEY_ORG_FILTER);
			boolean isEmpty = StringUtil.isEmpty(orgId);
			if (!isEmpty) {
				showParameter.setCustomParam("createorg", orgId);
			}
			getPageCache().put("createOrg", orgId);
		} else {
			DynamicObject tp = BusinessDataServiceHelper.loadSingle(pkValue, "ai_vchtemplate", "id,org,createorg");
			// Older templates may have createorg 0, and then org is used instead. For example,
			// createorg 0 and org 55 caches "55".
			Long createOrgID = tp.getLong("createorg.id") == 0 ? tp.getLong("org.id") : tp.getLong("createorg.id");
			getPageCache().put("createOrg", createOrgID.toString());
		}
		if ("NEW".equals(status)) {
			showParameter.setCustomParam("status", "NEW");
		}
		// This callback id makes closedCallBack reload the grid when the edit form closes.
		CloseCallBack closeCallBack = new CloseCallBack(this, "ai_vchtemplateedit");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	@Override
	public void afterBindData(EventObject e) {
		// The tree and the first grid fill are built only after data binding, using the treev
		// stored in initialize.
		super.afterBindData(e);
		// 组装左侧单据树，默认加载表体第一个单据
		initTree();

	}

	/**
	 * Builds the bill tree and, in the same pass, the app/cloud-to-entity map. It adds the event
	 * tree, focuses and clicks the first cloud (or the root), caches the map, and fills the grid
	 * through initAllEntity.
	 */
	private void initTree() {

		Map<String,List<String>> basedataInfo = new HashMap<>();
		// 显示单据树
		TreeNode firstRoot = initBillTree(basedataInfo);
		this.treev.addNode(firstRoot);

		// The event tree is shown only when the black feature "fi_ai" for app "iep" is not
		// present.
		boolean hasBlackFeature = ProductSettingServiceHelper.hasBlackFeature("iep", "fi_ai");
		if (!hasBlackFeature) {
			// 显示事件树
			TreeNode aiEventRoot = initAIEventTree();
			this.treev.addNode(aiEventRoot);
		}

		TreeNode focusNode;
		// The focus goes to the first cloud node, or to the bill root when no cloud has any
		// qualifying bill.
		List<TreeNode> children = firstRoot.getChildren();
		if (null != children && !children.isEmpty()) {
			focusNode = children.get(0);
		} else {
			focusNode = firstRoot;
		}

		this.treev.focusNode(focusNode);
		// 把左树所有的单据放进缓存
		getPageCache().put("baseInfo", SerializationUtils.toJsonString(basedataInfo));
		this.treev.treeNodeClick(focusNode.getParentid(), focusNode.getId());
		// 初始化表体信息数据
		initAllEntity(basedataInfo);
		this.getView().updateView("entryentity");

	}



	/**
	 * Builds the event tree as root "2", then groups, then event classes. A node's parent must
	 * already be in nodeCache, or nodeCache.get returns null and the addChild call fails.
	 */
	private TreeNode initAIEventTree() {
		TreeNode aiEventRoot = new TreeNode();
		aiEventRoot.setParentid("");
		aiEventRoot.setId(AI_EVENT_ROOT_ID);
		aiEventRoot.setText(ResManager.loadKDString("事件", "VchTemplateConfigsListPlugin_15", "fi-ai-formplugin", new Object[] {}));
		aiEventRoot.setIsOpened(true);
		// The "longnumber asc" order lists a group's longnumber before any longnumber that starts
		// with it, so parent groups are cached before their children.
		DynamicObjectCollection eventGrps = QueryServiceHelper.query("ai_eventgroup", "id,parent,name", 
				new QFilter("id",">",0L).toArray(), "longnumber asc");
		Map<String,TreeNode> nodeCache = new HashMap<>();
		for (DynamicObject eventGrp : eventGrps) {
			long parentId = eventGrp.getLong("parent");
			TreeNode node = new TreeNode();
			// Parent id 0 means a top-level group. Group 7 with parent 0 becomes "@ai_eventgroup7"
			// under "2"; a group with parent 7 attaches under "@ai_eventgroup7".
			if(parentId==0) {
				aiEventRoot.addChild(node);
				node.setParentid(AI_EVENT_ROOT_ID);
			}else {
				String parentNodeId = FLAG_AI_EVENTGROUP+parentId;
				nodeCache.get(parentNodeId).addChild(node);
				node.setParentid(parentNodeId);
			}
			long id = eventGrp.getLong("id");
			String nodeId = FLAG_AI_EVENTGROUP+id;
			node.setId(nodeId);
			node.setText(eventGrp.getString("name"));
			node.setIsOpened(false);
			nodeCache.put(nodeId,node);
		}
		DynamicObjectCollection eventClasses = QueryServiceHelper.query("ai_eventclass", "id,group,name", 
				new QFilter("id",">",0L).toArray());
		// Classes are attached after all groups exist. Class 42 in group 7 becomes
		// "@ai_eventclass42" under "@ai_eventgroup7"; group 0 puts it directly under the event
		// root.
		for (DynamicObject eventClass : eventClasses) {
			long groupId = eventClass.getLong("group");
			TreeNode node = new TreeNode();
			if(groupId==0) {
				aiEventRoot.addChild(node);
				node.setParentid(AI_EVENT_ROOT_ID);
			}else {
				String parentNodeId = FLAG_AI_EVENTGROUP+groupId;
				nodeCache.get(parentNodeId).addChild(node);
				node.setParentid(parentNodeId);
			}
			node.setId(FLAG_AI_EVENTCLASS+eventClass.getLong("id"));
			node.setText(eventClass.getString("name"));
			node.setIsOpened(false);
		}
		return aiEventRoot;
	}

	/**
	 * Builds a three-level tree: cloud, then app, then bill entity. It also fills basedataInfo so
	 * that each app id and each cloud id lists its bill entity ids.
	 */
	private TreeNode initBillTree(Map<String, List<String>> basedataInfo) {
		TreeNode firstRoot = new TreeNode();
		firstRoot.setParentid("");
		firstRoot.setId(BILL_ROOT_ID);
		// 设置单据第一层节点名称
		firstRoot.setText(ResManager.loadKDString("单据列表", "VchTemplateConfigsListPlugin_16", "fi-ai-formplugin", new Object[] {}));
		// 树第一级打开
		firstRoot.setIsOpened(true);
		// 获取所有云
		DynamicObjectCollection dynamicObjects = BizCloudServiceHelp.getAllBizClouds();
		// 获取所有应用
		DynamicObjectCollection dynamicApps = BizAppServiceHelp.getAllBizApps();

		TreeNode node = null;
		// 缓存应用包装树
		TreeNode appNode = null;

		// Maps each app id to its cloud id, so that each entity can be matched to the cloud being
		// walked.
		Map<String, String> cloudAppMap = new HashMap<String, String>(dynamicApps.size());
		for (DynamicObject dynamicApp : dynamicApps) {
			cloudAppMap.put(dynamicApp.getString("id"), dynamicApp.getString("bizcloud"));
		}

		// modeltype为"BillFormModel"
		QFilter modeltypeQfilter = new QFilter("modeltype", "=", "BillFormModel");
		// 参与凭证的单据才显示
		QFilter voucherQfilter = new QFilter("voucher", "=", CheckBoxEnum.TRUE.getValue());
		// Only BillFormModel entities with the voucher flag set, whose app has deploystatus "2",
		// are loaded. They are sorted by app number, so each app's entities come in a run.
		QFilter appFilter = new QFilter("bizappid.deploystatus", "=", "2");
		DynamicObject[] entitys = BusinessDataServiceHelper.load("bos_entityobject",
				"id,name,bizappid.id,bizappid.name", new QFilter[] { voucherQfilter, modeltypeQfilter, appFilter },
				"bizappid.number");
		// One set tracks both cloud ids and app ids, so each cloud node and each app node is
		// created once.
		Set<String> appMap = new HashSet<>(entitys.length + dynamicObjects.size());

		for (DynamicObject dynamic : dynamicObjects) {
			String nodeId = dynamic.getString("id");

			// Every cloud scans all entities and keeps only those whose app maps to this cloud.
			for (DynamicObject entity : entitys) {
				String appid = entity.getString("bizappid.id");
				String cloudId = cloudAppMap.get(appid);
				if (!nodeId.equals(cloudId)) {
					continue;
				}
				// The first matching entity creates the cloud node, and later entities reuse it
				// through the node variable.
				if (appMap.add(nodeId)) {
					String name = dynamic.getString("name");

					node = new TreeNode();
					node.setId(nodeId);
					node.setText(name);
					node.setParentid(BILL_ROOT_ID);
					firstRoot.addChild(node);
				}

				// A new app node is created when its id first appears. Because of the app-number
				// ordering, appNode then stays on that app for the rest of its run.
				if (appMap.add(appid)) {
					appNode = new TreeNode();
					appNode.setParentid(cloudId);
					appNode.setId(appid);
					appNode.setText(entity.getString("bizappid.name"));
					appNode.setIsOpened(false);
					if (null != node)
						node.addChild(appNode);
				}

				TreeNode childTree = new TreeNode();
				childTree.setParentid(appid);
				childTree.setId(entity.getString("id"));// 源单单据id
				childTree.setText(entity.getString("name"));
				childTree.setIsOpened(false);
				if (null != appNode)
					appNode.addChild(childTree);

				// Each entity id is added to both its app's list and its cloud's list. Entity "e1"
				// in app "a1" of cloud "c1" gives {"a1":["e1"],"c1":["e1"]}.
				if (basedataInfo.get(appid) == null) {
					basedataInfo.put(appid, new ArrayList<String>(Collections.singletonList(entity.getString("id"))));
				} else {
					basedataInfo.get(appid).add(entity.getString("id"));
				}
				if (basedataInfo.get(cloudId) == null) {
					basedataInfo.put(cloudId, new ArrayList<String>(Collections.singletonList(entity.getString("id"))));
				} else {
					basedataInfo.get(cloudId).add(entity.getString("id"));
				}

			}

		}

		return firstRoot;

	}

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent arg0) {

	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// Each node click reloads the grid through loadTempInfo, which also records the node in
		// the page cache.
		TreeNodeClickListener.super.treeNodeClick(evt);
		String nodeId = (String) evt.getNodeId();
		loadTempInfo(nodeId);

	}

	/**
	 * Stores the node id first, so that later reloads such as delete, import and filter search
	 * reuse it. Group nodes (root "1", any cloud or app id in baseInfo, root "2", event groups)
	 * load the combined list and hide "fieldsetpanelap". Other nodes load one entity or event
	 * class and show that panel.
	 */
	private void loadTempInfo(String nodeId) {
		IPageCache pageCache = this.getView().getService(IPageCache.class);
		String baseInfo = getPageCache().get("baseInfo");
		pageCache.put(KEY_BILLNO, nodeId);
		if (baseInfo != null) {
			// The cached JSON is read back as a map from app or cloud id to entity id list.
			Map<String, List<String>> basedataInfo = (Map<String, List<String>>) SerializationUtils.fromJsonString(baseInfo, Map.class);
			if ("1".equals(nodeId) || basedataInfo.containsKey(nodeId) 
					|| AI_EVENT_ROOT_ID.equals(nodeId)
					|| nodeId.indexOf(FLAG_AI_EVENTGROUP)==0) {
				initAllEntity(basedataInfo);
				this.getView().setVisible(false, "fieldsetpanelap");
				return;
			}
		}
		// When "baseInfo" is not cached yet, every node takes this path.
		initEntity(nodeId);
		this.getView().setVisible(true, "fieldsetpanelap");

	}

	/**
	 * Loads one bill entity or event class. It clears the grid, reads the node's ai_dapconfig into
	 * the three checkboxes, loads the matching templates, and fills one row per template with a
	 * colored state cell.
	 */
	private void initEntity(String nodeId) {
		// 先删除表体数据,再初始化
		setDefaultValue(nodeId);
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// 查询单据是否被注册
		boolean isEvent = (nodeId.indexOf(FLAG_AI_EVENTCLASS)==0);
		
		QFilter qFilter=null;
		if(isEvent) {
			// The number after the prefix is the event class id, so "@ai_eventclass42" filters on
			// eventclass 42.
			qFilter = new QFilter("eventclass", "=", Long.valueOf(nodeId.substring(FLAG_AI_EVENTCLASS.length())));
		}else {
			qFilter = new QFilter("billentity", "=", nodeId);
		}
		DynamicObject[] configs = BusinessDataServiceHelper.load("ai_dapconfig","id,isdap,billentity,oper,writebackplugin,isselecttemp,onlygetdata",
				new QFilter[] { qFilter });
		DynamicObject config = null;
		if(isEvent) {
			//业务事件详情界面不显示参与生成凭证，所以这里不需要注册服务
			if (configs.length > 0) {
				config = configs[0];
			}
		}else {
			if (configs.length > 0) {
				config = configs[0];
			}
			// A bill without a config counts as not taking part, and the DAP operation service is
			// registered according to that flag.
			boolean isDap = config != null? config.getBoolean("isdap"):false;
			// 根据单据是否参与生成凭证设置原服务算子
			DapWriteAndBlackOpSetUtil.registerDapWriteAndBlackOpService(isDap, nodeId);
		}
		
		// Without a config all three checkboxes are set to false, so values left from the previous
		// node are not kept.
		model.setValue("isdap", config != null ? config.getBoolean("isdap") : false);
		model.setValue("isselecttemp", config != null ? config.getBoolean("isselecttemp") : false);
		model.setValue("onlygetdata", config != null ? config.getBoolean("onlygetdata") : false);

		List<QFilter> vchTemplateFilters = new ArrayList<>();
		if(isEvent) {
			long eventClassId = Long.parseLong(nodeId.substring(FLAG_AI_EVENTCLASS.length()));
			vchTemplateFilters.add(new QFilter("eventclass", "=", eventClassId));
		}else {
			vchTemplateFilters.add(new QFilter("fsourcebill", "=", nodeId));
		}
		
		String orgfilter = getPageCache().get(KEY_ORG_FILTER);
		
		// Adds the org and enable filters on top of the source filter, using the selected org or
		// else all permitted orgs.
		addVchtemplateFilter(getPerOrgList(orgfilter),vchTemplateFilters,orgfilter);
		
		DynamicObject[] collection = getVchTplDyo(vchTemplateFilters,orgfilter);
		// With no matching templates the grid stays empty, as cleared by setDefaultValue.
		if (collection.length == 0) {
			return;
		}

		// All rows are created in one batch, so genVchTemplateInfo can set values by row index.
		this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, collection.length);
		int rowIndex = 0;
		StringBuilder sb = new StringBuilder();
		List<CellStyle> enableCellStyles = new ArrayList<>(collection.length);
		for (DynamicObject vchTemplateObj : collection) {
			genVchTemplateInfo(vchTemplateObj, isEvent, sb, rowIndex);

			CellStyle cellStyle = buildEnableCellStyle(rowIndex, vchTemplateObj.getString("enable"));
			if(cellStyle!=null) {
				enableCellStyles.add(cellStyle);
			}

			rowIndex++;
		}
		setEntryGridCellStyle(enableCellStyles);
	}
	
	// 只有一条配置时，若其操作不是审核，则补上单据的审核操作并保存
	private DynamicObject orgnizeConfigs(DynamicObject[] configs) {
		// Two or more configs leave config null, so only the single-config case returns a record.
		// The audit key is saved at once, and only when getEntityIepOprt finds one.
		DynamicObject config = null;
		if (configs == null || configs.length == 0) {
			return null;
		}
		if (configs.length == 1) {
			config = configs[0];
			if(!(AUDIT.equalsIgnoreCase(config.getString("oper")))) {
				String audit = getEntityIepOprt(config.getString("billentity.id"));
				if(audit != null) {
					config.set("oper",audit);
					 SaveServiceHelper.save(new DynamicObject[] { config });
				}
			}
		}
		return config;

	}
	
	/**
	 * Returns the entity's audit operation key when a bos_entityobject record with this id exists;
	 * otherwise it returns null.
	 */
	private String getEntityIepOprt(String number) {
		if (QueryServiceHelper.exists("bos_entityobject", number)) {
			Operations ops = EntityMetadataCache.getDataEntityOperations(number);
			return ops.getAudit();
		} else {
			return null;
		}
	}

	/**
	 * 清除表体签的数据
	 * 
	 * @param nodeId
	 */
	private void setDefaultValue(String nodeId) {
		// 初始化表体
		IDataModel model = this.getModel();
		// Removes every grid row; the nodeId argument does not affect it.
		model.deleteEntryData(KEY_ENTRYENTITY);

	}

	@Override
	public void registerListener(EventObject e) {
		// Hyperlink clicks on the grid open templates, and toolbar item clicks go to itemClick.
		super.registerListener(e);
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl(KEY_ENTRYENTITY);
		entryGrid.addHyperClickListener(this);

		Toolbar toolbarap = this.getView().getControl(TOOLBARAP);
		toolbarap.addItemClickListener(this);

	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {

		// Only the fbillno column opens a template. The id comes from fbillid in the same row, and
		// the form opens in EDIT mode, which needs no selected org.
		if (StringUtils.equals(KEY_FBILLNO, evt.getFieldName())) {
			int rowIndex = evt.getRowIndex();
			String fbillid = (String) this.getModel().getValue("fbillid", rowIndex);
			if (StringUtils.isBlank(fbillid)) {
				this.getView().showErrorNotification(ResManager.loadKDString("获取凭证模板id有误，无法打开凭证模板。", "VchTemplateConfigsListPlugin_19", "fi-ai-formplugin", new Object[] {}));
				return;

			}
			Long vchTempId = Long.parseLong(fbillid);
			// 超链接跳转打开凭证编辑
			showTemplateEditForm(vchTempId, null, "EDIT");

		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// Routes toolbar items by key, case-insensitively. Export, import, disable and enable
		// first call checkOrgIsSelect.
		if ("export".equalsIgnoreCase(evt.getItemKey())) {
			checkOrgIsSelect();
			doExport();
		} else if ("import".equalsIgnoreCase(evt.getItemKey())) {
			checkOrgIsSelect();
			uploadFileAndImport();
		}else if ("assign".equalsIgnoreCase(evt.getItemKey())) {//分配
			assign();
		}else if ("assign_search".equalsIgnoreCase(evt.getItemKey())) {//查看
			assign_search();
		}else if ("assignactiontype".equalsIgnoreCase(evt.getItemKey())) {//分组分配
			assignActionType();
		}else if ("assignactiontype_search".equalsIgnoreCase(evt.getItemKey())) {//分组分配查看
			assignActionTypeSearch();
		} else if ("disable".equalsIgnoreCase(evt.getItemKey())) {//禁用
			checkOrgIsSelect();
			disable();
		}else if ("enable".equalsIgnoreCase(evt.getItemKey())) {//启用
			checkOrgIsSelect();
			enable();
		}
	}

	/**
	 * The disable operation runs, the grid reloads, and both DapCache levels are cleared whatever
	 * the result. Only the notification depends on success.
	 */
	private void disable() {
		boolean permission = checkPermission("47160c2b000000ac");
		if(!permission) {
			getView().showMessage(ResManager.loadKDString("该用户没有禁用权限。", "VchTemplateConfigsListPlugin_20", "fi-ai-formplugin", new Object[] {}));
			return;
		}
		EntryGrid grid = this.getControl(KEY_ENTRYENTITY);
		// These are row indexes from the grid, and each one reads that row's template id from
		// fbillid.
		int[] rows = grid.getSelectRows();
		if (rows == null || rows.length == 0) {
			getView().showMessage(ResManager.loadKDString("请选择数据。", "VchTemplateConfigsListPlugin_21", "fi-ai-formplugin", new Object[] {}));
			return;
		}
		List<Long> pkList = new ArrayList<Long>(rows.length);
		for (int index : rows) {
			String billid = (String) this.getModel().getValue("fbillid", index);
			pkList.add(Long.parseLong(billid));
		}
		OperationResult result = OperationServiceHelper.executeOperate("disable", "ai_vchtemplate", pkList.toArray(),OperateOption.create());
		// 刷新列表
		String nodeId = getPageCache().get(KEY_BILLNO);
		loadTempInfo(nodeId);
		// 清除模板来源单据的dapcache
		DynamicObjectCollection tps = QueryServiceHelper.query("ai_vchtemplate", "fsourcebill.id",
				new QFilter[] { new QFilter("id", "in", pkList) });
		for (DynamicObject tp : tps) {
			String entity = tp.getString("fsourcebill.id");
			DapCache.clearDapConfigCacheByEntity(entity);
		}
		// 清除参与生成开关的内存缓存
		clearDapConfigCache();
		if (result.isSuccess()) {
			this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "VchTemplateConfigsListPlugin_22", "fi-ai-formplugin", new Object[] {}));
		} else {
			result.getAllErrorOrValidateInfo();
			StringBuilder strb = new StringBuilder();
			// Failure messages are joined with no separator into one tip.
			for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
				strb.append(info.getMessage());
			}
			this.getView().showTipNotification(strb.toString());
		}

	}

	/**
	 * Mirrors disable with the "enable" operation and the same cache clearing and reload.
	 */
	private void enable() {
		boolean permission = checkPermission("4730fc5d000000ac");
		if(!permission) {
			getView().showMessage(ResManager.loadKDString("该用户没有启用权限。", "VchTemplateConfigsListPlugin_23", "fi-ai-formplugin", new Object[] {}));
			return;
		}
		EntryGrid grid = this.getControl(KEY_ENTRYENTITY);
		int[] rows = grid.getSelectRows();
		if (rows == null || rows.length == 0) {
			getView().showMessage(ResManager.loadKDString("请选择数据。", "VchTemplateConfigsListPlugin_21", "fi-ai-formplugin", new Object[] {}));
			return;
		}
		List<Long> pkList = new ArrayList<Long>(rows.length);
		for (int index : rows) {
			String billid = (String) this.getModel().getValue("fbillid", index);
			pkList.add(Long.parseLong(billid));
		}
		OperationResult result = OperationServiceHelper.executeOperate("enable", "ai_vchtemplate", pkList.toArray(), OperateOption.create());
		// 刷新列表
		String nodeId = getPageCache().get(KEY_BILLNO);
		loadTempInfo(nodeId);
		// 清除模板来源单据的dapcache
		DynamicObjectCollection tps = QueryServiceHelper.query("ai_vchtemplate", "fsourcebill.id",
				new QFilter[] { new QFilter("id", "in", pkList) });
		for (DynamicObject tp : tps) {
			String entity = tp.getString("fsourcebill.id");
			DapCache.clearDapConfigCacheByEntity(entity);
		}
		// 清除参与生成开关的内存缓存
		clearDapConfigCache();
		if (result.isSuccess()) {
			this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "VchTemplateConfigsListPlugin_24", "fi-ai-formplugin", new Object[] {}));
		} else {
			result.getAllErrorOrValidateInfo();
			StringBuilder strb = new StringBuilder();
			for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
				strb.append(info.getMessage());
			}
			this.getView().showTipNotification(strb.toString());
		}

	}
	
	/*
	 * 分配事件
	 */
	private void assign() {
		// checkFunctionPerm returns true when no org is cached, so with no org it is the org check
		// further down that stops the assignment.
		if(!checkFunctionPerm("80513208000000ac")) {
			getView().showTipNotification(ResManager.loadKDString("该用户没有分配权限。", "VchTemplateConfigsListPlugin_25", "fi-ai-formplugin", new Object[] {}));
			return;
		}

		EntryGrid grid = this.getControl(KEY_ENTRYENTITY);
		int[] rows = grid.getSelectRows();
		if (rows == null || rows.length == 0) {
			getView().showMessage(ResManager.loadKDString("请选择数据。", "VchTemplateConfigsListPlugin_21", "fi-ai-formplugin", new Object[] {}));
			return;
		}
		
		List<Long> pkList = new ArrayList<Long>(rows.length);
		List<String> numbers = new ArrayList<String>(rows.length);
		for (int index : rows) {
			String billid = (String) this.getModel().getValue("fbillid", index);
			// Rows with a blank id or number are skipped, so pkList and numbers may differ in
			// length.
			if(StringUtils.isNotEmpty(billid))
			  pkList.add(Long.parseLong(billid));
			String number = (String) this.getModel().getValue(KEY_FBILLNO, index);
			if(StringUtils.isNotEmpty(number))
			  numbers.add(number);
		}
		
		if(isEnable(pkList)) {
			getView().showTipNotification(ResManager.loadKDString("选择数据中有被禁用数据，不能分配。", "VchTemplateConfigsListPlugin_26", "fi-ai-formplugin", new Object[] {}));
			return;
		}
		if(isHasAssign(pkList)) {
			getView().showTipNotification(ResManager.loadKDString("选择数据中存在不是分配策略的，不能执行分配。", "VchTemplateConfigsListPlugin_37", "fi-ai-formplugin", new Object[] {}));
			return;
		}
		String useOrgIDStr = getPageCache().get(KEY_ORG_FILTER);
		if(StringUtils.isEmpty(useOrgIDStr)) {
			getView().showMessage(ResManager.loadKDString("请选择组织。", "VchTemplateConfigsListPlugin_27", "fi-ai-formplugin", new Object[] {}));
			return;
		}

		if(isCreateAssign(pkList,useOrgIDStr)) {
			getView().showTipNotification(ResManager.loadKDString("选择数据中存在当前组织不是数据的创建组织，不能分配。", "VchTemplateConfigsListPlugin_37", "fi-ai-formplugin", new Object[] {}));
			return;
		}
		
		FormShowParameter param = new FormShowParameter();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ids", pkList);
        params.put("numbers", numbers);
        params.put("query",Boolean.FALSE);
        params.put("entityNumber", "ai_vchtemplate");
        params.put("useOrgId", Long.valueOf(useOrgIDStr));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("bd_assign");
        param.setCustomParams(params);
        getView().showForm(param);
	}

	/**
	 * True when any listed template has ctrlstrategy "2" and a createorg other than the given org.
	 * With org 100, template createorg 200 and strategy "2", it returns true.
	 */
	private boolean isCreateAssign(List<Long> pkList, String useOrgIDStr) {
		QFilter qf = new QFilter("createorg", "!=", Long.parseLong(useOrgIDStr));
		QFilter qf0 = new QFilter("id", "in", pkList);
		QFilter qf1 = new QFilter("ctrlstrategy", "=", "2");
		return QueryServiceHelper.exists("ai_vchtemplate", new QFilter[] { qf, qf0,qf1 });
	}

	/**
	 * True when any listed template was created by an org other than the given one, whatever its
	 * strategy.
	 */
	private boolean isCreateDelete(List<Long> pkList, String useOrgIDStr) {
		QFilter qf = new QFilter("createorg", "!=", Long.parseLong(useOrgIDStr));
		QFilter qf0 = new QFilter("id", "in", pkList);
		return QueryServiceHelper.exists("ai_vchtemplate", new QFilter[] { qf, qf0 });
	}

	/**
	 * True when any listed template has a ctrlstrategy that is neither "1" nor "2".
	 */
	private boolean isHasAssign(List<Long> pkList) {
		List<String> isAssign=new ArrayList<String>();
		isAssign.add("1");
		isAssign.add("2");
		QFilter qf = new QFilter("ctrlstrategy","not in", isAssign);
		QFilter qf0 = new QFilter("id", "in", pkList);
		return QueryServiceHelper.exists("ai_vchtemplate", new QFilter[] { qf, qf0 });
	}

	/*
	 * 查看事件
	 */
	private void assign_search() {
		EntryGrid grid = this.getControl(KEY_ENTRYENTITY);
		int[] rows = grid.getSelectRows();
		if (rows == null || rows.length == 0) {
			getView().showMessage(ResManager.loadKDString("请选择数据。", "VchTemplateConfigsListPlugin_21", "fi-ai-formplugin", new Object[] {}));
			return;
		}
		
		List<Long> pkList = new ArrayList<Long>(rows.length);
		for (int index : rows) {
			String billid = (String) this.getModel().getValue("fbillid", index);
			pkList.add(Long.parseLong(billid));
		}
		
		FormShowParameter param = new FormShowParameter();
		Map<String,Object> params = new HashMap<String, Object>(6);
		params.put("ids", pkList);
		params.put("entityNumber", "ai_vchtemplate");
		
		String useOrgIDStr = getPageCache().get(KEY_ORG_FILTER);
		if(StringUtils.isEmpty(useOrgIDStr)) {
			getView().showMessage(ResManager.loadKDString("请选择组织。", "VchTemplateConfigsListPlugin_27", "fi-ai-formplugin", new Object[] {}));
			return;
		}
		params.put("useOrgId", Long.valueOf(useOrgIDStr));
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("bd_assign_query");
        param.setCustomParams(params);
        getView().showForm(param);
	}

	/**
	 * A blank item or blank org skips the check and returns true. Otherwise the org dimension is
	 * checked through PermissionService, and only result 1 counts as granted.
	 */
	protected boolean checkFunctionPerm(String permItemID) {
        String org = getPageCache().get(KEY_ORG_FILTER);
        if (StringUtils.isBlank(permItemID) || StringUtils.isBlank(org)) {
            return true;
        }
        long userId = ContextUtil.getUserId();
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        AppInfo appInfo = AppMetadataCache.getAppInfo("iep");
        String bizAppId = appInfo.getId();
        int ret =
            permissionService.checkPermission(userId, "DIM_ORG", Long.parseLong(org), bizAppId, "ai_vchtemplate", permItemID);
        return ret == 1;
    }


	/**
	 * After the permission check, opens the modal ai_importtemplate form with the cached org. Its
	 * close callback id "import" routes the returned data to doImport.
	 */
	private void uploadFileAndImport() {
		boolean permission = checkPermission("4730fc9f000003ae");
		if(!permission) {
			getView().showMessage(ResManager.loadKDString("该用户没有导入权限。", "VchTemplateConfigsListPlugin_28", "fi-ai-formplugin", new Object[] {}));
			return;
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ai_importtemplate");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.getCustomParams().put("org",getPageCache().get(KEY_ORG_FILTER));
		CloseCallBack closeCallBack = new CloseCallBack(this, "import");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);

	}

	/**
	 * Writes the selected templates with DapFileUtil into a folder under user.home named from the
	 * account id and user id. It stops on "error" or "warning", serves the "fileName" file as a
	 * temp URL, then deletes the folder.
	 */
	private void doExport() {
		boolean permission = checkPermission("4730fc9f000004ae");
		if(!permission) {
			getView().showMessage(ResManager.loadKDString("该用户没有导出权限。", "VchTemplateConfigsListPlugin_29", "fi-ai-formplugin", new Object[] {}));
			return;
		}
		long[] ids = getSelectedIds();
		// getSelectedIds returns null when no row is selected.
		if (ids == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择需要导出的模板。", "VchTemplateConfigsListPlugin_30", "fi-ai-formplugin", new Object[] {}));
			return;
		}
		String property = System.getProperty("user.home");
		String localPath = property + File.separator + "KINGDEEDOWNLOAD" + File.separator + RequestContext.get().getAccountId() +
				RequestContext.get().getUserId();
		// FilenameUtils splits the path into parent and name to build the folder File, which is
		// created if missing.
		File file = new File(FilenameUtils.getFullPath(localPath), FilenameUtils.getName(localPath));
		if (!file.exists()) {
			file.mkdirs();
		}
		Map<String, String> result = DapFileUtil.exportTemplate(localPath, ids);
		Object errMessage = result.get("error");
		if (StringUtils.isNotBlank(errMessage)) {
			this.getView().showTipNotification((String) errMessage);
			return;
		}
		Object warnMessage = result.get("warning");
		if (StringUtils.isNotBlank(warnMessage)) {
			this.getView().showMessage((String) warnMessage);
			return;
		}
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(FilenameUtils.getFullPath(result.get("fileName")) +
					FilenameUtils.getName(result.get("fileName"))));
			// The download is named after the first selected id, so ids [5, 8] give "5.zip".
			String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(ids[0] + ".zip", in, 5000);
			getView().openUrl(urls);
		} catch (FileNotFoundException e) {
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
		// The folder is removed after the stream is closed in the finally block.
		deleteKd(file);

		this.getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "VchTemplateConfigsListPlugin_31", "fi-ai-formplugin", new Object[] {}), 5000);
	}

	/**
	 * If the file or folder cannot be deleted directly, each child of a directory is deleted, and
	 * child directories that resist deletion are handled recursively.
	 */
	public static void deleteKd(File file) {
		if (!file.delete()) {
			if (file.isDirectory()) {
				File[] fileList = file.listFiles();
				for (int i = 0; i < fileList.length; i++) {
					File delfile = fileList[i];
					if (!delfile.delete()) {
						if (delfile.isDirectory())
							deleteKd(fileList[i]);
					}
				}
			}
		}
	}

	/**
	 * Returns the fbillid of each selected row as a long, or null when nothing is selected;
	 * doExport treats null as "nothing to export".
	 */
	private long[] getSelectedIds() {
		EntryGrid entry = this.getControl(KEY_ENTRYENTITY);
		int rows[] = entry.getSelectRows();
		if (rows == null || rows.length == 0) {
			return null;
		}
		long[] ids = new long[rows.length];
		int i = 0;
		for (int index : rows) {
			String billid = (String) this.getModel().getValue("fbillid", index);
			ids[i++] = Long.parseLong(billid);
		}
		return ids;
	}

	/**
	 * "file" holds one or more URLs separated by ";", and each is uploaded with the Long org id
	 * from "org". For "a.zip;b.zip" there are two uploads, each with its own message.
	 */
	private void doImport(Map<String, Object> importData) {
		if (importData == null) {
			return;
		}
		String importFile = (String) importData.get("file");
		if (StringUtils.isBlank(importFile)) {
			return;
		}
		String[] fieldUrls = StringUtils.split(importFile, ";");
		Long orgid = (Long) importData.get("org");
		for (String fileUrl : fieldUrls) {

			Map<String, String> result = DapFileUtil.uploadRule(fileUrl, orgid);
			// The upload result uses the upper-case keys "ERROR" and "SUCCESS", unlike export's
			// lower-case keys.
			Object errMessage = result.get("ERROR");
			if (StringUtils.isNotBlank(errMessage)) {
				this.getView().showMessage(ResManager.loadKDString("上传失败，请检查文件内容。", "VchTemplateConfigsListPlugin_32", "fi-ai-formplugin", new Object[] {}));
			} else {
				Object success = result.get("SUCCESS");
				if (StringUtils.isNotBlank(success)) {
					this.getView().showSuccessNotification(ResManager.loadKDString("上传成功。", "VchTemplateConfigsListPlugin_33", "fi-ai-formplugin", new Object[] {}));
				}
				// 刷新列表
				loadTempInfo(getPageCache().get(KEY_BILLNO));
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		ChangeData[] changes = e.getChangeSet();
		// Only the first change in the set is read.
		Object newValue = changes[0].getNewValue();
		if (e.getProperty().getName().equalsIgnoreCase("isdap")) {
			TreeView fieldTree = getView().getControl("billtree");
			TreeView.TreeState state = fieldTree.getTreeState();
			List<String> nodes = state.getSelectedNodeId();
			if (nodes != null && nodes.size() > 0) {
				String billEntity = nodes.get(0);
				boolean isEvent = billEntity.indexOf(FLAG_AI_EVENTCLASS)==0;
				// Cloud, app and root ids are not bos_entityobject records, so the box is reset on
				// those nodes. The tip appears only when the user tried to tick it.
				if (!(QueryServiceHelper.exists("bos_entityobject", billEntity)) && !isEvent) {
					if (newValue.equals(true)) {
						getView().showTipNotification(ResManager.loadKDString("非叶子节点不能更改此属性。", "VchTemplateConfigsListPlugin_33", "fi-ai-formplugin", new Object[] {}));
					}
					// The reset runs between beginInit and endInit so that it does not fire
					// propertyChanged again.
					getModel().beginInit();
					getModel().setValue("isdap", "false");
					getModel().endInit();
					return;
				}
				
				QFilter qFilter=null;
				if(isEvent) {
					long eventClassId = Long.parseLong(billEntity.substring(FLAG_AI_EVENTCLASS.length()));
					qFilter = new QFilter("eventclass", "=", eventClassId);
				}else {
					qFilter = new QFilter("billentity", "=", billEntity);
				}

				DynamicObject config = BusinessDataServiceHelper.loadSingle("ai_dapconfig", "id,isdap,billentity",
						new QFilter[] { qFilter });
				if (config != null) {
					// 直接更新参与生成的值
					config.set("isdap", newValue);
				} else {
					// A missing config is created. For event classes billentity becomes
					// "ai_eventclass" and the class id goes into eventclass; for bills, oper is
					// filled from the entity's audit operation.
					config = ORM.create().newDynamicObject("ai_dapconfig");
					if(isEvent) {
						long eventClassId = Long.parseLong(billEntity.substring(FLAG_AI_EVENTCLASS.length()));
						config.set("eventclass", eventClassId);
						config.set("billentity", "ai_eventclass");
					}else {
						config.set("billentity", billEntity);
					}
					
					config.set("isdap", newValue);
					String audit = getEntityIepOprt(billEntity);
					config.set("oper", audit);
				}
				boolean isDap = (boolean) newValue;

				SaveServiceHelper.save(config.getDataEntityType(), new DynamicObject[] { config });
				// 实现DapBusinessCanCreateVoucher算子
				DapWriteAndBlackOpSetUtil.registerDapWriteAndBlackOpService(isDap, billEntity);

				// 改变了是否参与生成凭证属性，需要清除内存缓存
				clearDapConfigCache();

				// 清除dapcache
				DapCache.clearDapConfigCacheByEntity(billEntity);

			}
		}else if(e.getProperty().getName().equalsIgnoreCase("isselecttemp")) {
			// Same flow as isdap, applied to isselecttemp, without registering any service.
			TreeView fieldTree = getView().getControl("billtree");
			TreeView.TreeState state = fieldTree.getTreeState();
			List<String> nodes = state.getSelectedNodeId();
			if (nodes != null && nodes.size() > 0) {
				String billEntity = nodes.get(0);
				boolean isEvent = billEntity.indexOf(FLAG_AI_EVENTCLASS)==0;
				if (!(QueryServiceHelper.exists("bos_entityobject", billEntity)) && !isEvent) {
					if (newValue.equals(true)) {
						getView().showTipNotification(ResManager.loadKDString("非叶子节点不能更改此属性。", "VchTemplateConfigsListPlugin_33", "fi-ai-formplugin", new Object[] {}));
					}
					getModel().beginInit();
					getModel().setValue("isselecttemp", "false");
					getModel().endInit();
					return;
				}
				
				QFilter qFilter=null;
				if(isEvent) {
					long eventClassId = Long.parseLong(billEntity.substring(FLAG_AI_EVENTCLASS.length()));
					qFilter = new QFilter("eventclass", "=", eventClassId);
				}else {
					qFilter = new QFilter("billentity", "=", billEntity);
				}

				DynamicObject config = BusinessDataServiceHelper.loadSingle("ai_dapconfig", "id,isselecttemp,billentity",
						new QFilter[] { qFilter });
				if (config != null) {
					// 直接更新属性值
					config.set("isselecttemp", newValue);
				} else {
					config = ORM.create().newDynamicObject("ai_dapconfig");
					if(isEvent) {
						long eventClassId = Long.parseLong(billEntity.substring(FLAG_AI_EVENTCLASS.length()));
						config.set("eventclass", eventClassId);
						config.set("billentity", "ai_eventclass");
					}else {
						config.set("billentity", billEntity);
					}
					config.set("isselecttemp", newValue);
					String audit = getEntityIepOprt(billEntity);
					config.set("oper", audit);
				}
				boolean isDap = (boolean) newValue;

				SaveServiceHelper.save(config.getDataEntityType(), new DynamicObject[] { config });

				// 属性改变，需要清除内存缓存
				clearDapConfigCache();

				// 清除dapcache
				DapCache.clearDapConfigCacheByEntity(billEntity);

			}
		}else if(e.getProperty().getName().equalsIgnoreCase("onlygetdata")) {
			// Same flow as isdap, applied to onlygetdata, without registering any service.
			TreeView fieldTree = getView().getControl("billtree");
			TreeView.TreeState state = fieldTree.getTreeState();
			List<String> nodes = state.getSelectedNodeId();
			if (nodes != null && nodes.size() > 0) {
				String billEntity = nodes.get(0);
				boolean isEvent = billEntity.indexOf(FLAG_AI_EVENTCLASS)==0;
				if (!(QueryServiceHelper.exists("bos_entityobject", billEntity)) && !isEvent) {
					if (newValue.equals(true)) {
						getView().showTipNotification(ResManager.loadKDString("非叶子节点不能更改此属性。", "VchTemplateConfigsListPlugin_33", "fi-ai-formplugin", new Object[] {}));
					}
					getModel().beginInit();
					getModel().setValue("onlygetdata", "false");
					getModel().endInit();
					return;
				}
				
				QFilter qFilter=null;
				if(isEvent) {
					long eventClassId = Long.parseLong(billEntity.substring(FLAG_AI_EVENTCLASS.length()));
					qFilter = new QFilter("eventclass", "=", eventClassId);
				}else {
					qFilter = new QFilter("billentity", "=", billEntity);
				}

				DynamicObject config = BusinessDataServiceHelper.loadSingle("ai_dapconfig", "id,onlygetdata,billentity",
						new QFilter[] { qFilter });
				if (config != null) {
					// 直接更新属性值
					config.set("onlygetdata", newValue);
				} else {
					config = ORM.create().newDynamicObject("ai_dapconfig");
					if(isEvent) {
						long eventClassId = Long.parseLong(billEntity.substring(FLAG_AI_EVENTCLASS.length()));
						config.set("eventclass", eventClassId);
						config.set("billentity", "ai_eventclass");
					}else {
						config.set("billentity", billEntity);
					}
					config.set("onlygetdata", newValue);
					String audit = getEntityIepOprt(billEntity);
					config.set("oper", audit);
				}

				SaveServiceHelper.save(config.getDataEntityType(), new DynamicObject[] { config });

				// 属性改变，需要清除内存缓存
				clearDapConfigCache();

				// 清除dapcache
				DapCache.clearDapConfigCacheByEntity(billEntity);

			}
		}
	}

	/**
	 * 清除生成凭证配置数据
	 */
	private void clearDapConfigCache() {

		// Clears the shared DAP config cache, as opposed to the per-entity clear done through
		// clearDapConfigCacheByEntity.
		DapCache.clearDapConfigCache();

	}

	/**
	 * Always deletes the "DapBusinessCanCreateVoucher" rule set for the entity, then saves it
	 * again with the single operation only when isDap is true and oper is not blank.
	 */
	private void registerDapService(boolean isDap, String oper, String billEntity) {

		// 删除原有注册服务(先删除,然后判断是否重新注册)
		OpBizRuleSetServiceHelper.deleteOpBizRuleSet(billEntity, "DapBusinessCanCreateVoucher");
		if (isDap && StringUtils.isNotBlank(oper)) {
			// 注册chechService
			List<String> ops = new ArrayList<>();
			ops.add(oper);
			OpBizRuleSetServiceHelper.saveOpBizRuleSet(billEntity, "DapBusinessCanCreateVoucher", ops);
		}

	}
	
	// 是否启用，判断数据中是否含有禁用
	private boolean isEnable(List<? extends Object> list) {
		QFilter ids = new QFilter("id", "in", list);
		QFilter enable = new QFilter("enable", "=", "0");
		return QueryServiceHelper.exists("ai_vchtemplate", new QFilter[] { ids, enable });
	}

	/**
	 * 表体显示全部满足设置权限的单据
	 * 
	 * @param basedataInfo
	 */
	private void initAllEntity(Map<String,List<String>> basedataInfo) {

		String billno = getPageCache().get(KEY_BILLNO);
		// 先删除表体数据,再初始化
		setDefaultValue(billno);

		List<String> entity = new ArrayList<String>();
		Set<Long> eventIds = new HashSet<>();
		Boolean isEvent = Boolean.FALSE;
		if (AI_EVENT_ROOT_ID.equals(billno)) {
			DynamicObjectCollection eventClasses = QueryServiceHelper.query("ai_eventclass", "id",
					new QFilter("id", ">", 0L).toArray());
			eventIds = eventClasses.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
			isEvent = Boolean.TRUE;
		}else if(billno.indexOf(FLAG_AI_EVENTGROUP)==0) {
			isEvent = Boolean.TRUE;
			long eventGroupId = Long.parseLong(billno.substring(FLAG_AI_EVENTGROUP.length()));
			DynamicObject grp = QueryServiceHelper.queryOne("ai_eventgroup", "longnumber", 
					new QFilter("id","=",eventGroupId).toArray());
			// The "like" prefix on longnumber matches the group itself and every group whose
			// longnumber starts with it. Only leaf groups are kept, and their event classes give
			// the id set.
			DynamicObjectCollection leafEventGroups = QueryServiceHelper.query("ai_eventgroup", "id",
					new QFilter[]{new QFilter("longnumber", "like", grp.getString("longnumber")+"%"),
					new QFilter("isleaf", "=", true)});
			Set<Object> s = leafEventGroups.stream().map(v->v.get("id")).collect(Collectors.toSet());
			DynamicObjectCollection eventClasses = QueryServiceHelper.query("ai_eventclass", "id",
					new QFilter("group", "in", s).toArray());
			eventIds = eventClasses.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
		}else if ("1".equals(billno)) {
			// An entity appears in both its app's list and its cloud's list, so the list holds
			// duplicates, which the "in" filter tolerates.
			basedataInfo.forEach((k, v) -> {
				entity.addAll(v);
			});
		} else {
			entity.addAll(basedataInfo.get(billno));
		}
		List<QFilter> vchTemplateFilters = new ArrayList<>();
		if(isEvent) {
			vchTemplateFilters.add(new QFilter("eventclass", "in", eventIds));
		}else {
			vchTemplateFilters.add(new QFilter("fsourcebill", "in", entity));
		}
		String orgfilter = getPageCache().get(KEY_ORG_FILTER);

		addVchtemplateFilter(getPerOrgList(orgfilter),vchTemplateFilters,orgfilter);
		 
		DynamicObject[] collection = getVchTplDyo(vchTemplateFilters,orgfilter);

		StringBuilder sb = new StringBuilder();
		List<CellStyle> enableCellStyles = new ArrayList<>(collection.length);
		if (collection.length == 0) {
			return;
		}
		this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, collection.length);

		int rowIndex = 0;
		for (DynamicObject vchTemplateObj : collection) {
			genVchTemplateInfo(vchTemplateObj, isEvent, sb, rowIndex);

			CellStyle cellStyle = buildEnableCellStyle(rowIndex, vchTemplateObj.getString("enable"));
			if(cellStyle!=null) {
				enableCellStyles.add(cellStyle);
			}

			// The error text builds up across rows, so once one row fails, the tip shows again
			// after each later row.
			if (StringUtils.isNotBlank(sb)) {
				getView().showTipNotification(sb.toString());
			}

			rowIndex++;
		}
		setEntryGridCellStyle(enableCellStyles);

	}
	
	@Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
		// Only org fields are restricted, to the accounting orgs the user may view for
		// ai_vchtemplate.
		String field = event.getFieldName();
		if(field.startsWith("org.")) {
			List<Long> pkSet = AccSysUtil.getAcctOrgPkList("ai_vchtemplate",true,PermissonType.VIEW);
			event.getQfilters().add(new QFilter("id", "in", pkSet));
		}
    }

	// 分配事件
	private void assignActionType() {
		TreeView fieldTree = getView().getControl("billtree");
		TreeView.TreeState state = fieldTree.getTreeState();
		List<Map<String, Object>> nodes = state.getSelectedNodes();
		Map<String, Object> node = null;
		if (nodes == null || nodes.size() == 0) {
			getView().showMessage(ResManager.loadKDString("请选择事件类型或应用进行分配。", "VchTemplateConfigsListPlugin_34", "fi-ai-formplugin", new Object[] {}));
			return;
		}
		node = nodes.get(0);
		List<String> pkList = new ArrayList<>();
		String nodid = (String) node.get("id");
		boolean isParent = (boolean) node.get("isParent");
		if (BILL_ROOT_ID.equals(nodid) || AI_EVENT_ROOT_ID.equals(nodid) || !isParent) {
			getView().showMessage(ResManager.loadKDString("请选择事件类型或应用进行分配。", "VchTemplateConfigsListPlugin_34", "fi-ai-formplugin", new Object[] {}));
			return;
		}
		String entityNumber = "bos_devportal_bizapp";
		if (nodid.startsWith(FLAG_AI_EVENTGROUP)) {
			// Removes the prefix, so "@ai_eventgroup7" is sent as "7".
			nodid = nodid.replaceAll(FLAG_AI_EVENTGROUP, "");
			entityNumber = "ai_eventgroup";
		}
		pkList.add(nodid);
		FormShowParameter param = new FormShowParameter();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ids", pkList);
		params.put("query", false);
		params.put("entityNumber", entityNumber);
		
		String createOrgId = getPageCache().get(KEY_ORG_FILTER);
		if(StringUtils.isEmpty(createOrgId)) {
			getView().showMessage(ResManager.loadKDString("请选择组织。", "VchTemplateConfigsListPlugin_27", "fi-ai-formplugin", new Object[] {}));
			return;
		}
		// The cached org goes out as "createOrgId", and the form opens with query false, meaning
		// assign mode.
		params.put("createOrgId", Long.valueOf(createOrgId));
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("ai_vchtmp_group_assign");
		param.setCustomParams(params);
		getView().showForm(param);

	}
	
	// 查看分配详情
	private void assignActionTypeSearch() {
		TreeView fieldTree = getView().getControl("billtree");
		TreeView.TreeState state = fieldTree.getTreeState();
		List<Map<String, Object>> nodes = state.getSelectedNodes();
		Map<String, Object> node = null;
		if (nodes == null || nodes.size() == 0) {
			getView().showMessage(ResManager.loadKDString("请选择事件类型或应用进行分配。", "VchTemplateConfigsListPlugin_34", "fi-ai-formplugin", new Object[] {}));
			return;
		}
		node = nodes.get(0);
		List<String> pkList = new ArrayList<>();
		String nodid = (String) node.get("id");
		boolean isParent = (boolean) node.get("isParent");
		if (BILL_ROOT_ID.equals(nodid) || AI_EVENT_ROOT_ID.equals(nodid) || !isParent) {
			getView().showMessage(ResManager.loadKDString("请选择事件类型或应用进行分配。", "VchTemplateConfigsListPlugin_34", "fi-ai-formplugin", new Object[] {}));
			return;
		}
		String entityNumber = "bos_devportal_bizapp";
		if (nodid.startsWith(FLAG_AI_EVENTGROUP)) {
			nodid = nodid.replaceAll(FLAG_AI_EVENTGROUP, "");
			entityNumber = "ai_eventgroup";
		}
		pkList.add(nodid);
		FormShowParameter param = new FormShowParameter();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ids", pkList);
		params.put("query", true);
		params.put("entityNumber", entityNumber);
		
		String createOrgId = getPageCache().get(KEY_ORG_FILTER);
		if(StringUtils.isEmpty(createOrgId)) {
			getView().showMessage(ResManager.loadKDString("请选择组织。", "VchTemplateConfigsListPlugin_27", "fi-ai-formplugin", new Object[] {}));
			return;
		}
		params.put("createOrgId", Long.valueOf(createOrgId));
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("ai_vchtmp_group_assign");
		param.setCustomParams(params);
		getView().showForm(param);

	}
	@SuppressWarnings("unchecked")
	private List<ComboItem> getAcctOrgComboItem(String entityId, PermissonType permType) {
		return AccSysUtil.getAcctOrgComboItem("ai_vchtemplate",true,PermissonType.VIEW);
	}
	
	// 多个组织时合并各组织可见的基础资料id
	@SuppressWarnings("unchecked")
	private QFilter getBaseDateFilter(String entityID,List<? extends Object> orgids) {
		QFilter baseDataIdsFilter = null;
		Object object = orgids.get(0);
		if(orgids.size()>1) {
			Set<Long> ids = new HashSet<Long>(orgids.size());
			for(Object orgid : orgids) {
				QFilter filter = BaseDataServiceHelper.getBaseDataIdInFilter(entityID, Long.parseLong(orgid+""));
				 // Each per-org filter is assumed to carry a collection of Long ids as its value,
				 // which is merged into one set.
				 ids.addAll((Collection<Long>)filter.getValue());
			}
			return new QFilter("id", "in", ids);
		}
		return BaseDataServiceHelper.getBaseDataFilter(entityID, Long.parseLong(object+""));
	}
	
	/**
	 * Fills one grid row from a template. Any exception appends the template to the error text and
	 * leaves the row partly filled. The row index is returned unchanged.
	 */
	private int genVchTemplateInfo(DynamicObject vchTemplateObj, boolean isEvent, StringBuilder sb, int rowIndex) {
		try {
			String bizappname = "";
			// Event templates show their event class group name; bill templates show the zh_CN
			// name of the source bill's app.
			if(isEvent) {
				bizappname = vchTemplateObj.getDynamicObject("eventclass").getString("group.name");
			}else {
				bizappname = ((OrmLocaleValue) vchTemplateObj.getDynamicObject("fsourcebill").get("bizappid.name")).getLocaleValue_zh_CN();
			}
			
			IDataModel model = this.getModel();
			
			// 处理科目表
			Object acctTableId = 0L;
			DynamicObject acctTableObj = (DynamicObject) vchTemplateObj.get("faccttableid");
			if (acctTableObj != null) {
				acctTableId = acctTableObj.getPkValue();
			}
			
			model.setValue("fbillno", vchTemplateObj.get("number"), rowIndex);
			model.setValue("fbillid", vchTemplateObj.get("id"), rowIndex);
			model.setValue("fdescription", vchTemplateObj.get("name"), rowIndex);
			// Applicable org falls back to org when createorg_id is 0, the same rule as in
			// showTemplateEditForm.
			model.setValue("orgapply", Long.valueOf(vchTemplateObj.getLong("createorg_id") == 0L
					? vchTemplateObj.getLong("org_id") : vchTemplateObj.getLong("createorg_id")), rowIndex);
			try {
				DynamicObjectCollection dynamicObjectCollection = vchTemplateObj.getDynamicObjectCollection("booktype");
				// The book type collection is copied only when its first entry points to a base
				// data object; otherwise the cell is cleared.
				DynamicObject dynamicObject = (dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()) ? null : dynamicObjectCollection.get(0).getDynamicObject("fbasedataid");
				if(dynamicObject != null) {
					model.setValue("booktype", vchTemplateObj.getDynamicObjectCollection("booktype") , rowIndex);
				}else{
					model.setValue("booktype",null, rowIndex);
				}
			} catch (ORMDesignException e) {
				//当凭证模板取消核算会计账簿则会报错
				appendError(isEvent, vchTemplateObj, sb);
			}
			model.setValue("appname", bizappname, rowIndex);
			model.setValue("billtype", vchTemplateObj.getDynamicObject("fsourcebill").getString("name"), rowIndex);
			model.setValue("vchcreator", Long.valueOf(vchTemplateObj.getLong("creator_id")), rowIndex);
			model.setValue("vchmodifier", Long.valueOf(vchTemplateObj.getLong("modifier_id")), rowIndex);
			model.setValue(Key_accounttable, acctTableId, rowIndex);
			model.setValue("bizorg", vchTemplateObj.getString("facctorgid"), rowIndex);
			model.setValue("vchdate", vchTemplateObj.getString("fvoucherdatedesc"), rowIndex);
			model.setValue("vouchertype", vchTemplateObj.getString("fvchtypedesc"), rowIndex);
			model.setValue("bizdate", vchTemplateObj.getString("fbizdatedesc"), rowIndex);
			model.setValue("enable", vchTemplateObj.getString("enable"), rowIndex);
			
		} catch (Exception exc) {
			appendError(isEvent, vchTemplateObj, sb);
		}
		return rowIndex;
	}

	/**
	 * Adds the failed template's event class id or source bill id, followed by the localized
	 * failure text and a line break.
	 */
	private void appendError(boolean isEvent, DynamicObject vchTemplateObj, StringBuilder sb) {

		if(isEvent) {
			sb.append(vchTemplateObj.getLong("eventclass_id"));
		}else {
			String nodeId = vchTemplateObj.getDynamicObject("fsourcebill").getString("id");
			sb.append(nodeId);
		}
		sb.append(ResManager.loadKDString("单据解析失败", "VchTemplateConfigsListPlugin_35", "fi-ai-formplugin", new Object[] {}));
		sb.append("\n\t");
	}
	
	/**
	 * Adds the org visibility filter only when there are at most 100 orgs, and ignores any error
	 * while building it. A non-empty enable value adds an equality filter on enable.
	 */
	private void addVchtemplateFilter(List<Long> orgList, List<QFilter> vchTemplateFilters, String orgfilter) {
		try {
			if (orgList.size() <= 100) {
				vchTemplateFilters.add(getBaseDateFilter("ai_vchtemplate", orgList));
			}
		} catch (Exception e) {
		}

		String eanbleFilter = getPageCache().get(KEY_ENABLE_FILTER);
		if (!StringUtil.isEmpty(eanbleFilter)) {
			if (eanbleFilter.equals("0")) {
				vchTemplateFilters.add(new QFilter("enable", "=", "0"));
			} else {
				vchTemplateFilters.add(new QFilter("enable", "=", eanbleFilter));
			}
		}
	}

	/**
	 * Loads the template fields the grid needs. It returns an empty array when nothing matches, or
	 * when no org is selected and the user has no permitted orgs.
	 */
	private DynamicObject[] getVchTplDyo(List<QFilter> vchTemplateFilters, String orgfilter) {
		StringBuilder stringBufferFieldsVchTemp = new StringBuilder(
				"id,number,name,faccttableid," + "creator,createorg,booktype,org,enable,fsourcebill,"
						+ "eventclass,modifier,facctorgid,fvoucherdatedesc,fvchtypedesc,fbizdatedesc"); // 生成字符串
		String selectFieldsVchTemp = stringBufferFieldsVchTemp.toString();
		// 执行查询并赋值给 collection 变量
		DynamicObject[] collection = BusinessDataServiceHelper.load("ai_vchtemplate", selectFieldsVchTemp,
				vchTemplateFilters.toArray(new QFilter[0]), null);

		// 如果没有权限，则退出
		if (null == collection || collection.length == 0 || isHashPer(orgfilter)) {
			return new DynamicObject[0];
		}

		return collection;

	}

	/**
	 * A selected org gives a one-element list, so "100" gives [100]. With no org selected, every
	 * permitted org is parsed, so ["10","20"] gives [10, 20]; with none permitted the list is
	 * empty.
	 */
	private List<Long> getPerOrgList(String orgfilter) {
		List<Long> orgList=new ArrayList<>(4);
		if (!StringUtil.isEmpty(orgfilter)) {
			if (orgfilter != null && !orgfilter.isEmpty()) {
				orgList = Collections.singletonList(Long.valueOf(orgfilter));
			}
		}else {
			String permOrgStr = getPageCache().get(PERM_ORGS);
			List<?> permOrgList = SerializationUtils.fromJsonStringToList(permOrgStr, String.class);
			if(null != permOrgList && !permOrgList.isEmpty()) {
				orgList = permOrgList.stream().mapToLong(s->Long.parseLong(s.toString())).boxed().collect(Collectors.toList());
			}
		}
		return orgList;
	}

	/**
	 * True when no org is selected and the permitted-org list is empty. This is the same case
	 * where getPerOrgList returns an empty list and getBaseDateFilter fails at get(0).
	 */
	private boolean isHashPer(String orgfilter) {
		String permOrgStr = getPageCache().get(PERM_ORGS);
		List<?> permOrgList = SerializationUtils.fromJsonStringToList(permOrgStr, String.class);
		return StringUtil.isEmpty(orgfilter) && permOrgList.isEmpty();
	}
	
	private void setEntryGridCellStyle(List<CellStyle> cellStyles) {
		EntryGrid entryGrid = getControl(KEY_ENTRYENTITY);
		entryGrid.setCellStyle(cellStyles);
	}

	/**
	 * 获取状态列样式
	 * @param rowIndex
	 * @param enable
	 * @return
	 */
	private CellStyle buildEnableCellStyle(int rowIndex, String enable) {
		if (rowIndex == -1) {
			return null;
		}
		String foreColor = "#26B175";
		if("0".equals(enable)) {
			foreColor = "#FD6C6A";// 禁用的颜色
		}
		CellStyle cellstyle = new CellStyle();
		cellstyle.setRow(rowIndex);
		cellstyle.setFieldKey("enable");
		cellstyle.setForeColor(foreColor);
		return cellstyle;
	}

	/**
	 * Shows a prompt when no org is cached. It returns nothing, so callers go on to their own
	 * checks.
	 */
	private void checkOrgIsSelect() {
		String org_filter  = getPageCache().get(KEY_ORG_FILTER);	
		if (StringUtils.isEmpty(org_filter)) {
			getView().showMessage(ResManager.loadKDString("请先选择核算组织。", "VchTemplateConfigsListPlugin_36", "fi-ai-formplugin", new Object[] {}));
			return;
		}
	}
}
