/*
 * Backs the edit form of an event class bill, keeping its two grids, the formula fields and the
 * side panels consistent while the user edits, and checking field codes before a save. Each
 * top-level field row in the grid "fieldentryentity" has a type, and rows of type "entry" own
 * sub-rows in "entryentity". The field type chosen on a row decides which reference controls are
 * enabled, what gets cleared, and whether the sub-grid panel "sonflex" or the placeholder
 * "blankflex" is shown. Formula editing and event-field picking open modal forms whose close
 * callbacks write results back into the model by action id.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.util.StringUtils;
import kd.fi.ai.cache.AiEntityMetadataLocalCache;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.util.AiEventClassEditUtil;
import kd.fi.ai.util.StringUtil;

/**
 * Registered in registerListener as the row-click listener for both grids, the cell-click listener
 * for "preevent" and the click listener for the two formula fields, so one instance handles all of
 * these events.
 */
public class AiEventClassEdit extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, CellClickListener {
    /**
     * Reserved field codes; beforeDoOperation rejects either one as a top-level or sub-entry field
     * code.
     */
    private static final String ORG = "org";
    private static final String NUMBER = "number";

    /**
     * A new bill has no field rows yet, so the placeholder panel is shown instead of the sub-grid
     * panel.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        view.setVisible(false, "sonflex");
        view.setVisible(true, "blankflex");
        initUserInfo();
    }

    /**
     * A copied bill gets its user card refilled the same way as a new or loaded one.
     */
    @Override
    public void afterCopyData(EventObject e) {
        initUserInfo();
    }

    @Override
    public void afterBindData(EventObject e){
        IFormView view = this.getView();
        DynamicObjectCollection dyns = this.getModel().getEntryEntity("fieldentryentity");
        if(dyns != null && !dyns.isEmpty()) {
            setEntryFlex("fieldtype", 0);
        } else {
            view.setVisible(false, "sonflex");
            view.setVisible(true, "blankflex");
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        initUserInfo();
    }

    /**
     * Fills the user card labels by querying bos_user for the creator's name, department and
     * phone, taking the first matching row.
     */
    private void initUserInfo() {
        long id = (Long)this.getModel().getValue("id");
        DynamicObject user = null;
        // An id of 0 marks a bill that has not been saved yet, so the creator is checked instead
        // of the modifier; the avatar is shown on both paths.
        if (id != 0) {
            user = (DynamicObject)this.getModel().getValue("modifier");
            this.getView().setVisible(Boolean.valueOf(true), new String[]{"creatoravatar"});
        } else {
            user = (DynamicObject)this.getModel().getValue("creator");
            this.getView().setVisible(Boolean.valueOf(true), new String[]{"creatoravatar"});
        }

        // The modifier or creator picked above only decides whether to go on; nothing is shown
        // when it is null.
        if (user == null) {
            return;
        }

        // The lookup always uses the creator, whichever user passed the check above.
        user = (DynamicObject)this.getModel().getValue("creator");
        DynamicObjectCollection cols = QueryServiceHelper.query("gl.GLIndexPlugin.getMyVoucher", "bos_user", "id,name,phone,picturefield,entryentity.dpt.id,entryentity.dpt.name",
            new QFilter[]{new QFilter("id", "=", user.get("id"))}, null);
        // The query may return no rows, for example when the user record is gone; the labels then
        // keep their previous text.
        if (cols == null || cols.isEmpty()) {
            return;
        } else {
            DynamicObject userInfo = cols.get(0);
            ((Label)this.getControl("personname")).setText(userInfo.getString("name"));
            ((Label)this.getControl("persondpt")).setText(userInfo.getString("entryentity.dpt.name"));
            ((Label)this.getControl("personphone")).setText(userInfo.getString("phone"));
        }
    }

    /**
     * Routes results from the three modal forms this plugin opens, using the action id each one
     * was given when it was opened.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent backEvent) {
        super.closedCallBack(backEvent);
        IDataModel model = this.getModel();

        // The event-field picker opened by cellClick returns a value that is written into
        // whichever cell of "preevent" has focus when the picker closes, so the grid focus must
        // not move in between.
        if ("closeform".equals(backEvent.getActionId())) {
            EntryGrid preEvtGrid = this.getView().getControl("preevent");
            Object val = backEvent.getReturnData();
            if (val != null) {
                AbstractGrid.GridState gridState = preEvtGrid.getEntryState();
                int rowIndex = gridState.getFocusRow();
                String fieldName = gridState.getFocusField();

                model.setValue(fieldName, val, rowIndex);
            }
        } else if ("fieldentryentity".equals(backEvent.getActionId())) {
            // A null return means the condition form was closed without a result, and the existing
            // formula is kept.
            if(backEvent.getReturnData() != null)
            {
                // The returned JSON is parsed as a CRCondition; its readable expression goes into
                // the visible field, and the raw JSON goes into the _tag field, which
                // showConditionForm later reopens as the starting "formula".
                CRCondition condition = (CRCondition)SerializationUtils.fromJsonString(backEvent.getReturnData().toString(), CRCondition.class);
                model.setValue("mustinputformula", condition.getExprDesc());
                model.setValue("mustinputformuladesc_tag", backEvent.getReturnData());
            }
        } else if ("entryentity".equals(backEvent.getActionId())) {
            if(backEvent.getReturnData() != null)
            {
                // Same as the branch above, but for the sub-entry formula pair.
                CRCondition condition = (CRCondition)SerializationUtils.fromJsonString(backEvent.getReturnData().toString(), CRCondition.class);
                model.setValue("entrymustinputformula", condition.getExprDesc());
                model.setValue("entrymustinputformuladesc_tag", backEvent.getReturnData());
            }
        }
    }

    /**
     * Adds the grid, cell and click listeners, and filters both reference pickers before they
     * open.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        EntryGrid fieldGrid = this.getView().getControl("fieldentryentity");
        fieldGrid.addRowClickListener(this);

        EntryGrid sonGrid = this.getView().getControl("entryentity");
        sonGrid.addRowClickListener(this);

        BasedataEdit refobjEdit = this.getControl("refobj");
        // The top-level reference picker lists only BaseFormModel entities, minus every number
        // that AiEventClassEditUtil returns for this page.
        refobjEdit.addBeforeF7SelectListener((evt) -> {
            QFilter filter = new QFilter("modeltype", "=", "BaseFormModel");
            List<String> numbers = AiEventClassEditUtil.getBasedataInfoWithoutExt(this.getView().getPageId());
            QFilter typeFilter = new QFilter(NUMBER, "not in", numbers);
            filter.and(typeFilter);
            ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
            list.getListFilterParameter().setFilter(filter);
        });

        BasedataEdit entryrefobjEdit = this.getControl("entryrefobj");
        // The sub-entry reference picker is limited to BaseFormModel only, with no numbers
        // excluded.
        entryrefobjEdit.addBeforeF7SelectListener((evt) -> {
            QFilter filter = new QFilter("modeltype", "=", "BaseFormModel");
            ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
            list.getListFilterParameter().setFilter(filter);
        });

        EntryGrid preEvtGrid  = this.getView().getControl("preevent");
        preEvtGrid.addCellClickListener(this);

        // Clicks on these two fields open the condition form through click.
        this.addClickListeners("mustinputformula", "entrymustinputformula");
    }

    /**
     * Before any condition form opens, every field row is checked, and the first incomplete row
     * shows an error and stops the click; the formula is built against this data, so the rows must
     * be complete first.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctlSource = (Control)evt.getSource();
        DynamicObjectCollection fieldDyns = this.getModel().getEntryEntity("fieldentryentity");

        // Rows with a code and no type pass; a type with no code is an error. The reference checks
        // here match the save checks in beforeDoOperation.
        for (DynamicObject fielddyn : fieldDyns) {
            String fieldname = fielddyn.getString("fieldname");
            String fieldtype = fielddyn.getString("fieldtype");

            if (StringUtils.isEmpty(fieldname) && StringUtils.isNotEmpty(fieldtype)) {
                this.getView().showErrorNotification(ResManager.loadKDString("该行字段编码不能为空。", "AiEventClassEdit_8", "fi-ai-formplugin"));
                return;
            }

            if ("basedata".equals(fieldtype) || "event".equals(fieldtype)) {
                String refobj = fielddyn.getString("refobj");
                if (StringUtils.isEmpty(refobj)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("字段分录上字段编码为[%s]的行没选择基础资料。", "AiEventClassEdit_3", "fi-ai-formplugin"),
                        fieldname));
                    return;
                }
            } else if ("assistant".equals(fieldtype)) {
                String assistant = fielddyn.getString("assistant");
                if (StringUtils.isEmpty(assistant)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("字段分录上字段编码为[%s]的行没选择辅助资料。", "AiEventClassEdit_5", "fi-ai-formplugin"),
                        fieldname));
                    return;
                }
            } else if ("entry".equals(fieldtype)) {
                // Only rows of type "entry" have their sub-rows checked, and only sub-rows typed
                // "basedata" or "assistant" need a selection.
                DynamicObjectCollection entryFieldDyns = fielddyn.getDynamicObjectCollection("entryentity");
                for(DynamicObject entryFieldDyn : entryFieldDyns)
                {
                    String entryfieldname = entryFieldDyn.getString("entryfieldname");
                    String entryfieldtype = entryFieldDyn.getString("entryfieldtype");

                    if ("basedata".equals(entryfieldtype)) {
                        String entryrefobj = entryFieldDyn.getString("entryrefobj");
                        if (StringUtils.isEmpty(entryrefobj)) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("字段[%1$s]对应的分录上字段编码为[%2$s]的行没选择基础资料。", "AiEventClassEdit_6", "fi-ai-formplugin"),
                                fieldname, entryfieldname));
                            return;
                        }
                    } else if ("assistant".equals(entryfieldtype)) {
                        String entryassistant = entryFieldDyn.getString("entryassistant");
                        if (StringUtils.isEmpty(entryassistant)) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("字段[%1$s]对应的分录上字段编码为[%2$s]的行没选择辅助资料。", "AiEventClassEdit_7", "fi-ai-formplugin"),
                                fieldname, entryfieldname));
                            return;
                        }
                    }
                }
            }
        }

        // The key picks which grid and which formula pair the form edits; "true" tells the form to
        // read sub-entry data.
        if ("mustinputformula".equalsIgnoreCase(ctlSource.getKey())) {
            showConditionForm("fieldentryentity", "false");
        } else if ("entrymustinputformula".equalsIgnoreCase(ctlSource.getKey())) {
            showConditionForm("entryentity", "true");
        }
    }

    /**
     * Opens the modal formula form for the current row of the given grid; entityKey is reused as
     * the close-callback action id, so closedCallBack knows which formula pair to update.
     */
    private void showConditionForm(String entityKey, String readEntry) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_eventformula");

        // The current row of the grid decides which row's stored JSON is passed in as the starting
        // formula.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);

        String conditionJson;
        if("fieldentryentity".equals(entityKey)) {
            conditionJson = (String)this.getModel().getValue("mustinputformuladesc_tag", rowIndex);
        } else {
            conditionJson = (String)this.getModel().getValue("entrymustinputformuladesc_tag", rowIndex);
        }

        // The form gets three inputs: the entry flag, the stored formula JSON (possibly null or
        // empty), and the whole bill serialized with its entity type.
        showParameter.getCustomParams().put("readentry", readEntry);
        showParameter.getCustomParams().put("formula", conditionJson);
        // getDataEntity(true) serializes the bill as currently edited, so the formula form sees
        // field rows that have not been saved yet.
        showParameter.getCustomParams().put("entityInfo", DynamicObjectSerializeUtil.serialize(new Object[] {this.getModel().getDataEntity(true)}, this.getModel().getDataEntityType()));
        // Passing entityKey as the action id links each open to the matching branch in
        // closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, entityKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Only the two event-field columns of "preevent" open the picker, and only when that row has a
     * preceding event class chosen.
     */
    @Override
    public void cellClick(CellClickEvent clickEvent) {
        if ("preevtfield".equals(clickEvent.getFieldKey()) || "evtfield".equals(clickEvent.getFieldKey())) {
            DynamicObject eventClass = (DynamicObject)this.getModel().getValue("preeventclass", clickEvent.getRow());
            if(eventClass == null) {
                return;
            }

            FormShowParameter param = new FormShowParameter();
            param.setFormId("ai_eventfieldsel");
            param.setCloseCallBack(new CloseCallBack(this, "closeform"));
            param.getOpenStyle().setShowType(ShowType.Modal);

            // For "preevtfield" the picker gets the event class id and hides entries; for
            // "evtfield" it gets no event class and shows entries.
            if ("preevtfield".equals(clickEvent.getFieldKey())) {
                param.setCustomParam("eventclass", eventClass.getPkValue());
                param.setCustomParam("showentry", Boolean.FALSE);
            } else {
                param.setCustomParam("showentry", Boolean.TRUE);
            }

            this.getView().showForm(param);
        }
    }

    /**
     * Required by CellClickListener; double clicks do nothing.
     */
    @Override
    public void cellDoubleClick(CellClickEvent clickEvent) { }

    /**
     * Reacts to edits of the field type, the must-input flag and the formula fields at both grid
     * levels.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();

        switch (propName){
            case "fieldtype":
            case "entryfieldtype":
                setBaseDataIsEnable(propName);
                break;
            case "ismustinput":
            case "entryismustinput":
                // Only the first entry of the change set is read, so the value is that of the
                // first changed row.
                Object newValue = e.getChangeSet()[0].getNewValue();
                if (Objects.equals(Boolean.FALSE, newValue)) {
                    // Turning must-input off clears the matching formula pair: the top-level flag
                    // maps to the "entryentity" argument, which clearEventFilter treats as the
                    // top-level pair.
                    clearEventFilter(Objects.equals(propName, "ismustinput") ? "entryentity" : "subentryentity");
                }
                break;
            case "mustinputformula":
            case "entrymustinputformula":
                Object newValueFormula = e.getChangeSet()[0].getNewValue();
                // Emptying a formula's text also clears its stored JSON, so the two fields of a
                // pair do not drift apart.
                if (StringUtil.isEmpty(newValueFormula)) {
                    clearEventFilter(Objects.equals(propName, "mustinputformula") ? "entryentity" : "subentryentity");
                }
                break;
        }
    }

    /**
     * The current row index is read after the click, so it names the row just clicked.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control ce = ((Control)evt.getSource());
        String entryname = ce.getKey();
        int row = this.getModel().getEntryCurrentRowIndex(entryname);

        // Only field-grid rows switch the panels; clicks on the sub-entry grid are received but do
        // nothing.
        switch (entryname){
            case "fieldentryentity":
                setEntryFlex(entryname, row);
                break;
        }
    }

    /**
     * Shows the sub-grid panel only when the given row of "fieldentryentity" has type "entry", and
     * the placeholder otherwise; entryname is ignored.
     */
    private void setEntryFlex(String entryname, int row) {
        DynamicObjectCollection dyns = this.getModel().getEntryEntity("fieldentryentity");
        if(dyns != null && !dyns.isEmpty()) {
            // row must be a valid index into the field rows; afterBindData passes 0 only when the
            // collection is non-empty.
            DynamicObject dyn = dyns.get(row);
            this.getView().setVisible("entry".equals(dyn.getString("fieldtype")), "sonflex");
            this.getView().setVisible(!"entry".equals(dyn.getString("fieldtype")), "blankflex");
        } else {
            this.getView().setVisible(false, "sonflex");
            this.getView().setVisible(true, "blankflex");
        }
    }

    /**
     * Sets which reference controls can be edited on the current row, clears references that no
     * longer apply, and shows or hides the sub-grid panel after a type change.
     */
    private void setBaseDataIsEnable(String propName){
        int row;
        String value = "";

        if("fieldtype".equals(propName)) {
            row = this.getModel().getEntryCurrentRowIndex("fieldentryentity");
            value = (String) this.getModel().getValue("fieldtype", row);

            if("event".equals(value) || "basedata".equals(value) || "assistant".equals(value)) {
                // An "event" row always points at "ai_eventclass", so the reference is fixed and
                // locked; sub-rows only make sense for "entry" and are removed.
                if ("event".equals(value)) {
                    this.getModel().setValue("refobj", "ai_eventclass", row);
                    BasedataEdit basedataEdit = this.getView().getControl("refobj");
                    basedataEdit.setEnable(null, false, row);
                    this.getModel().deleteEntryData("entryentity");
                } else if ("basedata".equals(value)) {
                    BasedataEdit basedataEdit = this.getView().getControl("refobj");
                    basedataEdit.setEnable(null, true, row);
                    this.getModel().setValue("assistant", null, row);
                    this.getModel().deleteEntryData("entryentity");
                } else if ("assistant".equals(value)) {
                    BasedataEdit basedataEdit = this.getView().getControl("assistant");
                    basedataEdit.setEnable(null, true, row);
                    this.getModel().setValue("refobj", null, row);
                    this.getModel().deleteEntryData("entryentity");
                }
            } else {
                // For every other type both references are locked and cleared; sub-rows are kept
                // only for "entry", the type that owns them.
                BasedataEdit basedataEdit = this.getView().getControl("refobj");
                basedataEdit.setEnable(null, false, row);

                BasedataEdit assistantEdit = this.getView().getControl("assistant");
                assistantEdit.setEnable(null, false, row);

                this.getModel().setValue("assistant", null, row);
                this.getModel().setValue("refobj", null, row);

                if(!"entry".equals(value)) {
                    this.getModel().deleteEntryData("entryentity");
                }
            }

            // Example: switching a row from "basedata" to "entry" clears refobj, keeps its
            // sub-rows and shows "sonflex".
            this.getView().setVisible("entry".equals(value), "sonflex");
            this.getView().setVisible(!"entry".equals(value), "blankflex");

        } else if ("entryfieldtype".equals(propName)) {
            // A sub-row enables only the control that matches its own type and clears the other,
            // so a "text" sub-row ends with both empty and locked.
            row = this.getModel().getEntryCurrentRowIndex("entryentity");
            value = (String) this.getModel().getValue("entryfieldtype", row);

            BasedataEdit basedataEdit = this.getView().getControl("entryrefobj");
            basedataEdit.setEnable(null, "basedata".equals(value), row);
            if(!"basedata".equals(value)) {
                this.getModel().setValue("entryrefobj", null, row);
            }

            BasedataEdit assistantEdit = this.getView().getControl("entryassistant");
            assistantEdit.setEnable(null, "assistant".equals(value), row);
            if(!"assistant".equals(value)) {
                this.getModel().setValue("entryassistant", null, row);
            }
        }
    }

    /**
     * Removes this bill's entry from the shared local metadata cache, keyed by
     * "ai-eventclass-cache" and the id, so later reads do not return the definition from before
     * the save.
     */
    private void clearLocalCache() {
        IDataModel model = this.getModel();
        Object pkValue = model.getValue("id");

        if (pkValue != null) {
            String cacheKey = CacheKey.getKey("ai-eventclass-cache", pkValue);
            LocalMemoryCache localCache = AiEntityMetadataLocalCache.getLocalCache();
            localCache.remove(cacheKey);
        }
    }

    /**
     * Save only: checks field codes in row order, and the first failure shows an error and cancels
     * the save.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        if (args.getSource() instanceof Save) {
            // The cache entry is removed before validation, so it is dropped even when the checks
            // below cancel the save.
            clearLocalCache();
            DynamicObjectCollection fieldDyns = this.getModel().getEntryEntity("fieldentryentity");

            // One set covers codes at both levels, so a sub-entry code equal to a top-level code
            // counts as a duplicate; for example "amount" on a field row and "amount" on a sub-row
            // is rejected at the sub-row.
            Set<String> nameSet = new HashSet<String>();
            for (DynamicObject fielddyn : fieldDyns) {
                String fieldname = fielddyn.getString("fieldname");
                // Field rows with an empty code are skipped entirely, type checks included.
                if(StringUtils.isEmpty(fieldname)) {
                    continue;
                }

                if(!isAllinEnglish(fieldname)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("字段编码[%s]只支持数字、英文和下划线，请修改。", "AiEventClassEdit_0", "fi-ai-formplugin"), fieldname));
                    args.setCancel(true);
                    return;
                }

                // The reserved check runs after the pattern check, so "org" passes the pattern
                // check and is then rejected here.
                if(ORG.equals(fieldname) || NUMBER.equals(fieldname)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("字段编码不能为org和number。", "AiEventClassEdit_1", "fi-ai-formplugin"));
                    args.setCancel(true);
                    return;
                }

                String fieldtype = fielddyn.getString("fieldtype");
                // The duplicate check runs before the code is added, so the second row using a
                // code is the one reported.
                if(nameSet.contains(fieldname)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("存在重复的字段编码[%s]。", "AiEventClassEdit_2", "fi-ai-formplugin"), fieldname));
                    args.setCancel(true);
                    return;
                }

                if(!StringUtils.isEmpty(fieldname))
                    nameSet.add(fieldname);

                if ("basedata".equals(fieldtype) || "event".equals(fieldtype)) {
                    String refobj = fielddyn.getString("refobj");
                    if (StringUtils.isEmpty(refobj)) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("字段分录上字段编码为[%s]的行没选择基础资料。", "AiEventClassEdit_3", "fi-ai-formplugin"),
                            fieldname));
                        args.setCancel(true);
                        return;
                    }

                    // "event" rows need a reference and an event class as well.
                    if("event".equals(fieldtype)) {
                        String eventclass = fielddyn.getString("eventclass");
                        if (StringUtils.isEmpty(eventclass)) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("分录上字段编码为[%s]的行没选择会计事件。", "AiEventClassEdit_4", "fi-ai-formplugin"),
                                fieldname));
                            args.setCancel(true);
                            return;
                        }
                    }
                } else if ("assistant".equals(fieldtype)) {
                    String assistant = fielddyn.getString("assistant");
                    if (StringUtils.isEmpty(assistant)) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("字段分录上字段编码为[%s]的行没选择辅助资料。", "AiEventClassEdit_5", "fi-ai-formplugin"),
                            fieldname));
                        args.setCancel(true);
                        return;
                    }
                } else if ("entry".equals(fieldtype)) {
                    DynamicObjectCollection entryFieldDyns = fielddyn.getDynamicObjectCollection("entryentity");

                    // Sub-rows are not skipped when their code is empty; isAllinEnglish rejects ""
                    // because the pattern needs at least one character.
                    for(DynamicObject entryFieldDyn : entryFieldDyns) {
                        String entryfieldname = entryFieldDyn.getString("entryfieldname");

                        // Sub-entry codes go through the same pattern, reserved-word and duplicate
                        // checks as top-level codes.
                        if(!isAllinEnglish(entryfieldname)) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("字段编码[%s]只支持数字、英文和下划线，请修改。", "AiEventClassEdit_0", "fi-ai-formplugin"), entryfieldname));
                            args.setCancel(true);
                            return;
                        }

                        if(ORG.equals(entryfieldname) || NUMBER.equals(entryfieldname)) {
                            this.getView().showErrorNotification(ResManager.loadKDString("字段编码不能为org和number。", "AiEventClassEdit_1", "fi-ai-formplugin"));
                            args.setCancel(true);
                            return;
                        }

                        String entryfieldtype = entryFieldDyn.getString("entryfieldtype");
                        if(nameSet.contains(entryfieldname)) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("存在重复的字段编码[%s]。", "AiEventClassEdit_2", "fi-ai-formplugin"), entryfieldname));
                            args.setCancel(true);
                            return;
                        }

                        if(!StringUtils.isEmpty(entryfieldname))
                            nameSet.add(entryfieldname);

                        if ("basedata".equals(entryfieldtype)) {
                            String entryrefobj = entryFieldDyn.getString("entryrefobj");
                            if (StringUtils.isEmpty(entryrefobj)) {
                                this.getView().showErrorNotification(String.format(ResManager.loadKDString("字段[%1$s]对应的分录上字段编码为[%2$s]的行没选择基础资料。", "AiEventClassEdit_6", "fi-ai-formplugin"),
                                    fieldname, entryfieldname));
                                args.setCancel(true);
                                return;
                            }
                        } else if ("assistant".equals(entryfieldtype)) {
                            String entryassistant = entryFieldDyn.getString("entryassistant");
                            if (StringUtils.isEmpty(entryassistant)) {
                                this.getView().showErrorNotification(String.format(ResManager.loadKDString("字段[%1$s]对应的分录上字段编码为[%2$s]的行没选择辅助资料。", "AiEventClassEdit_7", "fi-ai-formplugin"),
                                    fieldname, entryfieldname));
                                args.setCancel(true);
                                return;
                            }
                        }

                    }
                }
            }


        }
    }

    /**
     * Returns true only when the whole code is one or more ASCII letters, digits or underscores;
     * "amount_1" passes, while "a-b" or any code with a space fails.
     */
    private boolean isAllinEnglish(String field) {
        String regx = "^[A-Za-z0-9_]+$" ;
        Pattern p = Pattern.compile(regx) ;
        Matcher m = p.matcher(field) ;
        return m.matches();
    }

    /**
     * "entryentity" clears the top-level formula and its JSON, and any other value clears the
     * sub-entry pair; each pair is cleared together so the visible text and the stored JSON stay
     * in step.
     */
    private void clearEventFilter(String entityName) {
        IDataModel model = this.getModel();
        if ("entryentity".equals(entityName)) {
            model.setValue("mustinputformula", "");
            model.setValue("mustinputformuladesc_tag", "");
        } else {
            model.setValue("entrymustinputformula", "");
            model.setValue("entrymustinputformuladesc_tag", "");
        }
    }

}
