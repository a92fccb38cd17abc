/*
 * A bare enum: three constants with no values or behaviour attached.
 */
package kd.fi.ai;

/**
 * 凭证模板表达式类型：取值公式、过滤条件、动态文本
 */
public enum ExpressionType {
	Formula, Condition, DynamicText
}
