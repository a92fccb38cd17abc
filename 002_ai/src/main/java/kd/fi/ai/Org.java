/*
 * Holds an organisation's id, name, number, short name and comment as plain properties with no
 * logic.
 */
package kd.fi.ai;

/**
 * An organisation (bos_org) as the voucher build reads it.
 */
public class Org {

	/**
	 * A boxed Long that stays null until set, so code that unboxes it needs the id set first.
	 */
	private Long id;
	private String name;
	private String number;
	private String simplename;
	private String fcomment;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getSimplename() {
		return simplename;
	}

	public void setSimplename(String simplename) {
		this.simplename = simplename;
	}

	public String getFcomment() {
		return fcomment;
	}

	public void setFcomment(String fcomment) {
		this.fcomment = fcomment;
	}
}
