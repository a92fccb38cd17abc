/*
 * Lists, for one business application, accounting organization and period, the bills that either
 * have or lack a voucher in that organization, as rows of a list page. initialize copies the
 * launch parameters into the page cache, and every later step reads them from there. The filter
 * panel is rebuilt with a single bill-type combo. A custom data provider picks the bill types,
 * asks the reconciliation result helper for their bills and appends one built row per bill. The
 * bill map behind those rows is cached as JSON, so a click on a bill number can open the bill with
 * the right form.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.SingleOrgContextHelper;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.enums.CheckBoxEnum;

/**
 *
 * 页面：对账明细表-未生成凭证单据表单页面。
 *
 */

public class ReconciliationUnRecordedBillPlugin extends AbstractListPlugin implements ClickListener, RowClickEventListener, ItemClickListener {

    public static final String FormId_UnRecordedBill = "ai_unrecordedbills";

    /**
     * Each key names both a custom parameter of the show parameter and the page-cache entry it is
     * copied to; values are kept as strings, so the organization id and the period must be numeric
     * text for the later parsing.
     */
    public static final String CACHEKEY_APPNUMBER = "appNumber";
    public static final String CACHEKEY_ACCTORGID = "acctorgId";
    public static final String CACHEKEY_ACCOUNTBOOKID = "accountBookId";
    public static final String CACHEKEY_isBuildVch = "isBuildVch";

    public static final String SOURCE_BILL_TYPE = "sourcebilltype";
    public static final String Key_Period = "period";


    public static final String Key_Reconciliation = "reconciliation";

    @Override
    public void initialize() {
        super.initialize();

        // 应用编码，为了获取对应的业务单据。
        this.initCacheValue(CACHEKEY_APPNUMBER);

        //稽核组织
        this.initCacheValue(CACHEKEY_ACCTORGID);

        //账簿
        this.initCacheValue(CACHEKEY_ACCOUNTBOOKID);

        //是否生成凭证
        this.initCacheValue(CACHEKEY_isBuildVch);

        //，稽核方案。
        this.initCacheValue(Key_Reconciliation);
        //期间
        this.initCacheValue(Key_Period);
    }

    /**
     * 初始化缓存数据。
     *
     * @param cacheKey
     */
    private void initCacheValue(String cacheKey) {
        // A value already in the page cache wins, so the launch parameter is read only while the
        // cache entry is still empty.
        String cacheValue = this.getPageCache().get(cacheKey);
        if (StringUtils.isEmpty(cacheValue)) {
            cacheValue = (String) this.getView().getFormShowParameter().getCustomParam(cacheKey);
            this.getPageCache().put(cacheKey, cacheValue);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        FilterContainerInitEvent event = args.getFilterContainerInitEvent();
        List<FilterColumn> listFilterColumns = event.getCommonFilterColumns();

        // Clearing first leaves the bill-type combo as the only common filter on the page.
        listFilterColumns.clear();

        CommonFilterColumn stateCol = new CommonFilterColumn();
        stateCol.setCaption(new LocaleString(ResManager.loadKDString("单据类型", "ReconciliationUnRecordedBillPlugin_0", "fi-ai-formplugin", new Object[0])));
        // The field name starts with sourcebilltype, a prefix the data provider later strips so
        // that the chosen value filters bos_entityobject instead.
        stateCol.setFieldName("sourcebilltype.name");

        QFilter biznumber = new QFilter("number", "=", this.getPageCache().get(CACHEKEY_APPNUMBER));
        // The business application is found by the cached app number, and the combo then lists its
        // bills keyed by id.
        DynamicObject  bizappObj =BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id, name", new QFilter[]{biznumber});
        Map<String, String> billsIdAndName = ReconciliationResultRptHelper.getBillsIdAndNameByBizapp(bizappObj.getString("id"));
        List<ComboItem> list = new ArrayList<>(billsIdAndName.size() + 1);
        // The first item has an empty value and stands for no limit on bill type.
        list.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限", "ReconciliationUnRecordedBillPlugin_1", "fi-ai-formplugin", new Object[0])), ""));
        for (final Map.Entry<String, String> ety : billsIdAndName.entrySet()) {
            final String spname = ety.getValue();
            final String spID = ety.getKey();
            list.add(new ComboItem(new LocaleString(spname), spID));
        }
        stateCol.setComboItems(list);
        listFilterColumns.add(stateCol);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // The rows from the base provider are kept, and the built bill rows are appended
                // after them.
                DynamicObjectCollection rows = super.getData(start, limit);
                List<QFilter> qFilters = this.getQFilters();
                // 应用单据编码列表。
                List<String> billNumberList = new ArrayList(10);

                // With no filter, or with an id-in filter, the bill types come from the helper for
                // the whole application; the code after this block handles user filters on bill
                // type.
                if (qFilters == null || qFilters.size() == 0 || qFilters.stream().anyMatch(q -> q.getProperty().equals("id") && q.getCP().equalsIgnoreCase("in"))) {
                    QFilter biznumber = new QFilter("number", "=", ReconciliationUnRecordedBillPlugin.this.getPageCache().get(CACHEKEY_APPNUMBER));
                    DynamicObject bizappObj =BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id, name", new QFilter[]{biznumber});
                    billNumberList  =  ReconciliationResultRptHelper.getBuildVchBillsByBizapp(bizappObj.getString("id"));
                    start=start+1;
                    ReconciliationUnRecordedBillPlugin.this.initEntity(rows,billNumberList,start);
                    // An id-in filter narrows the result to the listed primary keys: filter values
                    // {101, 102} keep only the rows with id 101 or 102, and the iterator removes
                    // the rest.
                    if(qFilters != null && qFilters.size() > 0 && qFilters.stream().anyMatch(q -> q.getProperty().equals("id") && q.getCP().equalsIgnoreCase("in"))){
                        Set<Long> billids  = new HashSet<>(10);
                        Optional<QFilter> qFilter = qFilters.stream().filter(q -> q.getProperty().equals("id") && q.getCP().equalsIgnoreCase("in")).findFirst();
                        Object qfilterValue = qFilter.get().getValue();
                        // Values are cast to Long, so ids of another numeric type throw
                        // ClassCastException; a value that is not an array leaves billids empty,
                        // and then every row is removed.
                        if(qfilterValue instanceof Object[]){
                            Object[] qfilterValue1 = (Object[])  qfilterValue;
                            for (Object o : qfilterValue1) {
                                billids.add((Long)o);
                            }
                        }
                        Iterator<DynamicObject> iterator = rows.iterator();
                        while (iterator.hasNext()){
                            DynamicObject row = iterator.next();
                            if(!billids.contains(row.getLong("id"))){
                                iterator.remove();
                            }
                        }


                    }
                    return rows;
                }

                // Reaching here means qFilters is non-null, non-empty and holds no id-in filter;
                // each filter is rewritten to apply to bos_entityobject.
                List<QFilter> entityobjectQFilters = new ArrayList<>(10);
                for (QFilter qFilter : qFilters) {
                    String qFilterProperty = qFilter.getProperty();
                    // A full-text like filter keeps its property, but its origin value is cut by
                    // the length of the sourcebilltype. prefix; a value shorter than that prefix
                    // throws StringIndexOutOfBoundsException.
                    if(qFilter.getCP().equals("ftlike")){
                        String value = (String)qFilter.getOriginValue();
                        qFilter.__setValue(value.substring("sourcebilltype.".length()));
                        entityobjectQFilters.add(qFilter);
                        continue;
                    }
                    // For example sourcebilltype.name becomes name, so the combo filter matches
                    // the entity object's own name field.
                    if (qFilterProperty.startsWith("sourcebilltype")) {
                        qFilter.__setProperty(qFilterProperty.substring("sourcebilltype.".length()));
                        entityobjectQFilters.add(qFilter);
                        continue;
                    }
                    entityobjectQFilters.add(qFilter);
                }
                // Only bill form models flagged to generate vouchers are loaded.
                entityobjectQFilters.add(new QFilter("modeltype", "=", "BillFormModel"));
                entityobjectQFilters.add(new QFilter("voucher", "=", CheckBoxEnum.TRUE.getValue()));
                // Each loaded entity object adds its number as a bill type to look up.
                DynamicObject[] entityobjects = BusinessDataServiceHelper.load("bos_entityobject","id,number", entityobjectQFilters.toArray(new QFilter[entityobjectQFilters.size()]) );

                if (entityobjects != null && entityobjects.length > 0) {
                    for (DynamicObject entityobject : entityobjects) {
                        billNumberList.add(entityobject.getString("number"));
                    }
                }
                start=start+1;
                ReconciliationUnRecordedBillPlugin.this.initEntity(rows,billNumberList,start);
                return rows;
            }
        });
    }

    private void    showBillEditForm(String sourceBillTypeId,Long billid){

        // gl_acnotice bills open in a bos_list of that form, with the id passed as a custom
        // parameter; every other type opens its own bill form with the id as primary key, in a tab
        // of the main page with target _submaintab_.
        if ("gl_acnotice".equals(sourceBillTypeId)) {
            ListShowParameter l = new ListShowParameter();
            l.setCustomParam("id", billid);
            l.setBillFormId(sourceBillTypeId);
            l.setFormId("bos_list");
            l.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(l);

        }else {
            BillShowParameter showParameter  = new BillShowParameter();
            showParameter.setFormId(sourceBillTypeId);
            showParameter.setPkId(billid);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getOpenStyle().setTargetKey( "_submaintab_");
            this.getView().showForm(showParameter);
        }



    }

    /**
     * Builds one list row per bill of the given bill types in the cached organization and period.
     * It keeps only bills with a voucher when isBuildVch contains yes, and only bills without one
     * otherwise. Both cached ids are parsed with Long.parseLong, so a missing or non-numeric value
     * throws NumberFormatException.
     */
    private void   initEntity( DynamicObjectCollection rows,List<String> billNumberList,int start){
        // 单据基本信息缓存。<单据ID：单据编码，单据类型ID>
        Map<String, Map<String, Object>> billMap = new HashMap<>();

        long acctorgId = Long.parseLong(this.getPageCache().get(CACHEKEY_ACCTORGID));

        long period = Long.parseLong(this.getPageCache().get(Key_Period));


        // 所有单据ID的集合。
        List<Long> billIdCol = new ArrayList<Long>(billNumberList.size());
        // 对账结果表，单据信息获取
        ReconciliationResultRptHelper reconciliationResultRptHelper=new ReconciliationResultRptHelper();
        for (String billNum : billNumberList) {
            // 获取单据ID、行ID-- 用于生成明细表中的行。
            List<Map<String, Object>> billObjs = reconciliationResultRptHelper.getBillIds(billNum, acctorgId, period);
            // <单据ID：单据信息>
            for (Iterator<Map<String, Object>> iterator = billObjs.iterator(); iterator.hasNext();) {
                Map<String, Object> billObj = iterator.next();
                // Bills are keyed by the string form of their id, so a bill returned twice keeps
                // the last map returned for it.
                billMap.put(billObj.get("id") + "", billObj);
                billIdCol.add((Long) billObj.get("id"));
            }
        }

        for(Iterator iter = billMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, Map<String, Object>> entry = (Map.Entry) iter.next();
            billIdCol.add(Long.parseLong(entry.getKey()));
        }

        // 检查这些单据ID是否存在对应的财务凭证。

        List<QFilter> glQFilterArr = new ArrayList<>();
        glQFilterArr.add(new QFilter("sourcebillid", "in", billIdCol));

        // ai_daptracker links source bills to vouchers; only the voucher id and the source bill id
        // are read.
        DynamicObject[] daptrackers = BusinessDataServiceHelper.load("ai_daptracker",
                "id,voucherid,sourcebillid", glQFilterArr.toArray(new QFilter[0]));

        Map<Long,Set<Long>> vchMap = new HashMap<Long,Set<Long>>(daptrackers.length);

        for(DynamicObject track : daptrackers){

            // Keyed by voucher id, so each voucher maps back to all of its source bills.
            vchMap.computeIfAbsent(track.getLong("voucherid"), k -> new HashSet<>()).add(track.getLong("sourcebillid"));

        }

        Set<Long> billidSet = new HashSet<>();
        // With no tracker row, no voucher lookup is done and billidSet stays empty, so the yes
        // case shows nothing and the other case shows every bill.
        if (vchMap.size()>0){
            // 筛选器-查了凭证的单据ID--gl_voucher 表
            QFilter glidFilter = new QFilter("id", "in",vchMap.keySet());
            QFilter glOrgFilter = new QFilter("org", "=",Long.parseLong(this.getPageCache().get(CACHEKEY_ACCTORGID)));

            // Only vouchers found in gl_voucher for the cached organization count, so a tracker
            // row whose voucher id is not found there does not mark its bill. The limit equals the
            // number of distinct voucher ids, the most the id filter can return.
            List<Object>  glids = QueryServiceHelper.queryPrimaryKeys("gl_voucher", new QFilter[]{glidFilter,glOrgFilter}, null, vchMap.size());
            for(Object glid : glids){
                // A voucher id found here always exists as a key in vchMap, so the bill id set is
                // not null.
                billidSet.addAll(vchMap.get(glid));
            }
        }


        //获取已生成凭证的单据
        String isBuildVch  = this.getPageCache().get(CACHEKEY_isBuildVch);
        //选中是则只展示已生成凭证的单据。
        if(null != isBuildVch && isBuildVch.contains("yes")){
            // Example: for bills 1, 2 and 3 with a voucher found only for bill 2, this branch
            // keeps {2} and the other branch keeps {1, 3}.
            Map<String, Map<String, Object>> billMapIsBuild = new HashMap<>(billidSet.size());
            for(Long billid : billidSet){
                billMapIsBuild.put(String.valueOf(billid),billMap.get(String.valueOf(billid)));
            }
            billMap=billMapIsBuild;
        }else{
            //选中是/否，则不展示有匹配凭证的单据。
            for(Long billid : billidSet){
                billMap.remove(String.valueOf(billid));
            }
        }
        // Cached for the hyperlink handler, which looks up the clicked bill's type here; each call
        // overwrites the previous map.
        this.getPageCache().put("listDataMap",SerializationUtils.toJsonString(billMap));
        Collection<Map<String, Object>> ite = billMap.values();


        ORM orm = ORM.create();
        // The complex types of these properties tell loadSingle which entity to load for the
        // stored bill type id and organization id.
        DynamicComplexProperty sourcebilltypeProp= (DynamicComplexProperty)rows.getDynamicObjectType().getProperty("sourcebilltype");
        DynamicComplexProperty orgProp = (DynamicComplexProperty)rows.getDynamicObjectType().getProperty("bizorg");

        for (Map<String, Object> billObjet : ite) {

            DynamicObject unRecordedBillObj = createDynamicObject(orm, rows);
            unRecordedBillObj.set("id" , billObjet.get("id"));

            unRecordedBillObj.set("billno", billObjet.get("billno"));
            // The creation time column shows the vchDate value returned by the helper.
            unRecordedBillObj.set("createtime", billObjet.get("vchDate"));

            DynamicObject sourcebilltype  =  BusinessDataServiceHelper.loadSingle(billObjet.get("sourcebilltype"),
                    sourcebilltypeProp.getComplexType());
            unRecordedBillObj.set("sourcebilltype",sourcebilltype);

            // The organization stays empty when the bill has none or when single-organization mode
            // is on.
            if (StringUtils.isNotBlank(billObjet.get("bizorg")) && !SingleOrgContextHelper.isSingleOrgManageMode()) {

                DynamicObject bizorg  =  BusinessDataServiceHelper.loadSingle(billObjet.get("bizorg") ,orgProp.getComplexType());
                unRecordedBillObj.set("bizorg",bizorg);

            }
            rows.add(unRecordedBillObj);

        }

    }

    /**
     * The new object uses the list's row type, so it takes the same property names as the base
     * rows.
     */
    private static DynamicObject createDynamicObject(ORM orm, DynamicObjectCollection template) {
        return orm.newDynamicObject(template.getDynamicObjectType());
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args){
        super.beforeCreateListColumns(args);
        List<IListColumn> listcontrol=args.getListColumns();
        for(int i=0;i<listcontrol.size() ;i++){
            IListColumn listcolumn=listcontrol.get(i);
            String key= listcolumn.getListFieldKey();
            // Only the billno column becomes a link; billListHyperLinkClick handles the click.
            if("billno".equals(key)){
                listcolumn.setHyperlink(true);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelling the default handling lets the click open the source bill instead.
        args.setCancel(true);
        HyperLinkClickEvent evt = args.getHyperLinkClickEvent();
        String fileldName  = args.getHyperLinkClickEvent().getFieldName();
        if("billno".equals(fileldName)){

            int rowIndex = evt.getRowIndex();
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            if (selectedRows.size() == 0) {
                this.getView().showMessage(ResManager.loadKDString("请选择数据", "ReconciliationUnRecordedBillPlugin_2", "fi-ai-formplugin", new Object[0]));
                return;
            }
            // The clicked row must also be selected; if it is not found, the user is asked to
            // select data.
            Long billid = getSelectRowId(selectedRows,rowIndex);
            if (billid == null) {
                this.getView().showMessage(ResManager.loadKDString("请选择数据", "ReconciliationUnRecordedBillPlugin_2", "fi-ai-formplugin", new Object[0]));
                return;
            }

            //获取listdataMap缓存数据。
            String listDataMapStr = this.getPageCache().get("listDataMap");
            // The JSON is read back as a map keyed by bill id string, so only bills from the
            // latest loaded data can be found.
            Map<String, Map<String, Object>> billMap = (Map) SerializationUtils.fromJsonString(listDataMapStr, Map.class);
            // sourcebilltype holds the bill type id, which is used as the form id to open.
            String sourceBillTypeId = String.valueOf(billMap.get(Long.toString(billid)).get("sourcebilltype"));
            this.showBillEditForm(sourceBillTypeId,billid);
        }
    }

    /**
     * Returns the primary key of the selected row whose row key equals the clicked row index, or
     * null if there is none; the key is parsed through its string form.
     */
    private Long getSelectRowId(ListSelectedRowCollection selectedRows,int rowIndex){
        for(int i = 0 ;i < selectedRows.size(); i++){

            ListSelectedRow listSelectedRow = selectedRows.get(i);

            int rowKey = listSelectedRow.getRowKey();

            if(rowIndex == rowKey){
                return (Long) Long.parseLong(selectedRows.get(i).getPrimaryKeyValue()+"");
            }
        }
        return null;
    }
}
