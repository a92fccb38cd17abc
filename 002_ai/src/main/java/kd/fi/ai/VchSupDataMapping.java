/*
 * Adds nothing to VchMainDataMapping except its own serialVersionUID for Java serialization.
 */
package kd.fi.ai;

/**
 * 现金流量（附表项目）基础资料映射中一个因素的取值来源：与主表项目的取值来源相同
 */
public class VchSupDataMapping extends VchMainDataMapping {
	private static final long serialVersionUID = 5206018011986707731L;
}
