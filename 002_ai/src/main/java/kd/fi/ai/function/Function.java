package kd.fi.ai.function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.TypesContainer;

/**
 * One call of a formula function with its evaluated arguments, used as the key of the values that
 * batch functions compute for many calls at once: two calls are equal when name and arguments are.
 * An argument may itself be a call (an inner function); the value is then computed on a copy.
 */
public class Function {

	/** The functions computed in batches, by name, with the class that computes them. */
	private static final Map<String, String> BATCH_HANDLERS = new HashMap<>();

	static {
		// The values are class names created by reflection in getBatchFunctionHandler, so a
		// renamed class only fails there, at run time.
		BATCH_HANDLERS.put("GetAccEvent", "kd.fi.ai.mservice.builder.singletaskaction.GetAccEventFun");
		BATCH_HANDLERS.put("GetAccEventVoucher", "kd.fi.ai.mservice.builder.singletaskaction.GetAccEventVoucherFun");
		BATCH_HANDLERS.put("GetNotBotpSourcePropValue", "kd.fi.ai.function.GetNotBotpSourcePropValue");
	}

	private final String name;
	private final List<Object> params;
	private boolean hasInnerFunction;
	private boolean innerFunctionBatch;
	private Function calObject;

	public Function(String name, List<Object> params) {
		this.name = name;
		this.params = params;
	}

	public static boolean isBatchFunction(String name) {
		return BATCH_HANDLERS.containsKey(name);
	}

	public static IBatchFunctionHandler getBatchFunctionHandler(String name) {
		String handler = BATCH_HANDLERS.get(name);
		// A new handler instance on every call; null for a name not registered above.
		return handler == null ? null : TypesContainer.createInstance(handler);
	}

	public String getName() {
		return name;
	}

	public List<Object> getParams() {
		return params;
	}

	public boolean isHasInnerFunction() {
		return hasInnerFunction;
	}

	public void setHasInnerFunction(boolean hasInnerFunction) {
		this.hasInnerFunction = hasInnerFunction;
	}

	public boolean isInnerFunctionBatch() {
		return innerFunctionBatch;
	}

	public void setInnerFunctionBatch(boolean innerFunctionBatch) {
		this.innerFunctionBatch = innerFunctionBatch;
	}

	/** The copy whose inner calls are replaced by their values while it is computed. */
	public Function getCalObject() {
		return calObject;
	}

	public void setCalObject(Function calObject) {
		this.calObject = calObject;
	}

	/** A copy with its own argument list, inner calls copied too. */
	public Function deepClone() {
		List<Object> copy = new ArrayList<>(params.size());
		for (Object param : params)
			copy.add(param instanceof Function ? ((Function) param).deepClone() : param);
		// The copy starts with no calObject; only the two flags are carried over.
		Function clone = new Function(name, copy);
		clone.hasInnerFunction = hasInnerFunction;
		clone.innerFunctionBatch = innerFunctionBatch;
		return clone;
	}

	@Override
	public int hashCode() {
		// Hashes the argument list, so the arguments must not change while a call is a map key, or
		// it can no longer be found.
		return Objects.hash(name, params);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Function))
			return false;
		Function other = (Function) obj;
		// The flags and calObject take no part in equality, so a deep copy equals its original.
		return Objects.equals(name, other.name) && Objects.equals(params, other.params);
	}
}
