// Stand-in for the platform class kd.bos.dataentity.entity.DynamicObjectCollection: the rows of an entry (or a query result), all of one DynamicObjectType.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private DynamicObjectType type;
	private Object parent;

	public DynamicObjectCollection() {
	}

	public DynamicObjectCollection(DynamicObjectType type, Object parent) {
		this.type = type;
		this.parent = parent;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public Object getParent() {
		return parent;
	}

	/** Moves the collection (and its rows) under another entity. */
	public void setParent(Object parent) {
		this.parent = parent;
		for (DynamicObject row : this)
			row.setParent(parent);
	}

	/** Adds a new empty row of the item type and returns it. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(type);
		add(row);
		return row;
	}

	@Override
	public boolean add(DynamicObject row) {
		adopt(row);
		return super.add(row);
	}

	@Override
	public void add(int index, DynamicObject row) {
		adopt(row);
		super.add(index, row);
	}

	@Override
	public boolean addAll(Collection<? extends DynamicObject> rows) {
		rows.forEach(this::adopt);
		return super.addAll(rows);
	}

	private void adopt(DynamicObject row) {
		if (type == null && row != null)
			type = row.getDynamicObjectType();
		if (row != null && parent != null)
			row.setParent(parent);
	}
}
