package kd.fi.ai.util;

/**
 * String helpers.
 */
public class StringUtil {

    /**
     * True for null and for a value whose text is empty.
     */
    public static boolean isEmpty(Object value) {
        // Only the text counts, so any value whose toString is empty is treated as empty too.
        return value == null || value.toString().isEmpty();
    }

    /**
     * The values' texts joined with the separator, for example 1,2,3.
     */
    public static String join(Object[] values, String separator) {
        StringBuilder sb = new StringBuilder();
        // An empty array gives an empty string, and a null element is appended as the text null.
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }
}
