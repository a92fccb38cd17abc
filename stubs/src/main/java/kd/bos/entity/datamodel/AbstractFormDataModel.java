// Stand-in for the platform class kd.bos.entity.datamodel.AbstractFormDataModel: the base of a form's model: one data entity of the form's own copy of its entity type, current entry rows, change events to the plug-ins.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Keeps one form's data in memory: reads and writes go straight to the data entity and its entry
 * rows, and registered listeners are called during each change unless beginInit is in force. Set
 * values and single added or deleted rows go into a change log that the host drains with
 * takeChangeLog. Unlike the platform model, this stub keeps no page cache.
 */
public abstract class AbstractFormDataModel implements IDataModel {

	/** The entity type; when cleared, it is asked for again (the plug-ins may replace it then). */
	private MainEntityType mainEntityType;
	private final java.util.function.Supplier<MainEntityType> typeProvider;
	private DynamicObject dataEntity;
	private final Map<String, Integer> currentRows = new HashMap<>();
	private final List<IDataModelChangeListener> listeners = new ArrayList<>();
	private int initLevel;
	private boolean dataChanged;
	/** Changes made since the host last asked, as "field[row] = value" lines. */
	private final List<String> changeLog = new ArrayList<>();

	protected AbstractFormDataModel(java.util.function.Supplier<MainEntityType> typeProvider) {
		this.typeProvider = typeProvider;
	}

	public void addDataModelChangeListener(IDataModelChangeListener listener) {
		listeners.add(listener);
	}

	public void setDataEntityType(MainEntityType type) {
		this.mainEntityType = type;
	}

	@Override
	public MainEntityType getDataEntityType() {
		if (mainEntityType == null)
			mainEntityType = typeProvider.get();
		return mainEntityType;
	}

	@Override
	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		return dataEntity;
	}

	@Override
	public Object createNewData() {
		return createNewData(getDataEntityType().createInstance());
	}

	@Override
	public Object createNewData(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
		currentRows.clear();
		dataChanged = false;
		return dataEntity;
	}

	@Override
	public IDataEntityProperty getProperty(String name) {
		return getDataEntityType().findProperty(name);
	}

	private IDataEntityProperty property(String name) {
		IDataEntityProperty p = getDataEntityType().findProperty(name);
		if (p == null)
			throw new IllegalArgumentException("the form model " + getDataEntityType().getName() + " has no field " + name);
		return p;
	}

	/** The name of the entry whose rows hold the property, or null for a header property. */
	private static String entryOf(IDataEntityProperty p) {
		IDataEntityType parent = p.getParent();
		return parent == null || parent.getParent() == null ? null : parent.getName();
	}

	/** The row (or the header) holding the property; -1 picks the entry's current row. */
	private DynamicObject holder(IDataEntityProperty p, int rowIndex, int parentRowIndex) {
		String entry = entryOf(p);
		if (entry == null)
			return dataEntity;
		DynamicObjectCollection rows = rows(entry, parentRowIndex);
		int row = rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex;
		if (row < 0 || row >= rows.size())
			throw new IndexOutOfBoundsException(entry + " has no row " + row);
		return rows.get(row);
	}

	/** The rows of an entry; a subentry's rows are those under its parent entry's given (or current) row. */
	private DynamicObjectCollection rows(String entryName, int parentRowIndex) {
		DynamicCollectionProperty entryProp = getDataEntityType().findEntryProperty(entryName);
		if (entryProp == null)
			throw new IllegalArgumentException("the form model " + getDataEntityType().getName() + " has no entry " + entryName);
		IDataEntityType owner = entryProp.getParent();
		if (owner == null || owner.getParent() == null)
			return (DynamicObjectCollection) entryProp.getValue(dataEntity);
		String parentEntry = owner.getName();
		int parentRow = parentRowIndex < 0 ? getEntryCurrentRowIndex(parentEntry) : parentRowIndex;
		DynamicObjectCollection parentRows = rows(parentEntry, -1);
		if (parentRow < 0 || parentRow >= parentRows.size())
			return new DynamicObjectCollection(entryProp.getItemType(), null);
		return (DynamicObjectCollection) entryProp.getValue(parentRows.get(parentRow));
	}

	@Override
	public Object getValue(String name) {
		return getValue(name, -1, -1);
	}

	@Override
	public Object getValue(String name, int rowIndex) {
		return getValue(name, rowIndex, -1);
	}

	@Override
	public Object getValue(String name, int rowIndex, int parentRowIndex) {
		IDataEntityProperty p = property(name);
		String entry = entryOf(p);
		if (entry != null && rows(entry, parentRowIndex).isEmpty())
			return null;
		return p.getValue(holder(p, rowIndex, parentRowIndex));
	}

	@Override
	public void setValue(String name, Object value) {
		setValue(name, value, -1, -1);
	}

	@Override
	public void setValue(String name, Object value, int rowIndex) {
		setValue(name, value, rowIndex, -1);
	}

	@Override
	public void setValue(String name, Object value, int rowIndex, int parentRowIndex) {
		IDataEntityProperty p = property(name);
		DynamicObject row;
		try {
			row = holder(p, rowIndex, parentRowIndex);
		} catch (IndexOutOfBoundsException e) { // a value set on a row that is not there changes nothing
			return;
		}
		int index = entryOf(p) == null ? 0 : rowIndex < 0 ? getEntryCurrentRowIndex(entryOf(p)) : rowIndex;
		Object oldValue = p.getValue(row);
		Object converted = convert(p, value, row);
		// a value set again unchanged is no change: the plug-ins hear nothing
		boolean same = same(oldValue, converted);
		if (initLevel == 0 && !same) { // before the change the plug-ins get the value as it was given (ids for base data)
			PropertyChangedArgs before = new PropertyChangedArgs(p,
					new ChangeData[] { new ChangeData(row, index, oldValue, value) });
			for (IDataModelChangeListener listener : new ArrayList<>(listeners))
				listener.beforePropertyChanged(before);
		}
		p.setValue(row, converted);
		Object newValue = p.getValue(row);
		dataChanged = true;
		changeLog.add(name + (entryOf(p) == null ? "" : "[" + index + "]") + " = " + describe(newValue));
		if (initLevel == 0 && !same) {
			PropertyChangedArgs args = new PropertyChangedArgs(p,
					new ChangeData[] { new ChangeData(row, index, oldValue, newValue) });
			for (IDataModelChangeListener listener : new ArrayList<>(listeners))
				listener.propertyChanged(args);
		}
	}

	private static boolean same(Object oldValue, Object newValue) {
		if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject)
			return String.valueOf(((DynamicObject) oldValue).getPkValue()).equals(String.valueOf(((DynamicObject) newValue).getPkValue()));
		if (oldValue instanceof java.math.BigDecimal && newValue instanceof java.math.BigDecimal)
			return ((java.math.BigDecimal) oldValue).compareTo((java.math.BigDecimal) newValue) == 0;
		if (oldValue == null || newValue == null) // a text field keeps null as ""
			return "".equals(oldValue) || "".equals(newValue) || oldValue == newValue;
		return !(oldValue instanceof DynamicObjectCollection) && oldValue.equals(newValue);
	}

	/** A value as the property holds it: base data from their ids, simple values converted to the property's type. */
	private Object convert(IDataEntityProperty p, Object value, DynamicObject row) {
		if (p instanceof BasedataProp)
			return value == null || value instanceof DynamicObject ? value
					: loadRef(((BasedataProp) p).getBaseEntityId(), value);
		if (p instanceof MulBasedataProp) {
			DynamicCollectionProperty cp = (DynamicCollectionProperty) p;
			DynamicObjectCollection rows = new DynamicObjectCollection(cp.getItemType(), row);
			if (value instanceof DynamicObjectCollection && (((DynamicObjectCollection) value).isEmpty()
					|| ((DynamicObjectCollection) value).get(0).containsProperty("fbasedataid")))
				return value; // its rows; a collection of the base data themselves becomes rows below
			Collection<?> items = value == null ? new ArrayList<>()
					: value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (Collection<?>) value;
			for (Object item : items) {
				Object ref = item instanceof DynamicObject ? item : loadRef(((MulBasedataProp) p).getBaseEntityId(), item);
				if (ref != null)
					rows.addNew().set("fbasedataid", ref);
			}
			return rows;
		}
		if (p instanceof DynamicCollectionProperty || p.getPropertyType() == null)
			return value;
		return ObjectConverter.convert(value, p.getPropertyType(), true);
	}

	private static Object loadRef(String entityName, Object pk) {
		if (pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L))
			return null;
		if (entityName == null) // a field whose entity a plug-in sets at run time: it keeps the bare id
			return pk;
		DynamicObject[] found = BusinessDataServiceHelper.load(new Object[] { pk },
				kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName));
		return found.length == 0 ? null : found[0];
	}

	/** A value as the shell prints it: base data by number and name, collections by their rows. */
	public static String describe(Object value) {
		if (value instanceof DynamicObject) {
			DynamicObject ref = (DynamicObject) value;
			StringBuilder s = new StringBuilder(String.valueOf(ref.getPkValue()));
			for (String key : new String[] { "number", "name" }) {
				String text = ref.containsProperty(key) ? ref.getString(key) : null;
				if (text != null && !text.isEmpty())
					s.append(' ').append(text);
			}
			return s.toString();
		}
		if (value instanceof DynamicObjectCollection) {
			List<String> items = new ArrayList<>();
			for (DynamicObject item : (DynamicObjectCollection) value)
				items.add(item.containsProperty("fbasedataid") ? describe(item.get("fbasedataid")) : describe(item.getPkValue()));
			return items.toString();
		}
		return String.valueOf(value);
	}

	/** The changes logged since the last call. */
	public List<String> takeChangeLog() {
		List<String> log = new ArrayList<>(changeLog);
		changeLog.clear();
		return log;
	}

	@Override
	public int createNewEntryRow(String entryName) {
		return createNewEntryRow(entryName, null);
	}

	@Override
	public int createNewEntryRow(String entryName, DynamicObject row) {
		DynamicObjectCollection rows = rows(entryName, -1);
		if (row == null)
			row = rows.addNew();
		else
			rows.add(row);
		int index = rows.size() - 1;
		currentRows.put(entryName, index);
		dataChanged = true;
		changeLog.add(entryName + "[" + index + "] added");
		fireAfterAddRow(entryName, new int[] { index });
		return index;
	}

	@Override
	public int[] batchCreateNewEntryRow(String entryName, int count) {
		DynamicObjectCollection rows = rows(entryName, -1);
		int[] indexes = new int[count];
		for (int i = 0; i < count; i++) {
			rows.addNew();
			indexes[i] = rows.size() - 1;
		}
		dataChanged = true;
		fireAfterAddRow(entryName, indexes);
		return indexes;
	}

	@Override
	public int[] batchCreateNewEntryRow(String entryName, TableValueSetter setter) {
		DynamicObjectCollection rows = rows(entryName, -1);
		int[] indexes = new int[setter.getCount()];
		for (int i = 0; i < indexes.length; i++) {
			DynamicObject row = rows.addNew();
			indexes[i] = rows.size() - 1;
			for (Map.Entry<String, Object> value : setter.getRow(i).entrySet()) {
				IDataEntityProperty p = row.getDynamicObjectType().getProperties().get(value.getKey());
				if (p != null && value.getValue() != null)
					p.setValue(row, convert(p, value.getValue(), row));
			}
		}
		dataChanged = true;
		fireAfterAddRow(entryName, indexes);
		return indexes;
	}

	private void fireAfterAddRow(String entryName, int[] indexes) {
		if (initLevel > 0 || indexes.length == 0)
			return;
		DynamicObjectCollection rows = rows(entryName, -1);
		RowDataEntity[] inserted = new RowDataEntity[indexes.length];
		for (int i = 0; i < indexes.length; i++)
			inserted[i] = new RowDataEntity(indexes[i], rows.get(indexes[i]));
		AfterAddRowEventArgs args = new AfterAddRowEventArgs((EntryProp) getDataEntityType().findEntryProperty(entryName), inserted, -1);
		for (IDataModelChangeListener listener : new ArrayList<>(listeners))
			listener.afterAddRow(args);
	}

	@Override
	public void deleteEntryRow(String entryName, int rowIndex) {
		deleteEntryRows(entryName, new int[] { rowIndex });
	}

	@Override
	public void deleteEntryRows(String entryName, int[] rowIndexs) {
		if (initLevel == 0) {
			BeforeDeleteRowEventArgs args = new BeforeDeleteRowEventArgs((EntryProp) getDataEntityType().findEntryProperty(entryName), rowIndexs);
			for (IDataModelChangeListener listener : new ArrayList<>(listeners))
				listener.beforeDeleteRow(args);
			if (args.isCancel())
				return;
		}
		DynamicObjectCollection rows = rows(entryName, -1);
		int[] sorted = rowIndexs.clone();
		java.util.Arrays.sort(sorted);
		for (int i = sorted.length - 1; i >= 0; i--)
			if (sorted[i] >= 0 && sorted[i] < rows.size()) {
				rows.remove(sorted[i]);
				changeLog.add(entryName + "[" + sorted[i] + "] deleted");
			}
		int current = getEntryCurrentRowIndex(entryName);
		if (current >= rows.size())
			currentRows.put(entryName, rows.size() - 1);
		dataChanged = true;
	}

	@Override
	public void deleteEntryData(String entryName) {
		rows(entryName, -1).clear();
		currentRows.put(entryName, -1);
		dataChanged = true;
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryName) {
		return rows(entryName, -1);
	}

	@Override
	public int getEntryRowCount(String entryName) {
		return rows(entryName, -1).size();
	}

	@Override
	public DynamicObject getEntryRowEntity(String entryName, int rowIndex) {
		DynamicObjectCollection rows = rows(entryName, -1);
		return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
	}

	/** The focused row of an entry: the one last set, else the first (-1 when it has none). */
	@Override
	public int getEntryCurrentRowIndex(String entryName) {
		if (getDataEntityType().findEntryProperty(entryName) == null) // a grid of no entry (a report's list)
			return currentRows.getOrDefault(entryName, 0);
		int size = rows(entryName, -1).size();
		Integer row = currentRows.get(entryName);
		if (row == null || row >= size)
			return size > 0 ? 0 : -1;
		return row;
	}

	@Override
	public void setEntryCurrentRowIndex(String entryName, int rowIndex) {
		currentRows.put(entryName, rowIndex);
	}

	@Override
	public void beginInit() {
		initLevel++;
	}

	@Override
	public void endInit() {
		if (initLevel > 0)
			initLevel--;
	}

	@Override
	public void updateCache() {
	}

	@Override
	public boolean getDataChanged() {
		return dataChanged;
	}

	@Override
	public void setDataChanged(boolean changed) {
		this.dataChanged = changed;
	}
}
