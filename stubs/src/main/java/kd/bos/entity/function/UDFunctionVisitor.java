// Stand-in for the platform class kd.bos.entity.function.UDFunctionVisitor: collects the names of the functions a formula calls that are not built into the engine.
package kd.bos.entity.function;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FunCall;

public class UDFunctionVisitor {

	private final Set<String> funcNames = new LinkedHashSet<>();

	public void visit(FunCall call) {
		if (!FormulaEngine.isBuiltinFunction(call.getName()))
			funcNames.add(call.getName());
	}

	public Set<String> getFuncNames() {
		return funcNames;
	}
}
