// Stand-in for the platform class kd.bos.dataentity.OperateOption: named text variables handed to an operation.
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OperateOption implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Map<String, String> variables = new HashMap<>();

	public static OperateOption create() {
		return new OperateOption();
	}

	public void setVariableValue(String name, String value) {
		variables.put(name, value);
	}

	public boolean containsVariable(String name) {
		return variables.containsKey(name);
	}

	public String getVariableValue(String name) {
		return variables.get(name);
	}

	public Map<String, String> getVariables() {
		return variables;
	}
}
