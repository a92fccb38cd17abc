// Stand-in for the platform class kd.bos.entity.plugin.args.BeforeOperationArgs: the rows an operation is about to carry out, before its transaction.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeOperationArgs {

	private final DynamicObject[] dataEntities;

	public BeforeOperationArgs(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}
}
