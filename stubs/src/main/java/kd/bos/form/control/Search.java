// Stand-in for the platform class kd.bos.form.control.Search: a search box; `search <key> <text>` in the shell enters text in it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
	private final List<SearchEnterListener> listeners = new ArrayList<>();

	public void addEnterListener(SearchEnterListener listener) {
		listeners.add(listener);
	}

	public void search(String text) {
		List<Map<String, Object>> fields = new ArrayList<>();
		Map<String, Object> field = new HashMap<>();
		List<String> values = new ArrayList<>();
		values.add(text);
		field.put("value", values);
		field.put("fieldName", new ArrayList<String>());
		fields.add(field);
		SearchEnterEvent evt = new SearchEnterEvent(this, text, fields);
		for (SearchEnterListener listener : new ArrayList<>(listeners))
			listener.search(evt);
	}
}
