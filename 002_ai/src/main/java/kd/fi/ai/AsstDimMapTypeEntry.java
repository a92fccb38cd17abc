package kd.fi.ai;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of an assistant-dimension mapping: the mapped values by field key (as masterids and as
 * the ids stored), and the assistant value the row gives: a base data id, an assistant data id or a text.
 */
public class AsstDimMapTypeEntry {

	private Map<String, Object> mapData = new HashMap<>();
	/**
	 * Uses the same field keys as mapData, but holds the stored ids instead of masterids.
	 */
	private Map<String, Object> mapIdData = new HashMap<>();
	/**
	 * Held as Object so the id keeps the type it was read with; callers convert it.
	 */
	private Object asstid;
	private Object asstdataid;
	private String text;

	public Map<String, Object> getMapData() {
		return mapData;
	}

	public Map<String, Object> getMapIdData() {
		return mapIdData;
	}

	public Object getAsstid() {
		return asstid;
	}

	public void setAsstid(Object asstid) {
		this.asstid = asstid;
	}

	public Object getAsstdataid() {
		return asstdataid;
	}

	public void setAsstdataid(Object asstdataid) {
		this.asstdataid = asstdataid;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
