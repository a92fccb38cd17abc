// Stand-in for the platform class kd.bos.entity.function.FunctionManage: the user-defined functions of a function list, one prototype instance per name.
package kd.bos.entity.function;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

public class FunctionManage {

	private final Map<String, BOSUDFunction> funcMap = new LinkedHashMap<>();

	public static FunctionManage get(FunctionTypes functionTypes) {
		FunctionManage manage = new FunctionManage();
		for (FunctionType f : functionTypes.getFunctions()) {
			if (f.getClassName() != null && !f.getClassName().isEmpty())
				manage.funcMap.put(f.getId(), (BOSUDFunction) TypesContainer.createInstance(f.getClassName()));
		}
		return manage;
	}

	public Map<String, BOSUDFunction> getFuncMap() {
		return funcMap;
	}
}
