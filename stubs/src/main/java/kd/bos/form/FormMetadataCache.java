// Stand-in for the platform class kd.bos.form.FormMetadataCache: layout metadata of forms; the list toolbar is made of the entity's operations.
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;

public class FormMetadataCache {

	/** The list toolbar of a form: items with the operation key (opk) and the text by language. */
	public static Map<String, Object> getListToolBar(String formId) {
		List<Map<String, Object>> items = new ArrayList<>();
		for (Map<String, Object> op : EntityMetadataCache.getDataEntityOperate(formId)) {
			LinkedHashMap<String, Object> item = new LinkedHashMap<>();
			item.put("opk", op.get("key"));
			LinkedHashMap<String, String> text = new LinkedHashMap<>((LocaleString) op.get("name"));
			item.put("text", text);
			items.add(item);
		}
		Map<String, Object> toolbar = new LinkedHashMap<>();
		toolbar.put("items", items);
		return toolbar;
	}
}
