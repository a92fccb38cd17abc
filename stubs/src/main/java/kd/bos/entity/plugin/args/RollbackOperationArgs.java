// Stand-in for the platform class kd.bos.entity.plugin.args.RollbackOperationArgs: tells the plug-ins that an operation failed and was rolled back.
package kd.bos.entity.plugin.args;

public class RollbackOperationArgs {
}
