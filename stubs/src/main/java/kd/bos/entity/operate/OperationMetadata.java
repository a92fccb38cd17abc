// Stand-in for the platform's operation metadata: an entity's <operation> elements (its model's too) as maps, with their plug-ins.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MetadataFiles;

public class OperationMetadata {

	/**
	 * The operations of an entity in file order: key, type (the key when absent), name, parameter (statusProp,
	 * value) for a status change, plugins (class names), class (an own EntityOperateService, when named).
	 */
	public static List<Map<String, Object>> getOperations(String entityId) {
		Map<String, Map<String, Object>> ops = new LinkedHashMap<>();
		for (Element e = MetadataFiles.get(entityId); e != null; e = MetadataFiles.get(e.getAttribute("model"))) {
			for (Element op : MetadataFiles.children(e, "operation")) {
				String key = op.getAttribute("key");
				Map<String, Object> map = new LinkedHashMap<>();
				map.put("key", key);
				map.put("type", op.getAttribute("type").isEmpty() ? key : op.getAttribute("type"));
				map.put("name", new LocaleString(op.getAttribute("name").isEmpty() ? key : op.getAttribute("name")));
				if (!op.getAttribute("field").isEmpty()) {
					Map<String, String> parameter = new HashMap<>();
					parameter.put("statusProp", op.getAttribute("field"));
					parameter.put("value", op.getAttribute("value"));
					map.put("parameter", parameter);
				}
				List<String> plugins = new ArrayList<>();
				for (Element plugin : MetadataFiles.children(op, "plugin"))
					plugins.add(plugin.getAttribute("class"));
				map.put("plugins", plugins);
				if (!op.getAttribute("class").isEmpty())
					map.put("class", op.getAttribute("class"));
				ops.putIfAbsent(key, map);
			}
		}
		return new ArrayList<>(ops.values());
	}

	/** The operation of that key, else the first of that type; null when there is none. */
	public static Map<String, Object> getOperation(String entityId, String key) {
		List<Map<String, Object>> ops = getOperations(entityId);
		for (Map<String, Object> op : ops)
			if (op.get("key").equals(key))
				return op;
		for (Map<String, Object> op : ops)
			if (op.get("type").equals(key))
				return op;
		return null;
	}

	public static Operations getDataEntityOperations(String entityId) {
		return new Operations(getOperations(entityId));
	}
}
