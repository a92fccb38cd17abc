// Stand-in for the platform class kd.bos.dataentity.utils.StringUtils: null-safe text helpers.
package kd.bos.dataentity.utils;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** Null, or only white space when written as text. */
	public static boolean isBlank(Object o) {
		return o == null || o.toString().trim().isEmpty();
	}

	public static boolean isNotBlank(Object o) {
		return !isBlank(o);
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static boolean containsIgnoreCase(String s, String part) {
		return s != null && part != null && s.toLowerCase().contains(part.toLowerCase());
	}

	/** Digits only (and not empty). */
	public static boolean isNumeric(String s) {
		return s != null && !s.isEmpty() && s.chars().allMatch(Character::isDigit);
	}

	public static String join(Object[] items, char separator) {
		return join(items, String.valueOf(separator));
	}

	public static String join(Object[] items, String separator) {
		if (items == null)
			return null;
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0)
				s.append(separator);
			if (items[i] != null)
				s.append(items[i]);
		}
		return s.toString();
	}

	public static String join(Iterable<?> items, String separator) {
		List<Object> list = new ArrayList<>();
		items.forEach(list::add);
		return join(list.toArray(), separator);
	}

	/** The parts between the separators (taken literally); empty parts are dropped. */
	public static String[] split(String s, String separator) {
		if (s == null)
			return null;
		List<String> parts = new ArrayList<>();
		int start = 0, at;
		while (separator != null && !separator.isEmpty() && (at = s.indexOf(separator, start)) >= 0) {
			if (at > start)
				parts.add(s.substring(start, at));
			start = at + separator.length();
		}
		if (start < s.length())
			parts.add(s.substring(start));
		return parts.toArray(new String[0]);
	}

	/** Like String.substring, with the bounds kept inside the text (negative counts from the end). */
	public static String substring(String s, int start, int end) {
		if (s == null)
			return null;
		int n = s.length();
		start = Math.max(0, start < 0 ? n + start : start);
		end = Math.min(n, end < 0 ? n + end : end);
		return start >= end ? "" : s.substring(start, end);
	}
}
