/*
 * Says how an entry's measurement unit is chosen: a source type with either a fixed unit id or a
 * source field name, plus a description. All four are simple properties.
 */
package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 计量单位取值设置：固定值（fix）或来源字段（bill）
 */
public class VchTplMeasureUnit implements Serializable {
	private static final long serialVersionUID = -846536227905717741L;
	private String sourcetype;
	/**
	 * A primitive long, so "no fixed unit" reads as 0 rather than null.
	 */
	private long constid = 0;// 固定计量单位id
	private String sourcefield;// 来源字段
	private String description;

	@SimplePropertyAttribute
	public String getSourcetype() {
		return sourcetype;
	}

	public void setSourcetype(String sourcetype) {
		this.sourcetype = sourcetype;
	}

	@SimplePropertyAttribute
	public long getConstid() {
		return constid;
	}

	public void setConstid(long constid) {
		this.constid = constid;
	}

	@SimplePropertyAttribute
	public String getSourcefield() {
		return sourcefield;
	}

	public void setSourcefield(String sourcefield) {
		this.sourcefield = sourcefield;
	}

	@SimplePropertyAttribute
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
