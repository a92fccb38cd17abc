/*
 * Holds the settings for an entry's exchange rate: a source type, the fixed value or the
 * expression it selects, and a display name. All four are strings exposed as simple properties.
 */
package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 汇率取值设置：固定值（fix，@autoCal 为账簿默认汇率）或来源字段/表达式（exp）
 */
public class VchTplRate implements Serializable {
	private static final long serialVersionUID = 7391652101416305871L;
	private String sourcetype;
	/**
	 * Stored as text, not a number; nothing in this class parses or checks it.
	 */
	private String fix;// 固定汇率
	private String exp;// 表达式
	private String name;// 描述

	@SimplePropertyAttribute
	public String getSourcetype() {
		return sourcetype;
	}

	public void setSourcetype(String sourcetype) {
		this.sourcetype = sourcetype;
	}

	@SimplePropertyAttribute
	public String getFix() {
		return fix;
	}

	public void setFix(String fix) {
		this.fix = fix;
	}

	@SimplePropertyAttribute
	public String getExp() {
		return exp;
	}

	public void setExp(String exp) {
		this.exp = exp;
	}

	@SimplePropertyAttribute
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
