// Stand-in for the platform class kd.bos.formula.FormulaEngine: parses Excel-style formulas and evaluates them on variable values, with built-in and user-defined functions.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.function.BOSUDFunction;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.Literal;
import kd.bos.formula.excel.Paren;

/**
 * Grammar, lowest precedence first: or; and; not (as NOT(x)); comparison (= == <> != > >= < <=); &amp; (joins
 * text); + -; * /; sign; operand. An operand is a number, a string in single or double quotes,
 * true/false, a variable (letters, digits, _ and dots), a function call name(args) or an
 * expression in parentheses. Keywords and built-in function names ignore case.
 */
public class FormulaEngine {

	/** The built-in functions, in the order an editor lists them. */
	public static final List<String> BUILTIN_FUNCTIONS = List.of("IF", "AND", "OR", "NOT", "ROUND", "ABS", "MAX",
			"MIN", "SUM", "LEN", "LEFT", "RIGHT", "MID", "CONCATENATE", "ISNULL", "TODAY", "NOW", "YEAR", "MONTH", "DAY");

	public static Expr parseFormula(String formula) {
		if (formula == null)
			throw new FormulaException("formula is empty");
		return new Parser(formula).parse();
	}

	/** The variables of a formula, each once, in the order they first appear. */
	public static String[] extractVariables(String formula) {
		Set<String> vars = new LinkedHashSet<>();
		collectVariables(parseFormula(formula), vars);
		return vars.toArray(new String[0]);
	}

	public static Object execExcelFormula(Expr expr, Map<String, Object> vars, BOSUDFunction[] functions) {
		return new Evaluator(vars, functions).eval(expr);
	}

	public static boolean isBuiltinFunction(String name) {
		return BUILTIN_FUNCTIONS.contains(name.toUpperCase(Locale.ROOT));
	}

	private static void collectVariables(Expr expr, Set<String> vars) {
		if (expr instanceof CompoundId) {
			vars.add(expr.toString());
		} else if (expr instanceof FunCall) {
			for (Expr p : ((FunCall) expr).getParams())
				collectVariables(p, vars);
		} else if (expr instanceof BinaryExpr) {
			collectVariables(((BinaryExpr) expr).getLeft(), vars);
			collectVariables(((BinaryExpr) expr).getRight(), vars);
		} else if (expr instanceof Paren) {
			collectVariables(((Paren) expr).getExpr(), vars);
		}
	}

	private static final class Parser {
		private final String text;
		private int pos;

		Parser(String text) {
			this.text = text;
		}

		Expr parse() {
			skipSpaces();
			if (pos >= text.length())
				throw error("formula is empty");
			Expr expr = parseOr();
			skipSpaces();
			if (pos < text.length())
				throw error("unexpected '" + text.charAt(pos) + "'");
			return expr;
		}

		private Expr parseOr() {
			Expr left = parseAnd();
			while (keyword("or"))
				left = new BinaryExpr(left, "or", parseAnd());
			return left;
		}

		private Expr parseAnd() {
			Expr left = parseNot();
			while (keyword("and"))
				left = new BinaryExpr(left, "and", parseNot());
			return left;
		}

		private Expr parseNot() {
			if (keyword("not"))
				return new FunCall("NOT", new Expr[] { parseNot() });
			return parseComparison();
		}

		private Expr parseComparison() {
			Expr left = parseConcat();
			String op;
			while ((op = symbol("==", "<>", "!=", ">=", "<=", "=", ">", "<")) != null)
				left = new BinaryExpr(left, op, parseConcat());
			return left;
		}

		private Expr parseConcat() {
			Expr left = parseAdditive();
			while (symbol("&") != null)
				left = new BinaryExpr(left, "&", parseAdditive());
			return left;
		}

		private Expr parseAdditive() {
			Expr left = parseMultiplicative();
			String op;
			while ((op = symbol("+", "-")) != null)
				left = new BinaryExpr(left, op, parseMultiplicative());
			return left;
		}

		private Expr parseMultiplicative() {
			Expr left = parseUnary();
			String op;
			while ((op = symbol("*", "/")) != null)
				left = new BinaryExpr(left, op, parseUnary());
			return left;
		}

		/** A sign: -5 is a number, -x becomes (0 - x), so the tree holds only the node kinds callers walk. */
		private Expr parseUnary() {
			String op = symbol("-", "+");
			if (op == null)
				return parseOperand();
			Expr operand = parseUnary();
			if (op.equals("+"))
				return operand;
			if (operand instanceof Literal && ((Literal) operand).getValueObject() instanceof Number) {
				String text = operand.toString();
				return Literal.createNumber(text.startsWith("-") ? text.substring(1) : "-" + text);
			}
			return new Paren(new BinaryExpr(Literal.createNumber("0"), "-", operand));
		}

		private Expr parseOperand() {
			skipSpaces();
			if (pos >= text.length())
				throw error("operand missing at the end");
			char c = text.charAt(pos);
			if (c == '(') {
				pos++;
				Expr inner = parseOr();
				expect(')');
				return new Paren(inner);
			}
			if (c == '\'' || c == '"') {
				int end = text.indexOf(c, pos + 1);
				if (end < 0)
					throw error("string not closed");
				String value = text.substring(pos + 1, end);
				pos = end + 1;
				return Literal.createString(value);
			}
			if (Character.isDigit(c) || (c == '.' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)))) {
				int start = pos;
				while (pos < text.length() && Character.isDigit(text.charAt(pos)))
					pos++;
				if (pos < text.length() && text.charAt(pos) == '.') {
					pos++;
					while (pos < text.length() && Character.isDigit(text.charAt(pos)))
						pos++;
				}
				return Literal.createNumber(text.substring(start, pos));
			}
			if (isNameStart(c)) {
				int start = pos;
				while (pos < text.length() && isNamePart(text.charAt(pos)))
					pos++;
				String name = text.substring(start, pos);
				if (name.endsWith(".") || name.contains(".."))
					throw error("bad name '" + name + "'");
				skipSpaces();
				if (pos < text.length() && text.charAt(pos) == '(') {
					pos++;
					List<Expr> params = new ArrayList<>();
					skipSpaces();
					if (pos < text.length() && text.charAt(pos) == ')') {
						pos++;
					} else {
						params.add(parseOr());
						while (symbol(",") != null)
							params.add(parseOr());
						expect(')');
					}
					return new FunCall(name, params.toArray(new Expr[0]));
				}
				if (name.equalsIgnoreCase("true") || name.equalsIgnoreCase("false"))
					return Literal.createBoolean(Boolean.parseBoolean(name.toLowerCase(Locale.ROOT)));
				if (isKeyword(name))
					throw error("operand missing before '" + name + "'");
				return new CompoundId(name);
			}
			throw error("unexpected '" + c + "'");
		}

		private static boolean isNameStart(char c) {
			return Character.isLetter(c) || c == '_' || c == '$';
		}

		private static boolean isNamePart(char c) {
			return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.';
		}

		private static boolean isKeyword(String name) {
			return name.equalsIgnoreCase("and") || name.equalsIgnoreCase("or") || name.equalsIgnoreCase("not");
		}

		private boolean keyword(String word) {
			skipSpaces();
			int end = pos + word.length();
			if (end <= text.length() && text.regionMatches(true, pos, word, 0, word.length())
					&& (end == text.length() || !isNamePart(text.charAt(end)))) {
				pos = end;
				return true;
			}
			return false;
		}

		private String symbol(String... symbols) {
			skipSpaces();
			for (String s : symbols) {
				if (text.startsWith(s, pos)) {
					pos += s.length();
					return s;
				}
			}
			return null;
		}

		private void expect(char c) {
			skipSpaces();
			if (pos >= text.length() || text.charAt(pos) != c)
				throw error("'" + c + "' missing");
			pos++;
		}

		private void skipSpaces() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
				pos++;
		}

		private FormulaException error(String what) {
			return new FormulaException("syntax error at " + (pos + 1) + " in \"" + text + "\": " + what);
		}
	}

	private static final class Evaluator {
		private final Map<String, Object> vars;
		private final BOSUDFunction[] functions;

		Evaluator(Map<String, Object> vars, BOSUDFunction[] functions) {
			this.vars = vars;
			this.functions = functions;
		}

		Object eval(Expr expr) {
			if (expr instanceof Literal)
				return ((Literal) expr).getValueObject();
			if (expr instanceof CompoundId)
				return vars == null ? null : vars.get(expr.toString());
			if (expr instanceof Paren)
				return eval(((Paren) expr).getExpr());
			if (expr instanceof BinaryExpr)
				return binary((BinaryExpr) expr);
			if (expr instanceof FunCall)
				return call((FunCall) expr);
			throw new FormulaException("cannot evaluate " + expr);
		}

		private Object binary(BinaryExpr b) {
			String op = b.getOperator();
			if (op.equals("and"))
				return truth(eval(b.getLeft())) && truth(eval(b.getRight()));
			if (op.equals("or"))
				return truth(eval(b.getLeft())) || truth(eval(b.getRight()));
			Object l = eval(b.getLeft());
			Object r = eval(b.getRight());
			switch (op) {
			case "&":
				return text(l) + text(r);
			case "+":
				if (isText(l) || isText(r))
					return text(l) + text(r);
				return number(l).add(number(r));
			case "-":
				return number(l).subtract(number(r));
			case "*":
				return number(l).multiply(number(r));
			case "/":
				BigDecimal divisor = number(r);
				if (divisor.signum() == 0)
					throw new FormulaException("division by zero in " + b);
				return number(l).divide(divisor, MathContext.DECIMAL128);
			case "=":
			case "==":
				return same(l, r);
			case "<>":
			case "!=":
				return !same(l, r);
			default:
				int c = compare(l, r);
				switch (op) {
				case ">":
					return c > 0;
				case ">=":
					return c >= 0;
				case "<":
					return c < 0;
				default:
					return c <= 0;
				}
			}
		}

		private Object call(FunCall fc) {
			String name = fc.getName();
			Expr[] p = fc.getParams();
			if (functions != null) {
				for (BOSUDFunction f : functions) {
					if (f != null && name.equalsIgnoreCase(f.getName())) {
						Object[] args = new Object[p.length];
						for (int i = 0; i < p.length; i++)
							args[i] = eval(p[i]);
						return f.call(args);
					}
				}
			}
			switch (name.toUpperCase(Locale.ROOT)) {
			case "IF":
				count(fc, 2, 3);
				if (truth(eval(p[0])))
					return eval(p[1]);
				return p.length > 2 ? eval(p[2]) : Boolean.FALSE;
			case "AND":
				for (Expr e : p)
					if (!truth(eval(e)))
						return false;
				return true;
			case "OR":
				for (Expr e : p)
					if (truth(eval(e)))
						return true;
				return false;
			case "NOT":
				count(fc, 1, 1);
				return !truth(eval(p[0]));
			case "ROUND":
				count(fc, 1, 2);
				return number(eval(p[0])).setScale(p.length > 1 ? number(eval(p[1])).intValue() : 0, RoundingMode.HALF_UP);
			case "ABS":
				count(fc, 1, 1);
				return number(eval(p[0])).abs();
			case "MAX":
			case "MIN":
			case "SUM": {
				count(fc, 1, Integer.MAX_VALUE);
				BigDecimal result = null;
				for (Expr e : p) {
					BigDecimal v = number(eval(e));
					if (result == null)
						result = v;
					else if (name.equalsIgnoreCase("SUM"))
						result = result.add(v);
					else if (name.equalsIgnoreCase("MAX") ? v.compareTo(result) > 0 : v.compareTo(result) < 0)
						result = v;
				}
				return result;
			}
			case "LEN":
				count(fc, 1, 1);
				return new BigDecimal(text(eval(p[0])).length());
			case "LEFT":
			case "RIGHT": {
				count(fc, 1, 2);
				String s = text(eval(p[0]));
				int n = Math.min(s.length(), p.length > 1 ? number(eval(p[1])).intValue() : 1);
				return name.equalsIgnoreCase("LEFT") ? s.substring(0, n) : s.substring(s.length() - n);
			}
			case "MID": {
				count(fc, 3, 3);
				String s = text(eval(p[0]));
				int start = Math.min(s.length(), Math.max(0, number(eval(p[1])).intValue() - 1));
				return s.substring(start, Math.min(s.length(), start + number(eval(p[2])).intValue()));
			}
			case "CONCATENATE": {
				StringBuilder sb = new StringBuilder();
				for (Expr e : p)
					sb.append(text(eval(e)));
				return sb.toString();
			}
			case "ISNULL": {
				count(fc, 1, 1);
				Object v = eval(p[0]);
				return v == null || "".equals(v);
			}
			case "TODAY":
			case "NOW": {
				count(fc, 0, 0);
				Calendar cal = Calendar.getInstance();
				if (name.equalsIgnoreCase("TODAY")) {
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
				}
				return cal.getTime();
			}
			case "YEAR":
			case "MONTH":
			case "DAY": {
				count(fc, 1, 1);
				Object v = eval(p[0]);
				if (!(v instanceof Date))
					throw new FormulaException(name + " needs a date: " + fc);
				Calendar cal = Calendar.getInstance();
				cal.setTime((Date) v);
				int field = name.equalsIgnoreCase("YEAR") ? cal.get(Calendar.YEAR)
						: name.equalsIgnoreCase("MONTH") ? cal.get(Calendar.MONTH) + 1 : cal.get(Calendar.DAY_OF_MONTH);
				return new BigDecimal(field);
			}
			default:
				throw new FormulaException("unknown function " + name);
			}
		}

		private static void count(FunCall fc, int min, int max) {
			int n = fc.getParams().length;
			if (n < min || n > max)
				throw new FormulaException("wrong number of arguments: " + fc);
		}

		private static boolean isText(Object v) {
			return v instanceof String && toNumber(v) == null;
		}

		private static String text(Object v) {
			if (v == null)
				return "";
			if (v instanceof BigDecimal)
				return ((BigDecimal) v).toPlainString();
			return v.toString();
		}

		/** A number for a number, a numeric string or a boolean; null is 0. */
		private static BigDecimal number(Object v) {
			if (v == null)
				return BigDecimal.ZERO;
			BigDecimal n = toNumber(v);
			if (n == null)
				throw new FormulaException("not a number: " + v);
			return n;
		}

		private static BigDecimal toNumber(Object v) {
			if (v instanceof BigDecimal)
				return (BigDecimal) v;
			if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte)
				return BigDecimal.valueOf(((Number) v).longValue());
			if (v instanceof Number)
				return new BigDecimal(v.toString());
			if (v instanceof Boolean)
				return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
			if (v instanceof String) {
				String s = ((String) v).trim();
				if (s.isEmpty())
					return null;
				try {
					return new BigDecimal(s);
				} catch (NumberFormatException e) {
					return null;
				}
			}
			return null;
		}

		private static boolean truth(Object v) {
			if (v instanceof Boolean)
				return (Boolean) v;
			if (v == null)
				return false;
			if (v instanceof String && ("true".equalsIgnoreCase((String) v) || "false".equalsIgnoreCase((String) v)))
				return Boolean.parseBoolean((String) v);
			BigDecimal n = toNumber(v);
			if (n == null)
				throw new FormulaException("not a condition: " + v);
			return n.signum() != 0;
		}

		private static boolean same(Object l, Object r) {
			if (l == null && r == null)
				return true;
			if (l == null || r == null) {
				Object other = l == null ? r : l;
				BigDecimal n = other instanceof String ? null : toNumber(other);
				return n != null ? n.signum() == 0 : "".equals(text(other));
			}
			return compare(l, r) == 0;
		}

		/** Numbers by value, dates by time, booleans and anything else by text. */
		private static int compare(Object l, Object r) {
			if (l instanceof Date && r instanceof Date)
				return ((Date) l).compareTo((Date) r);
			if (l instanceof Boolean && r instanceof Boolean)
				return ((Boolean) l).compareTo((Boolean) r);
			boolean numeric = (l instanceof Number || r instanceof Number || l == null || r == null)
					&& !(l instanceof Boolean || r instanceof Boolean);
			if (numeric) {
				BigDecimal a = l == null ? BigDecimal.ZERO : toNumber(l);
				BigDecimal b = r == null ? BigDecimal.ZERO : toNumber(r);
				if (a != null && b != null)
					return a.compareTo(b);
			}
			return text(l).compareTo(text(r));
		}
	}
}
