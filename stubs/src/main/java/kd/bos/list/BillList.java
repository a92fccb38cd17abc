// Stand-in for the platform class kd.bos.list.BillList: the grid of a list: it queries the entity's rows under its filters (and the list plug-ins' setFilter and data provider), and keeps the user's selection.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AbstractGrid;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class BillList extends AbstractGrid {
	private String billFormId;
	private final ListFilterParameter filterParameter = new ListFilterParameter();
	private final ListFilterParameter clientQueryFilterParameter = new ListFilterParameter();
	private final List<ListRowClickListener> listRowClickListeners = new ArrayList<>();
	private List<String> listFields = new ArrayList<>();
	private DynamicObjectCollection rows = new DynamicObjectCollection();

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public ListFilterParameter getFilterParameter() {
		return filterParameter;
	}

	public ListFilterParameter getClientQueryFilterParameter() {
		return clientQueryFilterParameter;
	}

	public void setFilter(QFilter filter) {
		filterParameter.setFilter(filter);
	}

	public void addListRowClickListener(ListRowClickListener listener) {
		listRowClickListeners.add(listener);
	}

	public List<String> getListFields() {
		return listFields;
	}

	public void setListFields(List<String> listFields) {
		this.listFields = listFields;
	}

	public DynamicObjectCollection getRows() {
		return rows;
	}

	/** The fields a list shows by default: the entity's header fields, then the list columns its metadata names. */
	public static List<String> defaultListFields(String entityId) {
		List<String> fields = new ArrayList<>();
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
		if (type != null)
			for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties())
				if (!(p instanceof kd.bos.dataentity.metadata.ICollectionProperty) && !"id".equals(p.getName())
						&& !p.getName().endsWith("_id"))
					fields.add(p.getName());
		org.w3c.dom.Element entity = kd.bos.entity.MetadataFiles.get(entityId);
		if (entity != null) // the list's own columns: a field under the column's key
			for (org.w3c.dom.Element column : kd.bos.entity.MetadataFiles.children(entity, "listcolumn"))
				fields.add(column.getAttribute("field") + " " + column.getAttribute("key"));
		return fields;
	}

	/** Queries the rows again; the selection is cleared. */
	public void refresh() {
		List<QFilter> filters = new ArrayList<>(filterParameter.all());
		filters.addAll(clientQueryFilterParameter.all());
		ListDataProvider provider = null;
		if (view instanceof ListView) {
			ListView listView = (ListView) view;
			filters.addAll(listView.getListShowParameter().getListFilterParameter().all());
			if (!listView.getListShowParameter().getLinkQueryPkIds().isEmpty())
				filters.add(new QFilter("id", "in", listView.getListShowParameter().getLinkQueryPkIds()));
			filters = listView.setFilter(filters);
			provider = listView.createDataProvider();
		}
		if (provider == null)
			provider = new ListDataProvider();
		provider.setEntityId(billFormId);
		List<ListField> fields = new ArrayList<>();
		for (String field : listFields)
			fields.add(new ListField(field));
		provider.setListFields(fields);
		provider.setQFilters(filters);
		// This stub reads at most the first 10000 rows in a single call, with no paging, whereas
		// the platform list grid loads its rows a page at a time.
		rows = provider.getData(0, 10000);
		clearSelection();
	}

	private ListSelectedRow selectedRow(int row) {
		DynamicObject data = rows.get(row);
		ListSelectedRow selected = new ListSelectedRow(data.getPkValue() != null ? data.getPkValue() : data.get("id"));
		selected.setRowKey(row);
		for (String key : new String[] { "name", "number", "billno" })
			if (data.getDynamicObjectType().getProperties().containsKey(key)) {
				if ("name".equals(key))
					selected.setName(data.getString(key));
				else if (selected.getNumber() == null)
					selected.setNumber(data.getString(key));
			}
		return selected;
	}

	public ListSelectedRowCollection getSelectedRows() {
		ListSelectedRowCollection selected = new ListSelectedRowCollection();
		for (int row : gridState.getSelectedRows())
			if (row >= 0 && row < rows.size())
				selected.add(selectedRow(row));
		return selected;
	}

	public ListSelectedRowCollection getCurrentListAllRowCollection() {
		ListSelectedRowCollection all = new ListSelectedRowCollection();
		for (int row = 0; row < rows.size(); row++)
			all.add(selectedRow(row));
		return all;
	}

	public ListSelectedRow getCurrentSelectedRowInfo() {
		int focus = gridState.getFocusRow();
		return focus >= 0 && focus < rows.size() ? selectedRow(focus) : null;
	}

	public Object getFocusRowPkId() {
		ListSelectedRow row = getCurrentSelectedRowInfo();
		return row == null ? null : row.getPrimaryKeyValue();
	}

	public void clearSelection() {
		selectRows(new int[0], -1);
	}

	public void selectRows(int[] rowIndexes) {
		selectRows(rowIndexes, rowIndexes.length == 0 ? -1 : rowIndexes[rowIndexes.length - 1]);
	}

	/** Selects again the rows (by primary key) that are still listed. */
	public void restoreSelection(ListSelectedRowCollection selection) {
		List<Integer> found = new ArrayList<>();
		for (ListSelectedRow selected : selection)
			for (int row = 0; row < rows.size(); row++)
				if (String.valueOf(selectedRow(row).getPrimaryKeyValue()).equals(String.valueOf(selected.getPrimaryKeyValue())))
					found.add(row);
		selectRows(found.stream().mapToInt(Integer::intValue).toArray());
	}

	/** The user selects rows (or double-clicks one): the list row click listeners hear it. */
	public void clickListRows(int[] rowIndexes, boolean doubleClick) {
		selectRows(rowIndexes);
		ListRowClickEvent evt = new ListRowClickEvent(this, getSelectedRows());
		for (ListRowClickListener listener : new ArrayList<>(listRowClickListeners))
			if (doubleClick)
				listener.listRowDoubleClick(evt);
			else
				listener.listRowClick(evt);
	}
}
