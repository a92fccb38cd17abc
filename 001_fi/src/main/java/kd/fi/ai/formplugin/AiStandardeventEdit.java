package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.enums.BillTypeEnum;
import kd.fi.ai.event.AiEventProp;
import kd.fi.ai.formplugin.importhandler.StandardEventHandler;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.EntityTreeUtil;
import kd.fi.ai.util.GLUtil;

/**
 * Listens for control clicks, confirm callbacks and tree node clicks; the tree control key
 * "treeviewap" and the page cache keys "aiStandard", "firstid", "lastNodeId" and "create" tie its
 * handlers together, so a handler that writes one of them must keep the format the others read.
 */
public class AiStandardeventEdit extends AbstractFormPlugin implements IConfirmCallBack, TreeNodeClickListener {

    private static final String BILLTYPE = "billtype";
    private static final String EVENTTYPE = "eventtype";
    private static final String BILL = "bill";
    private static final String ASSTACTTYPE = "asstacttype";
    private static final String STANDARDENTRY = "entryentity";
    private static final String ASSTACTTYPEID = "asstacttypeid";
    private static final String BILLNO = "billno";
    private static final String BILLTYPENAME = "billtypename";
    private static final String EXPDESC = "expdesc";
    private static final String EXP = "exp";
    private static final String FULLFIELD = "fullfield";
    private static final String FIELD = "field";
    private static final String ROWFIELD = "rowfield";
    /**
     * Grid column telling whether a row's source is a bill or an event; compared with BillTypeEnum
     * values to choose between the bill number and the event id as the entity key.
     */
    private static final String ENTITYBILLTYPE = "billorevent";
    private static final String BILLID = "billid";
    /**
     * Hidden entry holding one row per bill or event picked in the bill picker; setModels and
     * treeNodeClick build the visible grid from it, so its row order sets the grid order.
     */
    private static final String HIDENENTRY = "entryentityhiden";
    private static final String HIDENENTITYID = "entityid";
    private static final String HIDENENTITYNUMBER = "entitynumber";
    private static final String HIDENENTITYNAME = "entityname";
    private static final String HIDENENTITYTYPE = "entitytype";
    /**
     * Page cache key for the JSON field tree built by fillAcctItemExprFields and handed to the
     * formula form.
     */
    private static final String Key_AsstFieldExpDesc = "asstfieldexpdesc";
    /**
     * Page cache key for the serialized non-field list returned when the field tree is built.
     */
    protected static final String NON_FIELDS = "nonFields";

    @Override
    public void initialize(){
        super.initialize();
        this.addClickListeners(new String[] { EXPDESC });
        TreeView fieldTree = this.getControl("treeviewap");
        fieldTree.addTreeNodeClickListener(this);
        OperationStatus stat = getView().getFormShowParameter().getStatus();
        if(!OperationStatus.VIEW.equals(stat)){
            this.addClickListeners(new String[] { BILL });
        }
    }

    public void registerListener(EventObject e){
        super.registerListener(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel dataModel = this.getModel();
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        AiStandard aiStandard = new AiStandard();
        // getRoot must run before "firstid" is read below, because it writes the first dimension
        // id into the page cache.
        TreeNode node = getRoot();
        TreeView treev = this.getControl("treeviewap");
        treev.addNode(node);
        treev.updateNode(node);
        String nodeId = getPageCache().get("firstid");
        treev.focusNode(node.getTreeNode(nodeId));
        // Stores the focused node so treeNodeClick can move focus back to it when the root node is
        // clicked.
        getPageCache().put("lastNodeId", treev.getTreeState().getFocusNodeId());
        StringBuilder entityNameBuffer = new StringBuilder();
        DynamicObjectCollection standards = model.getEntryEntity(STANDARDENTRY);
        if (!standards.isEmpty()) {
            List<AiStandardProperty> list = new ArrayList<AiStandardProperty>(standards.size());
            String types="";
            // Collects every row position so that deleteEntryRows removes the whole grid once it
            // has been copied into the list.
            int[] index = new int[standards.size()];
            for (int i = 0; i < standards.size(); i++) {
                index[i] = i;
                List<String> listRows = new ArrayList<String>(16);
                DynamicObject object = (DynamicObject) model.getValue(ASSTACTTYPEID, i);
                // A row with no dimension stops binding with an error message; nothing read so far
                // is written back to the grid or the cache.
                if (object == null) {
                    this.getView().showErrMessage(ResManager.loadKDString("请检查业务维度数据的正确性。",
                            "AiStandardeventEdit_9", "fi-ai-formplugin"), "");
                    return ;
                }
                AiStandardProperty aiProperty = new AiStandardProperty();
                aiProperty.setAsstacttypeid(object.getLong("id"));
                aiProperty.setBillno((String) model.getValue(BILLNO, i));
                aiProperty.setBilltypename((String) model.getValue(BILLTYPENAME, i));
                aiProperty.setExpdesc((String) model.getValue(EXPDESC, i));
                aiProperty.setExp((String) model.getValue(EXP, i));
                aiProperty.setFullfield((String) model.getValue(FULLFIELD, i));
                aiProperty.setField((String) model.getValue(FIELD, i));
                aiProperty.setBilltype((String) model.getValue(ENTITYBILLTYPE, i));
                aiProperty.setBillid((String) model.getValue(BILLID, i));
                // Bill rows look up their entity by bill number, event rows by event id; a row of
                // any other type keeps an empty allowed-field list.
                if(BillTypeEnum.BILL.getValue().equals((String) model.getValue(ENTITYBILLTYPE, i))) {
                    listRows = fillAsstSourceFieldsByRow(aiProperty.getBillno(), aiProperty.getAsstacttypeid()+"",(String) model.getValue(ENTITYBILLTYPE, i));
                }else if(BillTypeEnum.EVENT.getValue().equals((String) model.getValue(ENTITYBILLTYPE, i))) {
                    listRows = fillAsstSourceFieldsByRow(aiProperty.getBillid(), aiProperty.getAsstacttypeid()+"",(String) model.getValue(ENTITYBILLTYPE, i));
                }
                // Stored as the List's string form, for example "[head.supplier, entry.material]",
                // and later tested with String.contains against the chosen field.
                aiProperty.setRowfield(listRows.toString());
                list.add(aiProperty);
                // Ends up holding the last row's type, which fillAsstSourceFields then applies to
                // every bill passed to it.
                types = (String) model.getValue(ENTITYBILLTYPE, i);
            }
            model.deleteEntryRows(STANDARDENTRY,index);
            model.beginInit();
            // The order of addField calls must match the order of values in each addRow array.
            TableValueSetter vs = new TableValueSetter();
            vs.addField(ASSTACTTYPEID);
            vs.addField(BILLNO);
            vs.addField(BILLTYPENAME);
            vs.addField(FULLFIELD);
            vs.addField(FIELD);
            vs.addField(ROWFIELD);
            vs.addField(EXPDESC);
            vs.addField(EXP);
            vs.addField(ENTITYBILLTYPE);
            vs.addField(BILLID);
            List<String> bills = new ArrayList<>(16);
            // Keeps only rows whose dimension id, turned into a string, equals the first tree node
            // id; rows of other dimensions stay in the cached list only.
            list.stream().filter(a->nodeId.equals(a.getAsstacttypeid()+"")).forEach(dynamic -> {
                if(BillTypeEnum.BILL.getValue().equals(dynamic.getBilltype())) {
                    bills.add(dynamic.getBillno());
                }else if(BillTypeEnum.EVENT.getValue().equals(dynamic.getBilltype())) {
                    bills.add(dynamic.getBillid());
                }
                vs.addRow(new Object[] { dynamic.getAsstacttypeid(), dynamic.getBillno(), dynamic.getBilltypename(), dynamic.getFullfield(),
                        dynamic.getField(), dynamic.getRowfield(), dynamic.getExpdesc(), dynamic.getExp(),dynamic.getBilltype(),dynamic.getBillid() });
            });
            // Fills the fullfield combo from the shown bills before the rows are created, so the
            // combo values exist when the rows are bound.
            fillAsstSourceFields(bills,nodeId,types);
            model.batchCreateNewEntryRow(STANDARDENTRY, vs);
            TableValueSetter vs1 = new TableValueSetter();
            vs1.addField(HIDENENTITYID);
            vs1.addField(HIDENENTITYNUMBER);
            vs1.addField(HIDENENTITYNAME);
            vs1.addField(HIDENENTITYTYPE);
            // The hidden entry is rebuilt from the same filtered rows, so it lists the bills of
            // the first dimension, and their names feed the bill text.
            list.stream().filter(a->nodeId.equals(a.getAsstacttypeid()+"")).forEach(dynamic -> {
                    entityNameBuffer.append(dynamic.getBilltypename()).append(",");
                    vs1.addRow(new Object[] { dynamic.getBillid(), dynamic.getBillno(), dynamic.getBilltypename(), dynamic.getBilltype() });
                });
            model.batchCreateNewEntryRow(HIDENENTRY, vs1);
            model.endInit();
            aiStandard.setList(list);
            // The cache keeps the rows of all dimensions, not just the ones now visible.
            getPageCache().put("aiStandard", SerializationUtils.toJsonString(aiStandard));
        }
        if (StringUtils.isNotBlank(entityNameBuffer)) {
            String entityName = entityNameBuffer.toString();
            // Drops the trailing separator, turning "A,B," into "A,B".
            entityName = entityName.substring(0, entityName.lastIndexOf(","));
            this.getModel().setValue(BILL, entityName);
        }
        getPageCache().get("aiStandard");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        IDataModel dataModel = this.getModel();
        // An id of 0 marks a record that has never been saved, and only such a record gets the
        // duplicate check.
        Long id = (Long)this.getModel().getValue("id");
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        final AbstractOperate sourceOperate = (AbstractOperate) args.getSource();
        final String key = sourceOperate.getOperateKey();
        if ("save".equals(key)) {
            DynamicObjectCollection hidenStandards = model.getEntryEntity(HIDENENTRY);
            List<String> billList = new ArrayList<String>(16);
            if(id==0 && hidenStandards != null && !hidenStandards.isEmpty()) {
                for(DynamicObject object :hidenStandards) {
                    billList.add(object.getString(HIDENENTITYID));
                }
                String sql = "";
                List<String> allList = new ArrayList<String>(16);
                // The first hidden row's type decides which table is read; a type that is neither
                // bill nor event cancels the save without a message.
                if(BillTypeEnum.BILL.getValue().equals(hidenStandards.get(0).get(HIDENENTITYTYPE))) {
                    sql = "select fbasedataid baseid from t_ai_morebilltype";
                }else if(BillTypeEnum.EVENT.getValue().equals(hidenStandards.get(0).get(HIDENENTITYTYPE))) {
                    sql = "select fbasedataid baseid from t_ai_moreeventtype";
                }else {
                    args.setCancel(true);
                    return;
                }
                // Reads every fbasedataid already stored; if any chosen bill or event id appears
                // there, the save is cancelled with a tip.
                DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.formplugin.AiStandardeventEdit", DBRoute.of("ai"), sql);
                try {
                     for (Row row : queryDataSet) {
                         String baseid = row.getString("baseid");
                         allList.add(baseid);
                      }
                }finally {
                    if (null != queryDataSet) {
                       queryDataSet.close();
                    }
                }
                if(!allList.isEmpty()) {
                    for(String s :billList){
                        if(allList.contains(s)){
                            this.getView().showTipNotification(ResManager.loadKDString("有重复的单据配置，请修改。", "AiStandardeventEdit_10",
                                    "fi-ai-formplugin", new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                    }
                }
            }
            AiStandard aiStandard = null;
            DynamicObjectCollection standards = model.getEntryEntity(STANDARDENTRY);
            // With no cache yet, the list is built straight from the grid; the dimension id is
            // read through the "asstacttypeid.id" path and no field validation is done in this
            // branch.
            if (StringUtils.isBlank(getPageCache().get("aiStandard"))) {
                aiStandard = new AiStandard();
                List<AiStandardProperty> newList = new ArrayList<AiStandardProperty>(standards.size());
                for (DynamicObject object : standards) {
                    AiStandardProperty aiProperty = new AiStandardProperty();
                    aiProperty.setAsstacttypeid((Long) object.get("asstacttypeid.id"));
                    aiProperty.setBillno((String) object.get(BILLNO));
                    aiProperty.setBilltypename((String) object.get(BILLTYPENAME));
                    aiProperty.setExpdesc((String) object.get(EXPDESC));
                    aiProperty.setExp((String) object.get(EXP));
                    aiProperty.setFullfield((String) object.get(FULLFIELD));
                    aiProperty.setBilltype((String) object.get(ENTITYBILLTYPE));
                    aiProperty.setBillid((String) object.get(BILLID));
                    String field = (String) object.get(FIELD);
                    if (StringUtils.isNotBlank(field)) {
                        // Strips the "billno." prefix from the field: with bill number ab_bill,
                        // "ab_bill.supplier" splits into "" and "supplier", so field becomes
                        // "supplier"; a value without the prefix is kept as it is.
                        if (field.contains(aiProperty.getBillno() + ".")) {
                            String[] strs = field.split(aiProperty.getBillno() + ".");
                            if (strs.length > 1) {
                                field = strs[1];
                            }
                        }
                        aiProperty.setField(field);
                    }
                    newList.add(aiProperty);
                }
                aiStandard.setList(newList);
                getPageCache().put("aiStandard", SerializationUtils.toJsonString(aiStandard));
                // "create" holds only the rows that were in the grid, for afterDoOperation to put
                // back once the operation ends.
                getPageCache().put("create", SerializationUtils.toJsonString(newList));
            } else {
                // With a cache, grid rows replace cached entries of the same dimension and bill,
                // and entries of other dimensions are kept.
                aiStandard = SerializationUtils.fromJsonString(getPageCache().get("aiStandard"), AiStandard.class);
                List<AiStandardProperty> list = aiStandard.getList();
                List<AiStandardProperty> newList = new ArrayList<AiStandardProperty>(standards.size());
                HashMap<String, AiStandardProperty> map = new HashMap<>();
                for (AiStandardProperty ai : list) {
                    // Key is the dimension id followed by the bill number, for example 1001 and
                    // ab_bill give "1001ab_bill".
                    map.put(ai.getAsstacttypeid()+ai.getBillno(),ai);
                }
                int[] index = new int[standards.size()];
                for (int i = 0; i < standards.size(); i++) {
                    index[i] = i;
                    String rowFields = (String) model.getValue(ROWFIELD,i);
                    String fullfield = (String) model.getValue(FULLFIELD, i);
                    DynamicObject object = (DynamicObject) model.getValue(ASSTACTTYPEID, i);
                    Long asstacttypeid = object.getLong("id");
                    // A row built from the hidden entry without a cached match has no
                    // allowed-field list, so it is computed here before validation.
                    if(StringUtils.isBlank(rowFields)) {
                        if(BillTypeEnum.BILL.getValue().equals((String) standards.get(i).get(ENTITYBILLTYPE))) {
                            rowFields = fillAsstSourceFieldsByRow((String) model.getValue(BILLNO, i), asstacttypeid+"",(String) standards.get(i).get(ENTITYBILLTYPE)).toString();
                        }else if(BillTypeEnum.EVENT.getValue().equals((String) standards.get(i).get(ENTITYBILLTYPE))) {
                            rowFields = fillAsstSourceFieldsByRow((String) model.getValue(BILLID, i), asstacttypeid+"",(String) standards.get(i).get(ENTITYBILLTYPE)).toString();
                        }
                    }
                    // The chosen field must appear inside the allowed-field string; otherwise a
                    // tip names the row number (index plus one) and the bill name, and the save is
                    // cancelled.
                    if (StringUtils.isNotBlank(fullfield) && StringUtils.isNotBlank(rowFields)
                            && !rowFields.contains(fullfield)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString(
                                "请检查第%1$s行数据，字段取值来源需取值自单据%2$s。", "AiStandardeventEdit_1",
                                "fi-ai-formplugin", new Object[0]), i + 1,
                                (String) model.getValue(BILLTYPENAME, i)));
                        args.setCancel(true);
                        return;
                    }
                    AiStandardProperty aiProperty = new AiStandardProperty();
                    aiProperty.setAsstacttypeid(asstacttypeid);
                    aiProperty.setBillno((String) model.getValue(BILLNO, i));
                    aiProperty.setBilltypename((String) model.getValue(BILLTYPENAME, i));
                    aiProperty.setExpdesc((String) model.getValue(EXPDESC, i));
                    aiProperty.setExp((String) model.getValue(EXP, i));
                    aiProperty.setFullfield((String) model.getValue(FULLFIELD, i));
                    aiProperty.setBilltype((String) model.getValue(ENTITYBILLTYPE, i));
                    aiProperty.setBillid((String) model.getValue(BILLID, i));
                    // Unlike the no-cache branch, the stored field is derived from fullfield, with
                    // the same "billno." prefix stripping.
                    String field = (String) model.getValue(FULLFIELD, i);
                    if (StringUtils.isNotBlank(field)) {
                        if (field.contains(aiProperty.getBillno() + ".")) {
                            String[] strs = field.split(aiProperty.getBillno() + ".");
                            if (strs.length > 1) {
                                field = strs[1];
                            }
                        }
                        aiProperty.setField(field);
                    }
                    // Removes the cached entry stored under the same dimension-and-bill key before
                    // appending the new one, so each key ends with the grid's values.
                    if(map.containsKey(aiProperty.getAsstacttypeid()+aiProperty.getBillno())){
                        list.remove(map.get(aiProperty.getAsstacttypeid()+aiProperty.getBillno()));
                    }
                    list.add(aiProperty);
                    newList.add(aiProperty);
                }
                // list now holds the rows of every dimension, while newList holds only the current
                // grid.
                aiStandard.setList(list);
                getPageCache().put("aiStandard", SerializationUtils.toJsonString(aiStandard));
                getPageCache().put("create", SerializationUtils.toJsonString(newList));
                // The grid is emptied and, below, refilled with every cached row so the saved
                // record carries all dimensions; the hidden entry is emptied too.
                model.deleteEntryRows(STANDARDENTRY, index);
                model.deleteEntryRows(HIDENENTRY, index);
                if(list!=null && list.size()>0){
                    model.beginInit();
                    // No rowfield column is written here, so saved rows carry no allowed-field
                    // list and it is recomputed on the next load.
                    TableValueSetter vs = new TableValueSetter();
                    vs.addField(ASSTACTTYPEID);
                    vs.addField(BILLNO);
                    vs.addField(BILLTYPENAME);
                    vs.addField(FULLFIELD);
                    vs.addField(FIELD);
                    vs.addField(EXPDESC);
                    vs.addField(EXP);
                    vs.addField(ENTITYBILLTYPE);
                    vs.addField(BILLID);
                    list.stream().forEach(dynamic -> {
                        vs.addRow(new Object[]{dynamic.getAsstacttypeid(), dynamic.getBillno(), dynamic.getBilltypename(),
                                dynamic.getFullfield(), dynamic.getField(), dynamic.getExpdesc(),
                                dynamic.getExp(), dynamic.getBilltype(), dynamic.getBillid()});
                    });
                    model.batchCreateNewEntryRow(STANDARDENTRY, vs);
                    model.endInit();
                }
            }
        }else if ("close".equals(key)){
            // Clearing the changed flag lets the close operation proceed without a save prompt.
            this.getModel().setDataChanged(Boolean.FALSE);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e){
        super.beforeClosed(e);
        e.setCheckDataChange(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TreeView treev = this.getControl("treeviewap");
        treev.addNode(getRoot());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        IDataModel dataModel = this.getModel();
        AbstractFormDataModel model = (AbstractFormDataModel)dataModel;
        DynamicObjectCollection standards = model.getEntryEntity(STANDARDENTRY);
        if(standards != null && standards.size()>0){
            int[] index = new int[standards.size()];
            for(int i=0;i<standards.size();i++){
                index[i]=i;
            }
            model.deleteEntryRows(STANDARDENTRY,index);
        }
        String entry =  getPageCache().get("create");
        getPageCache().remove("create");
        List<AiStandardProperty> list = SerializationUtils.fromJsonStringToList(entry, AiStandardProperty.class);
        if(list != null && list.size()>0){
            TableValueSetter vs = new TableValueSetter();
            vs.addField(ASSTACTTYPEID);
            vs.addField(BILLNO);
            vs.addField(BILLTYPENAME);
            vs.addField(FULLFIELD);
            vs.addField(FIELD);
            vs.addField(EXPDESC);
            vs.addField(EXP);
            vs.addField(ENTITYBILLTYPE);
            vs.addField(BILLID);
            list.stream().forEach(dynamic -> {
                vs.addRow(new Object[]{dynamic.getAsstacttypeid(), dynamic.getBillno(), dynamic.getBilltypename(),
                        dynamic.getFullfield(), dynamic.getField(), dynamic.getExpdesc(),
                        dynamic.getExp(), dynamic.getBilltype(), dynamic.getBillid()});
            });
            model.batchCreateNewEntryRow(STANDARDENTRY, vs);
            // Hidden rows are rebuilt from the same list, keeping the bill picker and grid in step
            // after save.
            TableValueSetter vs1 = new TableValueSetter();
            vs1.addField(HIDENENTITYID);
            vs1.addField(HIDENENTITYNUMBER);
            vs1.addField(HIDENENTITYNAME);
            vs1.addField(HIDENENTITYTYPE);
            list.stream().forEach(dynamic -> {
                vs1.addRow(new Object[] { dynamic.getBillid(), dynamic.getBillno(), dynamic.getBilltypename(), dynamic.getBilltype() });
            });
            model.batchCreateNewEntryRow(HIDENENTRY, vs1);
            }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Row used by the formula and field branches; it is the grid's current row at the time of
        // the change.
        int rowIndex = getModel().getEntryCurrentRowIndex(STANDARDENTRY);
        String nodeId = getPageCache().get("nodeId");
        TreeView treev = this.getControl("treeviewap");
        AiStandard aiStandard = null;
        List<AiStandardProperty> listStandard = new ArrayList<AiStandardProperty>();
        // When no cache exists, the branches below work on an empty list.
        if (StringUtils.isNotBlank(getPageCache().get("aiStandard"))) {
            aiStandard = SerializationUtils.fromJsonString(getPageCache().get("aiStandard"), AiStandard.class);
            listStandard = aiStandard.getList();
        }
        // The dimension selection changed: rebuild the tree, keep the focus, merge the grid, drop
        // cached rows of dimensions no longer selected and rebuild the grid.
        if (ASSTACTTYPE.equals(name)){
            DynamicObjectCollection asstacttypes = (DynamicObjectCollection) model.getValue(ASSTACTTYPE);
            // Keys are the selected dimension ids as strings, matching the string form of each
            // cached row's Long id.
            HashMap<String, DynamicObject> map1 = new HashMap<String, DynamicObject>(16);
            for (DynamicObject asstacttype : asstacttypes) {
                map1.put(asstacttype.getString("fbasedataid.id"), asstacttype);
            }
            TreeNode node = getRoot();
            treev.addNode(node);
            treev.updateNode(node);
            // With no stored node, focus goes to the first dimension, if any dimension is still
            // selected.
            if (StringUtils.isBlank(nodeId) && !asstacttypes.isEmpty()) {
                nodeId = asstacttypes.get(0).getString("fbasedataid.id");
            }
            if (StringUtils.isNotBlank(nodeId)) {
                treev.focusNode(node.getTreeNode(nodeId));
            }
            getPageCache().put("lastNodeId", treev.getTreeState().getFocusNodeId());
            if (aiStandard == null) {
                aiStandard = new AiStandard();
                aiStandard.setList(listStandard);
            }
            // Merging before pruning keeps edits made in the current grid for dimensions that are
            // still selected.
            mergeGridRows(listStandard, model);
            if(listStandard!= null && listStandard.size()>0 ) {
                // Walks backwards so that remove(i) does not shift entries not yet checked.
                for(int i = listStandard.size()-1;i >=0; i--) {
                    String key = listStandard.get(i).getAsstacttypeid()+"";
                    if(!map1.containsKey(key)){
                        listStandard.remove(i);
                    }
                }
                // The pruned list is cached only when it is non-empty; an emptied list leaves the
                // earlier cache in place.
                getPageCache().put("aiStandard", SerializationUtils.toJsonString(aiStandard));
            }
            // Rebuilds the grid for the focused dimension from the hidden entry and the merged
            // list.
            setModels(listStandard,nodeId,model);
        }else if (BILLTYPE.equals(name)){
            // A change to the bill or event selection removes cached rows whose bill id is no
            // longer selected.
            updateCache( listStandard, model, aiStandard);
        }else if (EVENTTYPE.equals(name)){
            updateCache( listStandard, model, aiStandard);
        }else if (BILL.equals(name)){
            // Clearing the bill text also clears both selections and empties the grid and the
            // hidden entry, so the rebuild below finds no bills.
            if(StringUtils.isBlank(model.getValue(BILL))){
                model.setValue(BILLTYPE,"");
                model.setValue(EVENTTYPE,"");
                DynamicObjectCollection standards = model.getEntryEntity(STANDARDENTRY);
                if(standards != null && standards.size()>0){
                    int[] args = new int[standards.size()];
                    for(int i=0;i<standards.size();i++){
                        args[i]=i;
                    }
                    model.deleteEntryRows(STANDARDENTRY,args);
                    model.deleteEntryRows(HIDENENTRY,args);
                }
            }
            DynamicObjectCollection asstacttypes = (DynamicObjectCollection) model.getValue(ASSTACTTYPE);
            TreeNode node = getRoot();
            treev.addNode(node);
            treev.updateNode(node);
            if (StringUtils.isBlank(nodeId) && !asstacttypes.isEmpty()) {
                nodeId = asstacttypes.get(0).getString("fbasedataid.id");
            }
            if (StringUtils.isNotBlank(nodeId)) {
                treev.focusNode(node.getTreeNode(nodeId));
            }
            setModels(listStandard,nodeId,model);
        }else if (EXP.equals(name)) {
            if (StringUtils.isNotBlank(model.getValue(EXP, rowIndex))) {
                model.setValue(FULLFIELD, "", rowIndex);
                model.setValue(FIELD, "", rowIndex);
            }
        }else if (EXPDESC.equals(name)) {
            // Blanking the description removes the formula and the field value of the row.
            if (StringUtils.isBlank(model.getValue(EXPDESC, rowIndex))) {
                model.setValue(EXP, "", rowIndex);
                model.setValue(FIELD, "", rowIndex);
            }
        }else if (FULLFIELD.equals(name)) {
			// Picking a field clears the formula pair, then stores in field the part after
			// "billno.", for example "ab_bill.supplier" becomes "supplier".
			model.setValue(EXP, "", rowIndex);
			model.setValue(EXPDESC, "", rowIndex);
			String field = (String) model.getValue(FULLFIELD, rowIndex);
            if (StringUtils.isNotBlank(field) && field.contains(model.getValue(BILLNO, rowIndex) + ".")) {
                String[] strs = field.split(model.getValue(BILLNO, rowIndex) + ".");
                if (strs.length > 1) {
                    field = strs[1];
                }
            }
            model.setValue(FIELD, field, rowIndex);
    	}
    }

    @Override
    public void click(EventObject evt) {
        Control ctlSource = (Control) evt.getSource();
        String key = ctlSource.getKey();
        TreeView treev = this.getControl("treeviewap");
        if(EXPDESC.equals(key)) {
            // The root node carries the id "asstacttypeid", so while it is focused no row belongs
            // to a single dimension and the formula form is not opened.
            if (ASSTACTTYPEID.equals(treev.getTreeState().getFocusNodeId())) {
                this.getView().showMessage(ResManager.loadKDString("业务维度请选择子节点", "AiStandardeventEdit_2",
                        "fi-ai-formplugin", new Object[0]));
                return;
            }
            int rowIndex = getModel().getEntryCurrentRowIndex(STANDARDENTRY);
            String no = (String)this.getModel().getValue(BILLNO,rowIndex);
            String id = (String)this.getModel().getValue(BILLID,rowIndex);
            String type = (String)this.getModel().getValue(ENTITYBILLTYPE,rowIndex);
            MainEntityType srcMainEntityType = null;
            // Event rows resolve their entity type from the event id, bill rows from the bill
            // number; any other type leaves it null and an empty field tree is cached.
            if(BillTypeEnum.EVENT.getValue().equals(type)) {
                srcMainEntityType = AiEventMetaUtil.getEntityType(Long.valueOf(id));
            }else if(BillTypeEnum.BILL.getValue().equals(type)) {
                srcMainEntityType = EntityMetadataCache.getDataEntityType(no);
            }
            // Must run before showFormulaForm, which passes the field tree it caches.
            fillAcctItemExprFields(srcMainEntityType);
            if(BillTypeEnum.EVENT.getValue().equals(type)) {
            	showFormulaForm(STANDARDENTRY, EXP, EXPDESC, getPageCache().get(Key_AsstFieldExpDesc), id,type);
            }else if(BillTypeEnum.BILL.getValue().equals(type)) {
            	showFormulaForm(STANDARDENTRY, EXP, EXPDESC, getPageCache().get(Key_AsstFieldExpDesc), no,type);
            }
        }else if (BILL.equals(key)) {
            DynamicObjectCollection types = (DynamicObjectCollection) this.getModel().getValue(ASSTACTTYPE);
            if (types == null || types.size() == 0) {
                this.getView().showMessage(ResManager.loadKDString("请先选择业务维度。", "AiStandardeventEdit_3",
                        "fi-ai-formplugin", new Object[0]));
                return;
            }
            showBillsList();
        }
    }

    /**
     * Opens the modal bill picker, passing the bills already chosen as "baseInfo", a serialized
     * map keyed by bill id; the result comes back through closedCallBack under "ai_billslistf7".
     */
    private void showBillsList() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_billslistf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObjectCollection entryentityhides = this.getModel().getEntryEntity(HIDENENTRY);
        if(entryentityhides.size()!=0){
            // Keyed by id, so two hidden rows with the same id give one entry, the later one
            // winning.
            Map<Object,BillType> billTypeInfoMap = new HashMap<>();
            BillType billType = null;
            for(DynamicObject dyn: entryentityhides){
                billType = new BillType();
                billType.setId(dyn.getString(HIDENENTITYID));
                billType.setName(dyn.getString(HIDENENTITYNAME));
                billType.setNumber(dyn.getString(HIDENENTITYNUMBER));
                billType.setType(dyn.getString(HIDENENTITYTYPE));
                billTypeInfoMap.put(dyn.getString(HIDENENTITYID),billType);
            }
            if(!billTypeInfoMap.isEmpty()){
                showParameter.setCustomParam("baseInfo",GLUtil.toSerializedString(billTypeInfoMap));
            }
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "ai_billslistf7");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);

    }

    /**
     * Builds the tree: a root with the fixed id "asstacttypeid" and one child per selected
     * dimension, whose id is the dimension id as a string; the first child's id is cached as
     * "firstid".
     */
    private TreeNode getRoot() {
        TreeNode root = new TreeNode();
        root.setId(ASSTACTTYPEID);
        root.setIsOpened(true);
        root.setText(ResManager.loadKDString("业务维度", "AiStandardeventEdit_4", "fi-ai-formplugin",
                new Object[0]));
        DynamicObjectCollection asstacttypes = (DynamicObjectCollection) getModel().getValue(ASSTACTTYPE);
        if (asstacttypes != null && asstacttypes.size() > 0) {
            for (int i = 0; i < asstacttypes.size(); i++) {
                TreeNode node = new TreeNode();
                node.setId(asstacttypes.get(i).getLong("fbasedataid.id") + "");
                if(i==0){
                    // Each call overwrites "firstid" with the current first dimension; with no
                    // dimensions selected the previous value stays in the cache.
                    getPageCache().remove("firstid");
                    getPageCache().put("firstid",asstacttypes.get(i).getLong("fbasedataid.id")+"");
                }
                node.setText(asstacttypes.get(i).getString("fbasedataid.name"));
                root.addChild(node);
            }
        }
        return root;
    }

    /**
     * Opens the modal formula form with the row's current expression and description wrapped in a
     * VchTplExpression, the source entity key and, for bills, the available function types.
     */
    protected void showFormulaForm(String entityKey, String expressionFldKey, String sourceCtrlKey,
			 String fieldNodes,String sourceBill,String type) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_formula");
        String expression = (String) this.getModel().getValue(expressionFldKey);
		String descFldValue = (String) this.getModel().getValue(sourceCtrlKey);
		VchTplExpression exprObj = new VchTplExpression();
		exprObj.setExprType(ExpressionType.Formula);
		exprObj.setExpression(expression);
		LocaleString description = new LocaleString();
		// The description is stored under the default language only.
		description.put(Lang.defaultLang().toString(), descFldValue);
		exprObj.setDescription(description);
        String formulaJson = SerializationUtils.toJsonString(exprObj);
		showParameter.setCustomParam("ai_vchtemplatecachekey", EntityFieldUtil.getCacheValueFromFormParameter(getView()));
		showParameter.setCustomParam("ai_button_key", "ai_vchacct-faccountdesc");
        showParameter.getCustomParams().put("formula", formulaJson);
        showParameter.getCustomParams().put("build", sourceBill);
        showParameter.getCustomParams().put("entitynumber", sourceBill);
        // Events get an "event" flag, while bills get the function-type XML, which is built once
        // and then reused from the page cache.
        if(BillTypeEnum.EVENT.getValue().equals(type)) {
        showParameter.getCustomParams().put("event", "true");
        }
        if(BillTypeEnum.BILL.getValue().equals(type)) {
                 String funcsXML = this.getPageCache().get("functiontypes");
                 if (StringUtils.isBlank(funcsXML)) {
                       FunctionTypes functionTypes = DapFunctionTypes.get();
                       funcsXML = FunctionTypes.serializeToXML(functionTypes);
                       this.getPageCache().put("functiontypes", funcsXML);
                }
                 showParameter.getCustomParams().put("functiontypes", funcsXML);
        }
        // The callback id is the current description text; closedCallBack sends every id other
        // than the bill picker's to the formula branch.
        showParameter.setCloseCallBack(new CloseCallBack(this, descFldValue));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
   }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("ai_billslistf7".equals(closedCallBackEvent.getActionId())) {
           // Each map carries "id", "number", "name" and "type" keys read by genBills; a null
           // result (picker closed without choice) changes nothing.
           List<Map<String,String>> list=(List) closedCallBackEvent.getReturnData();
           if(list!=null){
                genBills(list);
           }
        } else {
            // The formula result is JSON of VchReturnData whose data string is itself JSON of
            // VchTplExpression; a blank result leaves the row unchanged.
            String str = (String) closedCallBackEvent.getReturnData();
            int row = getModel().getEntryCurrentRowIndex(STANDARDENTRY);
            if (StringUtils.isNotBlank(str)) {
                VchReturnData retData = SerializationUtils.fromJsonString(str, VchReturnData.class);
                VchTplExpression filterObj = SerializationUtils.fromJsonString(retData.getDataStr(),
                        VchTplExpression.class);

                // A non-blank translated expression replaces the description as the text shown in
                // the grid.
                String desp = filterObj.getDescription().toString();
                if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                    desp = filterObj.getExprTran();
                }
                getModel().setValue(EXP, filterObj.getExpression(), row);
                getModel().setValue(EXPDESC, desp, row);
                getModel().setValue(EXP, filterObj.getExpression(), row);
                getModel().setValue(FULLFIELD, "", row);
            }
        }
    }

    /**
     * Replaces the hidden entry with the picker's selection, builds the bill and event
     * multi-select values and the comma-joined bill text; the grid itself is not rebuilt here.
     */
    private void genBills(List<Map<String,String>> list){
        String entityName = "";
        DynamicObjectCollection bills = new DynamicObjectCollection();
        DynamicObjectCollection events = new DynamicObjectCollection();
        DynamicObjectCollection entryentityhidens = this.getModel().getEntryEntity(HIDENENTRY);
        if(entryentityhidens != null && entryentityhidens.size() >0 ){
            int[] args = new int[entryentityhidens.size()];
            for(int i=0; i < entryentityhidens.size(); i++){
                args[i]=i;
            }
            this.getModel().deleteEntryRows(HIDENENTRY,args);
            this.getModel().deleteEntryRows(STANDARDENTRY,args);
            this.getModel().setValue(BILL,"");

        }
        int rowIndex = 0;
        if(list!=null && list.size()>0){
            // Creates all hidden rows first, then fills them by position, so rowIndex must advance
            // once per map.
            this.getModel().batchCreateNewEntryRow(HIDENENTRY,list.size());
            for (Map<String,String> map:list){
                this.getModel().setValue(HIDENENTITYID,map.get("id"),rowIndex);
                this.getModel().setValue(HIDENENTITYNUMBER,map.get("number"),rowIndex);
                this.getModel().setValue(HIDENENTITYNAME,map.get("name"),rowIndex);
                this.getModel().setValue(HIDENENTITYTYPE,map.get("type"),rowIndex);
                if(BillTypeEnum.BILL.getValue().equals(map.get("type"))){
                    // Minimal entity objects holding id and number are enough to set the bill-type
                    // multi-select; events use the ai_eventclass entity the same way.
                    DynamicObject billObject = new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_entityobject"));
                    billObject.set("id", map.get("id"));
                    billObject.set("number", map.get("number"));
                    bills.add(billObject);
                    entityName += map.get("name")+",";
                }else if(BillTypeEnum.EVENT.getValue().equals(map.get("type"))){
                    DynamicObject eventObject = new DynamicObject(MetadataServiceHelper.getDataEntityType("ai_eventclass"));
                    eventObject.set("id",map.get("id"));
                    eventObject.set("number",map.get("number"));
                    events.add(eventObject);
                    entityName += map.get("name")+",";
                }
                rowIndex++;
            }
            if(StringUtils.isNotBlank(entityName)){
                // Caps the text at 2000 characters and then cuts at the last comma, so a name
                // split by the cap is dropped: "A,Bxx" cut inside the second name leaves "A".
                if(entityName.length() > 2000){ entityName = entityName.substring(0,2000); }
                entityName   = entityName.substring(0, entityName.lastIndexOf(","));
            }
            if(!bills.isEmpty()){
                this.getModel().setValue(BILLTYPE,bills);
            }
            if(!events.isEmpty()){
                this.getModel().setValue(EVENTTYPE,events);
            }
            this.getModel().setValue(BILL,entityName);
        }
    }

    /**
     * Returns the non-blank combo values a row may use as its field: bill rows resolve the entity
     * by bill number and prefix header fields with it, event rows resolve by event id and prefix
     * with the entity type's name; any other type returns an empty list.
     */
    private List<String> fillAsstSourceFieldsByRow(String sourceBill,String id,String type) {
        List<String> list = new ArrayList<String>(16);
        HashSet<String> entityIds = getAsstEntityIds(id);
        MainEntityType srcMainEntityType = null;
        if(BillTypeEnum.BILL.getValue().equals(type)){
            srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
            List<ComboItem> items = new ArrayList<ComboItem>(16);
            items = buildPropComboItems(entityIds, srcMainEntityType,null,sourceBill);
            if(items!=null && items.size()>0){
                for(int i=0;i<items.size();i++){
                    String value = items.get(i).getValue();
                    if(StringUtils.isNotBlank(value))
                        list.add(value);
                }
            }
        }else if (BillTypeEnum.EVENT.getValue().equals(type)) {
            srcMainEntityType = AiEventMetaUtil.getEntityType(Long.parseLong(sourceBill));
            List<ComboItem> items = new ArrayList<ComboItem>(16);
            items = buildPropComboItems(entityIds, srcMainEntityType,null,srcMainEntityType.getName());
            if(items!=null && items.size()>0){
                for(int i=0;i<items.size();i++){
                    String value = items.get(i).getValue();
                    if(StringUtils.isNotBlank(value))
                        list.add(value);
                }
            }
        }
        return list;
    }

    /**
     * Replaces the fullfield combo items with the fields found in each listed bill or event, all
     * treated as the given type; each bill contributes its own blank item first.
     */
    private void fillAsstSourceFields(List<String> sourceBills,String id,String type)  {
        HashSet<String> entityIds = getAsstEntityIds(id);
        MainEntityType srcMainEntityType = null;
        List<ComboItem> items = new ArrayList<ComboItem>(16);
        if(sourceBills!=null && sourceBills.size()>0){
            for(int i=0;i<sourceBills.size();i++){
                if(BillTypeEnum.BILL.getValue().equals(type)){
                    srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBills.get(i));
                    List<ComboItem> itemsTmp = new ArrayList<ComboItem>(16);
                    String sourceBillname = BusinessDataServiceHelper.loadSingleFromCache(sourceBills.get(i), "bos_entityobject").getString("name");
                    itemsTmp = buildPropComboItems(entityIds, srcMainEntityType,sourceBillname,sourceBills.get(i));
                    items.addAll(itemsTmp);
                }else if (BillTypeEnum.EVENT.getValue().equals(type)) {
                    srcMainEntityType = AiEventMetaUtil.getEntityType(Long.parseLong(sourceBills.get(i)));
                    List<ComboItem> itemsTmp = new ArrayList<ComboItem>(16);
                    List<QFilter> qfList = new ArrayList<>();
                    QFilter qf = new QFilter("id", "=", Long.parseLong(sourceBills.get(i)));
                    qfList.add(qf);
                    // An event id with no ai_eventclass record is skipped, so it adds no items.
                    final DynamicObject object = QueryServiceHelper.queryOne("ai_eventclass", "name",
                            qfList.toArray(new QFilter[qfList.size()]));
                    if(object != null) {
                        String sourceBillname = object.getString("name");
                        itemsTmp = buildPropComboItems(entityIds, srcMainEntityType, sourceBillname, srcMainEntityType.getName());
                        items.addAll(itemsTmp);
                    }
                }
              }
        }
        // The combo is set even when no items were found, which empties it.
        final ComboEdit fieldEditor = this.getControl("fullfield");
        fieldEditor.setComboItems(items);
    }

    /**
     * Returns the base entity numbers a field must reference to match the dimension with the given
     * id; blank id or an unknown dimension gives an empty set, and with several matches the last
     * one wins.
     */
    protected HashSet<String> getAsstEntityIds(String id){
        HashSet<String> entityIds = new HashSet<String>();
        DynamicObjectCollection asstacttypes = (DynamicObjectCollection) this.getModel().getValue(ASSTACTTYPE);
        DynamicObject asstItem = null;
        if(StringUtils.isNotBlank(id)){
            for(int i=0; i< asstacttypes.size(); i++){
                if(id.equals(asstacttypes.get(i).getString("fbasedataid.id"))){
                    asstItem =asstacttypes.get(i);
                }
            }
        }
        if(asstItem!=null){
            Object valueSource = asstItem.get("fbasedataid.valuesource");
            // A dimension without a value source uses the assistant data detail entity.
            if(StringUtils.isBlank(valueSource))
                entityIds.add("bos_assistantdata_detail");
            if(valueSource instanceof  DynamicObject) {
                DynamicObject typeSource = asstItem.getDynamicObject("fbasedataid.valuesource");
                // When the value source object is blank, the dimension's assistant type supplies
                // the entity number instead.
                if(StringUtils.isBlank(typeSource))
                    typeSource = asstItem.getDynamicObject("fbasedataid.assistanttype");
                if (typeSource != null) {
                    String number = typeSource.getString("number");
                    entityIds.add(number);
                    // An admin org dimension also accepts fields based on bos_org.
                    if ("bos_adminorg".equals(number))
                        entityIds.add("bos_org");
                }
            }
        }
        return entityIds;
    }


    /**
     * Builds combo items: a blank first item, header fields of the main entity with values
     * prefixed by parentKey, then fields inside its entries found by searchBDFieldSecond with no
     * key prefix.
     */
    private List<ComboItem> buildPropComboItems(Set<String> entityIds, MainEntityType srcMainEntityType,String parentName,String parentKey) {
        List<ComboItem> items = new ArrayList<ComboItem>();
        ComboItem blankItem = new ComboItem();
        blankItem.setValue("");
        blankItem.setCaption(new LocaleString());
        items.add(blankItem);
        searchBDField(entityIds, srcMainEntityType, items,parentName,parentKey, true, true);
        searchBDFieldSecond(entityIds, srcMainEntityType, items,null,null, true, true);
        return items;
    }

    /**
     * Visits each entry of the type and searches its fields, captioning them as
     * "BillName.EntryName" when a bill display name was cached under "parentName".
     */
    private void searchBDFieldSecond(Set<String> entityIds, EntityType entityType, List<ComboItem> items, String parentName,
			String parentKey, boolean searchSubEntity, boolean searchSubEntry) {
    	for (final IDataEntityProperty prop : entityType.getProperties()) {
    		if (entityType instanceof BillEntityType) {
                // The cached display name is shared with searchBDField through the page cache, so
                // the later of the two writers decides the caption prefix.
                this.getPageCache().put("parentName", entityType.getDisplayName() + "");
            }
    		if (prop instanceof EntryProp) {
                final EntityType subEntityType = (EntityType) ((EntryProp) prop).getItemType();
                String parentNameSub = null;
                if (StringUtils.isNotBlank(this.getPageCache().get("parentName"))) {
                    parentNameSub = this.getPageCache().get("parentName") + "."
                        + subEntityType.getDisplayName().toString();
                } else {
                    parentNameSub = subEntityType.getDisplayName().toString();
                }
                searchBDField(entityIds, subEntityType, items, parentNameSub,null, true, searchSubEntry);
            }
		}
    	
	}

    /**
     * Recursively adds a combo item for each alias-bearing basedata field whose base entity is in
     * entityIds, and follows other basedata fields one level into their referenced entity.
     */
    protected void searchBDField(Set<String> entityIds, EntityType entityType, List<ComboItem> items, String parentName,
			String parentKey, boolean searchSubEntity, boolean searchSubEntry) {
        for (final IDataEntityProperty prop : entityType.getProperties()) {
            if (entityType instanceof BillEntityType) {
                this.getPageCache().put("parentName", entityType.getDisplayName() + "");
            }
            // Caches "parentKey." when the id property is reached with a key, for example
            // "ab_bill."; items below are prefixed with it unless their value already contains it
            // or the cached value is "null.".
            if ("id".equals(prop.getName()) && searchSubEntry && parentKey != null) {
                this.getPageCache().put("parentKey", parentKey + ".");
            }
            if (prop instanceof EntryProp) {
                // Sub-entries are skipped when sub-entry search is off, and ordinary entries are
                // skipped when a key is given, leaving those to searchBDFieldSecond.
                if (prop instanceof SubEntryProp && !searchSubEntry) {
                    continue;
                } else if (!(prop instanceof SubEntryProp) && parentKey != null) {
                    continue;
                }
                final EntityType subEntityType = (EntityType) ((EntryProp) prop).getItemType();
                String parentKeySub = null;
                String parentNameSub = subEntityType.getDisplayName().toString();
                if (prop instanceof SubEntryProp) {
                    parentNameSub = parentName + "." + parentNameSub;
                } else if (parentKey != null) {
                    parentKeySub = parentKey + "." + prop.getName();
                    parentNameSub = parentName + "." + parentNameSub;
                }
                searchBDField(entityIds, subEntityType, items, parentNameSub, parentKeySub, true, searchSubEntry);
            }
            // Only basedata fields with a non-blank alias become items or are followed further.
            if (prop instanceof BasedataProp && StringUtils.isNotBlank(prop.getAlias())) {
                final BasedataProp bdProp = (BasedataProp) prop;
                String parentNameNext;
                if (StringUtils.isBlank(parentName)) {
                    parentNameNext = bdProp.getDisplayName().toString();
                } else {
                    final StringBuilder sbName = new StringBuilder();
                    sbName.append(parentName).append('.').append(bdProp.getDisplayName());
                    parentNameNext = sbName.toString();
                    if (StringUtils.isNotBlank(bdProp.getDisplayName()) && !parentNameNext.contains(bdProp.getDisplayName().toString())) {
                        parentNameNext = bdProp.getDisplayName().toString() + "." + parentNameNext;
                    }
                }
                // A match needs the referenced base entity to be among the dimension's entity ids.
                if (entityIds.contains(bdProp.getBaseEntityId()) && StringUtils.isNotEmpty(prop.getAlias())) {
                    final ComboItem item = new ComboItem();
                    // Value is the key path plus field name, for example following "supplier" and
                    // matching "org" gives "supplier.org".
                    if (parentKey != null) {
                        item.setValue(parentKey + "." + bdProp.getName());
                    } else {
                        item.setValue(bdProp.getName());
                    }
                    // With no parent name, the caption becomes the entity display name followed by
                    // the field display name.
                    if (parentName != null) {
                        item.setCaption(new LocaleString(Lang.get().toString(), parentNameNext));
                    } else {
                        final StringBuilder sbName2 = new StringBuilder();
                        sbName2.append(entityType.getDisplayName()).append('.').append(bdProp.getDisplayName());
                        parentNameNext = sbName2.toString();
                        item.setCaption(new LocaleString(Lang.get().toString(), parentNameNext));
                    }
                    // An item is added only when a "parentKey" has been cached earlier in the
                    // search, so with no cached key matching fields yield no items.
                    if(item.getValue()!=null && StringUtils.isNotBlank(this.getPageCache().get("parentKey"))) {
                    	if(!"null.".equals(this.getPageCache().get("parentKey")) && !item.getValue().contains(this.getPageCache().get("parentKey")))
                        	item.setValue(this.getPageCache().get("parentKey")+item.getValue());
                    	 items.add(item);
                    }
                } else if (searchSubEntity && !(bdProp instanceof FlexProp)) {
                	if(bdProp instanceof AiEventProp) {
                		bdProp.getName();
                		// Event-based fields look up the event class whose number equals the
                		// field's complex type name; if none exists, the field is not followed.
                		final DynamicObject one = QueryServiceHelper.queryOne("ai_eventclass", "id",
                                new QFilter("number", "=", bdProp.getComplexType().getName()).toArray());
                		if(one != null) {
                	         searchBDField(entityIds, AiEventMetaUtil.getEntityType(one.get("id")), items, parentNameNext,bdProp.getName(),false,false);
                		}
                	}else {
                        searchBDField(entityIds, EntityMetadataCache.getDataEntityType(bdProp.getComplexType().getName()), items,parentNameNext, bdProp.getName(), false, false);
                	}
                }
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        IDataModel dataModel = this.getModel();
        AbstractFormDataModel model = (AbstractFormDataModel)dataModel;
        String nodeId = (String) evt.getNodeId();
        TreeView treev = this.getControl("treeviewap");
        treev.getTreeState().getFocusNodeId();
        TreeNode node = getRoot();
        treev.addNode(node);
        String types="";
        if(ASSTACTTYPEID.equals(nodeId)){
            treev.updateNode(node);
            // Root clicks are cancelled so the focus returns to the dimension stored under
            // "lastNodeId".
            treev.focusNode(node.getTreeNode(getPageCache().get("lastNodeId")));
            evt.setCancel(true);
            return;
        }
        DynamicObjectCollection standards = model.getEntryEntity(STANDARDENTRY);
        AiStandard aiStandard = new AiStandard();
        List<AiStandardProperty> list = new ArrayList<AiStandardProperty>();
        List<AiStandardProperty> list1 = new ArrayList<AiStandardProperty>();
        if (StringUtils.isNotBlank(getPageCache().get("aiStandard"))) {
            aiStandard = SerializationUtils.fromJsonString(getPageCache().get("aiStandard"), AiStandard.class);
            list = aiStandard.getList();
        }
        if (standards != null && standards.size() > 0) {
            int[] args = new int[standards.size()];
            for(int i=0;i<standards.size();i++){
                args[i]=i;
                List<String> listRows = new ArrayList<String>(16);
                DynamicObject asstacttype = (DynamicObject) model.getValue(ASSTACTTYPEID,i);
                Long asstacttypeId = asstacttype.getLong("id");
                AiStandardProperty aiProperty = new AiStandardProperty();
                aiProperty.setAsstacttypeid(asstacttypeId);
                aiProperty.setBillno((String) model.getValue(BILLNO,i));
                aiProperty.setBilltypename((String) model.getValue(BILLTYPENAME,i));
                aiProperty.setExp((String) model.getValue(EXP,i));
                aiProperty.setExpdesc((String) model.getValue(EXPDESC,i));
                aiProperty.setExp((String) model.getValue(EXP,i));
                aiProperty.setFullfield((String) model.getValue(FULLFIELD,i));
                aiProperty.setBillid((String)model.getValue(BILLID,i));
                aiProperty.setBilltype((String)model.getValue(ENTITYBILLTYPE,i));
                String field = (String) model.getValue(FULLFIELD, i);
                if (StringUtils.isNotBlank(field)) {
                    if (field.contains(aiProperty.getBillno() + ".")) {
                        String[] strs = field.split(aiProperty.getBillno() + ".");
                        if (strs.length > 1) {
                            field = strs[1];
                        }
                    }
                        aiProperty.setField(field);
                }
                // The allowed-field list is computed according to the value of "entitytype" at the
                // same index.
                if(BillTypeEnum.BILL.getValue().equals((String) model.getValue("entitytype", i))) {
                    listRows = fillAsstSourceFieldsByRow((String)model.getValue(BILLNO,i),asstacttypeId+"",(String) model.getValue("entitytype", i));
                    aiProperty.setRowfield(listRows.toString());
                }else if(BillTypeEnum.EVENT.getValue().equals((String) model.getValue("entitytype", i))) {
                    listRows = fillAsstSourceFieldsByRow((String)model.getValue(BILLID,i),asstacttypeId+"",(String) model.getValue("entitytype", i));
                    aiProperty.setRowfield(listRows.toString());
                }
                // If a row's chosen field is not in its allowed list, a tip is shown, the focus
                // stays on that row's dimension, the click is cancelled and the grid and cache are
                // left as they were.
                if(StringUtils.isNotBlank(aiProperty.getRowfield()) && StringUtils.isNotBlank(aiProperty.getFullfield()) && !aiProperty.getRowfield().contains(aiProperty.getFullfield())){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请检查第%1$s行数据，字段取值来源需取值自单据%2$s。", "AiStandardeventEdit_1", "fi-ai-formplugin", new Object[0]),i + 1,aiProperty.getBilltypename()));
                    treev.updateNode(node);
                    treev.focusNode(node.getTreeNode(asstacttypeId+""));
                    evt.setCancel(true);
                    return;
                }
                list1.add(aiProperty);
            }
            // Cached entries with the same dimension-and-bill key as a grid row are removed, then
            // all grid rows are appended, so the grid's values win.
            HashMap<String,String> map = new HashMap<String,String>(list1.size());
            for(int i=0; i<list1.size();i++){
                map.put(list1.get(i).getAsstacttypeid()+list1.get(i).getBillno(),list1.get(i).getBillno());
            }
            if(map !=null && map.size()>0){
                for(int i=list.size()-1; i>=0; i--){
                    if(map.containsKey(list.get(i).getAsstacttypeid()+list.get(i).getBillno())){
                        list.remove(i);
                    }
                }
            }
            list.addAll(list1);
            aiStandard.setList(list);
            dataModel.deleteEntryRows(STANDARDENTRY,args);
        }
        DynamicObjectCollection entryentityhidens = model.getEntryEntity(HIDENENTRY);
        if(entryentityhidens != null && entryentityhidens.size()>0){
            types = (String) entryentityhidens.get(0).get("entitytype");
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField(ASSTACTTYPEID);
            vs.addField(BILLNO);
            vs.addField(BILLTYPENAME);
            vs.addField(FULLFIELD);
            vs.addField(FIELD);
            vs.addField(ROWFIELD);
            vs.addField(EXPDESC);
            vs.addField(EXP);
            vs.addField(ENTITYBILLTYPE);
            vs.addField(BILLID);
            // Matches cached rows of the clicked dimension by bill number only; with several
            // entries for one bill number the last one is used.
            HashMap<String,AiStandardProperty>  map = new HashMap<String,AiStandardProperty>();
            for(int i=0;i<list.size();i++){
                if(nodeId.equals(list.get(i).getAsstacttypeid()+"")){
                    map.put(list.get(i).getBillno(),list.get(i));
                }
            }
            List<String> bills = new ArrayList<>(16);
            Stream.iterate(0, i -> i + 1).limit(entryentityhidens.size()).forEach(i -> {
                String type = (String) entryentityhidens.get(i).get("entitytype");
                String billNo = (String) entryentityhidens.get(i).get("entitynumber");
                String billName = (String) entryentityhidens.get(i).get("entityname");
                String billId = (String) entryentityhidens.get(i).get("entityid");
                if(BillTypeEnum.BILL.getValue().equals(type)) {
                    bills.add(billNo);
                }else if(BillTypeEnum.EVENT.getValue().equals(type)) {
                    bills.add(billId);
                }
                // A bill with no cached row gets a row with just its number, name, type and id,
                // and blank field and formula columns.
                vs.addRow(new Object[] { nodeId, billNo, billName,
                        map.get(billNo) != null ? map.get(billNo).getFullfield() : null,
                        map.get(billNo) != null ? map.get(billNo).getField() : null,
                        map.get(billNo) != null ? map.get(billNo).getRowfield() : null,
                        map.get(billNo) != null ? map.get(billNo).getExpdesc() : null,
                        map.get(billNo) != null ? map.get(billNo).getExp() : null,
                        map.get(billNo) != null ? map.get(billNo).getBilltype() : type,
                        map.get(billNo) != null ? map.get(billNo).getBillid() : billId });
            });
            fillAsstSourceFields(bills,nodeId,types);
            model.batchCreateNewEntryRow(STANDARDENTRY, vs);
            model.endInit();
            this.getView().updateView(STANDARDENTRY);
        }
        // The cache and "lastNodeId" are written even when the hidden entry is empty and the grid
        // stays empty.
        getPageCache().put("aiStandard", SerializationUtils.toJsonString(aiStandard));
        getPageCache().put("lastNodeId",treev.getTreeState().getFocusNodeId());
    }

    /**
     * Import checks are delegated to StandardEventHandler.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        StandardEventHandler handler = new StandardEventHandler();
        handler.beforeImporChecktData(e);
    }

    /**
     * Empties the grid and, when a node is given and hidden rows exist, rebuilds one row per
     * hidden bill for that node, filling field and formula columns from cached rows matched by
     * node id plus bill number.
     */
    private void setModels( List<AiStandardProperty> listStandard,String nodeId,IDataModel dataModel){
        AbstractFormDataModel model = (AbstractFormDataModel)dataModel;
        HashMap<String,AiStandardProperty>  map = new HashMap<String,AiStandardProperty>(16);
        String types="";
        if(listStandard!= null && listStandard.size()>0 ) {
            for (AiStandardProperty property : listStandard) {
                map.put(property.getAsstacttypeid()+property.getBillno(), property);
            }
        }
        DynamicObjectCollection standards = model.getEntryEntity(STANDARDENTRY);
        if(standards != null && standards.size()>0){
            int[] args = new int[standards.size()];
            for(int i=0;i<standards.size();i++){
                args[i]=i;
            }
            model.deleteEntryRows(STANDARDENTRY,args);
        }
        DynamicObjectCollection entryentityhidens = model.getEntryEntity(HIDENENTRY);
        if(StringUtils.isNotBlank(nodeId) && entryentityhidens != null && entryentityhidens.size()>0){
            types = (String) entryentityhidens.get(0).get("entitytype");
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField(ASSTACTTYPEID);
            vs.addField(BILLNO);
            vs.addField(BILLTYPENAME);
            vs.addField(FULLFIELD);
            vs.addField(FIELD);
            vs.addField(ROWFIELD);
            vs.addField(EXPDESC);
            vs.addField(EXP);
            vs.addField(ENTITYBILLTYPE);
            vs.addField(BILLID);
            List<String> bills = new ArrayList<>(16);
            Stream.iterate(0, i -> i + 1).limit(entryentityhidens.size()).forEach(i -> {
                // Key is node id followed by bill number, the same form used when the map was
                // built, for example "1001ab_bill".
                String key = nodeId+entryentityhidens.get(i).get("entitynumber");
                String type = (String) entryentityhidens.get(i).get("entitytype");
                String billNo = (String) entryentityhidens.get(i).get("entitynumber");
                String billName = (String) entryentityhidens.get(i).get("entityname");
                String billId = (String) entryentityhidens.get(i).get("entityid");
                if(BillTypeEnum.BILL.getValue().equals(type)) {
                    bills.add(billNo);
                }else if(BillTypeEnum.EVENT.getValue().equals(type)) {
                    bills.add(billId);
                }
                vs.addRow(new Object[] { nodeId, billNo, billName,
                        map.get(key) != null ? map.get(key).getFullfield() : null,
                        map.get(key) != null ? map.get(key).getField() : null,
                        map.get(key) != null ? map.get(key).getRowfield() : null,
                        map.get(key) != null ? map.get(key).getExpdesc() : null,
                        map.get(key) != null ? map.get(key).getExp() : null,
                        map.get(key) != null ? map.get(key).getBilltype() : type,
                        map.get(key) != null ? map.get(key).getBillid() : billId });
            });
            fillAsstSourceFields(bills,nodeId,types);
            model.batchCreateNewEntryRow(STANDARDENTRY, vs);
            model.endInit();
            this.getView().updateView(STANDARDENTRY);
        }
    }

    /**
     * Copies the grid rows into the cached list, replacing cached rows with the same dimension id
     * and bill number.
     */
    private void mergeGridRows(List<AiStandardProperty> listStandard, IDataModel model) {
        DynamicObjectCollection standards = model.getEntryEntity(STANDARDENTRY);
        for (int i = 0; i < standards.size(); i++) {
            DynamicObject asstacttype = (DynamicObject) model.getValue(ASSTACTTYPEID, i);
            // Rows with no dimension are skipped, so they are neither cached nor kept.
            if (asstacttype == null) {
                continue;
            }
            AiStandardProperty aiProperty = new AiStandardProperty();
            aiProperty.setAsstacttypeid(asstacttype.getLong("id"));
            aiProperty.setBillno((String) model.getValue(BILLNO, i));
            aiProperty.setBilltypename((String) model.getValue(BILLTYPENAME, i));
            aiProperty.setExpdesc((String) model.getValue(EXPDESC, i));
            aiProperty.setExp((String) model.getValue(EXP, i));
            aiProperty.setFullfield((String) model.getValue(FULLFIELD, i));
            aiProperty.setField((String) model.getValue(FIELD, i));
            aiProperty.setRowfield((String) model.getValue(ROWFIELD, i));
            aiProperty.setBilltype((String) model.getValue(ENTITYBILLTYPE, i));
            aiProperty.setBillid((String) model.getValue(BILLID, i));
            String key = aiProperty.getAsstacttypeid() + aiProperty.getBillno();
            // Removing any entry with the same key before adding keeps one entry per dimension and
            // bill, the grid's version, placed at the end.
            listStandard.removeIf(a -> key.equals(a.getAsstacttypeid() + a.getBillno()));
            listStandard.add(aiProperty);
        }
    }

    /**
     * Drops cached rows whose bill id is not in the current bill or event selection, choosing the
     * selection by the first cached row's type; an empty selection removes nothing, and the cache
     * is rewritten only when the list is non-empty.
     */
    private void updateCache( List<AiStandardProperty> listStandard,IDataModel model,AiStandard aiStandard){
        if (listStandard != null && listStandard.size() > 0) {
            String billtype = listStandard.get(0).getBilltype();
            HashMap<String, DynamicObject> map1 = new HashMap<String, DynamicObject>(16);
            if (BillTypeEnum.BILL.getValue().equals(billtype)) {
                DynamicObjectCollection billtypes = (DynamicObjectCollection) model.getValue(BILLTYPE);
                for (DynamicObject type : billtypes) {
                    map1.put(type.getString("fbasedataid.id"), type);
                }
            }else if (BillTypeEnum.EVENT.getValue().equals(billtype)) {
                DynamicObjectCollection eventtypes = (DynamicObjectCollection) model.getValue(EVENTTYPE);
                for (DynamicObject type : eventtypes) {
                    map1.put(type.getString("fbasedataid.id"), type);
                }
            }
            for(int i = listStandard.size()-1;i >=0; i--) {
                String key = listStandard.get(i).getBillid();
                if(!map1.isEmpty() && !map1.containsKey(key)){
                    listStandard.remove(i);
                }
            }
            getPageCache().put("aiStandard", SerializationUtils.toJsonString(aiStandard));
        }
    }

    /**
     * Caches the field tree of the source entity, including entries and the ID field, for
     * formulas; a null entity caches an empty string so the formula form gets no fields.
     */
    private void fillAcctItemExprFields(MainEntityType srcMainET) {
		if (srcMainET == null) {
			getPageCache().put(Key_AsstFieldExpDesc, "");
		} else {
			EntityFieldTreeOption option = EntityFieldTreeOption.create();
			option.setEntityType(srcMainET);
			option.setReadEntryEntity(true);
			option.setExprType(ExpressionType.Formula);
			option.setIncludeID(true);
			EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
			getPageCache().put(NON_FIELDS, SerializationUtils.toJsonString(result.getNonFields()));
			TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
			String toJson = SerializationUtils.toJsonString(tree);
			getPageCache().put(Key_AsstFieldExpDesc, toJson);
		}
	}
}
