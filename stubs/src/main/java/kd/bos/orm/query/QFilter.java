// Stand-in for the platform class kd.bos.orm.query.QFilter: a condition on an entity's property path, chained with and/or; EntityQuery turns it into SQL.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSON;

public class QFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String property;
	private String cp;
	private Object value;
	/** The value names another property of the same row rather than a literal. */
	private boolean expressValue;
	/** Joins this filter onto the one it is nested in: "AND" or "OR". */
	private String joinOp;
	private List<QFilter> nests = new ArrayList<>();

	public QFilter() {
	}

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp == null ? null : cp.trim().toLowerCase();
		this.value = value;
	}

	public QFilter(String property, String cp, Object value, boolean expressValue) {
		this(property, cp, value);
		this.expressValue = expressValue;
	}

	/** A filter written as an expression over property paths, e.g. "endperiod.id = 99999999999". */
	public static QFilter of(String expression) {
		return new QFilter(expression, null, null);
	}

	public static QFilter or(QFilter a, QFilter b) {
		return a.or(b);
	}

	public QFilter and(QFilter filter) {
		return nest("AND", filter);
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		return nest("OR", filter);
	}

	private QFilter nest(String op, QFilter filter) {
		if (filter != null) {
			QFilter n = filter.copy();
			n.joinOp = op;
			nests.add(n);
		}
		return this;
	}

	private QFilter copy() {
		QFilter c = new QFilter(property, cp, value, expressValue);
		c.nests = new ArrayList<>(nests);
		return c;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	public String toSerializedString() {
		return JSON.toJSONString(this);
	}

	/** The values of an "in" filter: an array, a collection or one value. */
	static List<Object> values(Object value) {
		List<Object> list = new ArrayList<>();
		if (value instanceof Collection)
			list.addAll((Collection<?>) value);
		else if (value != null && value.getClass().isArray())
			for (int i = 0; i < Array.getLength(value); i++)
				list.add(Array.get(value, i));
		else
			list.add(value);
		return list;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public void __setProperty(String property) {
		this.property = property;
	}

	public String getCP() {
		return cp;
	}

	public void setCP(String cp) {
		this.cp = cp;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void __setValue(Object value) {
		this.value = value;
	}

	public Object getOriginValue() {
		return value;
	}

	public boolean isExpressValue() {
		return expressValue;
	}

	public void setExpressValue(boolean expressValue) {
		this.expressValue = expressValue;
	}

	public String getJoinOp() {
		return joinOp;
	}

	public void setJoinOp(String joinOp) {
		this.joinOp = joinOp;
	}

	public List<QFilter> getNests() {
		return nests;
	}

	public void setNests(List<QFilter> nests) {
		this.nests = nests;
	}

	@Override
	public String toString() {
		Object v = value != null && value.getClass().isArray() ? values(value) : value;
		StringBuilder s = new StringBuilder(cp == null ? property : property + " " + cp + (cp.contains("null") ? "" : " " + v));
		for (QFilter n : nests)
			s.insert(0, '(').append(") ").append(n.joinOp).append(" (").append(n).append(')');
		return s.toString();
	}
}
