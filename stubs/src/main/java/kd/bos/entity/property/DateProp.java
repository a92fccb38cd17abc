// Stand-in for the platform class kd.bos.entity.property.DateProp: a date field.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
	private static final long serialVersionUID = 1L;


	public DateProp() {
		clientType = "date";
	}
}
