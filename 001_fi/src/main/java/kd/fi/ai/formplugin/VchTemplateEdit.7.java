package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.builder.plugin.field.VchTplField;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplCreator;
import kd.fi.ai.VchTplDc;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.VchTplMeasureUnit;
import kd.fi.ai.VchTplRate;
import kd.fi.ai.VchTplVoucherType;

/**
 * 凭证模板编辑
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

    private Log logger = LogFactory.getLog(VchTemplateEdit.class);

    /**
     * 扩展字段
     */
    private Map<String, List<VchTplField>> extFieldMap = null;

    private void setTemplateObj(DynamicObject vchTemplateObj) {
        getModel().setValue("fissyspreset", vchTemplateObj.get("fissyspreset"));
        getModel().setValue("number", vchTemplateObj.get("number"));
        getModel().setValue("fdescription", vchTemplateObj.get("name"));
        getModel().setValue("reoper", vchTemplateObj.get("reoper"));
        DynamicObject sourceBillObj = (DynamicObject)vchTemplateObj.get("eventclass");
        if (sourceBillObj != null){
            IDataModel model = this.getModel();
            // An event class takes priority over a source bill. In that case fsourcebill gets the
            // fixed value "ai_eventclass" instead of a bill key, and the template's own
            // fsourcebill is ignored.
            model.setValue("isevent", Boolean.valueOf(true));
            model.setValue("eventclass", sourceBillObj.getPkValue());
            this.getModel().setValue("fsourcebill", "ai_eventclass");//事件类
        }else{
            sourceBillObj = (DynamicObject) vchTemplateObj.get("fsourcebill");
            if (sourceBillObj != null){
                this.getModel().setValue("fsourcebill", sourceBillObj.getPkValue());
            }
        }
        // Templates without a create org fall back to their org. The result is cast to
        // DynamicObject below when the control strategy has to be looked up.
        Object orgObj = vchTemplateObj.get("createorg") == null ? vchTemplateObj.get("org") : vchTemplateObj.get("createorg");
        this.getModel().setValue("createorg", orgObj);
        // The template's org is copied only when the model has none yet, so a value already on the
        // form wins.
        if (this.getModel().getValue("org") == null) {
            this.getModel().setValue("org", vchTemplateObj.get("org")); //兼容org为空的数据
        }

        String cstg = vchTemplateObj.getString("ctrlstrategy");

        // A blank stored strategy is first looked up from the base data control settings of
        // ai_vchtemplate for the create org. Only if that is also blank does it fall back to "7".
        if(cstg==null || cstg.trim().equals("")) {
            cstg=BaseDataServiceHelper.getBdCtrlStrgy("ai_vchtemplate",((DynamicObject)orgObj).getPkValue().toString());
            if(cstg==null || cstg.trim().equals("")) cstg="7";
        }

        this.getModel().setValue("ctrlstrategy", cstg);

        //账簿类型只能有一个值
        DynamicObjectCollection dynamicObjectCollection = vchTemplateObj.getDynamicObjectCollection("booktype");
        // Only the first booktype row is checked. If its fbasedataid is set, the whole collection
        // is copied; otherwise the field is cleared.
        DynamicObject dynamicObject = dynamicObjectCollection != null && !dynamicObjectCollection.isEmpty() ?
                dynamicObjectCollection.get(0).getDynamicObject("fbasedataid") : null;
        if(dynamicObject!=null){
          this.getModel().setValue("booktype",vchTemplateObj.get("booktype"));
        }else{
          this.getModel().setValue("booktype",null);
        }

        //核算表
        DynamicObject acctTableObj = (DynamicObject)vchTemplateObj.get("faccttableid");
        if (acctTableObj != null){
            this.getModel().setValue("faccttableid", acctTableObj.getPkValue());
        }
        this.getModel().setValue("oper", vchTemplateObj.get("oper"));
        this.getModel().setValue("unoper", vchTemplateObj.get("unoper"));
        // Always reset to "2" on load, whatever the template held.
        this.getModel().setValue("buildvchgen", "2");

        String toJson = vchTemplateObj.getString("fxml");
        ILocaleValue<String> langJsons = (ILocaleValue)vchTemplateObj.get("fxmllang");
        // Everything below depends on the serialized template. With a blank fxml only the header
        // fields above are filled.
        if (!StringUtils.isBlank(toJson)) {
            // 反序列化成DTO对象（VCHTemplate）
            VCHTemplate vchTemplate = null;
            // Any deserialization failure is logged with its cause and rethrown as a business
            // exception with a localized message, which stops the load.
            try {
                vchTemplate = VCHTemplate.deserializeFromString(toJson,langJsons);
            } catch (Exception e) {
                logger.error("######## 业务单据生成凭证控制, 凭证模板有误,不能读取,序列化出错， ", e);
                throw new KDBizException(ResManager.loadKDString("凭证模板有误,不能读取", "VchTemplateEdit_18", "fi-ai-formplugin", new Object[0]));
            }
            if (vchTemplate.getUnionType() != null) {
                this.getModel().setValue("funiontype", vchTemplate.getUnionType().getValue());
            }
            this.getModel().setValue("fmatchfieldname", vchTemplate.getUnionFieldValue());
            this.getModel().setValue("fmatchfieldkey", vchTemplate.getUnionFieldKeys());
            if (vchTemplate.getEntryOrder() != null) {
                this.getModel().setValue("fentryorder", vchTemplate.getEntryOrder().getValue());
            }

            // A submitted template maps to 2 and a saved one to 1.
            this.getModel().setValue("voucherstatus", vchTemplate.isSubmit() ? 2 : 1);//保存或提交

            //关联凭证
            this.setRelationVoucher(vchTemplate.getRelationshipSourcebill());

            // Names are joined with '/' and no leading separator, e.g. two types "A" and "B" give
            // "A/B".
            StringBuilder grpDesc = new StringBuilder();
            int i = 0;
            for (VchTplVoucherType vchTempGrp : vchTemplate.getVchTypesSet().getItems()) {
                if (i > 0)
                    grpDesc.append('/');
                grpDesc.append(vchTempGrp.getVchGrpName().getLocaleValue());
                i++;
            }
            this.getModel().setValue("fvchtypedesc", grpDesc.toString());
            // 凭证字
            String vchGrpToJson = SerializationUtils.toJsonString(vchTemplate.getVchTypesSet());
            this.getModel().setValue("fvchtype", vchGrpToJson);

            // 核算组织
            this.getModel().setValue("facctorgid", vchTemplate.getAcctOrgSet());
            // The newer date box is preferred. Templates that only store a legacy date field name
            // are converted, so fvoucherdate2 is always filled here.
            VchExpireDate vchDate = vchTemplate.getVchDateSet2();
            if (vchDate != null){
                this.getModel().setValue("fvoucherdate2", SerializationUtils.toJsonString(vchDate));
                this.getModel().setValue("fvoucherdatedesc", vchDate.getDescriptionString());
            }else{
                String dateFieldName = vchTemplate.getVchDateSet();
                VchExpireDate box = this.convertToNewDateBox(dateFieldName);
                this.getModel().setValue("fvoucherdate2", SerializationUtils.toJsonString(box));
                this.getModel().setValue("fvoucherdatedesc", box.getDateName());
            }
            VchExpireDate bizDate = vchTemplate.getBizDateSet2();
            if (bizDate != null){
                this.getModel().setValue("fbizDate2", SerializationUtils.toJsonString(bizDate));
                this.getModel().setValue("fbizDatedesc", bizDate.getDescriptionString());
            }else{
                String dateFieldName = vchTemplate.getBizDateSet();
                VchExpireDate box = this.convertToNewDateBox(dateFieldName);
                this.getModel().setValue("fbizDate2", SerializationUtils.toJsonString(box));
                this.getModel().setValue("fbizDatedesc", box.getDateName());
            }

            // The legacy date fields are still written next to the converted ones.
            this.getModel().setValue("fvoucherdate", vchTemplate.getVchDateSet());
            this.getModel().setValue("fbizDate", vchTemplate.getBizDateSet());

            // freferencedesc 摘要描述
            this.getModel().setValue("freferencedesc", vchTemplate.getReferencedescSet());
            // freference 凭证摘要
            this.getModel().setValue("freference", vchTemplate.getReferenceSet());

            // attachment 附单据数
            this.getModel().setValue("attachment", vchTemplate.getAttachment());

            // entrymergeoption 凭证分录合并
            if (vchTemplate.getEntryMergeOption() == null) {
                // Empty strings are written instead of skipping, so values left over from earlier
                // data are cleared.
                this.getModel().setValue("entrymergeoption", "");
                this.getModel().setValue("entrymergeoptiondesc", "");
            } else {
                String entryMergeJson = SerializationUtils.toJsonString(vchTemplate.getEntryMergeOption());
                this.getModel().setValue("entrymergeoption", entryMergeJson);
                this.getModel().setValue("entrymergeoptiondesc", vchTemplate.getEntryMergeOption().toString());
            }

            // fcreator 制单人
            VchTplCreator creator = vchTemplate.getCreatorSet();
            // As above, a missing creator clears both the value and the description.
            if (creator == null) {
                this.getModel().setValue("fcreator", "");
                this.getModel().setValue("fcreatordesc", "");
            } else {
                String creatorJson = SerializationUtils.toJsonString(creator);
                this.getModel().setValue("fcreator", creatorJson);
                this.getModel().setValue("fcreatordesc", creator.getDescription());
            }

            // 条件
            if (vchTemplate.getFilterSet() != null) {
                this.getModel().setValue("conditiondesc", vchTemplate.getFilterSet().getExprDesc());
                String filterToJson = SerializationUtils.toJsonString(vchTemplate.getFilterSet());
                this.getModel().setValue("condition", filterToJson);
            }

            //填充扩展字段值
            String extFieldJson = vchTemplate.getExtVchTplFieldJson();
            IDataEntityType type = this.getModel().getDataEntity().getDataEntityType();
            DataEntityPropertyCollection properties = type.getProperties();
            // Extension values are applied only to keys that exist as properties of the form
            // entity. Unknown keys are skipped without error.
            if(StringUtils.isNotEmpty(extFieldJson)){
                Map<String, String> extFieldMap = (Map<String, String>) SerializationUtils.fromJsonString(extFieldJson, Map.class);
                for(Map.Entry<String, String> fieldValue : extFieldMap.entrySet()) {
                    String key = fieldValue.getKey();

                    if(properties.containsKey(key)) { //判断当前字段是否存在于单据的属性列表里
                        this.getModel().setValue(key, fieldValue.getValue());
                    }
                }
            }



            // 凭证组
            if (vchTemplate.getBizGroups().size() > 0) {
                // Rows are only ever added, never removed. With 1 existing row and 3 groups, 2
                // rows are created. If the model already holds more rows than there are groups,
                // the extra rows are left unchanged.
                int rowCount = this.getModel().getEntryRowCount("bizgroupentry");
                if (rowCount < vchTemplate.getBizGroups().size()) {
                    this.getModel().batchCreateNewEntryRow("bizgroupentry", vchTemplate.getBizGroups().size() - rowCount);
                }
                int row = 0;
                for (VchTplBizGroup bizGroup : vchTemplate.getBizGroups()) {
                    setVchTempBizGroup(bizGroup, row);
                    row++;
                }
            }           
            //关联源，源字段为单数
            this.getModel().setValue("relationsource", (Object) vchTemplate.getRelationshipSourcebill());
            //关联源 集合
            this.getModel().setValue("relationbills", vchTemplate.getRelationshipSourcebillcol().toArray());            
            
            // Runs only after all header and entry values above have been set.
            this.afterCreateCommon(vchTemplate);
            
            this.afterCreateCommonCol(vchTemplate);
        }
    }

    /**
     * 凭证模板-凭证组 - 单据体
     */
    private void setVchTempBizGroup(VchTplBizGroup bizGrp, int row) {
        // Selects the group row first, so that the vchentry rows counted, created and filled below
        // are the ones that belong to this group.
        this.getModel().setEntryCurrentRowIndex("bizgroupentry", row);
        this.getModel().setValue("fbizgroupid", bizGrp.getId(), row);
        // 业务单据筛选描述
        this.getModel().setValue("fbillfilterdesc", bizGrp.getFilterSet().getExprDesc(), row);
        String filterToJson = SerializationUtils.toJsonString(bizGrp.getFilterSet());
        this.getModel().setValue("fbillfiltercontext", filterToJson, row);
        // 凭证分录
        if (bizGrp.getVchEntrys().size() > 0) {
            // Counted after the group row above was made current, so existing entry rows of this
            // group are reused and only the shortfall is created.
            int rowCount = this.getModel().getEntryRowCount("vchentry");
            if (rowCount < bizGrp.getVchEntrys().size()) {
                this.getModel().batchCreateNewEntryRow("vchentry", bizGrp.getVchEntrys().size() - rowCount);
            }
            int entryRowIndex = 0;
            for (VchTplEntry vchEntry : bizGrp.getVchEntrys()) {
                setVchTempEntry(vchEntry, entryRowIndex);
                entryRowIndex++;
            }
        }
    }
    
    /**
     * 模板中凭证分录
     */
    private void setVchTempEntry(VchTplEntry vchEntry, int row) {
        // Makes this entry row current before its fields, including the extension fields further
        // down, are written by index.
        this.getModel().setEntryCurrentRowIndex("vchentry", row);
        this.getModel().setValue("fentryid", vchEntry.getId(), row);        
        this.getModel().setValue("fvchentrytypeid", vchEntry.getVchEntryTypeId(), row);//分录类别
        
        this.getModel().setValue("faccountdesc", vchEntry.getAcctsSet().getAcctName(), row);
        String acctsToJson = SerializationUtils.toJsonString(vchEntry.getAcctsSet());
        this.getModel().setValue("faccounts", acctsToJson, row);//科目
        
        this.getModel().setValue("fasstdesc", vchEntry.getAsst().getDesc(), row);
        String asstsToJson = SerializationUtils.toJsonString(vchEntry.getAsst());
        this.getModel().setValue("fassts", asstsToJson, row);//核算维度
        
        this.getModel().setValue("mainfasstdesc", vchEntry.getMainAsst().getDesc(), row);
        String asstMainToJson = SerializationUtils.toJsonString(vchEntry.getMainAsst());
        this.getModel().setValue("mainfassts", asstMainToJson, row);//主核算维度

        StringBuilder grpDesc = new StringBuilder();
        int i = 0;
        for (VchTplDc vchDc : vchEntry.getDcs().getItems()) {
            if (i > 0) grpDesc.append('/');
            grpDesc.append(vchDc.getDcName());
            i++;
        }
        
        this.getModel().setValue("fdcdesc", grpDesc.toString(), row);
        String vchDcToJson = SerializationUtils.toJsonString(vchEntry.getDcs());
        this.getModel().setValue("fdcvalue", vchDcToJson, row);//借贷方向       
        
        VchTplCashflow cashflow = vchEntry.getCashflow();
        // Joins both descriptions with a comma when both are present, e.g. "A" and "B" give "A,B".
        // If either is empty, the other is used alone.
        String description = StringUtils.isEmpty(cashflow.getDescription()) ? cashflow.getSupdescription() : (StringUtils.isEmpty(cashflow.getSupdescription()) ? cashflow.getDescription() : cashflow.getDescription() + "," +cashflow.getSupdescription());
        this.getModel().setValue("cashflowdesc", description, row);//现金流量
        String cashflowValue = SerializationUtils.toJsonString(cashflow);
        this.getModel().setValue("cashflowvalue", cashflowValue, row);
        
        VchTplMeasureUnit measureUnit = vchEntry.getMeasureunit();
        this.getModel().setValue("measureunitdesc", measureUnit.getDescription(), row);//业务计量单位
        String measureUnitvalue = SerializationUtils.toJsonString(measureUnit);
        this.getModel().setValue("measureunitvalue", measureUnitvalue, row);//业务计量单位
        
        this.getModel().setValue("foricurrency", vchEntry.getOriCurrencySet(), row);
        
        // A non-empty legacy rate string is turned into a VchTplRate: "@autoCal" becomes a fixed
        // rate named as the book default rate, "1" becomes the fixed rate 1, and any other value
        // is treated as a source field expression.
        VchTplRate vchTplrate = new VchTplRate();
        if (StringUtils.isNotEmpty(vchEntry.getRateSet())) {
            if ("@autoCal".equals(vchEntry.getRateSet())) {
                vchTplrate.setSourcetype("fix");
                vchTplrate.setFix(vchEntry.getRateSet());
                vchTplrate.setName(ResManager.loadKDString("账簿默认汇率", "VchTemplateEdit_8", "fi-ai-formplugin", new Object[0]));
            } else if ("1".equals(vchEntry.getRateSet())) {
                vchTplrate.setSourcetype("fix");
                vchTplrate.setFix("1");
                vchTplrate.setName("1");
            } else {
                vchTplrate.setSourcetype("field");
                vchTplrate.setExp(vchEntry.getRateSet());
                // The caption comes from the first currency-rate property whose field selector
                // equals the expression. If none matches, or the source entity cannot be read, the
                // name stays unset.
                MainEntityType srcMainET = readSrcMainET();
                if (srcMainET != null) {
                    List<DynamicProperty> cyRateProps = new ArrayList<>();
                    this.searchCyRateProps(srcMainET, cyRateProps);
                    Iterator iterator = cyRateProps.iterator();

                    while (iterator.hasNext()) {
                        DynamicProperty rateProp = (DynamicProperty) iterator.next();
                        if (vchEntry.getRateSet().equals(getFieldSelector(rateProp))) {
                            vchTplrate.setName(buildPropCaption(rateProp));
                            break;
                        }
                    }
                }
            }
            this.getModel().setValue("fratedesc", vchTplrate.getName(), row);
            String vchRate = SerializationUtils.toJsonString(vchTplrate);
            this.getModel().setValue("fratenew", vchRate, row);
            // Cleared so that only fratenew carries the rate from now on.
            this.getModel().setValue("frate", "", row);
        } else {
            // Without a legacy rate string, the stored description and new-format rate are used.
            // An empty VchTplRate is serialized when no new-format rate exists.
            this.getModel().setValue("fratedesc", vchEntry.getRateDesc(), row);
            String rateNew = vchEntry.getRateNew();
            if (StringUtils.isNotEmpty(rateNew)) {
                this.getModel().setValue("fratenew", rateNew, row);
            } else {
                String vchRate = SerializationUtils.toJsonString(vchTplrate);
                this.getModel().setValue("fratenew", vchRate, row);
            }
        }            
        this.getModel().setValue("foriamountdesc", vchEntry.getOriAmountDesc().toString(), row);
        this.getModel().setValue("foriamount", vchEntry.getOriAmountSet(), row);
        this.getModel().setValue("flocalamountdesc", vchEntry.getLocalAmountDesc().toString(), row);
        this.getModel().setValue("flocalamount", vchEntry.getLocalAmountSet(), row);
        
        this.getModel().setValue("quantitydesc", vchEntry.getQuantityDesc().toString(), row);
        this.getModel().setValue("quantity", vchEntry.getQuantitySet(), row);
        this.getModel().setValue("pricedesc", vchEntry.getPriceDesc().toString(), row);
        this.getModel().setValue("price", vchEntry.getPriceSet(), row);
        
        this.getModel().setValue("fexplanationdesc", vchEntry.getExplanationDesc().toString(), row);
        this.getModel().setValue("fexplanation", vchEntry.getExplanationSet(), row);//分录摘要
        
        this.getModel().setValue("fbusinessnumdesc", vchEntry.getBusinessNumDesc().toString(), row);
        this.getModel().setValue("fbusinessnum", vchEntry.getBusinessNumSet(), row);//业务编号
        
        VchExpireDate dateBox = vchEntry.getExpireDate();
        if (dateBox != null){
            this.getModel().setValue("expiredate", SerializationUtils.toJsonString(dateBox), row);//到期日
            this.getModel().setValue("expiredatedesc", dateBox.getDescriptionString(), row);//到期日
        }
        // Falls back to the expression text when the data scope has no readable description.
        String dsp = vchEntry.getDataScope().getDescription().toString();
        if (StringUtils.isBlank(dsp)){
            dsp = vchEntry.getDataScope().getExprTran();
        }
        this.getModel().setValue("fdatascopedesc", dsp, row); //分录数据权限
        String dataScopeToJson = SerializationUtils.toJsonString(vchEntry.getDataScope());
        this.getModel().setValue("fdatascope", dataScopeToJson, row);
        
        this.getModel().setValue("fneedmerge", vchEntry.isNeedMerge(), row); //分录合并
        this.getModel().setValue("fautobal", vchEntry.isAutoBal(), row);//自动配平
        this.getModel().setValue("fcanchargeagainst", vchEntry.isCanChargeAgainst(), row);//能否冲减
        this.getModel().setValue("isuse", vchEntry.getIsuse(), row);//启用状态

        // The vchentry row type decides which extension keys can be written to this row.
        DynamicObjectCollection vchEntryDyo = this.getModel().getEntryEntity("vchentry");
        IDataEntityType type = vchEntryDyo.getDynamicObjectType();
        DataEntityPropertyCollection properties = type.getProperties();

        //填充扩展字段值
        String extFieldJson = vchEntry.getExtVchTplEntryFieldJson();
        if(StringUtils.isNotEmpty(extFieldJson)){
            Map<String, String> extFieldMap = (Map<String, String>) SerializationUtils.fromJsonString(extFieldJson, Map.class);
            for(Map.Entry<String, String> fieldValue : extFieldMap.entrySet()) {
                String key = fieldValue.getKey();

                if(properties.containsKey(key)) { //判断当前字段是否存在于单据的属性列表里
                    this.getModel().setValue(key, fieldValue.getValue(), row);
                }
            }
        }
        this.getModel().setValue("belongsource", vchEntry.getBelongSource(), row);
        this.getModel().setValue("belongsources", vchEntry.getBelongSources(), row);
    }

    // 单据筛选， 表单要素，借贷方向需要源单据保存的表单元数据信息
    private void fillComboBox() {
        // 根据源单据名，读取其单元据信息
        MainEntityType srcMainET = readSrcMainET();
        // Without the source entity no combo is filled, and all combo boxes keep their previous
        // items.
        if (srcMainET == null) {
            logger.info("srcMainET can not be null");
            return;
        }

        //核算组织
        fillAcctOrgItems(srcMainET);

        //会计+业务日期
        fillVchDateItems(srcMainET);

        //填充附单据数
        fillAttachmentItems(srcMainET);

        // 单据筛选
        fillFields(srcMainET, "fbillfiltercontext", ExpressionType.Condition, true, null);

        // 重新编辑凭证/删除凭证
        fillOperCombo();

        // 填充分录部分combox
        fillEntryComboBox(srcMainET);
    }

    /**
     * 填充分录部分 combox
     * 币别，汇率，金额，摘要，借贷方向
     */
    private void fillEntryComboBox(MainEntityType srcMainET) {
        // 分录币别
        fillCurrencyItems(srcMainET);
        // 分录汇率
        fillCyRateItems(srcMainET);
        // 分录本位币金额
        fillFields(srcMainET, "flocalamount", ExpressionType.Formula, true, DecimalProp.class);
        // 分录摘要
        fillFields(srcMainET, "fexplanation", ExpressionType.DynamicText, true, null);
        // 分录借贷方向
        fillFields(srcMainET, "fdcvalue", ExpressionType.Formula, true, null);
        // 数据权限
        fillFields(srcMainET, "fdatascope", ExpressionType.Condition, true, null);
    }

    private void fillOperCombo() {
        Tuple<Boolean, DynamicObject> sourceTuple = this.getSourceTuple();
        // When item1 is false, the operation items come from the chosen source bill, or are
        // cleared if none is chosen. When it is true, only "save" is offered, and unoper is left
        // as it was.
        if (!((Boolean) sourceTuple.item1).booleanValue()) {
            DynamicObject sourceBill = (DynamicObject) this.getModel().getValue("fsourcebill");
            if (sourceBill != null) {
                this.setOperComboNew((String) sourceBill.getPkValue());
            } else {
                this.clearOperCombo();
            }
        } else {
            ComboItem citem = new ComboItem();
            LocaleString name = new LocaleString(ResManager.loadKDString("保存", "VchTemplateEdit_19", "fi-ai-formplugin", new Object[0]));
            citem.setCaption(name);
            citem.setValue("save");
            ComboEdit comboOper = (ComboEdit) this.getControl("oper");
            comboOper.setComboItems(Collections.singletonList(citem));
        }
    }

    /**
     * 清空重新编辑和删除凭证的选项
     */
    private void clearOperCombo() {
        ComboEdit comboOper = (ComboEdit) this.getControl("oper");
        // Empty lists are set rather than null, so the combos show no items.
        comboOper.setComboItems(new ArrayList());
        ComboEdit comboUnOper = (ComboEdit) this.getControl("unoper");
        comboUnOper.setComboItems(new ArrayList());
    }

}
