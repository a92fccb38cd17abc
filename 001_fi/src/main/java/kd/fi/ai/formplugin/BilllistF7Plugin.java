/*
 * Backs a picker list in which the user chooses bills or event classes. On open it builds a tree
 * with two roots: bill form models grouped by cloud and application, and event groups nested by
 * parent. Clicking a node refills the entry grid through initEntity, leaving out anything already
 * recorded in the link tables. The current choice lives in the page cache as "typeInfos" (a
 * serialized map of key to BillType) and "keylist" (the same keys in pick order). Row clicks,
 * removals from the selected list and the preset "baseInfo" parameter all rewrite both entries,
 * and setSelectRows re-ticks grid rows from keylist after each reload.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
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
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.fi.ai.enums.BillTypeEnum;
import kd.fi.ai.util.GLUtil;

public class BilllistF7Plugin extends AbstractListPlugin implements ClickListener, RowClickEventListener, TreeNodeClickListener, HyperLinkClickListener, ItemClickListener, ListRowClickListener, SearchEnterListener, F7SelectedListRemoveListener {


    /**
     * Id of the bill tree root; initEntity compares the clicked node id to it to list every
     * unbound bill.
     */
    private static final String BILL_ROOT_ID = "1";
    /**
     * Id of the event tree root; initEntity compares to it to list every unbound event class.
     */
    private static final String EVENT_ROOT_ID = "2";
    public static final String FLAG_AI_EVENTGROUP = "@ai_eventgroup";
    private static final String KEY_ENTRYENTITY = "entryentity";
    /**
     * Page cache key for the serialized list of BillType rows last loaded into the grid, which
     * search filters without querying again.
     */
    private static final String ENTRY_DATA = "entryData";

    public static final String FormId_BIllsListF7 = "ai_billslistf7";

    @Override
    public void initialize() {
        super.initialize();
        // The tree listener is attached in initialize, so node clicks reach treeNodeClick.
        TreeView fieldTree = this.getView().getControl("treeviewap");
        fieldTree.addTreeNodeClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
        EntryGrid entryentity = this.getControl(KEY_ENTRYENTITY);
        entryentity.addRowClickListener(this);

        F7SelectedList f7SelectedList = this.getControl("f7selectedlistap");
        f7SelectedList.addF7SelectedListRemoveListener(this);
        // The same listener serves both single removal and remove-all, so RemoveClick has to tell
        // them apart by its param.
        f7SelectedList.addF7SelectedListRemoveAllListener(this);
        this.addClickListeners("btnok");
        this.addClickListeners("btnclose");
    }

    /**
     * 打开页面
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, List<String>> basedataInfo = new HashMap<>();
        // A node id may already sit in the page cache; only when it is blank does the bill root
        // become the default node.
        String nodeId = this.getPageCache().get("nodeId");
        TreeNode firstRoot = initBillTree(basedataInfo);
        TreeView treev = this.getControl("treeviewap");
        treev.addNode(firstRoot);
        TreeNode aiEventRoot = initAIEventTree();
        treev.addNode(aiEventRoot);

        // 设置默认选中树根节点
        if (StringUtils.isBlank(nodeId)) {
            treev.focusNode(firstRoot);
            // With no cached node the grid starts on the bill root, "1", so it lists every unbound
            // bill.
            nodeId = firstRoot.getId();
        }
        // 初始化已选
        String infoString = (String) this.getView().getFormShowParameter().getCustomParam("baseInfo");
        if (StringUtils.isNotBlank(infoString)) {
            // The caller passes the preselected items as a serialized map from key to BillType;
            // its key set becomes keylist, and the raw string is kept as typeInfos, so both cache
            // entries agree from the start.
            Map<Object, BillType> billTypeInfoMap = (Map<Object, BillType>) GLUtil.fromSerializedString(infoString);
            List<Object> keyList = new ArrayList<>(billTypeInfoMap.keySet());
            this.getPageCache().put("keylist", GLUtil.toSerializedString(keyList));
            this.getPageCache().put("typeInfos", infoString);
            // This runs before initEntity fills the grid, so no row matches yet; the ticks are
            // applied again once the grid is filled.
            setSelectRows(keyList, 0);
            F7SelectedList f7SelectedList = this.getControl("f7selectedlistap");
            f7SelectedList.removeAllItems();
            ValueTextItem item;
            List<ValueTextItem> items = new ArrayList<>(keyList.size());
            for (Object key : keyList) {
                // Each preselected item is shown in the selected list as id with display name.
                item = new ValueTextItem(billTypeInfoMap.get(key).getId(), billTypeInfoMap.get(key).getName());
                items.add(item);
            }
            f7SelectedList.addItems(items);
        }

        // 初始化分录
        initEntity(nodeId);

        // The grid is pushed to the client before reselectRows, so the ticks apply to the rows
        // just loaded.
        this.getView().updateView(KEY_ENTRYENTITY);
        reselectRows();
    }

    /**
     * Builds the bill branch: root "1", then one node per cloud that owns at least one qualifying
     * bill, then one node per application of that cloud. basedataInfo collects bill entity ids
     * under both their app id and their cloud id.
     */
    private TreeNode initBillTree(Map<String, List<String>> basedataInfo) {
        TreeNode firstRoot = new TreeNode();
        firstRoot.setParentid("");
        firstRoot.setId(BILL_ROOT_ID);
        firstRoot.setText(BillTypeEnum.BILLLIST.getName());
        firstRoot.setIsOpened(true);
        //云
        DynamicObjectCollection dynamicObjects = BizCloudServiceHelp.getAllBizClouds();
        //应用
        DynamicObjectCollection dynamicApps = BizAppServiceHelp.getAllBizApps();
        // App id to cloud id lookup, used to place each bill's application under its cloud.
        Map<String, String> cloudAppMap = new HashMap<>(dynamicApps.size());
        for (DynamicObject dynamicApp : dynamicApps) {
            cloudAppMap.put(dynamicApp.getString("id"), dynamicApp.getString("bizcloud"));
        }
        QFilter modeltypeQfilter = new QFilter("modeltype", "=", "BillFormModel");
        // Only applications whose deploy status is "2" are included.
        QFilter appFilter = new QFilter("bizappid.deploystatus", "=", "2");
        List<String> ids = existBill();
        if (!ids.isEmpty() && ids.size() > 0) {
            // Bills whose number is already in the bill link table are left out, so the tree only
            // offers unbound bills.
            modeltypeQfilter.and(new QFilter("number", "not in", ids));
        }
        //单据
        DynamicObject[] entitys = BusinessDataServiceHelper.load("bos_entityobject", "id,name,bizappid.id,bizappid.name", new QFilter[]{modeltypeQfilter, appFilter}, "bizappid.number");
        TreeNode appNode = null;
        TreeNode node = null;
        // One set holds both cloud and app ids already turned into nodes, so each becomes a node
        // only once across all loop passes.
        Set<String> appMap = new HashSet<>(entitys.length + dynamicObjects.size());
        for (DynamicObject dynamic : dynamicObjects) {
            String nodeId = dynamic.getString("id");
            for (DynamicObject entity : entitys) {
                String appid = entity.getString("bizappid.id");
                String cloudId = cloudAppMap.get(appid);
                if (nodeId.equals(cloudId)) {
                    // The cloud node is created on the first matching bill of the current outer
                    // pass, so node points at this cloud when its applications are added below.
                    if (appMap.add(nodeId)) {
                        String name = dynamic.getString("name");
                        node = new TreeNode();
                        node.setId(nodeId);
                        node.setText(name);
                        node.setParentid(BILL_ROOT_ID);
                        firstRoot.addChild(node);
                    }
                    if (appMap.add(appid)) {
                        appNode = new TreeNode();
                        appNode.setParentid(cloudId);
                        appNode.setId(appid);
                        appNode.setText(entity.getString("bizappid.name"));
                        appNode.setIsOpened(false);
                        if (null != node)
                            node.addChild(appNode);
                    }
                    // basedataInfo gets the bill id appended under its app and under its cloud,
                    // creating the list on first use.
                    if (basedataInfo.get(appid) == null) {
                        basedataInfo.put(appid, new ArrayList<>(Collections.singletonList(entity.getString("id"))));
                    } else {
                        basedataInfo.get(appid).add(entity.getString("id"));
                    }
                    if (basedataInfo.get(cloudId) == null) {
                        basedataInfo.put(cloudId, new ArrayList<>(Collections.singletonList(entity.getString("id"))));
                    } else {
                        basedataInfo.get(cloudId).add(entity.getString("id"));
                    }
                }
            }
        }
        return firstRoot;
    }

    /**
     * 初始化我的事件树
     */
    private TreeNode initAIEventTree() {
        TreeNode aiEventRoot = new TreeNode();
        aiEventRoot.setParentid("");
        aiEventRoot.setId(EVENT_ROOT_ID);
        aiEventRoot.setText(BillTypeEnum.EVENTCLASS.getName());
        aiEventRoot.setIsOpened(true);

        DynamicObjectCollection eventGrps = QueryServiceHelper.query("ai_eventgroup",
                "id,parent,name", new QFilter("id", ">", 0L).toArray(), "longnumber asc");

        Map<String, TreeNode> nodeCache = new HashMap<>();
        for (DynamicObject eventGrp : eventGrps) {
            long parentId = eventGrp.getLong("parent");
            TreeNode node = new TreeNode();
            if (parentId == 0)  {
                // Top level groups get the root as parent; nested ones get the parent's prefixed
                // id, e.g. parent 7 gives "@ai_eventgroup7".
                aiEventRoot.addChild(node);
                node.setParentid(EVENT_ROOT_ID);
            } else {
                String parentNodeId = FLAG_AI_EVENTGROUP + parentId;
                nodeCache.get(parentNodeId).addChild(node);
                node.setParentid(parentNodeId);
            }
            long id = eventGrp.getLong("id");
            String nodeId = FLAG_AI_EVENTGROUP + id;
            node.setId(nodeId);
            node.setText(eventGrp.getString("name"));
            node.setIsOpened(false);

            // Cached by prefixed id so that later children can find this node.
            nodeCache.put(nodeId, node);
        }
        return aiEventRoot;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        IDataModel model = this.getModel();
        String typeInfos = this.getPageCache().get("typeInfos");
        String keyListStr = this.getPageCache().get("keylist");
        Map<Object, BillType> billTypeMap = new HashMap<>();
        List<Object> keyList = new ArrayList<>();
        // With nothing cached yet, the empty map and list stand for an empty selection.
        if (typeInfos != null) {
            billTypeMap = (Map<Object, BillType>) GLUtil.fromSerializedString(typeInfos);
            keyList = (List<Object>) GLUtil.fromSerializedString(keyListStr);
        }
        F7SelectedList f7SelectedList = this.getControl("f7selectedlistap");
        int row = evt.getRow();
        Object key = model.getValue("id", row);
        BillType type = billTypeMap.get(key);
        List<ValueTextItem> items = new ArrayList<>();
        BillType type2 = new BillType();
        if (type == null && row != -1) {
            type = new BillType();
            // These reads take no row index, so they use the model's current entry row.
            type.setId((String) model.getValue("id"));
            type.setNumber((String) model.getValue("number"));
            type.setName((String) model.getValue("name"));
            type.setType((String) model.getValue("type"));
            ValueTextItem item = new ValueTextItem(type.getId(), type.getName());
            // The selected list is rebuilt from keylist so it keeps pick order, and the new item
            // goes last; e.g. with [A, B] already picked, clicking C shows A, B, C.
            for (Object mapKey : keyList) {
                type2 = billTypeMap.get(mapKey);
                ValueTextItem item2 = new ValueTextItem(type2.getId(), type2.getName());
                items.add(item2);
            }
            items.add(item);

            billTypeMap.put(key, type);
            keyList.add(key);

        } else if (row == -1) {
            return;
        } else {
            billTypeMap.remove(key);
            // key is typed Object, so List.remove(Object) runs and removes by value, not by index.
            keyList.remove(key);
            for (Object mapKey : keyList) {
                type2 = billTypeMap.get(mapKey);
                ValueTextItem item2 = new ValueTextItem(type2.getId(), type2.getName());
                items.add(item2);
            }
        }
        f7SelectedList.removeAllItems();
        f7SelectedList.addItems(items);

        this.getPageCache().put("typeInfos", GLUtil.toSerializedString(billTypeMap));
        this.getPageCache().put("keylist", GLUtil.toSerializedString(keyList));
        setSelectRows(keyList, row);

    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent event) {

        String typeInfostr = this.getPageCache().get("typeInfos");
        String keyListStr = this.getPageCache().get("keylist");
        if (typeInfostr == null) {
            return;
        }
        Map<Object, BillType> typeInfoMap = (Map<Object, BillType>) GLUtil.fromSerializedString(typeInfostr);
        List<Object> keyList = (List<Object>) GLUtil.fromSerializedString(keyListStr);
        // Assigning to an Object variable makes keyList.remove below remove by value rather than
        // by index.
        Object param = (String) event.getParam();
        if (param == null) {
            typeInfoMap.clear();
            keyList.clear();
        } else {
            keyList.remove(param);
            typeInfoMap.remove(param);
        }

        setSelectRows(keyList, 0);
        this.getPageCache().put("typeInfos", GLUtil.toSerializedString(typeInfoMap));
        this.getPageCache().put("keylist", GLUtil.toSerializedString(keyList));
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Button) evt.getSource()).getKey();
        if (key.equals("btnok")) {
            List<Map<String, String>> list = getCurrentSelector();
            if (list != null && list.size() > 0) {
                Map<String, String> map = list.get(0);
                // getCurrentSelector signals mixed bills and events with a single map whose
                // "error" entry is "error".
                if ("error".equals(map.get("error"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("一个标准事件分类只能配置单据或事件模型，请修改。", "BilllistF7Plugin_1", "fi-ai-formplugin", new Object[0]));
                    return;
                }
            }
            this.getView().returnDataToParent(list);
            this.getView().close();
        } else if (key.equals("btnclose")) {
            List<Map<String, String>> list = getCurrentSelector();
            this.getView().returnDataToParent(list);
            this.getView().close();
        }
    }

    /**
     * Turns typeInfos into maps with id, name, number and type, where type is the enum value
     * whether the stored type was the enum's name or its value. Order follows the map's iteration,
     * not keylist. An empty cache gives an empty list.
     */
    private List<Map<String, String>> getCurrentSelector() {
        List<Map<String, String>> retList = new ArrayList<>();
        String typeInfos = this.getPageCache().get("typeInfos");
        HashSet<String> set = new HashSet<>();
        if (typeInfos != null) {
            Map<Object, BillType> typeInfoMap = (Map<Object, BillType>) GLUtil.fromSerializedString(typeInfos);
            BillType type = null;
            for (Map.Entry<Object, BillType> ety : typeInfoMap.entrySet()) {
                Map<String, String> ret = new HashMap<>();
                type = typeInfoMap.get(ety.getKey());
                ret.put("id", type.getId());
                ret.put("name", type.getName());
                ret.put("number", type.getNumber());
                if (BillTypeEnum.EVENT.getName().equals(type.getType()) || BillTypeEnum.EVENT.getValue().equals(type.getType())) {
                    ret.put("type", BillTypeEnum.EVENT.getValue());
                } else if (BillTypeEnum.BILL.getName().equals(type.getType()) || BillTypeEnum.BILL.getValue().equals(type.getType())) {
                    ret.put("type", BillTypeEnum.BILL.getValue());
                }
                // The set gathers each row's type, so more than one distinct entry means a mix;
                // e.g. one bill and one event give a set of size 2.
                set.add(ret.get("type"));
                retList.add(ret);
            }
        }
        if (set != null && set.size() > 1) {
            List<Map<String, String>> errorList = new ArrayList<>(1);
            Map<String, String> map = new HashMap<>(1);
            map.put("error", "error");
            errorList.add(map);
            return errorList;
        }

        return retList;
    }


    @Override
    public void search(SearchEnterEvent event) {
        List<Map<String, Object>> searchFields = event.getSearchFields();
        IDataModel model = getModel();
        IPageCache pageCache = getPageCache();
        String entryDate = pageCache.get(ENTRY_DATA);
        if (entryDate == null || entryDate.length() == 0) {
            return;
        }
        List<BillType> billTypeInfs = (List<BillType>) GLUtil.fromSerializedString(entryDate);
        List<BillType> billTypeSelect = new ArrayList<>(billTypeInfs.size());
        if (billTypeInfs == null || billTypeInfs.size() == 0) {
            return;
        }
        String name, number, id, type;
        int rowIndex = 0;
        // The grid is cleared before refilling, so a search with no matches leaves it empty.
        model.deleteEntryData(KEY_ENTRYENTITY);
        if (searchFields == null) {
            model.batchCreateNewEntryRow(KEY_ENTRYENTITY, billTypeInfs.size());
            for (BillType billType : billTypeInfs) {
                setValue(model, rowIndex++, billType);
            }
        } else {
            for (BillType billType : billTypeInfs) {
                type = billType.getType();
                id = billType.getId();
                name = billType.getName();
                number = billType.getNumber();
                boolean flag = true;
                for (Map<String, Object> map : searchFields) {
                    // Within one search map, the field "name" is tested against the row name and
                    // any other field against the number; the first match keeps the row, e.g.
                    // value "pay" keeps name "prepayment" because indexOf returns 2.
                    List<String> lfields = (List<String>) map.get("fieldName");
                    String value = ((List<String>) map.get("value")).get(0);
                    for (String field : lfields) {
                        if ("name".equals(field)) {
                            if (StringUtils.isNotEmpty(name) && name.indexOf(value) != -1) {
                                flag = true;
                                break;
                            }
                        } else {
                            if (StringUtils.isNotEmpty(number) && number.indexOf(value) != -1) {
                                flag = true;
                                break;
                            }
                        }
                        flag = false;
                    }
                }
                if (flag) {
                    BillType billTypeObject = new BillType();
                    billTypeObject.setId(id);
                    billTypeObject.setName(name);
                    billTypeObject.setNumber(number);
                    billTypeObject.setType(type);
                    billTypeSelect.add(billTypeObject);
                }
            }
            // 判断下是否为空
            if (billTypeSelect.size() == 0) {
                return;
            }
            // Rows are created in one batch and then filled by index, starting at 0.
            model.batchCreateNewEntryRow(KEY_ENTRYENTITY, billTypeSelect.size());
            for (BillType billType : billTypeSelect) {
                setValue(model, rowIndex++, billType);
            }
        }

        // 重新选中已选的行
        String keyListStr = pageCache.get("keylist");
        if (keyListStr == null || keyListStr.length() == 0) {
            return;
        }
        List<Object> keyList = (List<Object>) GLUtil.fromSerializedString(keyListStr);
        setSelectRows(keyList, 0);
    }

    /**
     * Writes one BillType into grid row rowIndex, which must already exist.
     */
    private void setValue(IDataModel model, int rowIndex, BillType billType) {
        model.setValue("name", billType.getName(), rowIndex);
        model.setValue("number", billType.getNumber(), rowIndex);
        model.setValue("type", billType.getType(), rowIndex);
        model.setValue("id", billType.getId(), rowIndex);
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {

    }

    /**
     * Reloads the grid for a tree node. The bill root lists all unbound bills and the event root
     * all unbound event classes. A prefixed group node lists the events in that group. Any other
     * id is matched as a bill number, an application or a cloud. A blank id leaves the grid
     * untouched.
     */
    private void initEntity(String nodeId) {
        if (StringUtils.isBlank(nodeId)) {
            return;
        }
        // 设置默认值
        setDefaultValue(nodeId);
        List<QFilter> filters = new ArrayList<>();
        DynamicObject[] collectionSearch = new DynamicObject[0];
        List<BillType> collection = new ArrayList<>(16);
        if (BILL_ROOT_ID.equals(nodeId)) {
            // 筛选对应的单据
            collectionSearch = getbillDyo(filters);
        } else if (EVENT_ROOT_ID.equals(nodeId)) {
            // 筛选对应的事件
            collectionSearch = geteventDyo(filters);
        } else if (nodeId.startsWith(FLAG_AI_EVENTGROUP)) {
            // The prefix is stripped to get the group id, e.g. "@ai_eventgroup12" becomes 12L.
            Long replaceNodeId = Long.parseLong(nodeId.replace(FLAG_AI_EVENTGROUP, ""));
            // 筛选对应的事件
            filters.add(new QFilter("group", "in", replaceNodeId));
            collectionSearch = geteventDyo(filters);
        } else {
            // A cloud or app node id matches bills through bizappid or bizappid.bizcloud; the
            // number clause covers an id that is a bill number.
            filters.add(new QFilter("number", "in", nodeId)
                    .or(new QFilter("bizappid", "in", nodeId))
                    .or(new QFilter("bizappid.bizcloud", "in", nodeId)));
            collectionSearch = getbillDyo(filters);
        }

        // No rows means the grid stays cleared and entryData is not rewritten.
        if (collectionSearch.length == 0) {
            return;
        }
        int rowIndex = 0;
        getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, collectionSearch.length);
        for (DynamicObject object : collectionSearch) {
            BillType billType = new BillType();
            OrmLocaleValue name = (OrmLocaleValue) object.get("name");
            getModel().setValue("number", object.get("number"), rowIndex);
            getModel().setValue("name", name, rowIndex);
            getModel().setValue("id", object.get("id"), rowIndex);
            billType.setNumber((String) object.get("number"));
            billType.setName(name.toString());
            if (BILL_ROOT_ID.equals(nodeId)) {
                getModel().setValue("type", BillTypeEnum.BILL.getName(), rowIndex);
                billType.setType(BillTypeEnum.BILL.getName());
                billType.setId((String) object.get("id"));
            } else if (EVENT_ROOT_ID.equals(nodeId)) {
                getModel().setValue("type", BillTypeEnum.EVENT.getName(), rowIndex);
                billType.setType(BillTypeEnum.EVENT.getName());
                // Event ids are read as Long and turned into strings for the BillType, while bill
                // ids are already strings.
                billType.setId((Long) object.get("id") + "");
            } else if (nodeId.startsWith("@ai_eventclass") || nodeId.startsWith("@ai_eventgroup")) {
                getModel().setValue("type", BillTypeEnum.EVENT.getName(), rowIndex);
                billType.setType(BillTypeEnum.EVENT.getName());
                billType.setId((Long) object.get("id") + "");
            } else {
                getModel().setValue("type", BillTypeEnum.BILL.getName(), rowIndex);
                billType.setType(BillTypeEnum.BILL.getName());
                billType.setId((String) object.get("id"));
            }
            collection.add(billType);
            rowIndex++;
        }
        // Rows are cached for search, which rebuilds the grid from this list.
        getPageCache().put(ENTRY_DATA, GLUtil.toSerializedString(collection));
    }

    /**
     * Only clears the entry grid so a node's rows replace the previous ones.
     */
    private void setDefaultValue(String nodeId) {
        IDataModel model = this.getModel();
        // 清空原来的数据
        model.deleteEntryData(KEY_ENTRYENTITY);
    }

    private DynamicObject[] getbillDyo(List<QFilter> filters) {
        List<String> ids = existBill();

        // Only bill form entity objects are loaded; bills already bound are left out.
        filters.add(new QFilter("modeltype", "=", "BillFormModel"));
        if (!ids.isEmpty() && ids.size() > 0) {
            filters.add(new QFilter("number", "not in", ids));
        }
        return BusinessDataServiceHelper.load("bos_entityobject",
                "id,number,name", filters.toArray(new QFilter[0]), null);
    }

    /**
     * Loads event classes with the caller's filters, excluding ids already in the event link
     * table.
     */
    private DynamicObject[] geteventDyo(List<QFilter> filters) {
        List<Long> ids = existEvent();

        if (!ids.isEmpty() && ids.size() > 0) {
            filters.add(new QFilter("id", "not in", ids));
        }
        return BusinessDataServiceHelper.load("ai_eventclass",
                "id,number,name", filters.toArray(new QFilter[0]), null);
    }


    /**
     * Reads every fbasedataid in the bill link table on the "ai" route; the try block closes the
     * DataSet even if reading fails.
     */
    private List<String> existBill() {
        String loadBillsSql = "select fbasedataid baseid from t_ai_morebilltype";
        List<String> ids = new ArrayList<>(16);
        try (DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.formplugin.AiStandardeventEdit", DBRoute.of("ai"), loadBillsSql)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                String baseid = row.getString("baseid");
                ids.add(baseid);
            }
        }
        return ids;
    }

    /**
     * Same as existBill but for the event link table, with ids read as Long to match the event
     * class id filter.
     */
    private List<Long> existEvent() {
        String loadBillsSql = "select fbasedataid baseid from t_ai_moreeventtype";
        List<Long> ids = new ArrayList<>(16);
        try (DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.formplugin.AiStandardeventEdit", DBRoute.of("ai"), loadBillsSql)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long baseid = row.getLong("baseid");
                ids.add(baseid);
            }
        }
        return ids;

    }

    /**
     * 树节点点击事件
     *
     * @param evt 事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Resets the search control's "selected" property to an empty array before the grid
        // reloads for the new node.
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.setFieldProperty("searchap", "selected", new Object[0]);
        String nodeId = (String) evt.getNodeId();
        initEntity(nodeId);
        reselectRows();
    }

    /**
     * Re-ticks grid rows from the cached keylist after the grid is reloaded; with no keylist
     * nothing is ticked.
     */
    private void reselectRows() {
        String keyListStr = this.getPageCache().get("keylist");
        if (StringUtils.isNotBlank(keyListStr)) {
            setSelectRows((List<Object>) GLUtil.fromSerializedString(keyListStr), 0);
        }
    }

    /**
     * Ticks every grid row whose id is in keyList and puts the cursor on curRow.
     */
    private void setSelectRows(List<Object> keyList, int curRow) {
        int[] selectRows = null;
        selectRows = getSelectRows(keyList);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(KEY_ENTRYENTITY);
        //第二个参数设置默认光标选中
        entryGrid.selectRows(selectRows, curRow);
    }

    /**
     * Returns the indices of grid rows whose id equals a key in keyList, in grid order; e.g.
     * keyList [A, C] over grid ids [A, B, C] gives [0, 2]. An empty grid or no matches gives an
     * empty array.
     */
    private int[] getSelectRows(List<Object> keyList) {
        IDataModel model = this.getModel();
        DynamicObjectCollection entries = model.getEntryEntity(KEY_ENTRYENTITY);
        List<Integer> selectRowList = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject dyn = entries.get(i);
            Object key = dyn.get("id");
            if (keyList.contains(key)) {
                selectRowList.add(i);
            }
        }
        if (selectRowList.size() == 0) {
            return new int[0];
        } else {
            return selectRowList.stream().mapToInt(Integer::valueOf).toArray();

        }
    }

}
