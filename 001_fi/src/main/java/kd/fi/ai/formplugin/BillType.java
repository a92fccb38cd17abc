package kd.fi.ai.formplugin;

import java.io.Serializable;

/**
 * A bill or event class picked as the source of a standard event: its id, number, name and kind
 * (a BillTypeEnum value or name).
 */
public class BillType implements Serializable {

	/**
	 * The id is kept as text, like the other fields, so the whole object serializes as plain
	 * strings.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String number;
	private String name;
	/**
	 * Holds either a BillTypeEnum value or its name, so a reader has to accept both forms.
	 */
	private String type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
