package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplMainAsst;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.util.EntityFieldUtil;

/**
 *
 * 凭证模板编辑界面
 *
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

    /**
     * This is FALSE only while rateChangeEvent writes the previous rate back, and TRUE at every
     * other time.
     */
    private Boolean IsPropertyChanged = Boolean.TRUE;


    //递归收集上级组织ID
    private void getParentData(Long id, Set<Long> idArr){
        QFilter idFilter = new QFilter("org","=", id);
        QFilter[] filters = {idFilter};
        Map<Object, DynamicObject> bosOrgStructureMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "parent, view.treetype", filters);
        Iterator<Map.Entry<Object, DynamicObject>> entries = bosOrgStructureMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<Object, DynamicObject> entry = entries.next();
            DynamicObject orgInfo = entry.getValue();
            if (orgInfo != null) {
                String viewType = orgInfo.getString("view.treetype");
                if (StringUtils.isNotEmpty(viewType) && viewType.equals("10")) {
                    if(null == orgInfo.get("parent")){
                        // This return leaves the whole method, so the loadSingle lookup below is
                        // skipped for this id as well.
                        return;
                    }
                    DynamicObject parent = (DynamicObject)orgInfo.get("parent");
                    Long parentPkValue = (Long)parent.getPkValue();
                    idArr.add(parentPkValue);
                    // Only tree type "10" is followed. Recursion stops at a node with no parent or
                    // with no row of that type.
                    getParentData(parentPkValue, idArr);
                }
            }
        }

        // The same filter is queried a second time, so a parent can be added and recursed into
        // twice. The Set keeps each id only once.
        DynamicObject bosOrgStructure = BusinessDataServiceHelper.loadSingle("bos_org_structure", "parent, view.treetype", filters);
        if (bosOrgStructure != null) {

            String viewType = bosOrgStructure.getString("view.treetype");
            if (StringUtils.isNotEmpty(viewType) && viewType.equals("10")) {
                idArr.add(bosOrgStructure.getLong("parent"));
                getParentData(bosOrgStructure.getLong("parent"), idArr);
            }
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent arg0) {
        super.confirmCallBack(arg0);
        String callBackId = arg0.getCallBackId();
        if (callBackId.equals("closeCurrentPage")) {
            //表示关闭编辑窗口
            if (MessageBoxResult.Cancel.equals(arg0.getResult())) {
                getView().close();
            }

        } else if (callBackId.equals("switchmainorg")) {
            //表示切换所属组织
            if (arg0.getResult() == MessageBoxResult.No) {//重置为新模板
                /*
                用新对象的默认值覆盖所属组织以外的字段
                 */
                IDataModel model = getModel();
                // The fresh object supplies default values. The sets below override the fields
                // that must carry over (eventclass, fsourcebill, the new org) or that need fixed
                // defaults.
                DynamicObject newData = ORM.create().newDynamicObject(model.getDataEntityType());
                Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
                if (sourceTuple.item1) {
                    newData.set("eventclass", model.getValue("eventclass"));
                    newData.set("isevent", true);
                }
                newData.set("fsourcebill", model.getValue("fsourcebill"));
                newData.set("createorg", getPageCache().get("newOrg"));
                newData.set("attachment", "auto");
                newData.set("buildvchgen", "2");
                newData.set("voucherstatus", "1");
                newData.set("funiontype", "0");
                newData.set("fentryorder", "1");
                DataEntityPropertyCollection properties = newData.getDynamicObjectType().getProperties();
                String status = (String) getView().getFormShowParameter().getCustomParam("status");
                // For COPY, only number, fdescription, fvchtypedesc and fvchtype are reset. Every
                // other field, and all entry rows, stay as copied.
                if ("COPY".equals(status)) {//复制操作时选择"否"，仅重置编码、描述和凭证类型
                    List<String> list = new ArrayList<>();
                    list.add("number");
                    list.add("fdescription");
                    list.add("fvchtypedesc");
                    list.add("fvchtype");
                    for (IDataEntityProperty prop : properties) {
                        // This is a substring match. Every property whose name contains
                        // "createorg" or "bizgroupentry" keeps its current value.
                        if (prop.getName().indexOf("createorg") == -1 && prop.getName().indexOf("bizgroupentry") == -1) {
                            if (list.contains(prop.getName())) {
                                model.setValue(prop.getName(), newData.get(prop));
                            }
                        }
                    }
                } else {//其他操作时选择"否"，所属组织外的字段恢复默认值并清空分录
                    for (IDataEntityProperty prop : properties) {
                        if (prop.getName().indexOf("createorg") == -1 && prop.getName().indexOf("bizgroupentry") == -1) {
                            model.setValue(prop.getName(), newData.get(prop));
                        }
                    }
                    int count = getModel().getEntryRowCount("vchentry");//获取分录数量
                    // Rows are deleted from the last one back, so the indexes still to be visited
                    // do not shift.
                    for (int i = count - 1; i >= 0; i--) {
                        getModel().deleteEntryRow("vchentry", i);
                    }
                }
                loadBookType();//加载账簿类型
                // The empty beginInit/endInit pair and updateCache run after all values are reset
                // and the book types are reloaded.
                model.beginInit();
                model.endInit();
                model.updateCache();
            } else if (arg0.getResult() == MessageBoxResult.Yes) {//复制模板
                IDataModel model = getModel();
                //模板编码、描述置空
                model.setValue("number", null);
                model.setValue("fdescription", null);
                clearRelationInfo();//清空关联信息：现金流量项目、科目、辅助项、数据权限
            } else {//取消操作，还原所属组织
                // Cancel puts back the organization cached under "oldOrg".
                resetOrg(getPageCache().get("oldOrg"));
            }
        } else if("acctable".equals(callBackId)){
            //切换核算表
            if (arg0.getResult() == MessageBoxResult.No) {
                //清空分录内容
                int count = getModel().getEntryRowCount("vchentry");//获取分录数量
                for (int i = count - 1; i >= 0; i--) {
                    getModel().deleteEntryRow("vchentry", i);
                }
            } else if (arg0.getResult() == MessageBoxResult.Yes) {
                //模板编码、描述置空
                getModel().setValue("number", null);
                getModel().setValue("fdescription", null);
                clearRelationInfo();//清空关联信息：现金流量项目、科目、辅助项、数据权限
            } else {//取消操作，还原核算表
                String oldTable = getPageCache().get("oldacctable");
                // The old table is restored only if one was cached.
                if(oldTable != null){
                    getModel().setValue("faccttableid",oldTable);
                }

            }
        } else if("switchbooktype".equals(callBackId)){
            //切换账簿类型
            if(arg0.getResult() == MessageBoxResult.No){
                //清空分录内容
                int count = getModel().getEntryRowCount("vchentry");//获取分录数量
                for (int i = count - 1; i >= 0; i--) {
                    getModel().deleteEntryRow("vchentry", i);
                }

                // The account table is cleared too, whether the entries were deleted or only their
                // relations were emptied.
                getModel().setValue("faccttableid",null);
            }else if (arg0.getResult() == MessageBoxResult.Yes){
                //清空关联内容
                clearRelationInfo();//清空关联信息：现金流量项目、科目、辅助项、数据权限
                getModel().setValue("faccttableid",null);
            }else{
                //恢复账簿类型选择
                List<Long> oldTypes = SerializationUtils.fromJsonString(getPageCache().get("pagebooktype"), List.class);
                // "bookTypeCaching" exists only while the old types are written back. Code that
                // reacts to booktype changes can use it to tell this restore from a user choice.
                getPageCache().put("bookTypeCaching", "true");
                getModel().setValue("booktype", oldTypes.toArray());
                getPageCache().remove("bookTypeCaching");
            }
        }
    }


    /**
     * <p>清空关联信息</p>
     */
    private void clearRelationInfo() {
        IDataModel model = getModel();
        int count = getModel().getEntryRowCount("vchentry");//获取分录数量
        // Both the description and the value of each relation are cleared. The rows themselves are
        // kept.
        for (int i = count - 1; i >= 0; i--) {
            model.setValue("mainfasstdesc", "", i);//现金流量辅助内容
            model.setValue("mainfassts", "", i);//现金流量辅助内容
            model.setValue("cashflowdesc", "", i);//现金流量项目
            model.setValue("cashflowvalue", "", i);//现金流量项目
            model.setValue("faccountdesc", "", i);//科目内容
            model.setValue("faccounts", "", i);//科目内容
            model.setValue("fasstdesc", "", i);//辅助项
            model.setValue("fassts", "", i);//辅助项
            model.setValue("fdatascopedesc", "", i);//数据权限
            model.setValue("fdatascope", "", i);//数据权限
        }
    }


    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        IDataModel model = getModel();
        int rowindex = e.getInsertRow();
        if (rowindex < 0) {
            // A negative insert row means the row was appended, so its index is the last one.
            rowindex = model.getEntryRowCount("vchentry") - 1;
        }
        String operate = (String) getPageCache().get("operateos");

        // Copied rows keep the values they were copied with. Only rows added in other ways get
        // defaults.
        if (!("copyrow_vchentry".equals(operate))) {
            defaultRowValueSetting(rowindex, readSrcMainET());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();

        // This must be stored before the row is added, because afterAddRow reads "operateos" to
        // tell a copied row from a new one.
        getPageCache().put("operateos", operateKey);//记录当前操作类型

        //动态字段处理
        createDynamicFieldEdit();

        if (("delrow_vchentry").equals(operateKey)) {
            int allRow = getModel().getEntryRowCount("vchentry");
            int currentRow = getModel().getEntryCurrentRowIndex("vchentry");
            // Each later row's cache entry moves up one key before the row is removed. Deleting
            // row 1 of 4 copies vch2 to vch1 and vch3 to vch2. The last key, vch3, keeps its old
            // value.
            for (int i = currentRow; i < allRow; i++) {
                String cacheTmp = getPageCache().get("vch" + i);
                if (i != currentRow) {
                    getPageCache().put("vch" + (i - 1), cacheTmp);
                }

            }
        }
    }

    //打开表达式设置界面
    private void showExpressionForMatch(String expressionFldKey, String entityNumber, String descFldKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_expression");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String expression = (String) getModel().getValue(expressionFldKey);
        String descFldValue = (String) getModel().getValue(descFldKey);
        VchTplExpression exprObj = new VchTplExpression();
        exprObj.setExprType(ExpressionType.DynamicText);
        exprObj.setExpression(expression);
        LocaleString description = new LocaleString();
        // The description is stored under the default language only.
        description.put(Lang.defaultLang().toString(), descFldValue);
        exprObj.setDescription(description);
        String exprJson = SerializationUtils.toJsonString(exprObj);
        showParameter.setCustomParam("expression", exprJson);
        String id = readSourceBill();
        String isEvent = getPageCache().get("event");
        setShowParameter(showParameter, isEvent, id, "expressionForMatch");
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", -4);
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_expression-" + descFldKey);
        DynamicObject bill = (DynamicObject) getModel().getValue("fsourcebill");
        if (bill != null) {
            showParameter.getCustomParams().put("entitynumber", bill.getString("number"));
        }
        customiseXML(getPageCache(), showParameter);
        // The callback id is the desc field key, which lets the close handler tell which field the
        // dialog belongs to.
        CloseCallBack closeCallBack = new CloseCallBack(this, descFldKey);
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    //汇率类型变更校验：非账簿本位币时不允许选择该汇率类型，并还原旧值
    private void rateChangeEvent(ChangeData data) {
        String newVal = (String) data.getNewValue();
        String oldVal = (String) data.getOldValue();
        int rowindex = data.getRowIndex();
        int count = getModel().getEntryRowCount("vchentry");
        // Row indexes outside the entry, including -1 for header changes, are ignored.
        if (rowindex >= 0 && rowindex < count) {
            String currency = (String) getModel().getValue("foricurrency", rowindex);
            // A rate type of "1" is rejected unless the row currency is "@bookCurrencyID". The old
            // value is then written back.
            if (!"@bookCurrencyID".equals(currency) && "1".equals(newVal)) {
                IsPropertyChanged = Boolean.FALSE;
                getView().showTipNotification(ResManager.loadKDString("\u51ed\u8bc1\u6a21\u677f\u8bbe\u7f6e\u5e01\u79cd\u4e3a\u5355\u636e\u5e01\u79cd\u65f6\uff0c\u6c47\u7387\u7c7b\u578b\u53ea\u80fd\u9009\u62e9\u201c\u5355\u636e\u6c47\u7387\u201d\u6216\u201c\u8d26\u7c3f\u9ed8\u8ba4\u6c47\u7387\u3002",
                        "VchTemplateEdit_29", "fi-ai-formplugin", new Object[0]));
                getModel().setValue("frate", oldVal, rowindex);
                IsPropertyChanged = Boolean.TRUE;
            }
            return;
        }
    }

    private Boolean checkTplValidate() {
        // This always returns TRUE.
        return Boolean.TRUE;
    }

    //打开日期设置界面，isEntry区分分录与表头
    private void showExpireDateSet(String name, String desc, boolean isEntry) {
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setFormId("ai_formulafilterset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("\u65e5\u671f\u8bbe\u7f6e", "VchTemplateEdit_30",
                "fi-ai-formplugin", new Object[0]));
        String vchExpireDateJson;
        String cacheKey;
        if (isEntry) {
            int rowIndex = getModel().getEntryCurrentRowIndex("vchentry");
            vchExpireDateJson = (String) getModel().getValue(name, rowIndex);
            cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
            showParameter.setCustomParam("srcMainEntityType", "expireDateSetBody");
            String stringId = getCurrentryRowEntityName(rowIndex);
            String id = readSourceBill();
            String isEvent = getPageCache().get("event");
            // The row's own entity name is used when it is not blank and differs from the source
            // bill. Otherwise the source bill is used.
            if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
                setShowParameter(showParameter, isEvent, stringId, null);
            } else {
                setShowParameter(showParameter, isEvent, id, null);
            }
        } else {
            vchExpireDateJson = (String) getModel().getValue(name);
            cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", "head");
            showParameter.setCustomParam("srcMainEntityType", "expireDateSetHead");
            String id = readSourceBill();
            String isEvent = getPageCache().get("event");
            setShowParameter(showParameter, isEvent, id, null);
        }
        showParameter.setCustomParam("formulaFilterSetJson", vchExpireDateJson);
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_formulafilterset-" + desc);
        showParameter.setCustomParam("isHead", !isEntry);
        CloseCallBack closeCallBack = new CloseCallBack(this, desc);
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    //接收日期设置界面的返回值
    private void receiveExpireDate(ClosedCallBackEvent closedCallBackEvent, String name, String desc, boolean isEntry) {
        String returnStr = (String) closedCallBackEvent.getReturnData();
        if (StringUtils.isNotEmpty(returnStr)) {
            // A whitespace-only return clears the name and desc fields, while a null or "" return
            // skips the whole block. For example, "  " clears them and "" leaves them unchanged.
            if (StringUtils.isBlank(returnStr)) {
                if (isEntry) {
                    int row = getModel().getEntryCurrentRowIndex("vchentry");
                    getModel().setValue(name, "", row);
                    getModel().setValue(desc, "", row);
                } else {
                    getModel().setValue(name, "");
                    getModel().setValue(desc, "");
                }
            } else {
                VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr,
                        VchReturnData.class);
                VchExpireDate expireDate = (VchExpireDate) SerializationUtils.fromJsonString(retData.getDataStr(),
                        VchExpireDate.class);
                // The row is the current row when the dialog closes. The cache key uses the row
                // index, or "head" for the header.
                String suffix = isEntry ? getModel().getEntryCurrentRowIndex("vchentry") + "" : "head";
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", suffix);
                // An empty item list clears both fields and removes the cached return data.
                // Otherwise the data is cached and stored with its description.
                if (expireDate.getItems().size() == 0) {
                    if (isEntry) {
                        int row = getModel().getEntryCurrentRowIndex("vchentry");
                        getModel().setValue(name, "", row);
                        getModel().setValue(desc, "", row);
                    } else {
                        getModel().setValue(name, "");
                        getModel().setValue(desc, "");
                    }
                    EntityFieldUtil.clearPageCache(getPageCache(), cacheKey, retData);
                } else {
                    String description = expireDate.getDescriptionString();
                    EntityFieldUtil.putPageCache(getPageCache(), cacheKey, retData);
                    if (isEntry) {
                        int row = getModel().getEntryCurrentRowIndex("vchentry");
                        getModel().setValue(name, retData.getDataStr(), row);
                        getModel().setValue(desc, description, row);
                    } else {
                        getModel().setValue(name, retData.getDataStr());
                        getModel().setValue(desc, description);
                    }
                }
            }
        }
    }

    //打开现金流量辅助项设置界面，需先设置现金流量项目
    private void showMainAsstsSetForm() {
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setFormId("ai_vchmainasst");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int rowIndex = getModel().getEntryCurrentRowIndex("vchentry");
        String acctsJson = (String) getModel().getValue("cashflowvalue", rowIndex);
        String acctsDescJson = (String) getModel().getValue("cashflowdesc", rowIndex);
        // Only the description is checked. The cashflowvalue JSON below is parsed on the
        // assumption that a description means a value is set.
        if (StringUtils.isBlank(acctsDescJson)) {
            getView().showMessage(ResManager.loadKDString("\u8bf7\u5148\u8bbe\u7f6e\u73b0\u91d1\u6d41\u91cf\u9879\u76ee\u3002",
                    "VchTemplateEdit_31", "fi-ai-formplugin", new Object[0]));
            return;
        }
        VchTplCashflow vchTplCash = (VchTplCashflow) SerializationUtils.fromJsonString(acctsJson, VchTplCashflow.class);
        String asstsJson = (String) getModel().getValue("mainfassts", rowIndex);
        VchTplMainAsst mainAssts = null;
        if (StringUtils.isBlank(asstsJson)) {
            mainAssts = new VchTplMainAsst();
        } else {
            mainAssts = (VchTplMainAsst) SerializationUtils.fromJsonString(asstsJson, VchTplMainAsst.class);
        }
        // This runs before the auxiliary object is serialized, so the dialog receives it updated
        // from the cash flow item.
        updateMainAsstFromCash(vchTplCash, mainAssts);
        showParameter.setCustomParam("vchassts", SerializationUtils.toJsonString(mainAssts));
        showParameter.setCustomParam("accttype", vchTplCash.getSourcetype());
        DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
        // orgid is passed only when an organization is set.
        if (createorg != null) {
            showParameter.setCustomParam("orgid", createorg.getPkValue());
        }
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_vchmainasst-mainfasstdesc");
        showParameter.setCustomParam("ai_row_index", rowIndex);
        showParameter.getCustomParams().put("treenodes", getPageCache().get("fdcvalue"));
        String stringId = getCurrentryRowEntityName(rowIndex);
        String id = readSourceBill();
        String isEvent = getPageCache().get("event");
        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            setShowParameter(showParameter, isEvent, stringId, null);
        } else {
            setShowParameter(showParameter, isEvent, id, null);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "mainfasstdesc");
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

}
