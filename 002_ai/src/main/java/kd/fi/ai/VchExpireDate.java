/*
 * Describes where a date comes from and answers questions about that setting without evaluating
 * it. sourcetype and exp pick the mode. The if-methods test for a fixed, current or period-end
 * date. getSingleField reports a plain source field when the date needs no formula, and
 * getDescriptionString builds display text. Conditional rows come from the inherited items list,
 * and the static helpers supply the current time and the localized labels of the two special fixed
 * modes.
 */
package kd.fi.ai;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 日期取值设置（凭证日期、业务日期、到期日）。取值方式：固定日期（fix + constDate）、当前日期（fix + newdate）、
 * 期末日期（fix + lastdate）、来源字段/表达式（exp），或按条件取值的各行（items）。
 */
public class VchExpireDate extends VchFormulaFilterset {
	private static final long serialVersionUID = -6998036286407322158L;
	private static final String NEWDATE = "newdate";
	private static final String LASTDATE = "lastdate";
	/**
	 * Accepts dotted identifiers only: "billdate" and "entry.bizdate" match, while "billdate + 1"
	 * or a name starting with a digit do not.
	 */
	private static final Pattern SINGLE_FIELD = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");
	private String sourcetype;// fix 固定值，exp 表达式
	private Date constDate;// 固定日期
	private String exp = "";// 表达式，或 newdate / lastdate
	private String dateName = "";// 描述

	@SimplePropertyAttribute
	public String getSourcetype() {
		return sourcetype;
	}

	public void setSourcetype(String sourcetype) {
		this.sourcetype = sourcetype;
	}

	@SimplePropertyAttribute
	public Date getConstDate() {
		return constDate;
	}

	public void setConstDate(Date constDate) {
		this.constDate = constDate;
	}

	@SimplePropertyAttribute
	public String getExp() {
		return exp;
	}

	public void setExp(String exp) {
		this.exp = exp;
	}

	@SimplePropertyAttribute
	public String getDateName() {
		return dateName;
	}

	public void setDateName(String dateName) {
		this.dateName = dateName;
	}

	/**
	 * Compares case-insensitively and returns false when sourcetype is null.
	 */
	public boolean ifFix() {
		return "fix".equalsIgnoreCase(sourcetype);
	}

	public boolean ifNewDate() {
		return ifFix() && NEWDATE.equalsIgnoreCase(exp);
	}

	public boolean ifLastDate() {
		return ifFix() && LASTDATE.equalsIgnoreCase(exp);
	}

	/**
	 * 日期直接取自源单的一个字段时返回该字段，否则（固定值、公式、多行或带条件的行）返回 null
	 */
	public String getSingleField() {
		String field = null;
		if ("exp".equalsIgnoreCase(sourcetype)) {
			field = exp;
		} else if (!ifFix() && getItems().size() == 1) {
			VchFormulaFilterSetRow row = getItems().get(0);
			if (row.getFieldExp() != null && (row.getFilterSet() == null || row.getFilterSet().isBlank())) {
				field = row.getFieldExp().getExpression();
			}
		}
		// Example: exp " bizdate " trims to "bizdate" and is returned. "Dapfield_amt" matches the
		// pattern but is rejected by its prefix.
		if (field == null || !SINGLE_FIELD.matcher(field.trim()).matches() || field.trim().startsWith("Dapfield_")) {
			return null;
		}
		return field.trim();
	}

	/**
	 * 显示用描述：固定日期为 yyyy-MM-dd；按条件取值时为各行取值表达式的描述，以 ";" 连接；其余为 dateName
	 */
	public String getDescriptionString() {
		// A fixed date applies only when exp is empty, because exp holding newdate or lastdate
		// also counts as fixed.
		if (ifFix() && constDate != null && StringUtils.isEmpty(exp)) {
			return new SimpleDateFormat("yyyy-MM-dd").format(constDate);
		}
		if (getItems().isEmpty()) {
			return dateName;
		}
		StringBuilder s = new StringBuilder();
		for (VchFormulaFilterSetRow row : getItems()) {
			VchTplExpression fieldExp = row.getFieldExp();
			if (fieldExp == null) {
				continue;
			}
			String desc = fieldExp.getDescription() == null ? null : fieldExp.getDescription().toString();
			if (StringUtils.isBlank(desc)) {
				// Falls back to the translated expression when the description is blank. Rows
				// described "A", nothing and "B" give "A;;B", because an empty part still gets a
				// separator once text exists.
				desc = fieldExp.getExprTran();
			}
			if (s.length() > 0) {
				s.append(';');
			}
			s.append(desc == null ? "" : desc);
		}
		return s.toString();
	}

	/**
	 * 当前时间；用户时区即本进程的时区
	 */
	public static Date getNowByUserTimeZone() {
		return new Date();
	}

	public static String newDateAlias() {
		return ResManager.loadKDString("当前日期", "VchExpireDate_0", "fi-ai-common", new Object[0]);
	}

	public static String lastDateAlias() {
		return ResManager.loadKDString("期末日期", "VchExpireDate_1", "fi-ai-common", new Object[0]);
	}
}
