/*
 * Runs the modal picker for voucher fields. On creation it fills an entry grid with a fixed set of
 * nineteen field names and keys, minus the keys the calling form passed in. Row clicks, and
 * removals in the selected-items list, update two maps, and each update is saved to the page
 * cache. The grid selection and the selected-items list are then redrawn from them. OK sends the
 * display-name-to-key map back to the calling form and closes.
 */
package kd.fi.ai.formplugin.vchfieldchange;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.F7SelectedList;

public class VchChangeSelectEdit extends AbstractFormPlugin {

    private String entryentity = "entryentity";
    public static final String CLOSE_ACTION = "vchSelectField";
    private static final String FIELD_NAME = "fieldname";
    private static final String FIELD = "field";
    private static final String SELECT_CACHE_KEY = "selectCacheKey";
    private static final String SELECT_INDEX_KEY = "selectIndexKey";
    /**
     * Selected fields as display name to field key, in insertion order; this is what OK returns
     * and what the selected-items list shows.
     */
    private Map<String, String> selectCache = new LinkedHashMap<>();
    /**
     * Field key to grid row index, stored as a string; selectRows uses it to reselect rows after
     * each change.
     */
    private Map<String, String> selectIndex = new HashMap<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
        EntryGrid grid = this.getControl(entryentity);
        F7SelectedList f7SelectedList = this.getControl("f7selectedlistap");
        // Without the selected-items control no row-click or removal listeners are added, so the
        // maps stay empty.
        if (f7SelectedList != null) {
            addF7SelectedListener(grid);
        }
    }

    /**
     * The "selectField" parameter is a JSON set of field keys already used by the caller; those
     * fields are left out of the grid.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
        Map<String, String> fieldMap = initFieldInfo((Set<String>) SerializationUtils.fromJsonString(param.get("selectField") + "", Set.class));
        TableValueSetter vs = new TableValueSetter();
        vs.addField(FIELD_NAME);
        vs.addField(FIELD);
        fieldMap.forEach((k, v) -> {
            vs.addRow(k, v);
        });
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        model.batchCreateNewEntryRow(entryentity, vs);
        model.endInit();
        this.getView().updateView(entryentity);
    }

    /**
     * Removing through the values view drops each entry whose key is in selected, e.g.
     * {"account","price"} leaves 17 of the 19 rows, in the order listed.
     */
    private Map<String, String> initFieldInfo(Set<String> selected) {
        Map<String, String> fieldMap = new LinkedHashMap<>(19);
        fieldMap.put(ResManager.loadKDString("业务日期", "VchChangeSelectEdit_0", "fi-ai-formplugin", new Object[0]), "bizdate");
        fieldMap.put(ResManager.loadKDString("记账日期", "VchChangeSelectEdit_1", "fi-ai-formplugin", new Object[0]), "bookeddate");
        fieldMap.put(ResManager.loadKDString("附件数", "VchChangeSelectEdit_2", "fi-ai-formplugin", new Object[0]), "attachment");
        fieldMap.put(ResManager.loadKDString("参考消息", "VchChangeSelectEdit_3", "fi-ai-formplugin", new Object[0]), "description");
        fieldMap.put(ResManager.loadKDString("摘要", "VchChangeSelectEdit_4", "fi-ai-formplugin", new Object[0]), "edescription");
        fieldMap.put(ResManager.loadKDString("科目", "VchChangeSelectEdit_5", "fi-ai-formplugin", new Object[0]), "account");
        fieldMap.put(ResManager.loadKDString("核算维度", "VchChangeSelectEdit_6", "fi-ai-formplugin", new Object[0]), "assgrp");
        fieldMap.put(ResManager.loadKDString("到期日", "VchChangeSelectEdit_7", "fi-ai-formplugin", new Object[0]), "expiredate");
        fieldMap.put(ResManager.loadKDString("现金流量", "VchChangeSelectEdit_8", "fi-ai-formplugin", new Object[0]), "maincfitem");
        fieldMap.put(ResManager.loadKDString("主表核算维度", "VchChangeSelectEdit_9", "fi-ai-formplugin", new Object[0]), "maincfassgrp");
        fieldMap.put(ResManager.loadKDString("补充资料", "VchChangeSelectEdit_10", "fi-ai-formplugin", new Object[0]), "suppcfitem");
        fieldMap.put(ResManager.loadKDString("数量", "VchChangeSelectEdit_11", "fi-ai-formplugin", new Object[0]), "quantity");
        fieldMap.put(ResManager.loadKDString("计量单位", "VchChangeSelectEdit_12", "fi-ai-formplugin", new Object[0]), "measureunit");
        fieldMap.put(ResManager.loadKDString("单价", "VchChangeSelectEdit_13", "fi-ai-formplugin", new Object[0]), "price");
        fieldMap.put(ResManager.loadKDString("币别", "VchChangeSelectEdit_14", "fi-ai-formplugin", new Object[0]), "currency");
        fieldMap.put(ResManager.loadKDString("汇率", "VchChangeSelectEdit_15", "fi-ai-formplugin", new Object[0]), "localrate");
        fieldMap.put(ResManager.loadKDString("原币金额", "VchChangeSelectEdit_16", "fi-ai-formplugin", new Object[0]), "oriamount");
        fieldMap.put(ResManager.loadKDString("本位币借方金额", "VchChangeSelectEdit_17", "fi-ai-formplugin", new Object[0]), "debitlocal");
        fieldMap.put(ResManager.loadKDString("本位币贷方金额", "VchChangeSelectEdit_18", "fi-ai-formplugin", new Object[0]), "creditlocal");
        if (!selected.isEmpty()) {
            fieldMap.values().removeAll(selected);
        }
        return fieldMap;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        if ("btnok".equals(key)) {
            returnSelectField();
        }
    }

    /**
     * The maps are reloaded from the page cache before serialising; with nothing selected an empty
     * map goes back and the caller adds no rows.
     */
    private void returnSelectField() {
        initSelectCache();
        this.getView().returnDataToParent(SerializationUtils.toJsonString(selectCache));
        this.getView().close();
    }

    private void addF7SelectedListener(AbstractGrid grid) {
        F7SelectedList f7SelectedList = this.getControl("f7selectedlistap");
        IDataModel model = this.getModel();
        grid.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                // Every currently selected row is added on each click, so rows selected before are
                // passed again; addOrDelSelectCache keeps the pairs it already has.
                int[] rows = grid.getEntryState().getSelectedRows();
                if (rows != null && rows.length > 0) {
                    for (int row : rows) {
                        addOrDelSelectCache(
                                model.getValue(FIELD_NAME, row) + "",
                                model.getValue(FIELD, row) + "",
                                true,
                                row
                        );
                    }
                }
                // The list is rebuilt from the whole cache after every click, not just the rows
                // clicked.
                f7SelectedList.addItems(getItem());
                selectRows();
            }
        });
        f7SelectedList.addF7SelectedListRemoveListener(remove -> {
            // A removal event carries the field key, passed here as the key argument with an
            // empty name; the row index is unused on delete.
            addOrDelSelectCache("", remove.getParam().toString(), false, 0);
            f7SelectedList.addItems(getItem());
            selectRows();
        });
        f7SelectedList.addF7SelectedListRemoveAllListener(allRemove -> {
            // Clear-all empties the selection and writes it back to the cache.
            selectCache.clear();
            selectIndex.clear();
            putSelectCache();
            f7SelectedList.addItems(getItem());
            selectRows();
        });
    }

    /**
     * Each item takes the field key as its value and the display name as its text, so a removal
     * reports the key.
     */
    private List<ValueTextItem> getItem() {
        initSelectCache();
        List<ValueTextItem> valueTextItems = new ArrayList<>(selectCache.size());
        for (Map.Entry<String, String> entry : selectCache.entrySet()) {
            valueTextItems.add(new ValueTextItem(entry.getValue(), entry.getKey()));
        }
        return valueTextItems;
    }

    /**
     * Both maps are loaded from the page cache first and saved after, so every change persists.
     */
    private void addOrDelSelectCache(String field, String fieldName, boolean isAdd, int row) {
        initSelectCache();
        // Adding a pair that is already cached puts it again unchanged.
        if (isAdd) {
            selectIndex.put(fieldName, row + "");
            selectCache.put(field, fieldName);
        } else {
            // The cache is keyed by display name, so the pair is removed by matching its field key
            // among the values.
            selectCache.values().remove(fieldName);
            selectIndex.remove(fieldName);
        }
        putSelectCache();
    }

    /**
     * The page cache holds the selection between events; a missing key leaves the field as it is,
     * which is empty at first.
     */
    private void initSelectCache() {
        if (this.getPageCache().get(SELECT_CACHE_KEY) != null) {
            selectCache = (Map<String, String>) SerializationUtils.fromJsonString(this.getPageCache().get(SELECT_CACHE_KEY), Map.class);
        }
        if (this.getPageCache().get(SELECT_INDEX_KEY) != null) {
            selectIndex = (Map<String, String>) SerializationUtils.fromJsonString(this.getPageCache().get(SELECT_INDEX_KEY), Map.class);
        }
    }

    /**
     * Both maps are saved each time so they stay in step with each other.
     */
    private void putSelectCache() {
        this.getPageCache().put(SELECT_CACHE_KEY, SerializationUtils.toJsonString(selectCache));
        this.getPageCache().put(SELECT_INDEX_KEY, SerializationUtils.toJsonString(selectIndex));
    }

    /**
     * Reselects every row recorded in selectIndex; with selectIndex {"account":"5","bizdate":"0"}
     * rows 5 and 0 are selected, in the map's iteration order.
     */
    private void selectRows() {
        EntryGrid selgrid = this.getControl(entryentity);
        int[] selRows = new int[selectIndex.size()];
        if (selRows != null && selRows.length > 0) {
            // The grid's first selected row is kept so focus can return to it after the selection
            // is reapplied; with no row selected, focus goes to the first row reapplied.
            int[] gridRows = selgrid.getSelectRows();
            int index = 0;
            for (Object i : selectIndex.values()) {
                selRows[index++] = Integer.parseInt(String.valueOf(i));
            }
            selgrid.selectRows(selRows, 0);
            selgrid.focusCell(gridRows.length > 0 ? gridRows[0] : selRows[0], "fieldname");
        }
    }
}
