/*
 * Builds a picker that lets the user choose factor sources from two trees: base-data entity
 * objects grouped by cloud and app, and auxiliary-data groups grouped by cloud. Building each tree
 * stores lookup maps in the page cache, and a tree click uses those maps to query rows into the
 * "entryentity" grid, whose contents are also cached as "entryData" so the search box can filter
 * them without a new query. Row clicks toggle entries in a selection kept in the page cache as
 * "factorInfos" (key to FactorInfo) and "keylist" (key order), which is mirrored into the
 * selected-items list and re-applied to the grid after every reload. The OK button returns number,
 * name and type for each selected entry to the parent view and closes the form.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ai.util.GLUtil;

public class AccountfactorlistF7Plugin extends AbstractListPlugin implements ClickListener, RowClickEventListener, TreeNodeClickListener,
		TreeNodeQueryListener, HyperLinkClickListener, ItemClickListener, ListRowClickListener, SearchEnterListener, F7SelectedListRemoveListener {
	/**
	 * Id of the base-data tree root; getBaseInfo treats this id as "every master app of every
	 * cloud".
	 */
	private final static String BASE_ROOT_ID = "1";
	/**
	 * Id of the auxiliary tree root; the auxiliary cloud nodes use it as their parent id, and
	 * treeNodeClick routes it to the auxiliary grid.
	 */
	private final static String AUXILIARY_ROOT_ID = "2";
	/**
	 * Page cache key for the rows last loaded into the grid; the loaders write the same literal
	 * "entryData", and search reads it back.
	 */
	private static final String ENTRY_DATA = "entryData";
	/**
	 * Set in initialize so that afterCreateNewData can add nodes to the tree and click them.
	 */
	private TreeView treev;
	public static final String FormId_AsstFactorListF7 = "ai_accountfactorlistf7";

	/**
	 * Registers this plugin for node clicks and child queries on the tree before any data is
	 * created.
	 */
	@Override
	public void initialize() {
		super.initialize();
		TreeView fieldTree = this.getView().getControl("treeview");
		fieldTree.addTreeNodeClickListener(this);
		fieldTree.addTreeNodeQueryListener(this);
		treev = fieldTree;
	}

	@Override
	public void registerListener(EventObject event) {
		Search search = this.getControl("searchap");
		search.addEnterListener(this);
		EntryGrid entryentity = this.getControl("entryentity");
		entryentity.addRowClickListener(this);
		F7SelectedList f7SelectedList = this.getControl("f7selectedlistap");
		f7SelectedList.addF7SelectedListRemoveListener(this);
		f7SelectedList.addF7SelectedListRemoveAllListener(this);
		this.addClickListeners("btnok");
	}

	/**
	 * The trees must be built first, because building them fills the page cache entries
	 * ("baseInfo", "idAndMatserId", "auxiliaryInfo") that the node click handlers read.
	 */
	public void afterCreateNewData(EventObject event) {
		TreeNode baseTree = initBaseTree();
		TreeNode auxiliaryTree = initAuxiliaryTree();
		treev.addNode(baseTree);
		treev.addNode(auxiliaryTree);
		treev.focusNode(baseTree);
		String infoString = (String) this.getView().getFormShowParameter().getCustomParam("info");
		// Clicks the base root so the grid starts with every base entity the filters allow.
		treev.treeNodeClick("0", BASE_ROOT_ID);
		if (infoString != null) {
			// The "info" parameter carries an earlier selection as a serialized key-to-FactorInfo
			// map; its key order becomes the starting "keylist".
			Map<Object, FactorInfo> factorInfoMap = (Map<Object, FactorInfo>) GLUtil.fromSerializedString(infoString);
			List<Object> keyList = new ArrayList<>(factorInfoMap.keySet());
			this.getPageCache().put("keylist", GLUtil.toSerializedString(keyList));
			this.getPageCache().put("factorInfos", infoString);
			// Selects, among the rows now in the grid, those whose key is in the restored
			// selection.
			this.setSelectRows(keyList, 0);
			F7SelectedList f7SelectedList = this.getControl("f7selectedlistap");
			f7SelectedList.removeAllItems();
			List<ValueTextItem> items = new ArrayList<>(keyList.size());
			for (Object key : keyList) {
				// Each list item pairs the source key (value) with the factor name (text), the
				// same pairing entryRowClick uses, so a remove event from the list carries a key
				// found in "keylist".
				ValueTextItem item2 = new ValueTextItem(factorInfoMap.get(key).getSrcPropKey(), factorInfoMap.get(key).getFactorName());
				items.add(item2);
			}
			f7SelectedList.addItems(items);
		}
	}

	/**
	 * Loads every auxiliary-data group sorted by cloud number, makes one cloud node per distinct
	 * cloud, and links each group under its parent group or, for top-level groups, under its cloud
	 * node.
	 */
	private TreeNode initAuxiliaryTree() {
		TreeNode secondRoot = new TreeNode();
		secondRoot.setParentid("");
		secondRoot.setId(AUXILIARY_ROOT_ID);
		secondRoot.setText(ResManager.loadKDString("辅助资料", "AccountfactorlistF7Plugin_0", "fi-ai-formplugin"));
		secondRoot.setIsOpened(false);
		Map<String, TreeNode> idTreenode = new HashMap<>(10);

		DynamicObject[] entitys = BusinessDataServiceHelper.load("bos_assistantdatagroup",
				"id,name,fbizcloudid.id,fbizcloudid.name,parent.id", null, "fbizcloudid.number");
		TreeNode cloudNode = null;
		List<String> cCloudIds = new ArrayList<>();
		for (DynamicObject entity : entitys) {
			// The "base_" prefix gives the cloud node an id distinct from the raw cloud id; the
			// prefixed ids are stored in the same map as the group ids.
			String cloudId = "base_" + entity.getString("fbizcloudid.id");
			if (!cCloudIds.contains(cloudId)) {
				cloudNode = new TreeNode();
				cloudNode.setParentid(AUXILIARY_ROOT_ID);
				cloudNode.setId(cloudId);
				cloudNode.setText(entity.getString("fbizcloudid.name"));
				cloudNode.setType("cloud");
				cloudNode.setIsOpened(false);
				secondRoot.addChild(cloudNode);
				cCloudIds.add(cloudId);
				idTreenode.put(cloudId, cloudNode);
			}

			String parentid = entity.getString("parent.id");
			TreeNode groupNode = new TreeNode();
			// The two branches differ only in the parent id: top-level groups hang off the
			// prefixed cloud id, and nested groups hang off their parent group's id.
			if (parentid == null || parentid.equals("")) {
				groupNode.setParentid(cloudId);
				groupNode.setId(entity.getString("id"));
				groupNode.setText(entity.getString("name"));
				groupNode.setIsOpened(false);
			} else {
				groupNode.setParentid(entity.getString("parent.id"));
				groupNode.setId(entity.getString("id"));
				groupNode.setText(entity.getString("name"));
				groupNode.setIsOpened(false);
			}
			groupNode.setType("group");
			idTreenode.put(entity.getString("id"), groupNode);
		}
		// Linking happens in a second pass because a parent group may be loaded after its child.
		// Cloud nodes have parent "2", which is not in the map, so they are skipped here; they
		// were already added to the root. A group whose parent id is not in the map stays out of
		// the tree.
		for (Entry<String, TreeNode> ety : idTreenode.entrySet()) {
			TreeNode node = ety.getValue();
			TreeNode parentNode = idTreenode.get(node.getParentid());
			if (parentNode != null) {
				parentNode.addChild(node);
			}
		}
		// The map is cached with children already attached, so initAuxiliaryEntry can walk
		// descendants from the deserialized copy.
		this.getPageCache().put("auxiliaryInfo", GLUtil.toSerializedString(idTreenode));
		return secondRoot;
	}

	/**
	 * Builds cloud and app nodes from business apps sorted by cloud number. Consecutive rows with
	 * the same cloud id share one cloud node, and that node is added to the root only if it
	 * received at least one master app. Example: rows (A, app1), (A, extension of app1), (B,
	 * extension only) give cloud A with one child, and cloud B is never added.
	 */
	private TreeNode initBaseTree() {
		TreeNode firstRoot = new TreeNode();
		firstRoot.setParentid("");
		firstRoot.setId(BASE_ROOT_ID);
		firstRoot.setText(ResManager.loadKDString("基础资料", "AccountfactorlistF7Plugin_1", "fi-ai-formplugin"));
		firstRoot.setIsOpened(true);
		Map<String, List<String>> basedataInfo = new HashMap<>();

		DynamicObject[] entitys = BusinessDataServiceHelper.load("bos_devportal_bizapp",
				"id,name,bizcloud.id,bizcloud.name,masterid", null, "bizcloud.number");
		String cCloudID = "";
		int childNum = 0;
		TreeNode cloudNode = null;
		Map<String, Set<String>> idAndMatserId = new HashMap<>(entitys.length);
		for (DynamicObject entity : entitys) {
			String cloudId = entity.getString("bizcloud.id");
			// Apps without a cloud are skipped entirely, including any extension-to-master mapping
			// they would add.
			if (cloudId == null) {
				continue;
			}
			// A change of cloud id flushes the previous cloud node, but only if childNum counted
			// at least one master app for it.
			if (!cCloudID.equalsIgnoreCase(cloudId)) {
				if (cloudNode != null && childNum > 0) {
					firstRoot.addChild(cloudNode);
					childNum = 0;
				}
				cCloudID = cloudId;
				cloudNode = new TreeNode();
				cloudNode.setParentid(BASE_ROOT_ID);
				cloudNode.setId(cCloudID);
				cloudNode.setType("cloud");
				cloudNode.setText(entity.getString("bizcloud.name"));
				cloudNode.setIsOpened(false);
			}
			// An empty masterid marks a master app: it gets a tree node, is listed under its cloud
			// in basedataInfo, and maps to itself in idAndMatserId.
			if (StringUtils.isEmpty(entity.getString("masterid"))) {
				TreeNode appNode = new TreeNode();
				appNode.setParentid(cCloudID);
				appNode.setId(entity.getString("id"));
				appNode.setText(entity.getString("name"));
				appNode.setIsOpened(false);
				appNode.setType("app");
				if (cloudNode != null) {
					cloudNode.addChild(appNode);
				}
				childNum++;

				// Both branches append the app id to the cloud's list; computeIfAbsent alone would
				// have the same effect.
				if (basedataInfo.get(cCloudID) == null) {
					basedataInfo.computeIfAbsent(cCloudID, p -> new ArrayList<>()).add(entity.getString("id"));
				} else {
					basedataInfo.get(cCloudID).add(entity.getString("id"));
				}
				// The app maps to itself so that getBaseInfo includes the app's own entities and
				// not only those of its extensions.
				idAndMatserId.computeIfAbsent(entity.getString("id"), p -> new HashSet<>()).add(entity.getString("id"));
			} else {
				// extension apps are grouped under their master app
				idAndMatserId.computeIfAbsent(entity.getString("masterid"), p -> new HashSet<>()).add(entity.getString("id"));
			}
		}
		// Flushes the last cloud, which no later cloud change would flush.
		if (cloudNode != null && childNum > 0) {
			firstRoot.addChild(cloudNode);
		}
		// Cached as JSON: cloud id to master app ids, and master app id to itself plus its
		// extension app ids.
		this.getPageCache().put("baseInfo", SerializationUtils.toJsonString(basedataInfo));
		this.getPageCache().put("idAndMatserId", SerializationUtils.toJsonString(idAndMatserId));
		return firstRoot;
	}

	/**
	 * Clears the search box, then routes the click. Ids absent from the cached auxiliary map,
	 * other than "2", are treated as base nodes (the base root, base cloud ids and app ids).
	 * Prefixed auxiliary cloud ids and group ids are found in the map and go to the auxiliary
	 * loader.
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
		clientViewProxy.setFieldProperty("searchap", "selected", new Object[0]);
		String nodeId = (String) evt.getNodeId();
		String auxiliaryInfo = this.getPageCache().get("auxiliaryInfo");
		if (auxiliaryInfo == null) {
			initBastEntry(nodeId);
			return;
		}
		Map<String, TreeNode> basedataInfo = (Map<String, TreeNode>) GLUtil.fromSerializedString(auxiliaryInfo);
		TreeNode treenode = basedataInfo.get(nodeId);
		if (!nodeId.equals(AUXILIARY_ROOT_ID) && treenode == null) {
			initBastEntry(nodeId);
		} else {
			initAuxiliaryEntry(nodeId);
		}
	}

	/**
	 * The optional "EntitySet" parameter, a JSON set of entity ids, narrows the entities shown.
	 * The grid is always cleared first. An empty result caches "entryData" as an empty string so
	 * that search returns at once.
	 */
	private void initBastEntry(String nodeId) {
		String entitySetStr = (String) getView().getFormShowParameter().getCustomParam("EntitySet");
		Set<String> entitySet = null;
		if (StringUtils.isNotEmpty(entitySetStr)) {
			entitySet = SerializationUtils.fromJsonString(entitySetStr, Set.class);
		}
		IPageCache pageCache = this.getPageCache();
		String baseInfo = pageCache.get("baseInfo");
		String idAndMatserIdstr = pageCache.get("idAndMatserId");
		List<FactorInfo> baseFactorList = getBaseInfo(nodeId, baseInfo, entitySet, idAndMatserIdstr);
		IDataModel model = this.getModel();
		model.deleteEntryData("entryentity");
		if (baseFactorList.size() == 0) {
			pageCache.put("entryData", "");
			return;
		}
		String baseFactorString = GLUtil.toSerializedString(baseFactorList);
		pageCache.put("entryData", baseFactorString);
		model.batchCreateNewEntryRow("entryentity", baseFactorList.size());
		int rowIndex = 0;
		for (FactorInfo factorInfo : baseFactorList) {
			setValue(model, rowIndex, factorInfo);
			rowIndex++;
		}
		// Reloading the grid drops its selection, so the cached keys are re-applied to the new
		// rows.
		String keyListStr = this.getPageCache().get("keylist");
		if (keyListStr != null) {
			List<Object> keyList = (List<Object>) GLUtil.fromSerializedString(keyListStr);
			this.setSelectRows(keyList, 0);
		}
	}

	/**
	 * Expands the clicked node into app ids, then loads the base-form entities of those apps. The
	 * root yields every cached master app, a cloud id yields its master apps, and any other id is
	 * taken as an app id. Each app is then widened to itself plus its extensions. Example:
	 * clicking cloud C with master apps a1 and a2, where a2 has extension e1, gives appIds {a1,
	 * a2, e1}.
	 */
	private static List<FactorInfo> getBaseInfo(String nodeId, String baseInfo, Set<String> entitySet, String idAndMatserIdstr) {
		Map<String, List<String>> basedataInfo = SerializationUtils.fromJsonString(baseInfo, Map.class);
		Map<String, Set<String>> idAndMatserId = SerializationUtils.fromJsonString(idAndMatserIdstr, Map.class);
		List<String> nodeIds = new ArrayList<>();
		if (nodeId.equals(BASE_ROOT_ID)) {
			basedataInfo.forEach((k, v) -> nodeIds.addAll(v));
		} else if (basedataInfo.get(nodeId) != null) {
			nodeIds.addAll(basedataInfo.get(nodeId));
		} else {
			nodeIds.add(nodeId);
		}
		Set<String> appIds = new HashSet<>();
		for (String node : nodeIds) {
			// An app id with no idAndMatserId entry contributes nothing, so such a node adds no
			// apps.
			if (idAndMatserId.containsKey(node)) {
				appIds.addAll(idAndMatserId.get(node));
			}
		}
		// Keeps entities of the collected apps, excludes the app numbered "ds", keeps only
		// BaseFormModel entities, and drops the two listed entity ids.
		QFilter appF = new QFilter("bizappid", "in", appIds);
		QFilter appF2 = new QFilter("bizappid.number", "!=", "ds");
		QFilter baseF = new QFilter("modeltype", "=", "BaseFormModel");
		QFilter b = new QFilter("id", "!=", "ai_accountmaptype");
		QFilter c = new QFilter("id", "!=", "bos_adminorg_structure");

		QFilter[] filters = null;
		if (entitySet != null) {
			QFilter entityF = new QFilter("id", "in", entitySet);
			filters = new QFilter[]{appF, appF2, baseF, b, c, entityF};
		} else {
			filters = new QFilter[]{appF, appF2, baseF, b, c};
		}
		DynamicObject[] baseMsg = BusinessDataServiceHelper.load("bos_entityobject",
				"name,number,bizappid.name,bizappid.bizcloud.name", filters, "number");
		int size = baseMsg == null ? 0 : baseMsg.length;
		List<FactorInfo> factorInfos = new ArrayList<FactorInfo>();
		// The rows are read by position in select-list order: 0 id becomes the key, 1 name, 2
		// number, 3 app name as subsystem, 4 cloud name as top class. Type 0 marks base data, and
		// try-with-resources closes the DataSet.
		try (DataSet ds = ORM.create().queryDataSet("AccountfactorlistF7Plugin.getBaseInfo", "bos_entityobject",
				"id,name,number,bizappid.name,bizappid.bizcloud.name", filters, "number")) {
			for (Row row : ds) {
				FactorInfo numberInfo = new FactorInfo();
				numberInfo.setBDType(0);
				numberInfo.setSrcPropKey(row.getString(0));
				numberInfo.setSrcEntityName(row.getString(1));
				numberInfo.setSrcEntityNumber(row.getString(2));
				numberInfo.setSubSystem(row.getString(3));
				numberInfo.setTopClass(row.getString(4));
				factorInfos.add(numberInfo);
			}
		}
		return factorInfos;
	}

	/**
	 * When an "EntitySet" is given without "bos_assistantdatagroup", the grid is cleared and
	 * nothing is loaded. Otherwise the root collects every group node, and any other node collects
	 * itself (if it is a group) plus all its descendants.
	 */
	private void initAuxiliaryEntry(String nodeId) {
		IDataModel model = this.getModel();
		String entitySetStr = (String) getView().getFormShowParameter().getCustomParam("EntitySet");
		if (StringUtils.isNotEmpty(entitySetStr)) {
			Set<String> entitySet = SerializationUtils.fromJsonString(entitySetStr, Set.class);
			if (!entitySet.contains("bos_assistantdatagroup")) {
				model.deleteEntryData("entryentity");
				return;
			}
		}
		IPageCache pageCache = this.getPageCache();
		String auxiliaryInfoStr = pageCache.get("auxiliaryInfo");
		Map<String, TreeNode> auxiliaryNodes = (Map<String, TreeNode>) GLUtil.fromSerializedString(auxiliaryInfoStr);
		List<String> nodeIds = new ArrayList<>();
		if (nodeId.equals(AUXILIARY_ROOT_ID)) {
			for (Entry<String, TreeNode> ety : auxiliaryNodes.entrySet()) {
				TreeNode node = auxiliaryNodes.get(ety.getKey());
				if (node.getType().equals("group")) {
					nodeIds.add(ety.getKey());
				}
			}
		} else {
			// The node is looked up directly, since treeNodeClick only sends "2" or ids found in
			// this map. For a cloud node, only its descendant groups are collected.
			TreeNode node = auxiliaryNodes.get(nodeId);
			if (node.getType().equals("group")) {
				nodeIds.add(nodeId);
			}
			List<TreeNode> nodelist = getChildrenNodes(node);
			if (nodelist != null) {
				for (TreeNode chaildNode : nodelist) {
					nodeIds.add(chaildNode.getId());
				}
			}
		}
		// Only group ids reach getAuxiliaryInfo, which parses each id as a long.
		List<FactorInfo> auxiliaryInfo = getAuxiliaryInfo(nodeIds);
		model.deleteEntryData("entryentity");
		if (auxiliaryInfo.size() == 0) {
			pageCache.put("entryData", "");
			return;
		}
		String auxiliaryString = GLUtil.toSerializedString(auxiliaryInfo);
		pageCache.put("entryData", auxiliaryString);
		model.batchCreateNewEntryRow("entryentity", auxiliaryInfo.size());
		int rowIndex = 0;
		for (FactorInfo factorInfo : auxiliaryInfo) {
			setValue(model, rowIndex, factorInfo);
			rowIndex++;
		}
		String keyListStr = this.getPageCache().get("keylist");
		if (keyListStr != null) {
			List<Object> keyList = (List<Object>) GLUtil.fromSerializedString(keyListStr);
			this.setSelectRows(keyList, 0);
		}
	}

	/**
	 * Writes one grid row from a FactorInfo. "fseq" is 1-based, so rowIndex 0 shows as 1. The
	 * "cloud" column takes the top class and the "group" column takes the subsystem.
	 */
	private void setValue(IDataModel model, int rowIndex, FactorInfo factorInfo) {
		model.setValue("fseq", rowIndex + 1, rowIndex);
		model.setValue("name", factorInfo.getSrcEntityName(), rowIndex);
		model.setValue("number", factorInfo.getSrcEntityNumber(), rowIndex);
		model.setValue("cloud", factorInfo.getTopClass(), rowIndex);
		model.setValue("group", factorInfo.getSubSystem(), rowIndex);
		model.setValue("type", factorInfo.getBDType(), rowIndex);
		model.setValue("key", factorInfo.getSrcPropKey(), rowIndex);
	}

	/**
	 * Builds type 1 FactorInfos from the given group ids. The group id is used as both the entity
	 * number and the key, and the group name fills both the entity name and the subsystem.
	 */
	private static List<FactorInfo> getAuxiliaryInfo(List<String> groupIds) {
		List<FactorInfo> factorInfos = new ArrayList<>();
		QFilter groupF = new QFilter("id", "in", groupIds.parallelStream().map(x -> Long.parseLong(x)).collect(Collectors.toSet()));
		DynamicObjectCollection auxiliaryInfs = QueryServiceHelper.query("bos_assistantdatagroup",
				"id,number,name,fbizcloudid.name", new QFilter[]{groupF});
		for (DynamicObject dyn : auxiliaryInfs) {
			FactorInfo numberInfo = new FactorInfo();
			numberInfo.setBDType(1);
			numberInfo.setSrcEntityName(dyn.getString("name"));
			numberInfo.setSrcEntityNumber(dyn.getString("id"));
			numberInfo.setTopClass(dyn.getString("fbizcloudid.name"));
			numberInfo.setSubSystem(dyn.getString("name"));
			numberInfo.setSrcPropKey(dyn.getString("id"));
			factorInfos.add(numberInfo);
		}
		return factorInfos;
	}

	/**
	 * Toggles the clicked row's key in the cached selection. The selection is rebuilt from the
	 * cache, or starts empty when nothing is cached yet. An unselected row is added at the end,
	 * and a selected row is removed. The selected-items list is then refilled in "keylist" order,
	 * and both cache entries are rewritten.
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		IDataModel model = this.getModel();
		Map<Object, FactorInfo> factorInfoMap = null;
		List<Object> keyList = null;
		int row = evt.getRow();
		String factorInfos = this.getPageCache().get("factorInfos");
		String keyListStr = this.getPageCache().get("keylist");
		if (factorInfos != null) {
			factorInfoMap = (Map<Object, FactorInfo>) GLUtil.fromSerializedString(factorInfos);
			keyList = (List<Object>) GLUtil.fromSerializedString(keyListStr);
		} else {
			factorInfoMap = new HashMap<>();
			keyList = new ArrayList<>();
		}
		F7SelectedList f7SelectedList = this.getControl("f7selectedlistap");
		Object key = model.getValue("key", row);
		FactorInfo info = factorInfoMap.get(key);
		List<ValueTextItem> items = new ArrayList<>();
		FactorInfo info2 = null;
		// A new entry takes its name, number and type from the grid row. The type cell is read as
		// a String and parsed, and the name also serves as the factor name shown in the list.
		if (info == null && row != -1) {
			info = new FactorInfo();
			info.setSrcPropKey(String.valueOf(key));
			info.setSrcEntityName((String) model.getValue("name", row));
			info.setSrcEntityNumber((String) model.getValue("number", row));
			info.setFactorName((String) model.getValue("name", row));
			info.setBDType(Integer.parseInt((String) model.getValue("type", row)));
			ValueTextItem item = new ValueTextItem(info.getSrcPropKey(), info.getFactorName());
			for (Object mapKey : keyList) {
				info2 = factorInfoMap.get(mapKey);
				ValueTextItem item2 = new ValueTextItem(info2.getSrcPropKey(), info2.getFactorName());
				items.add(item2);
			}
			items.add(item);
			factorInfoMap.put(key, info);
			keyList.add(key);
		} else {
			// A row of -1 changes nothing, whether or not the key was selected.
			if (row == -1) {
				return;
			}
			factorInfoMap.remove(key);
			keyList.remove(key);
			for (Object mapKey : keyList) {
				info2 = factorInfoMap.get(mapKey);
				ValueTextItem item2 = new ValueTextItem(info2.getSrcPropKey(), info2.getFactorName());
				items.add(item2);
			}
		}
		f7SelectedList.removeAllItems();
		this.getPageCache().put("factorInfos", GLUtil.toSerializedString(factorInfoMap));
		this.getPageCache().put("keylist", GLUtil.toSerializedString(keyList));
		f7SelectedList.addItems(items);
		// Re-selects every row whose key is still chosen and makes the clicked row current.
		this.setSelectRows(keyList, row);
	}

	/**
	 * The grid selection is rebuilt from keys on each call, so rows of other tree nodes that are
	 * not in the grid are simply not selected.
	 */
	private void setSelectRows(List<Object> keyList, int curRow) {
		int[] selectRows = null;
		selectRows = getSelectRows(keyList);
		EntryGrid entryGrid = getView().getControl("entryentity");
		entryGrid.selectRows(selectRows, curRow);
	}

	/**
	 * Returns the indexes of grid rows whose "key" equals an entry of keyList. Example: keys [a,
	 * c] against rows with keys a, b, c give {0, 2}. No match gives an empty array.
	 */
	private int[] getSelectRows(List<Object> keyList) {
		IDataModel model = this.getModel();
		DynamicObjectCollection entries = model.getEntryEntity("entryentity");
		List<Integer> selectRowList = new ArrayList<>();
		for (int i = 0; i < entries.size(); i++) {
			DynamicObject dyn = entries.get(i);
			Object key = dyn.get("key");
			if (keyList.contains(key)) {
				selectRowList.add(i);
			}
		}
		if (selectRowList.size() == 0) {
			return new int[0];
		}
		return selectRowList.stream().mapToInt(Integer::valueOf).toArray();
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {

	}

	/**
	 * Both trees are built in full when the form data is created, so no children are loaded on
	 * demand.
	 */
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent event) {
	}

	/**
	 * Returns every descendant: the direct children first, then each child's descendants in turn,
	 * or null when the node has no children list. Example: A with children B and C, where B has
	 * child D, gives [B, C, D].
	 */
	private List<TreeNode> getChildrenNodes(TreeNode node) {
		List<TreeNode> childrenNodes = node.getChildren();
		List<TreeNode> returnChildrenNodes = new ArrayList<>();
		if (childrenNodes == null) {
			return null;
		}
		returnChildrenNodes.addAll(childrenNodes);
		for (TreeNode childNode : childrenNodes) {
			List<TreeNode> childrenNode = this.getChildrenNodes(childNode);
			if (childrenNode != null) {
				returnChildrenNodes.addAll(childrenNode);
			}
		}
		return returnChildrenNodes;
	}

	/**
	 * Handles both single remove and remove-all. A null parameter clears the whole selection, and
	 * otherwise the parameter is the key to drop. With nothing cached yet there is nothing to
	 * remove.
	 */
	@Override
	public void RemoveClick(F7SelectedListRemoveEvent event) {
		String factorInfostr = this.getPageCache().get("factorInfos");
		String keyListStr = this.getPageCache().get("keylist");
		if (factorInfostr == null) {
			return;
		}
		Map<Object, FactorInfo> factorInfoMap = (Map<Object, FactorInfo>) GLUtil.fromSerializedString(factorInfostr);
		List<Object> keyList = (List<Object>) GLUtil.fromSerializedString(keyListStr);
		Object param = (String) event.getParam();
		if (param == null) {
			factorInfoMap.clear();
			keyList.clear();
		} else {
			keyList.remove(param);
			factorInfoMap.remove(param);
		}
		// The grid selection is refreshed before the shrunken selection is written back to the
		// cache.
		this.setSelectRows(keyList, 0);
		this.getPageCache().put("factorInfos", GLUtil.toSerializedString(factorInfoMap));
		this.getPageCache().put("keylist", GLUtil.toSerializedString(keyList));
	}

	/**
	 * "btnok" is the only button registered for clicks, and it returns the current selection
	 * before closing.
	 */
	@Override
	public void click(EventObject evt) {
		String key = ((Button) evt.getSource()).getKey();
		if (key.equals("btnok")) {
			this.getView().returnDataToParent(getCurrentSelector());
			this.getView().close();
		}
	}

	/**
	 * One map per selected entry, holding its number, name and type as a string. The entries
	 * follow the cached map's iteration order, not "keylist". The list is empty when nothing has
	 * been selected.
	 */
	private List<Map<String, String>> getCurrentSelector() {
		List<Map<String, String>> retList = new ArrayList<>();
		String factorInfos = this.getPageCache().get("factorInfos");
		if (factorInfos != null) {
			Map<Object, FactorInfo> factorInfoMap = (Map<Object, FactorInfo>) GLUtil.fromSerializedString(factorInfos);
			FactorInfo info = null;
			for (Entry<Object, FactorInfo> ety : factorInfoMap.entrySet()) {
				Map<String, String> ret = new HashMap<>();
				info = factorInfoMap.get(ety.getKey());
				ret.put("fsrcentitynumber", info.getSrcEntityNumber());
				ret.put("fsrcentityname", info.getSrcEntityName());
				ret.put("fbdtype", info.getBDType() + "");
				retList.add(ret);
			}
		}
		return retList;
	}

	/**
	 * Filters the rows cached from the last tree click, with no new query. Null search fields
	 * restore every cached row. Otherwise only the first value of each search-field group is used,
	 * and it is matched as a case-sensitive substring.
	 */
	@Override
	public void search(SearchEnterEvent event) {
		List<Map<String, Object>> searchFields = event.getSearchFields();
		IDataModel model = this.getModel();
		IPageCache pageCache = this.getPageCache();
		String entryDate = pageCache.get(ENTRY_DATA);
		if (entryDate == null || entryDate.length() == 0) {
			return;
		}
		List<FactorInfo> factInfs = (List<FactorInfo>) GLUtil.fromSerializedString(entryDate);
		List<FactorInfo> factInfsSelect = new ArrayList<FactorInfo>(factInfs.size());
		if (factInfs == null || factInfs.size() == 0) {
			return;
		}
		int rowIndex = 0;
		model.deleteEntryData("entryentity");
		if (searchFields == null) {
			model.batchCreateNewEntryRow("entryentity", factInfs.size());
			for (FactorInfo info : factInfs) {
				setValue(model, rowIndex++, info);
			}
		} else {
			for (FactorInfo info : factInfs) {
				String name = info.getSrcEntityName();
				String number = info.getSrcEntityNumber();
				boolean flag = true;
				// Inside a group, a substring match on "name", or on the number for any other
				// field name, sets flag to true and stops the group; a miss sets it to false. Each
				// group overwrites flag, so the last group decides. Example: value "acc" with
				// fields [name, number] matches an entry named "Account" with number "acc01"
				// through its number.
				for (Map<String, Object> map : searchFields) {
					List<String> lfields = (List<String>) map.get("fieldName");
					String value = ((List<String>) map.get("value")).get(0);
					for (String field : lfields) {
						if ("name".equals(field)) {
							if (StringUtils.isNotEmpty(name) && (name.indexOf(value) != -1)) {
								flag = true;
								break;
							}
						} else {
							if (StringUtils.isNotEmpty(number) && (number.indexOf(value) != -1)) {
								flag = true;
								break;
							}
						}
						flag = false;
					}
				}
				if (flag) {
					factInfsSelect.add(info);
				}
			}
			// When nothing matches, the grid stays empty and no selection is re-applied.
			if (factInfsSelect.size() == 0) {
				return;
			}
			model.batchCreateNewEntryRow("entryentity", factInfsSelect.size());
			for (FactorInfo infoSelect : factInfsSelect) {
				setValue(model, rowIndex++, infoSelect);
			}
		}
		// The cached keys are re-applied so that filtered rows keep their selected state.
		String keyListStr = pageCache.get("keylist");
		if (keyListStr != null && keyListStr.length() != 0) {
			List<Object> keyList = (List<Object>) GLUtil.fromSerializedString(keyListStr);
			this.setSelectRows(keyList, 0);
		}
	}
}
