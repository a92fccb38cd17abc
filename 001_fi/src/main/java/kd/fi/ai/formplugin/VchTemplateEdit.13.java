package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryFieldContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.EntryViewType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.AiCommonFieldUtils;

public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {


    /**
     * 分录列<->名称对应map
     */
    private final static Map<String, String> entryDescriptionMapper = new HashMap<>();

    private void setRelationVoucher(String relationshipSourcebill) {
        IDataModel model = this.getModel();
        if (StringUtils.isNotEmpty(relationshipSourcebill)) {
            // 读取来源单据主实体
            MainEntityType srcMainET = this.readSrcMainET();
            // 填充币别下拉项
            this.fillCurrencyItems(srcMainET);
            model.setValue("relationsource", relationshipSourcebill);
            this.getView().setVisible(true, "belongsource");
            List<ComboItem> items = new ArrayList<>();

            // 来源单据
            ComboItem sourecBillItem = new ComboItem();
            // Combo values are strings, so the id is converted to a string to match the
            // belongsource values stored on entry rows.
            sourecBillItem.setValue(model.getValue("fsourcebill_id") + "");
            // The source bill must already be set; a null value here throws.
            String sourecBillItemName = ((DynamicObject) model.getValue("fsourcebill")).getString("name");
            sourecBillItem.setCaption(new LocaleString(sourecBillItemName));
            items.add(sourecBillItem);

            // 关联单据
            ComboItem item = new ComboItem();
            item.setValue(relationshipSourcebill);
            // This depends on relationsource having been set above; the name is read back from
            // that referenced object.
            String sourceName = ((DynamicObject) model.getValue("relationsource")).getString("name");
            item.setCaption(new LocaleString(sourceName));
            items.add(item);

            ComboEdit fieldEditor = this.getView().getControl("belongsource");
            fieldEditor.setComboItems(items);

            removeRelationEntry(true, entryRow -> {
                boolean equalSource = !Objects.equals(this.getModel().getValue("fsourcebill_id"), entryRow.getString("belongsource"));
                boolean equalBelong = !StringUtils.isNotBlank(entryRow.getString("belongsource")) && Objects.equals(entryRow.getString("belongsource"), relationshipSourcebill);
                return equalSource && equalBelong;
            });
        } else {
            // Without a related bill, the belongsource column is hidden. Every row not assigned to
            // the source bill is deleted.
            removeRelationEntry(false, entryRow -> !this.getModel().getValue("fsourcebill_id").equals(entryRow.getString("belongsource")));
        }

        // 当遇到事件触发类型的模板时强制隐藏掉相关单据
        if (model.getValue("isevent") == Boolean.TRUE) {
            this.getView().setVisible(false, "relationsource");
        }
    }

    private void setRelationVouchers(DynamicObjectCollection relationshipSourcebills, Boolean isdelete) {
        IDataModel model = this.getModel();
        if (relationshipSourcebills != null && relationshipSourcebills.size() > 0) {
            // 读取来源单据主实体
            MainEntityType srcMainET = this.readSrcMainET();
            // 填充币别下拉项
            this.fillCurrencyItems(srcMainET);

            this.getView().setVisible(true, "belongsources");
            List<Object> relationCol = relationshipSourcebills.stream().map(bill -> bill.get("fbasedataid_id")).collect(Collectors.toList());

            Object sourcebill = model.getValue("fsourcebill_id");
            if (relationCol.contains(sourcebill)) {
                this.getView().showMessage(ResManager.loadKDString("关联单据不能选择本单，已自动帮您删除。", "VchTemplateEdit_37", "fi-ai-formplugin", new Object[0]));
                // The static type of sourcebill is Object, so this calls List.remove(Object) and
                // removes the value rather than an index. Only the first occurrence is removed.
                relationCol.remove(sourcebill);
                model.setValue("relationbills", relationCol.toArray());
            }

            List<ComboItem> items = new ArrayList<>();

            // 来源单据
            ComboItem sourecBillItem = new ComboItem();
            sourecBillItem.setValue(model.getValue("fsourcebill_id") + "");
            String sourecBillItemName = ((DynamicObject) model.getValue("fsourcebill")).getString("name");
            sourecBillItem.setCaption(new LocaleString(sourecBillItemName));
            items.add(sourecBillItem);

            // 关联单据
            List<ComboItem> returnComboItem = AiCommonFieldUtils.returnComboItemWithVoucher(relationshipSourcebills, "id");
            items.addAll(returnComboItem);

            ComboEdit fieldEditor = this.getView().getControl("belongsources");
            fieldEditor.setComboItems(items);

            removeRelationsEntry(true, entryRow -> {
                // Keeps rows whose belongsources is blank. Also keeps rows that name a remaining
                // related bill, directly or through its entity name, or that name the source bill.
                // All other rows are deleted.
                return StringUtils.isNotBlank(entryRow.getString("belongsources")) && !relationCol.contains(entryRow.getString("belongsources")) && !relationCol.contains(AiCommonFieldUtils.getRebillEntityName(entryRow.getString("belongsources"))) && !Objects.equals(sourcebill, entryRow.getString("belongsources"));
            });
        } else if (isdelete) {
            removeRelationsEntry(false, entryRow -> !this.getModel().getValue("fsourcebill_id").equals(entryRow.getString("belongsources")));
        }
        // 当遇到事件触发类型的模板时,强制隐藏掉相关单据
        if (model.getValue("isevent") == Boolean.TRUE) {
            this.getView().setVisible(false, "relationbills");
            this.getView().setVisible(false, "recommonfield");
        }
    }

    private void removeRelationEntry(boolean isVisible, Function<? super DynamicObject, ? extends Boolean> function) {
        this.getView().setVisible(isVisible, "belongsource");
        DynamicObjectCollection colls = this.getModel().getEntryEntity("vchentry");
        List<Integer> intList = new ArrayList<>();
        int index = 0;
        // Matching indices are collected first and deleted afterwards, so the entry collection is
        // never changed while it is being iterated.
        for (DynamicObject coll : colls) {
            if (function.apply(coll))
                intList.add(index);
            index++;
        }
        // Deletes from the highest index down so earlier deletions do not shift rows still waiting
        // to be deleted. For example, with rows 1 and 3 marked, row 3 goes first; deleting row 1
        // first would make the next call remove what used to be row 4.
        for (int i = intList.size() - 1; i >= 0; i--) {
            this.getModel().deleteEntryRow("vchentry", intList.get(i));
        }
    }

    private void removeRelationsEntry(boolean isVisible, Function<? super DynamicObject, ? extends Boolean> function) {
        this.getView().setVisible(isVisible, "belongsources");
        DynamicObjectCollection colls = this.getModel().getEntryEntity("vchentry");
        List<Integer> intList = new ArrayList<>();
        int index = 0;
        for (DynamicObject coll : colls) {
            if (function.apply(coll))
                intList.add(index);
            index++;
        }
        for (int i = intList.size() - 1; i >= 0; i--) {
            this.getModel().deleteEntryRow("vchentry", intList.get(i));
        }
        // Once the column is hidden, any leftover belongsources value is cleared on the remaining
        // rows.
        if (!isVisible) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("vchentry");
            for (DynamicObject coll : entryEntity) {
                coll.set("belongsources", "");
            }
        }
    }

    private void showCommonField() {
        Object relationsource = this.getModel().getValue("relationsource");
        if (relationsource != null) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ai_commonfield");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Object value = this.getModel().getValue("commonfielddesc");
            if (StringUtils.isNotBlank(value)) {
                showParameter.getCustomParams().put("commonfield", value);
            }
            // The callback id "commonfield" identifies this dialog's result when it closes. The
            // previous JSON is passed in so the dialog can show the current choice.
            showParameter.setCloseCallBack(new CloseCallBack(this, "commonfield"));
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择关联单据。", "VchTemplateEdit_32", "fi-ai-formplugin", new Object[0]));
        }
    }

    private void showReCommonField() {
        DynamicObjectCollection relationsource = (DynamicObjectCollection) this.getModel().getValue("relationbills");
        // A missing or empty related bill collection only shows a tip; no dialog opens.
        if (relationsource == null || relationsource.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择关联单据。", "VchTemplateEdit_32", "fi-ai-formplugin", new Object[0]));
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ai_recommonfield");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Object value = this.getModel().getValue("recommoninfo");
            if (StringUtils.isNotBlank(value)) {
                showParameter.getCustomParams().put("recommonfield", value);
            }
            showParameter.setCloseCallBack(new CloseCallBack(this, "recommonfield"));
            this.getView().showForm(showParameter);
        }
    }

    private void receiveCommonSet(ClosedCallBackEvent closedCallBackEvent) {
        Object data = closedCallBackEvent.getReturnData();
        // Blank return data leaves both fields unchanged.
        if (StringUtils.isNotBlank(data)) {
            Map<String, String> map = SerializationUtils.fromJsonString(data.toString(), Map.class);
            // The dialog returns JSON with sourcename and targetname. The display text joins them
            // with a colon, for example "Amount:Total". The raw JSON is kept in commonfielddesc so
            // the dialog can be reopened with it.
            String str = map.get("sourcename") + ":" + map.get("targetname");
            this.getModel().setValue("commonfield", str);
            this.getModel().setValue("commonfielddesc", data);
        }
    }

    private void receiveCommonSetcol(ClosedCallBackEvent closedCallBackEvent) {
        Object data = closedCallBackEvent.getReturnData();
        if (StringUtils.isNotBlank(data)) {
            Map<String, String> map = SerializationUtils.fromJsonString(data.toString(), Map.class);
            String str = map.get("str");
            if (str != null) {
                // The "str" entry is itself a JSON map. Its values are joined with " ; ", so
                // {"a":"X:Y","b":"P:Q"} gives "X:Y ; P:Q". If "str" is absent, recommonfield is
                // set to null.
                Map<String, String> strMap = SerializationUtils.fromJsonString(str, Map.class);
                List<String> collect = strMap.entrySet().stream().map(entry -> entry.getValue()).collect(Collectors.toList());
                str = StringUtils.join(collect.toArray(), " ; ");
            }

            this.getModel().setValue("recommonfield", str);
            this.getModel().setValue("recommoninfo", data);
        }
    }

    /**
     * Rebuilds the same JSON shape that receiveCommonSet reads, using display names from the
     * source and target entity metadata. Both fsourcebill and relationsource must be set.
     */
    private void afterCreateCommon(VCHTemplate vchTemplate) {
        if (StringUtils.isNotBlank(vchTemplate.getSourceField())) {
            // 来源字段
            String sourceField = vchTemplate.getSourceField();
            // 目标字段
            String targetField = vchTemplate.getTargetField();
            DynamicObject source = (DynamicObject) this.getModel().getValue("fsourcebill");
            DynamicObject target = (DynamicObject) this.getModel().getValue("relationsource");
            MainEntityType sourceType = MetadataServiceHelper.getDataEntityType(source.getString("number"));
            MainEntityType targetType = MetadataServiceHelper.getDataEntityType(target.getString("number"));
            Map<String, String> map = new HashMap<>(4);
            map.put("sourcename", sourceType.getProperty(sourceField).getDisplayName().getLocaleValue());
            map.put("targetname", targetType.getProperty(targetField).getDisplayName().getLocaleValue());
            map.put("sourcefield", sourceField);
            map.put("targetfield", targetField);
            String str = map.get("sourcename") + ":" + map.get("targetname");
            this.getModel().setValue("commonfield", str);
            this.getModel().setValue("commonfielddesc", SerializationUtils.toJsonString(map));
        }
    }

    private void afterCreateCommonCol(VCHTemplate vchTemplate) {
        List<String> relationshipSourcebillcol = vchTemplate.getRelationshipSourcebillcol();
        // Expects a non-null list; an empty one hides the belongsources column.
        if (relationshipSourcebillcol.isEmpty()) {
            this.getView().setVisible(false, "belongsources");
        }

        if (vchTemplate.getSourceAndTargetFieldcol() != null && vchTemplate.getSourceAndTargetFieldcol().size() > 0) {
            Map<String, String> sourceAndTargetFieldcol = vchTemplate.getSourceAndTargetFieldcol();
            // The "str" value is stored as is here, unlike receiveCommonSetcol, which joins the
            // values of a nested map.
            this.getModel().setValue("recommonfield", sourceAndTargetFieldcol.get("str"));
            this.getModel().setValue("recommoninfo", SerializationUtils.toJsonString(sourceAndTargetFieldcol));
        }

        this.setRelationVouchers((DynamicObjectCollection) this.getModel().getValue("relationbills"), false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only the batchfillentry operation is handled here.
        if ("batchfillentry".equals(args.getOperateKey())) {
            banchFillEntryVou(args);
        }
    }

    /**
     * Copies the current vchentry row's value of the focused field down to every later row. It
     * stops silently in tiled view or when no suitable field is found.
     */
    private void banchFillEntryVou(AfterDoOperationEventArgs args) {
        IDataModel model = this.getModel();
        // 当前凭证分录行
        int currentRow = model.getEntryCurrentRowIndex("vchentry");

        // A negative index means there is no current row, so there is nothing to copy.
        if (currentRow < 0) {
            return;
        }

        // 凭证分录单据体
        EntryGrid entryGrid = this.getView().getControl("vchentry");
        EntryViewType entryViewType = entryGrid.getEntryState().getEntryViewType();

        // 如果是平铺视图，无法点击批填
        if (EntryViewType.TiledView.equals(entryViewType)) {
            return;
        }
        // 获得单据体单元格编辑的字段key
        String descFieldKey = entryGrid.getEntryState().getFocusField();
        // 对应的字段key
        String currFieldKey = entryDescriptionMapper.get(descFieldKey);
        // The focused grid column key must have an entry in entryDescriptionMapper; an unmapped
        // key ends the batch fill without a message.
        if (StringUtils.isEmpty(currFieldKey)) {
            return;
        }

        Control control = this.getView().getControl(currFieldKey);
        // A container is not a FieldEdit, so it must be excluded before the cast below.
        if (null == control || control instanceof EntryFieldContainer) {
            return;
        }
        FieldEdit fieldEdit = (FieldEdit) control;
        // 获取要批填的字段属性
        List<IDataEntityProperty> selProps = getSelPropertys(fieldEdit);
        if (null == selProps || selProps.isEmpty()) {
            return;
        }
        // All source values are read before any write, so every target row receives the current
        // row's values.
        Object[] values = new Object[selProps.size()];
        for (int i = 0; i < selProps.size(); i++) {
            values[i] = model.getValue(selProps.get(i).getName(), currentRow);
        }

        fillFieldValue(fieldEdit, selProps, values, currentRow);
    }

    private List<IDataEntityProperty> getSelPropertys(FieldEdit fieldEdit) {
        List<IDataEntityProperty> list = new ArrayList<>();
        // 获取批填的字段属性
        if (fieldEdit instanceof DateRangeEdit || fieldEdit instanceof TimeRangeEdit) {
            String startDate = fieldEdit instanceof DateRangeEdit ? ((DateRangeEdit) fieldEdit).getStartDateFieldKey() : ((TimeRangeEdit) fieldEdit).getStartDateFieldKey();
            String endDate = fieldEdit instanceof DateRangeEdit ? ((DateRangeEdit) fieldEdit).getEndDateFieldKey() : ((TimeRangeEdit) fieldEdit).getEndDateFieldKey();
            IDataModel model = (IDataModel) this.getView().getService(IDataModel.class);
            list.add(model.getProperty(startDate));
            list.add(model.getProperty(endDate));
        } else {
            list.add(this.getView().getModel().getProperty(fieldEdit.getFieldKey()));
        }

        List<IDataEntityProperty> selProps = new ArrayList<>();
        // Only properties that are field handles marked multi-fillable are copied; others are
        // dropped silently.
        for (IDataEntityProperty property : list) {
            if (property instanceof IFieldHandle && ((IFieldHandle) property).isMultiFillable()) {
                selProps.add(property);
            }
        }
        return selProps;
    }

    private void fillFieldValue(FieldEdit fieldEdit, List<IDataEntityProperty> selProps, Object[] values, int currentRow) {
        IDataModel model = this.getModel();
        // 数据包行数
        int rowCount = model.getEntryRowCount("vchentry");
        // Only rows after the current one are filled; the current row and rows above keep their
        // values. For example, currentRow 2 with 6 rows writes rows 3, 4 and 5.
        for (int row = currentRow + 1; row < rowCount; row++) {
            for (int j = 0; j < selProps.size(); j++) {

                IDataEntityProperty property = selProps.get(j);
                Object value = values[j];
                model.setValue(property.getName(), value, row);
            }
        }
    }


    /**
     * 设置传递给F7列表界面的参数
     */
    private void setShowParameter(FormShowParameter showParameter, String isEvent, String id, String func) {
        // The event flag is only passed when it is non-blank. After it is passed on, the cached
        // "event" entry is dropped, so a later opening without a new value does not see it.
        if (StringUtils.isNotBlank(isEvent)) {
            showParameter.setCustomParam("event", isEvent);
            this.getPageCache().remove("event");
        }
        showParameter.setCustomParam("build", id);
        showParameter.setCustomParam("srcMainEntityType", func);
    }

    /**
     * 填充字段内容
     *
     * @param result       所选的核算项目类别
     * @param vchTplAsst   原模型的辅助核算
     * @param newFasstdesc 目标模型的新的核算维度项目名称字段
     * @param newFassts    目标模型的新的核算维度字段
     * @return 含 fassts 与 fasstdesc 的map
     */
    private HashMap<String, String> fillFieldAsst(Set<String> result, VchTplAsst vchTplAsst, String newFasstdesc, String newFassts,
                                                  List<AbstractVchTplItemMap> newVchLists, List<VchTplAsstDimFactorSource> newVchSourceLists, VchTplAsst newVchTplAsst) {
        // For each selected item class, copies the matching item maps from the original assist
        // setup and appends each item name plus "/" to the description. For example, "Dept" and
        // "Customer" give "Dept/Customer/", with a trailing slash. Custom flags are forced to
        // false.
        HashMap<String, String> map = new HashMap<>(2);
        if (result.size() > 0) {
            for (String s : result) {
                if (vchTplAsst != null && vchTplAsst.getItemClassMaps() != null) {
                    List<AbstractVchTplItemMap> vchLists = vchTplAsst.getItemClassMaps();
                    List<VchTplAsstDimFactorSource> vchListsSource = vchTplAsst.getAsstFactors();

                    AbstractVchTplItemMap vchMap = new AbstractVchTplItemMap();
                    VchTplAsstDimFactorSource vchMapSource = new VchTplAsstDimFactorSource();
                    if (vchLists != null && vchLists.size() > 0) {
                        for (int i = 0; i < vchLists.size(); i++) {
                            if (s.equals(vchLists.get(i).getItemClass())) {
                                newFasstdesc += vchLists.get(i).getItemName() + "/";
                                vchMap.setAsstDimMapID(vchLists.get(i).getAsstDimMapID());
                                vchMap.setConstName(vchLists.get(i).getConstName());
                                vchMap.setConstType(vchLists.get(i).getConstType());
                                vchMap.setConstValue(vchLists.get(i).getConstValue());
                                vchMap.setExp(vchLists.get(i).getExp());
                                vchMap.setExpDesc(vchLists.get(i).getExpDesc());
                                vchMap.setItemClass(vchLists.get(i).getItemClass());
                                vchMap.setIscustom(false);
                                vchMap.setItemName(vchLists.get(i).getItemName());
                                vchMap.setItemNumber(vchLists.get(i).getItemNumber());
                                vchMap.setItemType(vchLists.get(i).getItemType());
                                vchMap.setSourceFieldKey(vchLists.get(i).getSourceFieldKey());
                                vchMap.setVchTplAgrss(vchLists.get(i).getVchTplAgrss());
                                vchMap.setVchTplAgrssName(vchLists.get(i).getVchTplAgrssName());
                                newVchLists.add(vchMap);

                                // Factors are looked up only for maps with a positive dimension
                                // map id. A factor is copied when its name equals a factorname
                                // returned for that id.
                                if (vchLists.get(i).getAsstDimMapID() > 0 && vchListsSource != null && vchListsSource.size() > 0) {
                                    QFilter filter = new QFilter("id", "=", vchLists.get(i).getAsstDimMapID());

                                    ArrayList<QFilter> array = new ArrayList<>();
                                    array.add(filter);
                                    DynamicObjectCollection dObejct = QueryServiceHelper.query("ai_asstdimmaptype", "factorname", array.toArray(new QFilter[array.size()]));

                                    if (dObejct != null && dObejct.size() > 0) {
                                        for (int j = 0; j < dObejct.size(); j++) {
                                            DynamicObject dob = (DynamicObject) dObejct.get(j);
                                            for (int k = 0; k < vchListsSource.size(); k++) {
                                                if (dob.get("factorname").equals(vchListsSource.get(k).getFactorName())) {
                                                    vchMapSource.setDataType(vchListsSource.get(k).getDataType());
                                                    vchMapSource.setEntityExp(vchListsSource.get(k).getEntityExp());
                                                    vchMapSource.setEntityExpDesc(vchListsSource.get(k).getEntityExpDesc());
                                                    vchMapSource.setFactorKey(vchListsSource.get(k).getFactorKey());
                                                    vchMapSource.setFactorName(vchListsSource.get(k).getFactorName());
                                                    vchMapSource.setSourceFieldKey(vchListsSource.get(k).getSourceFieldKey());
                                                    newVchSourceLists.add(vchMapSource);
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
        // Runs even when result is empty. The returned "fassts" is always the serialized
        // newVchTplAsst, and "fasstdesc" is the passed description with any names appended.
        newVchTplAsst.setItemClassMaps(newVchLists);
        newVchTplAsst.setAsstFactors(newVchSourceLists);
        newFassts = SerializationUtils.toJsonString(newVchTplAsst);
        map.put("fassts", newFassts);
        map.put("fasstdesc", newFasstdesc);
        return map;
    }


    private static void updatevchTempObjU(Long id, String oldOrg, Long fuseorgid) {
        // A blank oldOrg maps to 0, so only rows whose fuseorgid is 0 are moved. A non-numeric
        // value throws NumberFormatException.
        Long oldOrgId = 0L;
        if (StringUtils.isNotBlank(oldOrg)) {
            oldOrgId = Long.parseLong(oldOrg);
        }
        // Moves this template's use-org row from the old org to the new one; values are bound as
        // parameters.
        String sql = "update t_ai_vchtemplate_U set fuseorgid = ? where fdataid = ? and fuseorgid = ?";
        DB.execute(DBRoute.of("ai"), sql, new Object[]{fuseorgid, id, oldOrgId});
    }


    private static void customiseXML(IPageCache pageCache, FormShowParameter showParameter) {
        String funcsXML = pageCache.get("functiontypes");
        // The serialized function types are cached in the page cache, so serialization happens at
        // most once per page.
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = DapFunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            pageCache.put("functiontypes", funcsXML);
        }
        showParameter.getCustomParams().put("functiontypes", funcsXML);
    }


    private String getCurrentryRowEntityName(int rowIndex) {
        String result = "";
        Object billtype = this.getModel().getValue("belongsources", rowIndex);
        // Returns an empty string when the row has no belongsources value; a non-String value
        // would fail the cast.
        if (billtype != null) {
            result = AiCommonFieldUtils.getRebillVoucherName((String) billtype);
        }
        return result;
    }
}
