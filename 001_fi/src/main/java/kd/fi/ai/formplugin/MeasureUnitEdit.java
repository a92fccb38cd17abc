/*
 * Edits how a voucher template gets its measurement unit: either a fixed unit picked in
 * "measureunit" or a unit field of the source bill or event entity picked from the "sourcefield"
 * combo. When the data is created, the combo is filled with every unit field of the source entity,
 * including entry and sub-entry fields, and a selector-to-caption map is kept in the page cache.
 * Any incoming JSON setting is then loaded into the fields. The "sourcetype" value decides whether
 * the fixed or the mapping panel is visible, both on load and whenever it changes. OK builds a
 * VchTplMeasureUnit, has EntityFieldUtil validate it and returns it as JSON only when validation
 * passes.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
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
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplMeasureUnit;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.EntityFieldUtil;

public class MeasureUnitEdit extends AbstractFormPlugin {
    private static final String Field_SourceType   = "sourcetype";
    private static final String Field_SourceField  = "sourcefield";
    private static final String Field_Const        = "measureunit";
    private final static String MappingPanel       = "mappingpanel";
    private final static String FixPanel           = "fixpanel";

    // 编辑框名称
    public static final String MeasureUnitEditFormID = "ai_vchmeasureunit";
    // 传递计量单位设置Json所使用的参数
    public static final String CacheKey_VchMeasureUnitJson       = "vchmeasureunitset";

    private static final String Key_btnOK = "btnok";
    private static final String Key_btnCancel = "btncancel";

    private static final String Cache_SourceFieldComboMap = "sourceComboList";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The combo is filled first, setting the first unit field as default, so that a saved
        // source field restored afterwards by setVchCashflow overwrites that default.
        super.afterCreateNewData(e);

        // 初始化计量单位来源下拉框
        initSourceFieldCombo();

        // 计量单位设置
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String cashflowJson = (String) customParams.get(CacheKey_VchMeasureUnitJson);

        // With no saved setting the dialog opens on the fixed panel with the mapping panel hidden.
        if (StringUtils.isNotBlank(cashflowJson)) {
            VchTplMeasureUnit cashflow = SerializationUtils.fromJsonString(cashflowJson, VchTplMeasureUnit.class);
            setVchCashflow(cashflow);
        }
        else {
            this.getView().setVisible(Boolean.TRUE, FixPanel);
            this.getView().setVisible(Boolean.FALSE, MappingPanel);
        }
    }

    private void setVchCashflow(VchTplMeasureUnit cashflow) {
        IDataModel model = this.getModel();
        // A missing source type counts as "fix" for both the field value and the panel shown, so a
        // setting without one still opens on the fixed panel.
        model.setValue(Field_SourceType, cashflow.getSourcetype() == null ? "fix" : cashflow.getSourcetype());
        if (cashflow.getSourcetype() == null || "fix".equalsIgnoreCase(cashflow.getSourcetype())) {
            this.getView().setVisible(Boolean.TRUE, FixPanel);
            this.getView().setVisible(Boolean.FALSE, MappingPanel);
        }
        else {
            this.getView().setVisible(Boolean.TRUE, MappingPanel);
            this.getView().setVisible(Boolean.FALSE, FixPanel);
        }

        // The constant unit and the source field are both restored whatever the source type, so
        // switching type in the dialog shows the other side's saved value.
        model.setValue(Field_Const, cashflow.getConstid());
        model.setValue(Field_SourceField, cashflow.getSourcefield());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
            VchTplMeasureUnit cashflow = getVchMeasureUnit();
            // The button key, entity number and cached value all come from the opening form's
            // parameters and go with the unit to validateDiffEntry, which decides whether it may
            // be returned.
            String currentFormId = (String) this.getView().getFormShowParameter().getCustomParam("ai_button_key");

            String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
            String cacheValue = EntityFieldUtil.getCacheValueFromFormParameter(this.getView());

            // 取得返回的凭证模板 同分录条件
            VchReturnData returnData = EntityFieldUtil.validateDiffEntry(cashflow, currentFormId, entitynumber, cacheValue);
            // A failed result with an empty message leaves the dialog open without any
            // notification.
            if (returnData.isStatus()) {
                this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
                this.getView().close();
            } else if (!returnData.isStatus() && StringUtils.isNotEmpty(returnData.getMessage())) {
                this.getView().showTipNotification(returnData.getMessage());
            }
        }
        else
        if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        }
    }

    /**
     * Builds the result from the current model. The fixed unit's id is stored whenever one is
     * selected, but the description depends on the source type: "fix" gives the unit's number and
     * name, e.g. "PCS Piece", "bill" gives the cached combo caption of the chosen field, and any
     * other type sets no description.
     */
    private VchTplMeasureUnit getVchMeasureUnit() {
        VchTplMeasureUnit measureUnit = new VchTplMeasureUnit();
        IDataModel model = this.getModel();
        // Calls toString on the source type directly, so sourcetype must hold a value when OK is
        // clicked.
        String sourceType = model.getValue(Field_SourceType).toString();
        measureUnit.setSourcetype(sourceType);

        DynamicObject constcf = (DynamicObject) model.getValue(Field_Const);
        if (constcf != null) {
            measureUnit.setConstid(constcf.getLong("id"));

            if ("fix".equalsIgnoreCase(sourceType)) {
                measureUnit.setDescription(constcf.getString("number") + " " + constcf.getString("name"));
            }
        }

        if (model.getValue(Field_SourceField) != null) {
            measureUnit.setSourcefield(model.getValue(Field_SourceField).toString());
            if ("bill".equalsIgnoreCase(sourceType)) {
                // The caption is read from the page-cache map written by fillUnitFieldItems; if
                // the cache is empty the description stays unset, and a selector missing from the
                // map yields a null description.
                String combosStr = getPageCache().get(Cache_SourceFieldComboMap);
                if (StringUtils.isNotEmpty(combosStr)) {
                    Map<String, String> comboMap = SerializationUtils.fromJsonString(combosStr, Map.class);
                    if (comboMap != null) measureUnit.setDescription(comboMap.get(model.getValue(Field_SourceField).toString()));
                }
            }
        }

        return measureUnit;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(Key_btnOK, Key_btnCancel);
    }

    /**
     * Only the first change record is read; the panel switch mirrors setVchCashflow, with "fix"
     * showing the fixed panel and any other value the mapping panel.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty prop = e.getProperty();
        ChangeData[] change = e.getChangeSet();

        if (prop.getName().equals(Field_SourceType)) {
            if ("fix".equalsIgnoreCase(change[0].getNewValue().toString())) {
                this.getView().setVisible(Boolean.TRUE, FixPanel);
                this.getView().setVisible(Boolean.FALSE, MappingPanel);
            }
            else {
                this.getView().setVisible(Boolean.TRUE, MappingPanel);
                this.getView().setVisible(Boolean.FALSE, FixPanel);
            }
        }
    }

    /**
     * "isevent" must be passed as a Boolean: when true, "billEntityNumber" holds a numeric id
     * resolved through AiEventMetaUtil, otherwise it is an entity number looked up in the metadata
     * cache.
     */
    private void initSourceFieldCombo() {
        FormShowParameter params = this.getView().getFormShowParameter();
        String sourceBill = (String) params.getCustomParam("billEntityNumber");
        boolean isevent = (Boolean) params.getCustomParam("isevent");

        MainEntityType srcMainEntityType = null;
        if ( isevent ) {
            srcMainEntityType = AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill));
        }
        else srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
        fillUnitFieldItems(srcMainEntityType);
    }

    /**
     * A null entity type leaves the combo empty and writes nothing to the page cache; otherwise
     * every unit field becomes an item and the first one is selected.
     */
    private void fillUnitFieldItems(MainEntityType srcMainET) {
        List<ComboItem> items = new ArrayList<>();
        String currLCId = Lang.get().toString();
        if (srcMainET != null) {
            List<UnitProp> unitProps = new ArrayList<>();
            searchUnitProps(srcMainET, unitProps);

            Map<String, String> sourceComboList = new HashMap<>(unitProps.size());
            for (BasedataProp rateProp : unitProps) {
                ComboItem item = new ComboItem();

                String value = getFieldSelector(rateProp);
                item.setValue(value);

                String caption = buildPropCaption(rateProp);
                item.setCaption(new LocaleString(currLCId, caption));
                items.add(item);

                sourceComboList.put(value, caption);
            }

            // Stored as JSON in the page cache because getVchMeasureUnit needs the
            // selector-to-caption map in a later request, when OK is clicked.
            getPageCache().put(Cache_SourceFieldComboMap, SerializationUtils.toJsonString(sourceComboList));
        }

        ComboEdit fieldEditor = this.getView().getControl(Field_SourceField);
        fieldEditor.setComboItems(items);
        if (items.size() > 0) {
            this.getModel().setValue(Field_SourceField, items.get(0).getValue());
        }
    }

    /**
     * Walks the properties depth first: entry properties are descended into through their item
     * type, so unit fields at any entry depth are collected in property order, and other property
     * kinds are skipped.
     */
    private void searchUnitProps(IDataEntityType entityType, List<UnitProp> unitProps) {
        for (IDataEntityProperty prop : entityType.getProperties()) {
            if (prop instanceof EntryProp) {
                searchUnitProps(((EntryProp) prop).getItemType(), unitProps);
            }
            else if (prop instanceof UnitProp) {
                unitProps.add((UnitProp) prop);
            }
        }
    }

    /**
     * Produces "parent.field", e.g. "Material entry.Unit"; a parent without a display name falls
     * back to the localized entry label, and a field without one falls back to its selector.
     */
    private String buildPropCaption(DynamicProperty prop) {
        EntityType parentType = (EntityType) prop.getParent();

        String parentName = ResManager.loadKDString("单据体", "MeasureUnitEdit_0", "fi-ai-formplugin");
        if (parentType.getDisplayName() != null) parentName = parentType.getDisplayName().toString();

        String propName;
        if (prop.getDisplayName() != null) propName = prop.getDisplayName().toString();
        else propName = getFieldSelector(prop);

        return String.format("%s.%s", parentName, propName);
    }

    /**
     * Only a field exactly three parent levels below the root, meaning its fourth ancestor is
     * null, gets the "entry.subentry.field" prefix; header and entry fields keep their bare name.
     * For example, field "unit" in sub-entry "sub" of entry "ent" gives "ent.sub.unit".
     */
    private String getFieldSelector(DynamicProperty rateProp) {
        String selector = rateProp.getName();
        // 子单据体上的字段，加上单据体和子单据体的前缀
        if (rateProp.getParent() != null &&
                rateProp.getParent().getParent() != null &&
                rateProp.getParent().getParent().getParent() != null &&
                rateProp.getParent().getParent().getParent().getParent() == null) {
            selector = rateProp.getParent().getParent().getName() + "." + rateProp.getParent().getName() + "." + selector;
        }

        return selector;
    }
}
