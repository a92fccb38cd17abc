// Stand-in for the platform class kd.bos.metadata.form.ControlAp: the designer metadata of a control: its id, key and caption (the drawing properties are not kept).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp {
	private String id;
	private String key;
	private LocaleString name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	/**
	 * Ignored here; the platform's control metadata keeps it.
	 */
	public void setVisible(String visible) {
	}

	public void setLock(String lock) {
	}

	/** The control at runtime. */
	public Control buildRuntimeControl() {
		Control control = new Control();
		control.setKey(key);
		return control;
	}

	/** The control's metadata as the client gets it. */
	public Map<String, Object> createControl() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("id", key);
		map.put("caption", name);
		return map;
	}
}
