/*
 * Lets a user set up a voucher field-change record: pick business apps and bills, then add voucher
 * fields as rows of an entry grid. Both F7 pickers are narrowed by getDapBillInfo to
 * voucher-enabled bill entities in deployed apps, and the bill picker also to the apps already
 * chosen. The "addfield" toolbar item opens a modal picker, passing the field keys already in the
 * grid. When it closes with the matching action id, closedCallBack turns the returned name-to-key
 * map into new grid rows.
 */
package kd.fi.ai.formplugin.vchfieldchange;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.enums.CheckBoxEnum;

public class VchChangeFieldEdit extends AbstractBillPlugIn {

    private static final String VOUCHER_FIELD_NAME = "voucherfieldname";
    private static final String VOUCHER_FIELD = "voucherfield";
    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"addfield"});
        this.addItemClickListeners(new String[]{"fieldtoolbarap"});
        MulBasedataEdit applyBill = this.getControl("applybill");
        // Each time the bill picker opens, its list is limited to bill-form entities that can make
        // vouchers; with apps chosen, also to bills whose bizappid is among them.
        applyBill.addBeforeF7SelectListener(evt -> {
            ListShowParameter listParam = (ListShowParameter) evt.getFormShowParameter();
            DynamicObjectCollection applyApps = (DynamicObjectCollection) this.getModel().getValue("applyapp");
            Set<String> appIds = new HashSet<>();
            if (applyApps != null && !applyApps.isEmpty()) {
                for (Object o : applyApps) {
                    DynamicObject applyApp1 = (DynamicObject) o;
                    appIds.add(applyApp1.getString("fbasedataid_id"));
                }
                // With no app chosen this app filter is skipped, so bills from any deployed app
                // qualify.
                listParam.getListFilterParameter().getQFilters().add(new QFilter("bizappid", "in", appIds));
            }
            Set<Object> bills = getDapBillInfo(false);
            listParam.getListFilterParameter().getQFilters().add(new QFilter("id", "in", bills));
            listParam.getListFilterParameter().getQFilters().add(new QFilter("modeltype", "=", "BillFormModel"));
        });
        MulBasedataEdit applyApp = this.getControl("applyapp");
        // The app picker offers only apps owning at least one qualifying bill; many bills in one
        // app collapse to one id in the set.
        applyApp.addBeforeF7SelectListener(evt -> {
            Set<Object> appIds = getDapBillInfo(true);
            ListShowParameter listParam = (ListShowParameter) evt.getFormShowParameter();
            listParam.getListFilterParameter().getQFilters().add(new QFilter("id", "in", appIds));
        });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("addfield".equals(key)) {
            showSelectField();
        }
    }

    /**
     * The action id given here must equal VchChangeSelectEdit.CLOSE_ACTION, or closedCallBack
     * ignores the result.
     */
    private void showSelectField() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("ai_vchselectfield");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, "vchSelectField"));
        Map<String, Object> map = new HashMap<>();
        map.put("selectField", SerializationUtils.toJsonString(getSelectFeild()));
        param.setCustomParams(map);
        this.getView().showForm(param);
    }

    /**
     * Collects the field keys of existing rows as JSON so the picker can hide them; an empty cell
     * becomes the text "null", which matches no offered key.
     */
    private Set<String> getSelectFeild() {
        IDataModel model = this.getModel();
        int row = model.getEntryRowCount(ENTRYENTITY);
        Set<String> field = new HashSet<>(row);
        for (int i = 0; i < row; i++) {
            field.add(model.getValue(VOUCHER_FIELD, i) + "");
        }
        return field;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closed) {
        super.closedCallBack(closed);
        String actionId = closed.getActionId();
        // Return data is a JSON map of display name to field key, e.g. {"科目":"account"}, which
        // adds one row with voucherfieldname "科目" and voucherfield "account".
        if (VchChangeSelectEdit.CLOSE_ACTION.equals(actionId) && closed.getReturnData() != null) {
            dealFieldMap((Map<String, String>) SerializationUtils.fromJsonString(closed.getReturnData() + "", Map.class));
        }
    }

    /**
     * Rows are added after the existing ones, built between beginInit and endInit; updateView then
     * redraws the entry grid.
     */
    private void dealFieldMap(Map<String, String> fieldmap) {
        TableValueSetter vs = new TableValueSetter();
        vs.addField(VOUCHER_FIELD_NAME);
        vs.addField(VOUCHER_FIELD);
        fieldmap.forEach((k, v) -> {
            vs.addRow(k, v);
        });
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        model.batchCreateNewEntryRow(ENTRYENTITY, vs);
        model.endInit();
        this.getView().updateView(ENTRYENTITY);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        // Clearing the chosen bills stops bills of apps no longer chosen from staying selected.
        if ("applyapp".equals(name)) {
            model.setValue("applybill", null);
        }
    }

    /**
     * Bills that can generate vouchers in deployed apps; returns their app ids or their own ids.
     */
    private Set<Object> getDapBillInfo(Boolean isAppId) {
        QFilter modeltypeQfilter = new QFilter("modeltype", "=", "BillFormModel");
        QFilter voucherQfilter = new QFilter("voucher", "=", CheckBoxEnum.TRUE.getValue());
        QFilter appFilter = new QFilter("bizappid.deploystatus", "=", "2");
        // Only ids are read; with isAppId true each row gives its app id, otherwise the bill
        // entity's own id.
        DynamicObjectCollection query = QueryServiceHelper.query("bos_entityobject", "id,bizappid.id", new QFilter[]{voucherQfilter, modeltypeQfilter, appFilter}, "bizappid.number");
        Set<Object> objs = new HashSet<>();
        if (isAppId) {
            for (DynamicObject dyo : query) {
                objs.add(dyo.get("bizappid.id"));
            }
        } else {
            for (DynamicObject dyo : query) {
                objs.add(dyo.get("id"));
            }
        }
        return objs;
    }
}
