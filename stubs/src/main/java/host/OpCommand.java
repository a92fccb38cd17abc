// Stand-in for the platform's host: the shell command "op <entity> <operationKey> <pk>...": loads the rows, runs the operation, prints its result.
package host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OpCommand implements Shell.Command {

	private final PrintStream out;

	public OpCommand(PrintStream out) {
		this.out = out;
	}

	@Override
	public void run(String args) {
		String[] words = args.split("\\s+");
		if (words.length < 3) {
			out.println("usage: op <entity> <operationKey> <pk>...");
			return;
		}
		Object[] pks = new Object[words.length - 2];
		for (int i = 0; i < pks.length; i++)
			pks[i] = words[i + 2].matches("-?\\d+") ? (Object) Long.valueOf(words[i + 2]) : words[i + 2];
		DynamicObject[] rows = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(words[0]));
		List<Object> found = new ArrayList<>();
		for (DynamicObject row : rows)
			found.add(row.getPkValue());
		for (Object pk : pks)
			if (!found.contains(pk))
				out.println("not found: " + words[0] + " " + pk);
		OperationResult result = OperationServiceHelper.executeOperate(words[1], words[0], rows, OperateOption.create());
		for (OperateErrorInfo error : result.getAllErrorInfo())
			out.println(error.getLevel() + " " + error.getPkValue() + ": " + error.getMessage());
		out.println((result.isSuccess() ? "success" : "failed") + ", done: " + result.getSuccessPkIds());
	}
}
