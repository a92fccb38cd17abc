/*
 * Holds one factor's value source as plain serializable properties. The boolean field flag chooses
 * between the two kinds of source, and nothing here stops both from being filled.
 * VchSupDataMapping inherits every property unchanged.
 */
package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 现金流量（主表项目）基础资料映射中一个因素的取值来源
 */
public class VchMainDataMapping implements Serializable {
	/**
	 * Changing this id breaks Java deserialization of stored instances.
	 */
	private static final long serialVersionUID = -3532717658611327735L;
	private String factorkey;
	private String factorsource;
	private String expkey;
	private String expdescentity;
	/**
	 * Defaults to false, so a newly created mapping reads as an expression source until the flag
	 * is set.
	 */
	private boolean field = false;// 取来源字段，否则取表达式

	@SimplePropertyAttribute
	public String getFactorkey() {
		return factorkey;
	}

	public void setFactorkey(String factorkey) {
		this.factorkey = factorkey;
	}

	@SimplePropertyAttribute
	public String getFactorsource() {
		return factorsource;
	}

	public void setFactorsource(String factorsource) {
		this.factorsource = factorsource;
	}

	@SimplePropertyAttribute
	public String getExpkey() {
		return expkey;
	}

	public void setExpkey(String expkey) {
		this.expkey = expkey;
	}

	@SimplePropertyAttribute
	public String getExpdescentity() {
		return expdescentity;
	}

	public void setExpdescentity(String expdescentity) {
		this.expdescentity = expdescentity;
	}

	@SimplePropertyAttribute
	public boolean isField() {
		return field;
	}

	public void setField(boolean field) {
		this.field = field;
	}
}
