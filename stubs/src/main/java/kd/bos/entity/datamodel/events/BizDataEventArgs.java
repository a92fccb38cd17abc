// Stand-in for the platform class kd.bos.entity.datamodel.events.BizDataEventArgs: lets a plug-in supply the new data of a form.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class BizDataEventArgs {
	private DynamicObject dataEntity;

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public void setDataEntity(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
	}
}
