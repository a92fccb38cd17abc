package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplAccount;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplVoucherType;
import kd.fi.ai.VchTplVoucherTypes;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.enums.BuildVchGenType;
import kd.fi.ai.util.ContextUtil;

public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

    private Boolean IsPropertyChanged = Boolean.TRUE;
    private static final Map<String, String> entryDescriptionMapper = new HashMap<>();

    private static final Map<String, String> baseInfoDescriptionMapper = new HashMap<>();

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read, so every case below handles one row at a
        // time.
        ChangeData data = e.getChangeSet()[0];
        String propName = e.getProperty().getName();
        int currentRow = data.getRowIndex();
        switch (propName) {
            case "fsourcebill":
                fillComboBox();
                break;
            case "booktype":
                // The flag is set while the book type value is being restored, so that write does
                // not raise the prompt again.
                if ("true".equals(getPageCache().get("bookTypeCaching"))) {
                    return;
                }
                DynamicObjectCollection oldTypes = (DynamicObjectCollection) data.getOldValue();
                DynamicObjectCollection bookTypes = (DynamicObjectCollection) data.getNewValue();
                DynamicObject dynamic = (DynamicObject) this.getModel().getValue("faccttableid");

                // With no old or new selection, or no account table yet, there is nothing to
                // compare and no prompt is shown.
                if (oldTypes == null || bookTypes == null || dynamic == null || (long) dynamic.getPkValue() == 0) {
                    return;
                }

                List<Long> bookTypeIds = new ArrayList<>(bookTypes.size());
                for (DynamicObject bookType : bookTypes) {
                    bookTypeIds.add(bookType.getLong("fbasedataid_id"));
                }

                List<Long> oldTypeIds = new ArrayList<>(oldTypes.size());
                for (DynamicObject bookType : oldTypes) {
                    oldTypeIds.add(bookType.getLong("fbasedataid_id"));
                }
                // The previous book type ids are cached so the confirm callback can put them back
                // if the user cancels.
                this.getPageCache().put("pagebooktype", SerializationUtils.toJsonString(oldTypeIds));
                DynamicObject org = (DynamicObject) this.getModel().getValue("createorg");
                // The prompt appears only when none of the org's books of the new types uses the
                // current account table.
                boolean flag = this.hasSameBook((Long) org.getPkValue(), dynamic, bookTypeIds);
                if (!flag) {
                    this.getView().showConfirm(ResManager.loadKDString("账簿类型切换将改变科目表，是否只清除分录中与科目表相关字段信息？", "VchTemplateEdit_6", "fi-ai-formplugin")
                            , "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, new ConfirmCallBackListener("switchbooktype", this), this.getParamMap());
                }
                break;
            case "buildvchgen":
                if (BuildVchGenType.AFTER.getValue().equals(data.getNewValue())) {
                    this.getView().setVisible(false, "oper");
                } else {
                    this.getView().setVisible(true, "oper");
                }
                break;

            case "createorg":
                // resetOrg sets this flag, so its own write back to the field does not start the
                // org switch again.
                if ("caching".equals(this.getPageCache().get("caching"))) {
                    return;
                }
                DynamicObject oldOrg = (DynamicObject) data.getOldValue();
                DynamicObject newOrg = (DynamicObject) data.getNewValue();
                //清除当前选中的组织时，还原回去
                if (newOrg == null) {
                    this.resetOrg(oldOrg);
                    return;
                }
                // Selecting the same org again does nothing; a first selection from empty counts
                // as a switch.
                if (oldOrg == null || !newOrg.getPkValue().equals(oldOrg.getPkValue())) {
                    // Both orgs are cached for the confirm callback and the later save; "0" stands
                    // for no previous org.
                    this.getPageCache().put("oldOrg", oldOrg == null ? "0" : oldOrg.getPkValue().toString());
                    this.getPageCache().put("newOrg", newOrg.getPkValue().toString());
                    boolean hasAccount = this.hasAccountBook((Long) newOrg.getPkValue());
                    if (!hasAccount) {
                        this.getView().showConfirm(ResManager.loadKDString("核算组织切换，是否只清除分录中与科目表相关字段信息？", "VchTemplateEdit_6", "fi-ai-formplugin")
                                , "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, new ConfirmCallBackListener("switchmainorg", this), this.getParamMap());
                        // This returns rather than breaks, so the trailing description clearing is
                        // skipped for this change.
                        return;
                    } else {
                        // The new org has a book on the same account table, so only number and
                        // description are reset and no prompt is shown.
                        this.getModel().setValue("number", null);
                        this.getModel().setValue("fdescription", null);
                    }

                }
                break;
            case "conditiondesc":
                if (data.getNewValue() == null || "".equals(data.getNewValue())) {
                    this.getModel().setValue("condition", "");
                    this.getModel().setValue("conditiondesc", "");
                }
                break;
            case "freferencedesc":
                if (data.getNewValue() == null || "".equals(data.getNewValue())) {
                    this.getModel().setValue("freference", "");
                    this.getModel().setValue("freferencedesc", "");
                }
                break;
            case "faccttableid":
                DynamicObject oldValue = (DynamicObject) data.getOldValue();
                String oldTable = this.getPageCache().get("oldacctable");
                DynamicObject newValue = (DynamicObject) data.getNewValue();
                // When the new table equals the cached one, the change is the callback restoring
                // the old table, so no prompt is shown.
                if (oldValue == null || newValue == null || Objects.equals(oldTable, newValue.getPkValue() + "")) {
                    break;
                }
                // The outgoing table is remembered so the callback can restore it and the guard
                // above can recognise that write.
                this.getPageCache().put("oldacctable", oldValue.getPkValue() + "");
                this.getView().showConfirm(ResManager.loadKDString("科目表切换，是否只清除分录中与科目表相关字段信息？", "VchTemplateEdit_6", "fi-ai-formplugin")
                        , "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, new ConfirmCallBackListener("acctable", this), this.getParamMap());
                break;

            case "frate":

                // This flag lets other code set the rate without triggering the rate handling.
                if (IsPropertyChanged) {
                    this.rateChangeEvent(data);

                }
                break;
            case "fautobal":
                this.autoBalChangeEvent(data);
                break;
            case "cashflowvalue":
                // Main assist values depend on the cash flow item, so they are cleared whenever
                // the item really changes.
                if (hasChangeMainCfItem(data)) {
                    this.getModel().setValue("mainfasstdesc", "", currentRow);
                    this.getModel().setValue("mainfassts", "", currentRow);
                }
                break;
            case "faccounts":
                if (isNotSame(data)) {
                    // A first account assignment is flagged as an addition; otherwise the old
                    // assists are cached before they are cleared.
                    if (data.getOldValue() == null) {
                        this.getPageCache().put("isAdd", "true");
                    } else {
                        this.getPageCache().put("fassts", (String) this.getModel().getValue("fassts"));
                    }
                    this.getModel().setValue("fasstdesc", "", currentRow);
                    this.getModel().setValue("fassts", "", currentRow);
                }
                break;
            case "foricurrency":
                this.checkEntryData(data);
                break;
            case "relationsource":
                Object relation = data.getNewValue();
                if (relation != null) {
                    setRelationVoucher(((DynamicObject) relation).getString("id"));
                } else {
                    // Only relation entry rows not owned by the current source bill are removed.
                    this.removeRelationEntry(false, k -> !this.getModel().getValue("fsourcebill_id").equals(k.getString("belongsource")));
                    this.getModel().setValue("commonfield", "");
                    this.getModel().setValue("commonfielddesc", "");
                }
                break;
            case "relationbills":
                Object relations = data.getNewValue();
                if (relations == null || ((DynamicObjectCollection) relations).isEmpty()) {
                    // Rows with a blank owner are kept, as are rows owned by the current source
                    // bill.
                    this.removeRelationsEntry(false, k -> StringUtils.isNotBlank(k.getString("belongsources"))
                            && !this.getModel().getValue("fsourcebill_id").equals(k.getString("belongsources")));
                    this.getModel().setValue("recommonfield", "");
                    this.getModel().setValue("recommoninfo", "");
                } else {
                    this.setRelationVouchers((DynamicObjectCollection) relations, true);
                }
                break;
            case "belongsources":
                this.clearData(data.getRowIndex());
                this.preSetVoucherInfo(data);
                break;
            default:
        }
        // 清空基本信息处,摘要处展示值，同时其关联值字段值清空
        if (propName.endsWith("desc")) {
            String description = (String) data.getNewValue();
            if (StringUtils.isEmpty(description) && entryDescriptionMapper.containsKey(propName)) {
                this.getModel().setValue(entryDescriptionMapper.get(propName), "", data.getRowIndex());
            }
            if (StringUtils.isEmpty(description) && baseInfoDescriptionMapper.containsKey(propName)) {
                this.getModel().setValue(baseInfoDescriptionMapper.get(propName), "");
            }
        }
    }

    private boolean hasAccountBook(Long newOrg) {
        DynamicObject dynamic = (DynamicObject) this.getModel().getValue("faccttableid");
        if (dynamic != null && (long) dynamic.getPkValue() != 0) {
            // Book types allowed for the org come first; then the template's own book types; then
            // the first type whose account type is "1".
            List<Long> bookTypeIds = AccSysUtil.getBookTypeDataPermission(Collections.singletonList(newOrg));
            if (bookTypeIds == null || bookTypeIds.isEmpty()) {
                DynamicObjectCollection bookTypes = (DynamicObjectCollection) this.getModel().getValue("booktype");
                bookTypeIds = new ArrayList<>(5);
                if (bookTypes != null && !bookTypes.isEmpty()) {
                    for (DynamicObject bookType : bookTypes) {
                        bookTypeIds.add(bookType.getLong("fbasedataid_id"));
                    }
                } else {
                    DynamicObjectCollection booktypes = QueryServiceHelper.query("bd_accountbookstype", "id",
                            new QFilter[]{new QFilter("accounttype", "=", "1")});
                    Long bookTypeId = ((DynamicObject) booktypes.get(0)).getLong("id");
                    bookTypeIds.add(bookTypeId);
                }
                return this.hasSameBook(newOrg, dynamic, bookTypeIds);
            } else {
                return this.hasSameBook(newOrg, dynamic, bookTypeIds);
            }
        }
        // With no account table chosen there is nothing to keep, so this counts as no matching
        // book.
        return false;
    }

    private boolean hasSameBook(Long newOrg, DynamicObject dynamicObject, List<Long> bookTypeIds) {
        DynamicObjectCollection book = this.loadBook(bookTypeIds, newOrg);

        if (book != null && !book.isEmpty()) {
            for (DynamicObject dynamic : book) {
                // A match means a book of these types in this org uses the account table already
                // on the template.
                if (null != dynamic.get("accounttable.id") && dynamic.get("accounttable.id").equals(dynamicObject.getPkValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This maps message box result codes to captions: 2 is cancel, 6 is yes, and 7 (no) is shown
     * as clearing all information.
     */
    private Map<Integer, String> getParamMap() {
        Map<Integer, String> hashMap = new HashMap<>(3);
        hashMap.put(2, ResManager.loadKDString("取消", "VchTemplateEdit_39", "fi-ai-formplugin"));
        hashMap.put(6, ResManager.loadKDString("是", "VchTemplateEdit_42", "fi-ai-formplugin"));
        hashMap.put(7, ResManager.loadKDString("清空所有信息", "VchTemplateEdit_41", "fi-ai-formplugin"));
        return hashMap;
    }

    /**
     * This returns false only when both values are non-empty, share a source type and carry an
     * equal key for that type. An unknown source type always counts as changed.
     */
    private boolean hasChangeMainCfItem(ChangeData data) {
        Object newValue = data.getNewValue();
        Object oldValue = data.getOldValue();
        if (newValue != null && oldValue != null && !"".equals(oldValue) && !"".equals(newValue)) {
            VchTplCashflow newCashFlow = SerializationUtils.fromJsonString(newValue.toString(), VchTplCashflow.class);
            VchTplCashflow oldCashFlow = (VchTplCashflow) SerializationUtils.fromJsonString(oldValue.toString(), VchTplCashflow.class);
            if (newCashFlow.getSourcetype().equals(oldCashFlow.getSourcetype())) {
                Object old = null;
                Object news = null;
                switch (newCashFlow.getSourcetype()) {
                    case "fix":
                        old = oldCashFlow.getConstid();
                        news = newCashFlow.getConstid();
                        break;
                    case "mapping":
                        old = oldCashFlow.getFieldmappingid();
                        news = newCashFlow.getFieldmappingid();
                        break;
                    case "exp":
                        old = oldCashFlow.getExp();
                        news = newCashFlow.getExp();
                        break;
                    default:
                        break;
                }
                if (old != null && news != null && old.equals(news)) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * An empty new value, a missing old value, or an empty string on either side always counts as
     * changed.
     */
    private boolean isNotSame(ChangeData data) {
        if (StringUtils.isBlank(data.getNewValue()) || data.getOldValue() == null || StringUtils.isEmpty(data.getNewValue().toString()) || StringUtils.isEmpty(data.getOldValue().toString())) {
            return Boolean.TRUE;
        }
        VchTplAccts newVchTempAccts = (VchTplAccts) SerializationUtils.fromJsonString(data.getNewValue().toString(), VchTplAccts.class);
        VchTplAccts oldVchTempAccts = (VchTplAccts) SerializationUtils.fromJsonString(data.getOldValue().toString(), VchTplAccts.class);
        // Condition sources are compared as sets of account ids, so order and duplicates do not
        // matter.
        if ("conditionexp".equals(newVchTempAccts.getSourcetype())) {
            List<VchTplAccount> newItems = newVchTempAccts.getVchTplAcccounts().getItems();
            Set<Long> newIds = new HashSet<>(newItems.size());
            // The old set uses the new list's size only as its starting capacity.
            Set<Long> oldIds = new HashSet<>(newItems.size());
            for (VchTplAccount item : newItems) {
                newIds.add(item.getAccountid());
            }
            if ("conditionexp".equals(oldVchTempAccts.getSourcetype())) {
                List<VchTplAccount> oldItems = oldVchTempAccts.getVchTplAcccounts().getItems();
                for (VchTplAccount item : oldItems) {
                    oldIds.add(item.getAccountid());
                }
            } else if ("fix".equals(oldVchTempAccts.getSourcetype())) {
                oldIds.add(oldVchTempAccts.getConstid());
            }
            // Equal sizes plus every new id found among the old ones means the sets are equal. For
            // example, {1, 2} and {2, 1} are the same.
            if (newIds.size() != oldIds.size()) return Boolean.TRUE;
            // 移除元数据集合中oldIds存在的数据，判断是否为空
            for (Long id : oldIds) {
                newIds.remove(id);
            }
            return !newIds.isEmpty();
        } else if ("mapping".equals(newVchTempAccts.getSourcetype()) && "mapping".equals(oldVchTempAccts.getSourcetype())) {
            if (newVchTempAccts.getMappingid() == oldVchTempAccts.getMappingid()) return Boolean.FALSE;

        }
        // Any other combination of source types counts as changed.
        return Boolean.TRUE;
    }

    /**
     * Only one entry row may carry the auto balance flag. The flagged row's amounts are cleared
     * and locked, and clearing the flag unlocks them.
     */
    private void autoBalChangeEvent(ChangeData data) {
        Boolean isAutoBal = (Boolean) data.getNewValue();
        IFormView view = this.getView();
        int index = data.getRowIndex();
        if (isAutoBal) {
            // 保证任何时候同时只有一个自动平衡标识
            IDataModel model = this.getModel();
            int rowCount = model.getEntryRowCount("vchentry");
            for (int i = 0; i < rowCount; i++) {
                Boolean autoBal = (Boolean) model.getValue("fautobal", i);
                if (i != index && autoBal) {
                    model.setValue("fautobal", Boolean.FALSE, i);
                }
            }
            // 将金额清空
            model.setValue("foriamount", null, index);
            model.setValue("foriamountdesc", null, index);
            model.setValue("flocalamount", null, index);
            model.setValue("flocalamountdesc", null, index);

        }
        // Both amount display fields are locked exactly while the row is auto balanced.
        view.setEnable(!isAutoBal, index, new String[]{"foriamountdesc", "flocalamountdesc"});
    }

    /**
     * The first matching book supplies the account table and the default voucher type. Zero ids
     * leave the current values as they are.
     */
    private void bookTypeChange(List<Long> bookTypeIds) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("createorg");
        DynamicObjectCollection book = this.loadBook(bookTypeIds, org.getPkValue());
        if (book != null && book.size() > 0) {
            long accountTableid = ((DynamicObject) book.get(0)).getLong("accounttable.id");
            if (accountTableid != 0L) {
                this.getModel().setValue("faccttableid", accountTableid);
            }
            long defaultvouchertypeid = ((DynamicObject) book.get(0)).getLong("defaultvouchertype.id");
            if (defaultvouchertypeid != 0L) {
                VchTplVoucherType vtp = new VchTplVoucherType();
                vtp.setVchGrpId(defaultvouchertypeid);
                vtp.setVchGrpName(new LocaleString(((DynamicObject) book.get(0)).getString("defaultvouchertype.name")));
                VchTplVoucherTypes vchTempGrps = new VchTplVoucherTypes();
                vchTempGrps.getItems().add(vtp);
                this.getModel().setValue("fvchtype", SerializationUtils.toJsonString(vchTempGrps));
                this.getModel().setValue("fvchtypedesc", ((DynamicObject) book.get(0)).getString("defaultvouchertype.name"));
            }
        }
    }

    /**
     * This returns the org's account books whose book type is any of the given ids.
     */
    private DynamicObjectCollection loadBook(List<Long> bookTypeIds, Object orgID) {
        QFilter filter1 = new QFilter("bookstype.id", "in", bookTypeIds);
        QFilter filter2 = new QFilter("org.id", "=", orgID);
        DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "id,accounttable.id,defaultvouchertype.id,defaultvouchertype.name", new QFilter[]{filter1, filter2});
        return books;
    }

    /**
     * reset org to oldOrg
     */
    private void resetOrg(Object oldOrg) {
        // The marker makes the createorg handler return early, so restoring the old org raises no
        // prompt.
        this.getPageCache().put("caching", "caching");
        this.getModel().setValue("createorg", oldOrg);
        this.getModel().updateCache();
        // The marker is removed straight away, so later user edits are handled normally again.
        this.getPageCache().remove("caching");
    }

    private void newTemplate() {
        // A primary key of "0" makes the next save create a new template instead of updating one.
        this.getPageCache().put("cache_pkvalue", "0");
        // Init mode keeps the field defaults from firing the change handlers above.
        this.getModel().beginInit();
        this.getModel().createNewData();
        this.getModel().endInit();
        this.getView().updateView();
    }


    private void save() {
        if (!checkTplValidate()) {
            return;
        }
        // A blank or missing cached key is treated as 0, which means a new template.
        Long pkValue = 0L;
        String pkStr = this.getPageCache().get("cache_pkvalue");
        if (!StringUtils.isBlank(pkStr)) {
            pkValue = Long.parseLong(this.getPageCache().get("cache_pkvalue"));
        }
        // 修改已有模板时校验修改权限
        if (pkValue != 0 && !checkModifyPermission((Long) getModel().getValue("createorg_id"))) {
            this.getView().showMessage(ResManager.loadKDString("当前用户没有修改权限。", "VchTemplateEdit_84", "fi-ai-formplugin"));
            return;
        }
        DynamicObject vchTempObj;
        MainEntityType vchTemplateType = EntityMetadataCache.getDataEntityType("ai_vchtemplate");
        if (pkValue == 0) {
            vchTempObj = createTmplateObj(vchTemplateType);
        } else {
            vchTempObj = BusinessDataReader.loadSingle(pkValue, vchTemplateType);
        }
        this.getTemplateObj(vchTemplateType, vchTempObj);
        // getTemplateObj records a failed check as "false"; the flag is consumed here so the next
        // save starts clean.
        if ("false".equals(this.getPageCache().get("saveCheck"))) {
            this.getPageCache().remove("saveCheck");
            return;
        }
        OperationResult operationResult = this.invokeOperationService("ai_vchtemplate", "save", new DynamicObject[]{vchTempObj});
        if (!operationResult.isSuccess()) {
            this.getView().showOperationResult(operationResult);
        } else {
            VchTemplateEdit.updatevchTempObjU(pkValue, this.getPageCache().get("oldOrg"), (Long) this.getModel().getValue("createorg_id"));
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "VchTemplateEdit_9", "fi-ai-formplugin"));
            this.getView().setReturnData("saveSuccess");
            this.getView().setVisible(true, "previewvoucher");
            // The new key is cached after the first save, so later saves update the same template.
            if (operationResult.getSuccessPkIds().size() > 0) {
                pkValue = (Long) operationResult.getSuccessPkIds().get(0);
                this.getPageCache().put("cache_pkvalue", pkValue.toString());
            }
        }
        //删除凭证模板缓存
        if (0 != pkValue) {
            DapCache.clearTemplateCache(pkValue);
        }


        //按模板重新加载业务字段并更新单据配置缓存
        VCHTemplate template = DapCache.getTemplate(vchTempObj.getLong("id"), vchTempObj.getString("fxml"));
        String entityKey = vchTempObj.getString("fsourcebill_id");
        DapConfig cfg = DapCache.getDapConfigCache(entityKey);
        DapCache.loadingBizField(template, cfg);
        DapCache.updateDapConfigCache(entityKey, cfg);
    }

    private boolean checkModifyPermission(Long orgId) {
        String appId = AppMetadataCache.getAppInfo("iep").getId();
        // A result of 1 means the user holds this permission item for the org in this app.
        return PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), orgId, appId, "ai_vchtemplate", "4715a0df000000ac") == 1;
    }

}
