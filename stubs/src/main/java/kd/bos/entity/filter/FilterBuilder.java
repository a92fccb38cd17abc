// Stand-in for the platform class kd.bos.entity.filter.FilterBuilder: turns a filter condition into a formula the formula engine evaluates, and into a text a user reads.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class FilterBuilder {
	private final MainEntityType entityType;
	private final FilterCondition condition;

	public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
		this.entityType = entityType;
		this.condition = condition;
	}

	/** The formula and the description, e.g. "(billno = 'A1' or billno = 'A2') and amount > 10". */
	public String[] buildFilterScript() {
		StringBuilder script = new StringBuilder();
		StringBuilder desc = new StringBuilder();
		List<SimpleFilterRow> rows = condition == null ? new ArrayList<>() : condition.getFilterRow();
		for (int i = 0; i < rows.size(); i++) {
			SimpleFilterRow row = rows.get(i);
			if (i > 0) {
				String logic = "or".equalsIgnoreCase(rows.get(i - 1).getLogic()) || "1".equals(rows.get(i - 1).getLogic()) ? "or" : "and";
				script.append(' ').append(logic).append(' ');
				desc.append("or".equals(logic) ? " 或 " : " 且 ");
			}
			script.append(row.getLeftBracket()).append(term(row, row.getFieldName())).append(row.getRightBracket());
			desc.append(row.getLeftBracket()).append(term(row, caption(row.getFieldName()))).append(row.getRightBracket());
		}
		return new String[] { script.toString(), desc.toString() };
	}

	private static String term(SimpleFilterRow row, String field) {
		String op = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
		List<String> terms = new ArrayList<>();
		for (Object value : row.getValue())
			terms.add(field + " " + ("in".equals(op) ? "=" : op) + " " + literal(value));
		if (terms.isEmpty())
			return field + " " + ("in".equals(op) ? "=" : op) + " null";
		return terms.size() == 1 ? terms.get(0) : "(" + String.join(" or ", terms) + ")";
	}

	private static String literal(Object value) {
		if (value instanceof Number || value instanceof Boolean)
			return value.toString();
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	private String caption(String field) {
		IDataEntityProperty p = entityType == null || field == null ? null : entityType.findProperty(field);
		return p != null && p.getDisplayName() != null && p.getDisplayName().getLocaleValue() != null
				? p.getDisplayName().getLocaleValue() : field;
	}
}
