// Stand-in for the platform class kd.bos.entity.property.DateTimeProp: a date-time field.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
	private static final long serialVersionUID = 1L;

	public DateTimeProp() {
		propertyType = java.util.Date.class;
	}

	protected int timeZoneTransType;
	protected String clientType = "datetime";

	public int getTimeZoneTransType() {
		return timeZoneTransType;
	}

	public String getClientType() {
		return clientType;
	}
}
