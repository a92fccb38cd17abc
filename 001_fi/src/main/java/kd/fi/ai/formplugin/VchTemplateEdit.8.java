package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.fi.entity.property.BookdateProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplVoucherType;
import kd.fi.ai.VchTplVoucherTypes;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.enums.BuildVchGenType;
import kd.fi.ai.formplugin.dao.FormDesignDao;
import kd.fi.ai.util.DapUtil;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.EntityTreeUtil;

public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {


    private void setOperComboNew(String number) {
        String oper = (String) this.getModel().getValue("oper");
        List<ComboItem> list = new ArrayList<>();
        Set<String> opers = new HashSet<>();
        if (QueryServiceHelper.exists("bos_entityobject", number)) {
            Set<String> filterOperMap = this.filterOperations();
            Map<String, String> operMap = FormDesignDao.getFormOperMap(number);
            for (Map.Entry<String, String> entry : operMap.entrySet()) {
                // Operations whose key contains a filtered word never appear in the combo and are
                // never added to opers.
                if (this.match(filterOperMap, entry.getKey())) {
                    continue;
                }
                ComboItem citem = new ComboItem();
                // The map value is turned into a LocaleString by a JSON round trip, so it must
                // serialise to a shape LocaleString can read.
                LocaleString name = (LocaleString) SerializationUtils
                        .fromJsonString(SerializationUtils.toJsonString(entry.getValue()), LocaleString.class);
                citem.setCaption(name);
                citem.setValue(entry.getKey());
                list.add(citem);
                opers.add(citem.getValue());
            }
            // 如果operMap中没有audit操作，则手动把audit操作加入
            if (!opers.contains("audit")) {
                Map<String, Object> autditOp = null;
                try {
                    autditOp = EntityMetadataCache.getDataEntityOperate(number, "audit");
                } catch (Exception e) { // 取不到审核操作时忽略
                }
                if (autditOp != null) {
                    ComboItem citem = new ComboItem();
                    citem.setCaption((LocaleString) SerializationUtils.fromJsonString(
                            SerializationUtils.toJsonString(autditOp.get("name")), LocaleString.class));
                    citem.setValue("audit");
                    list.add(citem);
                    opers.add("audit");
                }
            }
        }
        ComboEdit comboOper = (ComboEdit) this.getControl("oper");
        comboOper.setComboItems(list);
        // When buildvchgen is NOW, audit is only a default that fills a blank oper. In every other
        // mode, audit overwrites whatever oper held, as long as it is offered.
        if (BuildVchGenType.NOW.getValue().equals(this.getModel().getValue("buildvchgen").toString())) {
            if (StringUtils.isBlank(oper) && opers.contains("audit")) {
                this.getModel().setValue("oper", "audit");
            }
        }else {
            // 其他情况，执行操作默认选审核
            if (opers.contains("audit")) {
                this.getModel().setValue("oper", "audit");
            }
        }
    }

    /**
     * Matches by substring, not equality: a key is dropped when it contains any entry of the set.
     * So "unaudit" is dropped by its own entry and "viewlog" by "view", while "audit" contains
     * none of them and stays.
     */
    private boolean match(Set<String> set, String key) {
        for (String str : set) {
            if (key.indexOf(str) >= 0) {
                return true;
            }
        }
        return false;
    }

    private Set<String> filterOperations() {
        Set<String> filterMap = new HashSet<>(23);
        filterMap.add("new");
        filterMap.add("modify");
        filterMap.add("delete");
        filterMap.add("save");
        filterMap.add("close");
        filterMap.add("option");
        filterMap.add("print");
        filterMap.add("submitandnew");
        filterMap.add("view");
        filterMap.add("printsetting");
        filterMap.add("refresh");
        filterMap.add("copy");
        filterMap.add("assign");
        filterMap.add("import");
        filterMap.add("export");
        filterMap.add("track");
        filterMap.add("voucher");
        filterMap.add("push");
        filterMap.add("unsubmit");
        filterMap.add("unaudit");
        filterMap.add("invalid");
        filterMap.add("unverify");
        filterMap.add("unsettle");
        return filterMap;
    }

    private void fillAcctOrgItems(MainEntityType srcMainET) {
        Set<String> entityIds = new HashSet<String>();
        entityIds.add("bos_org");
        entityIds.add("bos_adminorg");
        entityIds.add("bos_costcenter");
        List<ComboItem> items = null;

        IDataModel model = this.getModel();
        boolean isevent = (Boolean) model.getValue("isevent");
        if (isevent) {
            // 事件中
            items = new ArrayList<>();
            ComboItem item = new ComboItem();
            DynamicProperty bdProp = srcMainET.getProperty("org");
            item.setValue(bdProp.getName());

            String parentNameNext = srcMainET.getDisplayName().toString() + "."
                    + bdProp.getDisplayName().toString();
            item.setCaption(new LocaleString(parentNameNext));
            items.add(item);
        } else {
            // 非事件
             items = DapUtil.buildPropComboItems(entityIds, srcMainET, false, true, false);
        }
        // 移除类型为ItemClass的项
        DapUtil.removeItemClassPropComboItem(items, srcMainET);
        // The fallback index is 1, the second item. If mainOrg matches an item, that index is used
        // instead, and the last match wins. In the event branch the list holds only "org", so an
        // item is preselected only when mainOrg is "org" (index 0).
        int defComboIndex = 1;
        String mainOrg = srcMainET.getMainOrg();
        if (mainOrg != null) {
            for (int i = 0; i < items.size(); i++) {
                ComboItem item = items.get(i);
                if (mainOrg.equals(item.getValue())) {
                    defComboIndex = i;
                }
            }
        }
        ComboEdit fieldEditor = (ComboEdit) this.getView().getControl("facctorgid");
        fieldEditor.setComboItems(items);
        // Preselects only when facctorgid is still empty and the chosen index exists. A one-item
        // list with no mainOrg match gets no selection.
        if (getModel().getValue("facctorgid") == null && items.size() > defComboIndex) {
            fieldEditor.selectedStore(items.get(defComboIndex));
            getModel().setValue("facctorgid", items.get(defComboIndex).getValue());
        }
    }




    private void fillVchDateItems(MainEntityType srcMainET) {
        List<ComboItem> items = new ArrayList<ComboItem>();
        String currLCId = Lang.get().toString();
        // 空项，出空用
        ComboItem blankItem = new ComboItem();
        blankItem.setValue("");
        blankItem.setCaption(new LocaleString());
        items.add(blankItem);
        if (srcMainET != null) {
            for (IDataEntityProperty prop : srcMainET.getProperties()) {
                if (prop instanceof BookdateProp) {
                    BookdateProp bookdateProp = (BookdateProp) prop;
                    // Remembers the booking-date field in the page cache. With several
                    // BookdateProp fields the last one wins. This happens whether or not the field
                    // also qualifies as a date item below.
                    this.getPageCache().put("bookdate",bookdateProp.getName());
                }
                if ((prop instanceof DateTimeProp) && StringUtils.isNotEmpty(prop.getAlias())) {
                    DateTimeProp dateProp = (DateTimeProp) prop;
                    // Date fields with time-zone transfer type 2 are never offered as voucher or
                    // business dates.
                    if (dateProp.getTimeZoneTransType() == 2) {
                        continue;
                    }
                    ComboItem item = new ComboItem();
                    item.setValue(dateProp.getName());
                    dateProp.getClientType();
                    item.setCaption(new LocaleString(currLCId, this.buildPropCaption(dateProp)));
                    items.add(item);
                }
            }
            // newdate and lastdate are appended after the entity's own date fields, and only when
            // an entity type is given. Otherwise both combos hold just the blank item.
            ComboItem item = new ComboItem();
            item.setValue("newdate");
            item.setCaption(new LocaleString(currLCId, VchExpireDate.newDateAlias()));
            items.add(item);

            ComboItem item1 = new ComboItem();
            item1.setValue("lastdate");
            item1.setCaption(new LocaleString(currLCId, VchExpireDate.lastDateAlias()));
            items.add(item1);

        }
        ComboEdit fieldEditor = (ComboEdit) this.getView().getControl("fvoucherdate");
        fieldEditor.setComboItems(items);

        // The business-date combo gets the same list object as the voucher-date combo, so both
        // always offer identical choices.
        ComboEdit bizDateEditor = (ComboEdit) this.getView().getControl("fbizDate");
        bizDateEditor.setComboItems(items);
    }

    private void fillAttachmentItems(MainEntityType srcMainET) {
        List<ComboItem> items = new ArrayList<ComboItem>();
        String currLCId = Lang.get().toString();
        // 固定的附件数取值项
        ComboItem blankItem = new ComboItem();
        blankItem.setValue("bill");
        blankItem.setCaption(new LocaleString(ResManager.loadKDString("单据数", "VchTemplateEdit_33", "fi-ai-formplugin", new Object[0])));
        items.add(blankItem);

        ComboItem blankItem1 = new ComboItem();
        blankItem1.setValue("auto");
        blankItem1.setCaption(new LocaleString(ResManager.loadKDString("单据附件数", "VchTemplateEdit_34", "fi-ai-formplugin", new Object[0])));
        items.add(blankItem1);

        ComboItem blankItem2 = new ComboItem();
        blankItem2.setValue("billauto");
        blankItem2.setCaption(new LocaleString(ResManager.loadKDString("单据数+单据附件数", "VchTemplateEdit_35", "fi-ai-formplugin", new Object[0])));
        items.add(blankItem2);

        Boolean value = (Boolean) this.getModel().getValue("isevent");
        if (srcMainET != null) {
            for (IDataEntityProperty prop : srcMainET.getProperties()) {
                // Event templates offer decimal fields for the attachment count, and other
                // templates offer integer fields. Only fields with an alias are offered.
                if (value) {
                    if ((prop instanceof DecimalProp) && StringUtils.isNotEmpty(prop.getAlias())) {
                        DecimalProp decimalProp = (DecimalProp) prop;
                        ComboItem item = new ComboItem();
                        item.setValue(decimalProp.getName());
                        item.setCaption(new LocaleString(currLCId, this.buildPropCaption(decimalProp)));
                        items.add(item);
                    }
                } else {
                    if ((prop instanceof IntegerProp) && StringUtils.isNotEmpty(prop.getAlias())) {
                        IntegerProp intProp = (IntegerProp) prop;
                        ComboItem item = new ComboItem();
                        item.setValue(intProp.getName());
                        item.setCaption(new LocaleString(currLCId, this.buildPropCaption(intProp)));
                        items.add(item);
                    }
                }

            }
        }
        // 附件默认
        ComboItem blankItem3 = new ComboItem();
        // The constant "1" is always the last choice, after the three fixed modes and any entity
        // fields.
        blankItem3.setValue("1");
        blankItem3.setCaption(new LocaleString("1"));
        items.add(blankItem3);
        ComboEdit fieldEditor = (ComboEdit) this.getView().getControl("attachment");
        fieldEditor.setComboItems(items);
    }

    private void fillCurrencyItems(MainEntityType srcMainET) {
        List<ComboItem> items = new ArrayList<ComboItem>();
        String currLCId = Lang.get().toString();
        // 空项，出空用
        ComboItem blankItem = new ComboItem();
        blankItem.setValue("");
        blankItem.setCaption(new LocaleString());
        items.add(blankItem);

        // 记账本位币
        ComboItem acctBookItem = new ComboItem();
        acctBookItem.setValue("@bookCurrencyID");
        acctBookItem.setCaption(new LocaleString(currLCId, ResManager.loadKDString("记账本位币", "VchTemplateEdit_21", "fi-ai-formplugin", new Object[0])));
        items.add(acctBookItem);

        // Currency fields are collected in a fixed order: the relation source entity, then each
        // related bill, then the source entity itself. Items keep that order and are not
        // de-duplicated.
        if (srcMainET != null) {
            List<BasedataProp> currencyProps = new ArrayList<>();
            Object value1 = this.getModel().getValue("relationsource_id");
            if (value1 != null && !"".equals(value1)) {
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(value1 + "");
                searchCurrencyProps(entityType, currencyProps);
            }

            // 关联单据中的币别字段
            DynamicObjectCollection relats = (DynamicObjectCollection) this.getModel().getValue("relationbills");
            // Rows whose fbasedataid is empty are skipped. The id of the selected row is used as
            // the entity number.
            if (!relats.isEmpty()) {
                relats.stream().forEach(v -> {
                    DynamicObject data = v.getDynamicObject("fbasedataid");
                    if (data != null) {
                        String billtype = data.getString("id");
                        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billtype);
                        searchCurrencyProps(entityType, currencyProps);
                    }
                });
            }

            searchCurrencyProps(srcMainET, currencyProps);
            for (BasedataProp bdProp : currencyProps) {
                ComboItem item = new ComboItem();
                item.setValue(this.getFieldSelector(bdProp));
                item.setCaption(new LocaleString(currLCId, this.buildPropCaption(bdProp)));
                items.add(item);
            }
        }
        ComboEdit fieldEditor = (ComboEdit) this.getView().getControl("foricurrency");
        fieldEditor.setComboItems(items);
    }

    private void fillCyRateItems(MainEntityType srcMainET) {
        List<ComboItem> items = new ArrayList<ComboItem>();
        String currLCId = Lang.get().toString();

        ComboItem item1 = new ComboItem();
        item1.setValue("1");
        item1.setCaption(new LocaleString(currLCId, "1"));
        items.add(item1);

        ComboItem autoCalItem = new ComboItem();
        autoCalItem.setValue("@autoCal");
        autoCalItem.setCaption(new LocaleString(currLCId, ResManager.loadKDString("账簿默认汇率", "VchTemplateEdit_8", "fi-ai-formplugin", new Object[0])));
        items.add(autoCalItem);

        if (srcMainET != null) {
            List<DynamicProperty> cyRateProps = new ArrayList<>();
            searchCyRateProps(srcMainET, cyRateProps);
            for (DynamicProperty rateProp : cyRateProps) {
                ComboItem item = new ComboItem();
                item.setValue(this.getFieldSelector(rateProp));
                item.setCaption(new LocaleString(currLCId, this.buildPropCaption(rateProp)));
                items.add(item);
            }
        }
        ComboEdit fieldEditor = (ComboEdit) this.getView().getControl("frate");
        fieldEditor.setComboItems(items);
    }

    /**
     * Only a property whose parent chain is exactly three levels deep gets a path. The grandparent
     * and parent names are prefixed, for example "a.b.rate". At any other depth the bare property
     * name is returned.
     */
    private String getFieldSelector(DynamicProperty rateProp) {
        String selector = rateProp.getName();
        if ((rateProp.getParent() != null) && (rateProp.getParent().getParent() != null)
                && (rateProp.getParent().getParent().getParent() != null)
                && (rateProp.getParent().getParent().getParent().getParent() == null)) {
            selector = rateProp.getParent().getParent().getName() + "." + rateProp.getParent().getName() + "." + selector;
        }
        return selector;
    }

    private TreeNode fillFields(MainEntityType srcMainET, String key, ExpressionType type, boolean readChildEntity, Class<?> cls) {
        // With no entity type, the key is cached as an empty string and no tree is built.
        // Otherwise nothing is written to the cache here.
        if (srcMainET == null) {
            this.getPageCache().put(key, "");
            return null;
        }
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(srcMainET);
        option.setReadEntryEntity(readChildEntity);
        option.setExprType(type);
        option.setFieldType(cls);
        EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
        TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
        return tree;
    }

    /**
     * Walks entries recursively, so currency fields in entry rows are found too. A field qualifies
     * when its base entity is "bd_currency", compared ignoring case, and it has an alias.
     */
    private void searchCurrencyProps(IDataEntityType entityType, List<BasedataProp> currencyProps) {
        for (IDataEntityProperty prop : entityType.getProperties()) {
            if (prop instanceof EntryProp) {
                searchCurrencyProps(((EntryProp) prop).getItemType(), currencyProps);
                continue;
            }
            if (prop instanceof BasedataProp) {
                BasedataProp bdProp = (BasedataProp) prop;
                if ((bdProp.getBaseEntityId() != null) && bdProp.getBaseEntityId().equalsIgnoreCase("bd_currency")
                        && StringUtils.isNotEmpty(prop.getAlias()
                )) {
                    currencyProps.add(bdProp);
                }
            }
        }
    }

    /**
     * Rate fields are picked by caption. The display name, in the current language, must contain
     * the localized "rate" text but not "rate type", and the field must be a decimal field with an
     * alias. Renaming a field therefore changes whether it is offered.
     */
    private void searchCyRateProps(IDataEntityType entityType, List<DynamicProperty> cyRateProps) {

        for (IDataEntityProperty prop : entityType.getProperties()) {
            if (prop instanceof EntryProp) {
                searchCyRateProps(((EntryProp) prop).getItemType(), cyRateProps);
                continue;
            }
            if (prop instanceof DynamicProperty) {
                LocaleString displayName = ((DynamicProperty) prop).getDisplayName();
                if (displayName != null) {
                    String caption = displayName.toString();
                    if ((caption.indexOf(ResManager.loadKDString("汇率", "VchTemplateEdit_22", "fi-ai-formplugin", new Object[0])) >= 0) && (caption.indexOf(ResManager.loadKDString("汇率类型", "VchTemplateEdit_23", "fi-ai-formplugin", new Object[0])) < 0)
                            && (prop instanceof DecimalProp) && StringUtils.isNotEmpty(prop.getAlias())) {
                        cyRateProps.add((DynamicProperty) prop);
                    }
                }
            }
        }
    }

    private String buildPropCaption(DynamicProperty prop) {
        // The parent is cast to EntityType. When it has no display name, the caption falls back to
        // the localized entry label. When the property has no display name, its field selector is
        // used, giving for example "Entry.a.b.rate".
        EntityType parentType = (EntityType) prop.getParent();
        String parentName = ResManager.loadKDString("单据体", "VchTemplateEdit_24", "fi-ai-formplugin", new Object[0]);
        if (parentType.getDisplayName() != null) {
            parentName = parentType.getDisplayName().toString();
        }
        String propName;
        if (prop.getDisplayName() != null) {
            propName = prop.getDisplayName().toString();
        } else {
            propName = this.getFieldSelector(prop);
        }
        String caption = String.format("%s.%s", parentName, propName);

        return caption;
    }

    /**
     * 弹出凭证组设置页面
     */
    private void showVchGroupSet() {
        // Customises the show parameter for the voucher-group form. The current fvchtype JSON and
        // the bill filter tree cached under "fbillfiltercontext" are passed to it.
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_vchgroupset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        String vchGroupJson = (String) this.getModel().getValue("fvchtype");
        showParameter.setCustomParam("vchgroupset", vchGroupJson);

        showParameter.setCustomParam("treenodes", this.getPageCache().get("fbillfiltercontext"));

        // 来源于源单里面
        String id = this.readSourceBill();
        String isEvent = this.getPageCache().get("event");
        this.setShowParameter(showParameter, isEvent, id, null);
        // 传入创建组织
        DynamicObject createorg =   (DynamicObject) this.getModel().getValue("createorg");
        if(createorg != null){
            showParameter.setCustomParam("orgid", createorg.getPkValue());
        }

        // 从页面缓存中取出表达式缓存传入
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", -2);
        showParameter.setCustomParam("ai_vchtemplatecachekey", this.getPageCache().get(cacheKey));
        // 字段key
        showParameter.setCustomParam("ai_button_key", "ai_expression-fvchtypedesc");

        // The action id "fvchtypedesc" is how the close callback is routed back to
        // receiveVchGroupSet.
        CloseCallBack closeCallBack = new CloseCallBack(this, "fvchtypedesc");
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);
    }

    private void receiveVchGroupSet(ClosedCallBackEvent closedCallBackEvent) {
        // A null return leaves both fields and the cache untouched. A blank string clears the
        // fields but keeps the cache. An empty group list clears the fields and the cache entry.
        if (closedCallBackEvent.getReturnData() != null) {
            String returnStr = (String) closedCallBackEvent.getReturnData();

            if (StringUtils.isBlank(returnStr)) {
                this.getModel().setValue("fvchtype", "");
                this.getModel().setValue("fvchtypedesc", "");
            } else {
                VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                VchTplVoucherTypes vchTempGrps = (VchTplVoucherTypes) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplVoucherTypes.class);
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", -2);
                if (vchTempGrps.getItems().size() == 0) {
                    this.getModel().setValue("fvchtype", "");
                    this.getModel().setValue("fvchtypedesc", "");
                    EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
                } else {

                    // Group names are joined with '/'. Groups with a null or empty name are
                    // skipped without leaving a gap, because the counter only grows for names
                    // actually written. For example, A, (empty), B gives "A/B".
                    StringBuilder sBuilder = new StringBuilder();
                    int i = 0;
                    for (VchTplVoucherType vchTempGrp : vchTempGrps.getItems()) {
                        if (null != vchTempGrp.getVchGrpName() && vchTempGrp.getVchGrpName().size() != 0) {
                            if (i > 0) {
                                sBuilder.append('/');
                            }
                            sBuilder.append(vchTempGrp.getVchGrpName().getLocaleValue());
                            i++;
                        }
                    }

                    // 将表达式的内容存入到缓存中
                    EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
                    // 数据赋值到页面
                    this.getModel().setValue("fvchtype", retData.getDataStr());
                    this.getModel().setValue("fvchtypedesc", sBuilder.toString());
                }
            }
        }
    }
}
