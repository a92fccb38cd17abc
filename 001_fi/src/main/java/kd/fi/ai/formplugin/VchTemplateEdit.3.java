package kd.fi.ai.formplugin;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplCreator;
import kd.fi.ai.VchTplDc;
import kd.fi.ai.VchTplDcs;
import kd.fi.ai.VchTplEntryMergeOption;
import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplMeasureUnit;
import kd.fi.ai.VchTplRate;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.util.EntityFieldUtil;

/**
 * Form plugin for editing a voucher template. Each setting dialog reports back through
 * closedCallBack, and the action id decides which model fields receive the returned JSON and its
 * display text.
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {
    /**
     * 是否触发属性更改
     */
    private Boolean IsPropertyChanged = Boolean.TRUE;
    //扩展字段
    private Set<String> extTplHeadFieldKey;
    //扩展字段
    private Set<String> extTplEntryFieldKey;

    /**
     * Opens ai_dcset modally for the current vchentry row. The result comes back with action id
     * "fdcdesc" and is handled by receiveDcSet.
     */
    private void showVchDc() {
        FormShowParameter showParameter = this.getFormShowParameter();
        showParameter.setFormId("ai_dcset");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        int rowIndex = getModel().getEntryCurrentRowIndex("vchentry");
        String vchDcJson = (String) this.getModel().getValue("fdcvalue", rowIndex);
        showParameter.setCustomParam("vchdcset", vchDcJson);
        //当前分录行的数据来源表不为空且与来源表不同时，使用分录行的数据来源表
        String stringId = getCurrentryRowEntityName(rowIndex);
        //否则使用来源表
        String id = this.readSourceBill();
        String isEvent = getPageCache().get("event");
        // The row's own source entity wins only when it is non-blank and differs from the source
        // bill. A null or blank row value falls back to the bill.
        if (!StringUtils.isBlank(stringId) && !stringId.equals(id)) {
            setShowParameter(showParameter, isEvent, stringId, null);
        } else {
            setShowParameter(showParameter, isEvent, id, null);
        }
        // The per-row page cache holds the last VchReturnData stored for that row, and it is
        // passed on to the dialog.
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        showParameter.setCustomParam("ai_vchtemplatecachekey",
                this.getPageCache().get(cacheKey));
        //标识确定按钮

        showParameter.setCustomParam("ai_button_key", "ai_dcset-fdcdesc");
        //处理返回事件
        CloseCallBack closeCallBack = new CloseCallBack(this, "fdcdesc");
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);
        // Runs before the dispatch because the extension branches below read extTplHeadFieldKey
        // and extTplEntryFieldKey.
        this.loadExtFieldInfo();
        String actionId = closedCallBackEvent.getActionId();
        // Removes every "desc" in the id, not just a trailing one: "fratedesc" becomes "frate". A
        // null action id throws here.
        String nodescActionId = actionId.replace("desc", "");
        // Branch order matters: fixed ids are tested before the extension sets, so an extension
        // key that matches a fixed id never reaches its own branch.
        if ("fvchtypedesc".equalsIgnoreCase(actionId)) {
            receiveVchGroupSet(closedCallBackEvent);
        } else if ("fbillfiltercontext".equalsIgnoreCase(actionId)) {
            receiveDataScopeSet(closedCallBackEvent, "bizgroupentry", "fbillfiltercontext", "fbillfilterdesc");
        } else if ("faccountdesc".equalsIgnoreCase(actionId)) {
            receiveAcctsSet(closedCallBackEvent);
        } else if ("fasstdesc".equalsIgnoreCase(actionId)) {
            receiveAsstsSet(closedCallBackEvent);
        } else if ("foriamountdesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "foriamount", "foriamountdesc");
        } else if ("quantitydesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "quantity", "quantitydesc");
        } else if ("pricedesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "price", "pricedesc");
        } else if ("flocalamountdesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "flocalamount", "flocalamountdesc");
        } else if ("fexplanationdesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "fexplanation", "fexplanationdesc");
        } else if ("fbusinessnumdesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "vchentry", "fbusinessnum", "fbusinessnumdesc");
        } else if ("freferencedesc".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "freference", "freferencedesc");
        } else if ("fdatascope".equalsIgnoreCase(actionId)) {
            receiveDataScopeSet(closedCallBackEvent, "vchentry", "fdatascope", "fdatascopedesc");
        } else if ("fdcdesc".equalsIgnoreCase(actionId)) {
            receiveDcSet(closedCallBackEvent);
        } else if ("cashflowdesc".equalsIgnoreCase(actionId)) {
            receiveCashflow(closedCallBackEvent);
        } else if ("measureunitdesc".equalsIgnoreCase(actionId)) {
            receiveMeasureUnit(closedCallBackEvent);
        } else if ("fcreatordesc".equalsIgnoreCase(actionId)) {
            receiveCreator(closedCallBackEvent);
        } else if ("condition".equalsIgnoreCase(actionId)) {
            // A null result leaves the condition untouched, while a blank one clears both fields.
            if (closedCallBackEvent.getReturnData() != null) {
                String returnStr = (String) closedCallBackEvent.getReturnData();
                if (StringUtils.isBlank(returnStr)) {
                    getModel().setValue("condition", "");
                    getModel().setValue("conditiondesc", "");
                } else {
                    VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);

                    VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(
                            retData.getDataStr(), VchTplExpression.class);
                    this.getModel().setValue("condition",
                            retData.getDataStr());
                    String dsp = filterObj.getDescription().toString();
                    // Falls back to the translated expression when the description is blank.
                    if (StringUtils.isBlank(dsp))
                        dsp = filterObj.getExprTran();
                    this.getModel().setValue("conditiondesc",
                            dsp);
                }
            }
        } else if ("fmatchfieldname".equalsIgnoreCase(actionId)) {
            receiveExpressionSet(closedCallBackEvent, "fmatchfieldkey", "fmatchfieldname");

        } else if ("entrymergeoptiondesc".equals((actionId))) {
            receiveEntryMergeOption(closedCallBackEvent);
        } else if ("expiredatedesc".equalsIgnoreCase(actionId)) {
            this.receiveExpireDate(closedCallBackEvent, "expiredate", "expiredatedesc", true);
        } else if ("fvoucherdatedesc".equalsIgnoreCase(actionId)) {
            this.receiveExpireDate(closedCallBackEvent, "fvoucherdate2", "fvoucherdatedesc", false);
        } else if ("fbizDatedesc".equalsIgnoreCase(actionId)) {
            this.receiveExpireDate(closedCallBackEvent, "fbizDate2", "fbizDatedesc", false);
        } else if ("mainfasstdesc".equalsIgnoreCase(actionId)) {
            this.receiveMainAsstsSet(closedCallBackEvent);
        } else if ("fratedesc".equals(actionId)) {
            this.rateChangeEvent(closedCallBackEvent);
        } else if (this.extTplHeadFieldKey.contains(nodescActionId)) {
            this.receiveExpressionSet(closedCallBackEvent, nodescActionId, actionId);
        } else if (this.extTplEntryFieldKey.contains(nodescActionId)) {
            this.receiveExpressionSet(closedCallBackEvent, "vchentry", nodescActionId, actionId);
        } else if ("commonfield".contains(nodescActionId)) {
            this.receiveCommonSet(closedCallBackEvent);
        } else if ("recommonfield".contains(nodescActionId)) {
            this.receiveCommonSetcol(closedCallBackEvent);
        } else if ("newsortorderdesc".equals(actionId)) {
            receiveNewSortOption(closedCallBackEvent);
        }

    }

    /**
     * 制单人公式
     *
     * @param closedCallBackEvent
     */
    private void receiveCreator(ClosedCallBackEvent closedCallBackEvent) {
        String returnStr = (String) closedCallBackEvent.getReturnData();
        // Only non-empty strings get past here. The clearing branch is therefore reached only by
        // whitespace-only results, and null or "" changes nothing.
        if (StringUtils.isNotEmpty(returnStr)) {
            if (StringUtils.isBlank(returnStr)) {
                getModel().setValue("fcreator", "");
                getModel().setValue("fcreatordesc", "");
            } else {
                VchTplCreator vchTplCreator = (VchTplCreator) SerializationUtils.fromJsonString(returnStr, VchTplCreator.class);
                String desp = vchTplCreator.getDescription();
                this.getModel().setValue("fcreator", returnStr);
                this.getModel().setValue("fcreatordesc", desp);
            }

        }

    }

    private void rateChangeEvent(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            String returnStr = (String) closedCallBackEvent.getReturnData();
            VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
            VchTplRate vchTplRate = (VchTplRate) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplRate.class);
            this.getModel().setValue("fratedesc", vchTplRate.getName());
            this.getModel().setValue("fratenew", retData.getDataStr());
            int rowindex = this.getModel().getEntryCurrentRowIndex("vchentry");
            String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowindex);
            int count = this.getModel().getEntryRowCount("vchentry");
            // With no valid current row, the header-level rate values above are kept, but the row
            // check and the cache update are skipped.
            if (rowindex < 0 || rowindex >= count)
                return;
            // 若设置汇率为1，且单据币别为本位币，无需限制汇率
            // 若设置汇率为1，且单据币别非本位币，清空该分录的汇率设置并提示
            if (StringUtils.isNotEmpty(vchTplRate.getFix())) {
                String currency = (String) this.getModel().getValue("foricurrency", rowindex);
                // 本位币 则不限制汇率
                if (!"@bookCurrencyID".equals(currency)) {
                    // 固定值 且 固定值为1
                    if ("1".equals(vchTplRate.getFix())) {
                        this.IsPropertyChanged = Boolean.FALSE;
                        this.getView().showTipNotification(ResManager.loadKDString("凭证模板设置币种为单据币种时，汇率类型只能选择“单据汇率”或“账簿默认汇率。”", "VchTemplateEdit_5", "fi-ai-formplugin", new Object[]{}));
                        this.getModel().setValue("frate", null, rowindex);
                        this.getModel().setValue("fratenew", null, rowindex);
                        this.getModel().setValue("fratedesc", null, rowindex);
                        this.IsPropertyChanged = Boolean.TRUE;
                    }
                }
            }
            // 表达式保存 临时缓存
            if (StringUtils.isNotEmpty(vchTplRate.getExp())) {
                EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);


            } else {
                EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);

            }

        }
    }

    private void receiveEntryMergeOption(ClosedCallBackEvent closedCallBackEvent) {
        String str = (String) closedCallBackEvent.getReturnData();
        if (str != null) {
            if (StringUtils.isBlank(str)) {
                getModel().setValue("entrymergeoption", "");
                getModel().setValue("entrymergeoptiondesc", "");
            } else {
                VchTplEntryMergeOption op = (VchTplEntryMergeOption) SerializationUtils.fromJsonString(str,
                        VchTplEntryMergeOption.class);
                getModel().setValue("entrymergeoption", str);
                getModel().setValue("entrymergeoptiondesc", op.toString());
            }
        }
    }

    private void receiveNewSortOption(ClosedCallBackEvent closedCallBackEvent) {
        String str = (String) closedCallBackEvent.getReturnData();
        if (str != null) {
            if (StringUtils.isBlank(str)) {
                getModel().setValue("newsortorder", "");
                getModel().setValue("newsortorderdesc", "");
            } else {
                VchTplEntryNewSortOption op = (VchTplEntryNewSortOption) SerializationUtils.fromJsonString(str,
                        VchTplEntryNewSortOption.class);
                getModel().setValue("newsortorder", str);
                getModel().setValue("newsortorderdesc", op.toString());
            }
        }
    }

    private void receiveCashflow(ClosedCallBackEvent closedCallBackEvent) {
        String returnStr = (String) closedCallBackEvent.getReturnData();
        if (returnStr != null) {
            int row = this.getModel().getEntryCurrentRowIndex("vchentry");
            if (StringUtils.isBlank(returnStr)) {
                getModel().setValue("cashflowvalue", "", row);
                getModel().setValue("cashflowdesc", "", row);
            } else {
                VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                VchTplCashflow cashflow = (VchTplCashflow) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplCashflow.class);
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
                getModel().setValue("cashflowvalue", retData.getDataStr(), row);
                // Joins both texts with a comma: "A" and "B" give "A,B". If either one is empty,
                // the other is used alone.
                String str = StringUtils.isEmpty(cashflow.getDescription()) ? cashflow.getSupdescription()
                        : StringUtils.isEmpty(cashflow.getSupdescription()) ? cashflow.getDescription()
                        : cashflow.getDescription() + "," + cashflow.getSupdescription();
                getModel().setValue("cashflowdesc", str, row);
                // An empty display text also drops the row's cache entry, although cashflowvalue
                // is still stored.
                if (StringUtils.isEmpty(str))
                    EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
                else
                    EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);

            }
        }
    }

    private void receiveMeasureUnit(ClosedCallBackEvent closedCallBackEvent) {
        String returnStr = (String) closedCallBackEvent.getReturnData();
        // As in receiveCreator, only whitespace-only results reach the clearing branch.
        if (StringUtils.isNotEmpty(returnStr)) {
            int row = this.getModel().getEntryCurrentRowIndex("vchentry");
            if (StringUtils.isBlank(returnStr)) {
                getModel().setValue("measureunitvalue", "", row);
                getModel().setValue("measureunitdesc", "", row);
            } else {
                VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                VchTplMeasureUnit vchMeasure = (VchTplMeasureUnit) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplMeasureUnit.class);
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
                // Cached only when the unit comes from a source field.
                if (StringUtils.isNotEmpty(vchMeasure.getSourcefield()))
                    EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
                else
                    EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
                getModel().setValue("measureunitvalue", retData.getDataStr(), row);
                getModel().setValue("measureunitdesc", vchMeasure.getDescription(), row);
            }
        }
    }

    private void receiveDcSet(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            String returnStr = (String) closedCallBackEvent.getReturnData();
            int row = this.getModel().getEntryCurrentRowIndex("vchentry");
            if (StringUtils.isBlank(returnStr)) {
                getModel().setValue("fdcvalue", "", row);
                getModel().setValue("fdcdesc", "", row);
            } else {
                VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
                VchTplDcs vchTempDcs = (VchTplDcs) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplDcs.class);

                // An empty item list clears the value, the text and the row cache rather than
                // storing an empty set.
                if (vchTempDcs.getItems().size() == 0) {
                    getModel().setValue("fdcvalue", "", row);
                    getModel().setValue("fdcdesc", "", row);
                    EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
                } else {
                    StringBuilder sBuilder = new StringBuilder();
                    int i = 0;
                    // Names are joined with '/', and empty names are skipped. i counts only
                    // appended names, so ["Dr", "", "Cr"] gives "Dr/Cr" with no doubled slash.
                    for (VchTplDc vchTempDc : vchTempDcs.getItems()) {
                        if (StringUtils.isEmpty(vchTempDc.getDcName()))
                            continue;

                        if (i > 0)
                            sBuilder.append('/');
                        sBuilder.append(vchTempDc.getDcName());
                        i++;
                    }
                    EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
                    getModel().setValue("fdcvalue", retData.getDataStr(), row);
                    getModel().setValue("fdcdesc", sBuilder.toString(), row);
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("btnnew".equalsIgnoreCase(key))
            this.newTemplate();
        else if ("btnsave".equalsIgnoreCase(key)) {
            // Saving stops here when relation bills exist and any entry row has a blank
            // belongsources.
            boolean checkMultiRelationBillBelongsources = checkMultiRelationBillBelongsources();
            if (!checkMultiRelationBillBelongsources) {
                this.getView().showMessage(ResManager.loadKDString("存在分录行的分录所属为空，请选择分录所属单据值。", "VchTemplateEdit_40", "fi-ai-formplugin", new Object[]{}));
                return;
            }
            this.save();
            this.getView().returnDataToParent("123");
        } else if ("previewvoucher".equals(key)) {
            VchTempletePreVoucher.preViewVoucher(this.getView(), getPageCache().get("cache_pkvalue"));
        } else if ("btnclose".equals(key)) {
            // 清空缓存值
            for (int row = this.getModel().getEntryRowCount("vchentry"); row > 0; row--) {
                getPageCache().remove("vch" + (row - 1));
            }
        }
    }

    /**
     * 校验
     * 1、存在分录行的分录所属为空，请选择分录所属单据值
     *
     * @return
     */
    private boolean checkMultiRelationBillBelongsources() {
        // Returns true when relationbills is null or empty. Otherwise it returns false if at least
        // one vchentry row has a blank belongsources.
        Object relationbills = this.getModel().getValue("relationbills");
        Boolean check = Boolean.TRUE;
        if (relationbills != null) {
            DynamicObjectCollection rb = (DynamicObjectCollection) relationbills;
            if (!rb.isEmpty()) {
                DynamicObjectCollection colls = this.getModel().getEntryEntity("vchentry");
                for (DynamicObject col : colls) {
                    if (StringUtils.isBlank((Object) col.get("belongsources")))
                        check = false;
                }

            }

        }
        return check;
    }

    /**
     * 多来源单据模式下，校验分录的分录所属在关联单据列表中是否相互匹配
     *
     * @return
     */
    private boolean checkMultiRelation() {
        // Returns true when relationbills is null or empty. Otherwise it returns true only if at
        // least one row's belongsources is among the fbasedataid_id values, so an empty vchentry
        // gives false.
        Object relationbills = this.getModel().getValue("relationbills");
        Boolean check = Boolean.TRUE;
        if (relationbills != null) {
            DynamicObjectCollection rb = (DynamicObjectCollection) relationbills;
            if (!rb.isEmpty()) {
                List<Object> relationCol = rb.stream().map(v -> v.get("fbasedataid_id")).collect(Collectors.toList());
                check = Boolean.FALSE;
                DynamicObjectCollection colls = this.getModel().getEntryEntity("vchentry");
                for (DynamicObject col : colls) {
                    Object bills = col.get("belongsources");
                    if (relationCol.contains(bills)) {
                        check = Boolean.TRUE;
                    }
                }

            }

        }
        return check;
    }

    private void checkEntryData(ChangeData data) {
        DynamicObject bill = (DynamicObject) this.getModel().getValue("fsourcebill");
        String entitynumber = bill == null ? null : bill.getString("number");
        int rowIndex = this.getModel().getEntryCurrentRowIndex("vchentry");
        String currentFormId = "vchentry-foricurrency" + rowIndex;
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", rowIndex);
        String cacheValue = this.getPageCache().get(cacheKey);
        Object input = this.getModel().getValue("foricurrency");

        // The check uses the source bill number and the row's cached dialog result. A null source
        // bill passes a null number.
        VchReturnData returnData = EntityFieldUtil.validateDiffEntry(input, currentFormId, entitynumber, cacheValue);

        if (!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())) {
            // beginInit/endInit bracket the revert to the old currency, so it is written as an
            // initialisation rather than handled as a new edit.
            this.getModel().beginInit();
            this.getModel().setValue("foricurrency", data.getOldValue());
            this.getModel().endInit();
            this.getView().showTipNotification(returnData.getMessage());
        }
        // 币别为本位币时 设置汇率为1
        if ("@bookCurrencyID".equals(data.getNewValue())) {
            // Book currency forces a fixed rate of 1.
            VchTplRate rate = new VchTplRate();
            rate.setSourcetype("fix");
            rate.setFix("1");
            rate.setName("1");
            this.getModel().setValue("fratedesc", 1, data.getRowIndex());
            this.getModel().setValue("fratenew", SerializationUtils.toJsonString(rate), data.getRowIndex());
        } else {
            //还原 汇率为 账簿默认汇率
            String desc = ResManager.loadKDString("账簿默认汇率", "VchTemplateEdit_8", "fi-ai-formplugin", new Object[]{});
            VchTplRate rate = new VchTplRate();
            rate.setSourcetype("fix");
            // Any other currency gets the fixed marker "@autoCal", labelled with the localized
            // "book default rate" text.
            rate.setFix("@autoCal");
            rate.setName(desc);
            this.getModel().setValue("fratedesc", desc, data.getRowIndex());
            this.getModel().setValue("fratenew", SerializationUtils.toJsonString(rate), data.getRowIndex());

        }
    }


}
