// Stand-in for the platform class kd.bos.service.metadata.MetadataServiceImpl: client form metadata made from the form's metadata file.
package kd.bos.service.metadata;

import org.w3c.dom.Element;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MetadataFiles;

public class MetadataServiceImpl implements MetadataService {

	@Override
	public String loadClientFormMeta(String formId) {
		Element form = MetadataFiles.get(formId);
		if (form == null)
			throw new IllegalArgumentException("no metadata of form " + formId);
		// This JSON holds only the form id and items for fields, entry grids and controls, and
		// other tags are skipped; the platform's client metadata carries far more, such as
		// captions and layout.
		JSONObject meta = new JSONObject(true);
		meta.put("id", formId);
		meta.put("items", items(form));
		return meta.toJSONString();
	}

	private static JSONArray items(Element parent) {
		JSONArray items = new JSONArray();
		for (Element e : MetadataFiles.children(parent, null)) {
			JSONObject item = new JSONObject(true);
			switch (e.getTagName()) {
			case "field":
				item.put("id", e.getAttribute("name"));
				item.put("type", e.getAttribute("type"));
				break;
			case "entry":
			case "subentry":
				item.put("id", e.getAttribute("name"));
				item.put("type", "entrygrid");
				JSONArray columns = new JSONArray();
				for (Element f : MetadataFiles.children(e, "field")) {
					JSONObject column = new JSONObject(true);
					column.put("id", f.getAttribute("name"));
					column.put("type", f.getAttribute("type"));
					columns.add(column);
				}
				item.put("columns", columns);
				break;
			case "control":
				item.put("id", e.getAttribute("key"));
				item.put("type", e.getAttribute("type"));
				break;
			default:
				continue;
			}
			items.add(item);
		}
		return items;
	}
}
