/*
 * Lets a user set up a function call by choosing a multi-select type field and a base data field
 * from the current entity, then a source property from the entities that the chosen type field
 * offers. afterCreateNewData walks the entity's properties, descending into entries and
 * sub-entries, to fill both combo lists and to build proMap, which maps each type field key to its
 * option values. proMap is saved as JSON in the page cache, and click restores it to build the
 * entity trees shown in a modal field picker. The picked field comes back through closedCallBack,
 * and getSetting renders the three chosen values as the call text.
 */
package kd.fi.ai.function;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.func.AbstractFuncParamPlugIn;
import kd.bos.lang.Lang;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.util.DapUtil;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityTreeUtil;

public class GetMuliBaseDataPlugin extends AbstractFuncParamPlugIn {

    private static final String TYPE = "type";
    private static final String BASE_DATA = "basedata";

    private static final String SourcePropertyName = "sourceproname";
    /**
     * Keyed by the field path built in getComb, such as entryKey.fieldName; each value lists that
     * type field's option values, which click loads as entity numbers. It is filled only in
     * afterCreateNewData, so click reloads it from the page cache before use.
     */
    private Map<String, List<String>> proMap = new HashMap<>();


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The literal is the same key as SourcePropertyName, so clicking the source property field
        // reaches the picker branch in click.
        this.addClickListeners(new String[]{"sourceproname"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        String entityNumber = getEntityNumber();
        // Starts from the header properties of the entity being configured; fields inside entries
        // are reached by recursion in getComb.
        DataEntityPropertyCollection properties = DapUtil.getEntityTypeByNumber(entityNumber).getProperties();

        ComboEdit combTY = getControl(TYPE);
        ComboEdit combBD = getControl(BASE_DATA);

        List<ComboItem> typeList = new ArrayList<>();
        List<ComboItem> baseList = new ArrayList<>();

        // A null key and name mark the header level, so top-level fields keep their bare names as
        // combo values.
        getComb(properties, null, null, typeList, baseList);
        // Must run after getComb has filled proMap; click reads this cached copy rather than the
        // field.
        getPageCache().put("proMap", SerializationUtils.toJsonString(proMap));
        combTY.setComboItems(typeList);
        combBD.setComboItems(baseList);
    }


    /**
     * 获取所有多选枚举、基础资料
     *
     * @param properties 实体属性
     * @param entityKey  实体名称
     * @param entityName 实体展示名称
     * @param typeList   多选枚举集合
     * @param baseList   基础资料集合
     */
    private void getComb(DataEntityPropertyCollection properties, String entityKey, String entityName, List<ComboItem> typeList, List<ComboItem> baseList) {

        for (IDataEntityProperty propertie : properties) {

            // Only fields with an alias are offered; a type field becomes a combo item and also
            // records its options in proMap.
            if (propertie instanceof ItemClassTypeProp && StringUtils.isNotEmpty(propertie.getAlias())) {
                ComboItem co = new ComboItem();
                if (entityKey == null) {
                    co.setCaption(propertie.getDisplayName());
                    co.setValue(propertie.getName());
                    creatProMap(propertie.getName(), propertie);
                } else {
                    // A nested caption joins the parent path with the zh_CN display name and is
                    // tagged with the default language, e.g. entry Detail and field Type give
                    // Detail.Type.
                    String name = entityName + "." + propertie.getDisplayName().getLocaleValue_zh_CN();
                    co.setCaption(new LocaleString(Lang.defaultLang().toString(), name));
                    co.setValue(entityKey + "." + propertie.getName());
                    creatProMap(entityKey + "." + propertie.getName(), propertie);
                }
                typeList.add(co);
            } else if (propertie instanceof ItemClassProp && StringUtils.isNotEmpty(propertie.getAlias())) {
                ComboItem co = new ComboItem();
                if (entityKey == null) {
                    co.setCaption(propertie.getDisplayName());
                    co.setValue(propertie.getName());
                } else {
                    String name = entityName + "." + propertie.getDisplayName().getLocaleValue_zh_CN();
                    co.setCaption(new LocaleString(Lang.defaultLang().toString(), name));
                    co.setValue(entityKey + "." + propertie.getName());
                }
                baseList.add(co);
            } else if (propertie instanceof EntryProp) {


                String parentNameSub = propertie.getDisplayName().toString();
                String parentKeySub = null;
                // A sub-entry's key is built from its parent entry's name rather than from
                // entityKey, so it is parentEntry.subEntry, while its caption still extends
                // entityName.
                if (propertie instanceof SubEntryProp) {
                    parentKeySub = propertie.getParent().getName() + "." + propertie.getName();
                    parentNameSub = entityName + "." + parentNameSub;
                } else if (entityKey != null) {
                    parentKeySub = entityKey + "." + propertie.getName();
                    parentNameSub = entityName + "." + parentNameSub;
                } else {
                    // A top-level entry starts the path with its own name and keeps its plain
                    // display name as the caption.
                    parentKeySub = propertie.getName();
                }
                EntityType subEntityType = (EntityType) ((EntryProp) propertie).getItemType();
                // Recurses into the entry's row type so its fields are prefixed by parentKeySub; a
                // field x inside entry e gets the value e.x.
                getComb(subEntityType.getProperties(), parentKeySub, parentNameSub, typeList, baseList);

            }

        }

    }

    @Override
    public String getSetting() {
        IDataModel model = this.getModel();
        Object type = model.getValue(TYPE);
        Object base = model.getValue(BASE_DATA);
        Object property = model.getValue(SourcePropertyName);
        // Example: type e.t, base b and property p.q give <funcId>(e.t, b, 'p.q'); only the
        // property is quoted.
        return String.format("%s(%s, %s, '%s')", getFuncId(), type, base, property);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equalsIgnoreCase(source.getKey(), SourcePropertyName)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("botp_selectfield");
            // The selected type key decides whose fields are listed; with no type chosen, no
            // picker opens.
            Object sourceEntity = this.getModel().getValue(TYPE);
            TreeNode rootTree = new TreeNode();
            rootTree.setText(ResManager.loadKDString("往来户", "GetMuliBaseDataPlugin_0", "fi-ai-common",new Object[0]));
            rootTree.setIsOpened(true);
            if (sourceEntity != null) {
                // Restores proMap from the page cache, where afterCreateNewData stored it.
                getProMap();
                List<String> list = proMap.get(sourceEntity);
                // Each option value is loaded as an entity number and added as a collapsed child
                // under the single opened root.
                for (String string : list) {
                    MainEntityType mainType = DapUtil.getEntityTypeByNumber(string);
                    EntityFieldTreeResult result = getEntityFieldTreeResult(mainType);
                    TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
                    tree.setIsOpened(false);
                    rootTree.addChild(tree);
                }
                String treeJson = SerializationUtils.toJsonString(rootTree);
                showParameter.getCustomParams().put("treenodes", treeJson);
                // The action id lets closedCallBack route the picked field back to the source
                // property.
                showParameter.setCloseCallBack(new CloseCallBack(this, SourcePropertyName));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(showParameter);
            }
        }


    }

    private EntityFieldTreeResult getEntityFieldTreeResult(MainEntityType mainType) {
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(mainType);
        // Entry fields are left out of the tree, and ID fields are included.
        option.setReadEntryEntity(false);
        option.setExprType(ExpressionType.Condition);
        option.setIncludeID(true);
        return EntityTreeUtil.getEntityFieldNodes(option);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A picker closed without a choice returns null and leaves the current value unchanged.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        // 返回源单属性
        if (StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(), SourcePropertyName)) {
            this.getModel().setValue(SourcePropertyName, closedCallBackEvent.getReturnData());
        }


    }

    /**
     * 从页面缓存恢复proMap
     */
    private void getProMap() {
        // Without a cached copy, proMap keeps whatever this instance already holds.
        if (getPageCache().get("proMap") != null) {
            proMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(getPageCache().get("proMap"), Map.class);
        }
    }


    /**
     * 往proMap中写入多选枚举,key为多选key，value为基础资料
     */
    private void creatProMap(String name, IDataEntityProperty propertie) {
        // Both callers sit inside the ItemClassTypeProp branch of getComb, so the cast holds.
        ItemClassTypeProp classType = (ItemClassTypeProp) propertie;
        List<ValueMapItem> combs = classType.getComboItems();
        List<String> list = new ArrayList<>(combs.size());
        for (ValueMapItem comb : combs) {
            list.add(comb.getValue());
        }
        // A later field with the same key replaces the earlier list.
        proMap.put(name, list);
    }


}
