// Stand-in for the platform class kd.bos.entity.ExtendedDataEntity: one row an operation's validators check, with its place in the batch.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

	private final DynamicObject dataEntity;
	private final int dataEntityIndex;

	public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
		this.dataEntity = dataEntity;
		this.dataEntityIndex = dataEntityIndex;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public int getDataEntityIndex() {
		return dataEntityIndex;
	}

	/** The row is a whole bill, not an entry row: -1. */
	public int getRowIndex() {
		return -1;
	}

	public int getSubRowIndex() {
		return -1;
	}

	public Object getBillPkId() {
		return dataEntity.getPkValue();
	}

	public String getBillNo() {
		return dataEntity.getDynamicObjectType().getProperty("billno") != null ? dataEntity.getString("billno") : null;
	}

	public Object getValue(String name) {
		return dataEntity.get(name);
	}

	public void setValue(String name, Object value) {
		dataEntity.set(name, value);
	}
}
