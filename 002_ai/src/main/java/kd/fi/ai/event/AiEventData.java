package kd.fi.ai.event;

/**
 * The data of an event not saved yet: its number, organisation and field values (data_tag JSON).
 */
public class AiEventData {

	/**
	 * A primitive long, so an event whose organisation was never set reads as 0, never null.
	 */
	private String number;
	private long orgId;
	private String data_tag;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public String getData_tag() {
		return data_tag;
	}

	public void setData_tag(String data_tag) {
		this.data_tag = data_tag;
	}
}
