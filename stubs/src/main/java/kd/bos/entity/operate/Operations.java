// Stand-in for the platform class kd.bos.entity.operate.Operations: an entity's operations, by type.
package kd.bos.entity.operate;

import java.util.List;
import java.util.Map;

public class Operations {

	private final List<Map<String, Object>> operations;

	public Operations(List<Map<String, Object>> operations) {
		this.operations = operations;
	}

	/** The key of the entity's audit operation, or null. */
	public String getAudit() {
		for (Map<String, Object> operation : operations)
			if ("audit".equals(operation.get("type")))
				return (String) operation.get("key");
		return null;
	}
}
