// Stand-in for the platform class kd.bos.entity.datamodel.ListSelectedRow: one selected row of a list: its primary key, row index and name.
package kd.bos.entity.datamodel;

import java.io.Serializable;

/**
 * Holds only the key, row key, name and number, while the platform class also carries entry keys
 * and bill fields.
 */
public class ListSelectedRow implements Serializable {
	private static final long serialVersionUID = 1L;
	private Object primaryKeyValue;
	private int rowKey;
	private String name;
	private String number;

	public ListSelectedRow() {
	}

	public ListSelectedRow(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public void setPrimaryKeyValue(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public int getRowKey() {
		return rowKey;
	}

	public void setRowKey(int rowKey) {
		this.rowKey = rowKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	@Override
	public String toString() {
		return String.valueOf(primaryKeyValue);
	}
}
