// Stand-in for the platform class kd.bos.orm.query.QCP: names of the compare operators of a QFilter.
package kd.bos.orm.query;

public class QCP {

	public static final String equals = "=";
	public static final String in = "in";
}
