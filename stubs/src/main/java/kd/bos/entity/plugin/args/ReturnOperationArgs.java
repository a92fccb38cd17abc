// Stand-in for the platform class kd.bos.entity.plugin.args.ReturnOperationArgs: the result an operation is about to return.
package kd.bos.entity.plugin.args;

import kd.bos.entity.operate.result.OperationResult;

public class ReturnOperationArgs {

	private final OperationResult operationResult;

	public ReturnOperationArgs(OperationResult operationResult) {
		this.operationResult = operationResult;
	}

	public OperationResult getOperationResult() {
		return operationResult;
	}
}
