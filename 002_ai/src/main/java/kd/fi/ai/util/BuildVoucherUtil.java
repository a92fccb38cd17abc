/*
 * Declares BuildVoucherUtil, a public class with no fields, constructors or methods of its own.
 */
package kd.fi.ai.util;

public class BuildVoucherUtil {
}
