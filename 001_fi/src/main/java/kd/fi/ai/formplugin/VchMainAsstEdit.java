/*
 * Converts between the voucher template's main accounting-dimension object and the form's two
 * entry grids, "asstitemsubentry" for dimension value sources and "asstfactorentity" for dimension
 * factors. getVchTempAssts reads every row of both grids into a VchTplMainAsst, showing a message
 * and returning null when a row mixes value sources. setVchTempAssts does the reverse, reloading
 * referenced base data and adding one grid row per item map and per factor. Both directions use
 * the same field keys, so a template written by one method is read back unchanged by the other.
 * transToIVchTplAsst parses stored JSON as a VchTplAsst.
 */
package kd.fi.ai.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.AbstractVchTplAsst;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.VchTplAgrss;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplMainAsst;
import kd.fi.ai.VchTplMainItemMap;

public class VchMainAsstEdit extends AbstractVchAsstEdit {

    /**
     * Used only to log rows that fail to load in setVchTempAssts.
     */
    private static final Log logger = LogFactory.getLog(VchMainAsstEdit.class);

    @Override
    public AbstractVchTplAsst transToIVchTplAsst(String json) {
        // Builds a VchTplAsst from its JSON text; callers get it through the abstract template
        // type.
        return SerializationUtils.fromJsonString(json, VchTplAsst.class);
    }

    @Override
    public AbstractVchTplAsst getVchTempAssts() {
        VchTplMainAsst asst = new VchTplMainAsst();
        // Rows are read in grid order, so the item maps keep the order the user sees.
        DynamicObjectCollection subentrys = this.getModel().getEntryEntity("asstitemsubentry");
        for (DynamicObject subentry : subentrys) {
            VchTplMainItemMap item = new VchTplMainItemMap();
            DynamicObject assttype = subentry.getDynamicObject("assttype");
            //下拉单据字段的值匹配的基础资料
            if (null == assttype) {
                // A row without a dimension type is skipped silently, so it never reaches the item
                // list or the source check below.
                continue;
            }
            // The class is the dimension type's primary key as text; setVchTempAssts reloads the
            // record from bd_asstacttype by this key.
            item.setItemClass(assttype.getPkValue().toString());
            item.setItemName(assttype.getString("name"));
            // For a valuetype other than these two, neither number nor type is set and the item
            // keeps its defaults.
            if ("1".equals(assttype.getString("valuetype"))) {//基础类
                item.setItemNumber(assttype.getString("valuesource.id"));
                item.setItemType("1");
            } else if ("2".equals(assttype.getString("valuetype"))) {//辅助资料类
                item.setItemNumber(assttype.getString("assistanttype.number"));
                item.setItemType("2");
            }

            item.setSourceFieldKey(subentry.getString("asstbillfield"));
            String fixedid = subentry.getString("asstfixedid"); //核算维度取值-取值固定值
            // The type defaults to Long for an id in asstfixedid; when that is empty, the text in
            // asstfixed becomes the value and the type switches to String. Example: asstfixedid
            // "1001" gives value "1001" as java.lang.Long; empty asstfixedid with asstfixed "ABC"
            // gives "ABC" as java.lang.String.
            item.setConstType(Long.class.getName());
            if (StringUtils.isEmpty(fixedid)) {
                fixedid = subentry.getString("asstfixed"); //核算维度取值-取值固定值
                item.setConstType(String.class.getName());
            }

            item.setConstValue(fixedid);
            item.setConstName(subentry.getString("asstfixed"));
            item.setExp(subentry.getString("asstfieldexp"));           //核算维度取值表达式
            item.setExpDesc(subentry.getString("asstfieldexpdesc"));           //核算维度取值表达式展示
            item.setVchTplAgrssName(subentry.getString("asstexpdesc"));           //核算维度取值分录表达式描述
            String asstExp = subentry.getString("asstexp");           //核算维度取值表达式
            // asstexp holds a serialized VchTplAgrss; when it is empty the item gets no entry
            // expression.
            if (!StringUtils.isEmpty(asstExp)) {
                VchTplAgrss vchTplAgrss = SerializationUtils.fromJsonString(asstExp, VchTplAgrss.class);
                item.setVchTplAgrss(vchTplAgrss);          //核算维度取值分录表达式
            }
            DynamicObject asstmap = subentry.getDynamicObject("asstmap");
            if (asstmap != null) {
                item.setAsstDimMapID(asstmap.getLong("id"));
            }
            // Counts which of the four value sources are filled: bill field, constant, dimension
            // map, expression. Example: bill field "billno" plus constant "ABC" gives i = 2, so
            // the message shows and null is returned; a row with none filled passes with i = 0.
            int i = 0;
            if (StringUtils.isNotEmpty(item.getSourceFieldKey())) {
                i++;
            }
            if (StringUtils.isNotEmpty(item.getConstName().trim())) {
                i++;
            }
            if (0L != item.getAsstDimMapID()) {
                i++;
            }
            if (StringUtils.isNotEmpty(item.getExp().trim())) {
                i++;
            }
            if (i > 1) {
                this.getView().showMessage(String
                        .format(ResManager.loadKDString("核算维度 [%s] 取值来源只能选择一项！",
                                "VchMainAsstEdit_0", "fi-ai-formplugin", new Object[0]), assttype.getString("name")));
                // Null discards the whole template, including rows already collected and the
                // factor grid, so callers must treat null as a failed check.
                return null;
            }
            asst.getItemClassMaps().add(item);
        }
        //核算维度影响因素
        DynamicObjectCollection asstFactorSubentrys = this.getModel().getEntryEntity("asstfactorentity");
        for (DynamicObject asstFactorSubentry : asstFactorSubentrys) {
            VchTplAsstDimFactorSource factor = new VchTplAsstDimFactorSource();
            // 数据类型
            String factorType = asstFactorSubentry.getString("ffactorkey_assttype");
            factor.setDataType(factorType);
            // 影响因素取值（核算维度）
            String factorKey = asstFactorSubentry.getString("ffactorkey_asst");
            factor.setFactorKey(factorKey);
            // 影响因素名称(核算维度)
            factor.setFactorName(asstFactorSubentry.getString("ffactorname_asst"));
            // 数据源
            factor.setSourceFieldKey(asstFactorSubentry.getString("ffactorsource_asst"));
            // 取值表达式描述
            factor.setEntityExp(asstFactorSubentry.getString("expdescentity"));
            // 取值表达式展示
            factor.setEntityExpDesc(asstFactorSubentry.getString("expvalentity"));
            // Counts the factor's two value sources, the bill field and the entity expression.
            int i = 0;
            if (StringUtils.isNotEmpty(factor.getSourceFieldKey())) {
                i++;
            }
            if (StringUtils.isNotEmpty(factor.getEntityExp().trim())) {
                i++;
            }
            // Rows with a null factor key are dropped unchecked; with a key, exactly one source
            // must be set, and both or neither (i = 2 or 0) ends with the message and null.
            if (factorKey != null) {
                if (i != 1) {
                    this.getView().showMessage(ResManager.loadKDString("核算维度影响因素不为空，请只选择一项取值方式",
                            "VchMainAsstEdit_2", "fi-ai-formplugin", new Object[0]));
                    return null;
                }
                asst.getAsstFactors().add(factor);
            }
        }
        return asst;
    }

    @Override
    public void setVchTempAssts(final AbstractVchTplAsst vchMainTempAsst) {
        AbstractVchTplAsst vchTempAsst = vchMainTempAsst;

        // The entry property supplies the row type, so each new DynamicObject matches the grid's
        // schema.
        EntryProp asstItemEntryProp = (EntryProp) this.getModel().getDataEntityType().getProperty("asstitemsubentry");
        for (AbstractVchTplItemMap item : vchTempAsst.getItemClassMaps()) {
            // One row is built per item map; this method does not clear the grid first, so rows
            // are added to any already there.
            DynamicObject newRow = new DynamicObject(asstItemEntryProp.getDynamicCollectionItemPropertyType());
            String itemPK = item.getItemClass();
            try {
                // Reloads the full dimension type record by the key written from getPkValue, so
                // the base-data field can show it.
                DynamicObject assitem = BusinessDataServiceHelper.loadSingle(itemPK, "bd_asstacttype");
                newRow.set("assttype", assitem);
                newRow.set("asstbillfield", item.getSourceFieldKey());
                newRow.set("asstfixed", item.getConstName());
                newRow.set("asstfixedid", item.getConstValue());
                newRow.set("asstfieldexp", item.getExp());
                newRow.set("asstfieldexpdesc", item.getExpDesc());
                newRow.set("asstexpdesc", item.getVchTplAgrssName());
                // Serializes the expression back to the JSON text that getVchTempAssts parses.
                newRow.set("asstexp", SerializationUtils.toJsonString(item.getVchTplAgrss()));
                long asstDimMapID = item.getAsstDimMapID();
                // A map id of 0 means no map, matching the check in getVchTempAssts, so asstmap
                // stays empty.
                if (asstDimMapID != 0) {
                    DynamicObject ai_asstdimmaptype = BusinessDataServiceHelper.loadSingle(asstDimMapID,
                            "ai_asstdimmaptype");
                    newRow.set("asstmap", ai_asstdimmaptype);
                }
                this.getModel().createNewEntryRow("asstitemsubentry", newRow);
            } catch (Exception e) {
                logger.error(e);
            }

        }
        //核算维度影响因素
        EntryProp asstFactorEntryProp =
                (EntryProp) this.getModel().getDataEntityType().getProperty("asstfactorentity");
        // Factor rows need no lookups, so they are copied straight across with the same keys
        // getVchTempAssts reads.
        for (VchTplAsstDimFactorSource factorSrc : vchTempAsst.getAsstFactors()) {
            DynamicObject newRow = new DynamicObject(asstFactorEntryProp.getDynamicCollectionItemPropertyType());
            newRow.set("ffactorkey_assttype", factorSrc.getDataType());
            newRow.set("ffactorkey_asst", factorSrc.getFactorKey());
            newRow.set("ffactorname_asst", factorSrc.getFactorName());
            newRow.set("ffactorsource_asst", factorSrc.getSourceFieldKey());
            newRow.set("expdescentity", factorSrc.getEntityExp());
            newRow.set("expvalentity", factorSrc.getEntityExpDesc());
            this.getModel().createNewEntryRow("asstfactorentity", newRow);
        }
    }
}
