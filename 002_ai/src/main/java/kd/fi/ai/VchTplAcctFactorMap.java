/*
 * Holds how one accounting factor gets its value in an account mapping, as plain serializable
 * properties. The field flag chooses between the source field key and the expression. Both may be
 * filled, and this class never clears the unused one.
 */
package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 科目映射中一个核算要素的取值来源
 */
public class VchTplAcctFactorMap implements Serializable {
	private static final long serialVersionUID = 7552356103917301126L;
	private String factor;// 核算要素
	private String sourceFieldKey;// 来源字段
	private String expvalentity;// 表达式
	private String expdescentity;
	/**
	 * False by default, so a new entry reads as an expression source until the flag is set.
	 */
	private boolean field = false;// 取来源字段，否则取表达式
	/**
	 * A boxed Long that is null when no mapping id is set, unlike the primitive ids in the other
	 * template classes.
	 */
	private Long mapping;// 映射id

	@SimplePropertyAttribute
	public String getFactor() {
		return factor;
	}

	public void setFactor(String factor) {
		this.factor = factor;
	}

	@SimplePropertyAttribute
	public String getSourceFieldKey() {
		return sourceFieldKey;
	}

	public void setSourceFieldKey(String sourceFieldKey) {
		this.sourceFieldKey = sourceFieldKey;
	}

	@SimplePropertyAttribute
	public String getExpvalentity() {
		return expvalentity;
	}

	public void setExpvalentity(String expvalentity) {
		this.expvalentity = expvalentity;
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

	@SimplePropertyAttribute
	public Long getMapping() {
		return mapping;
	}

	public void setMapping(Long mapping) {
		this.mapping = mapping;
	}
}
