/*
 * Describes where one factor of a dimension mapping takes its value: the factor's key, name and
 * data type, and either a source field key or an entity expression with its description. All six
 * properties are plain strings, each exposed through its getter as a simple property for the
 * platform serializer. Nothing in this class links the fields or checks that one of the two
 * sources is filled. A reader of the mapping has to look at both sourceFieldKey and entityExp.
 */
package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 核算维度映射中一个因素的取值来源
 */
public class VchTplAsstDimFactorSource implements Serializable {
	private static final long serialVersionUID = -2396880493361468937L;
	private String factorKey;// 因素（实体）
	private String factorName;
	private String dataType;
	private String sourceFieldKey;// 来源字段
	private String entityExp;// 来源表达式
	private String entityExpDesc;

	@SimplePropertyAttribute
	public String getFactorKey() {
		return factorKey;
	}

	public void setFactorKey(String factorKey) {
		this.factorKey = factorKey;
	}

	@SimplePropertyAttribute
	public String getFactorName() {
		return factorName;
	}

	public void setFactorName(String factorName) {
		this.factorName = factorName;
	}

	@SimplePropertyAttribute
	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	@SimplePropertyAttribute
	public String getSourceFieldKey() {
		return sourceFieldKey;
	}

	public void setSourceFieldKey(String sourceFieldKey) {
		this.sourceFieldKey = sourceFieldKey;
	}

	@SimplePropertyAttribute
	public String getEntityExp() {
		return entityExp;
	}

	public void setEntityExp(String entityExp) {
		this.entityExp = entityExp;
	}

	@SimplePropertyAttribute
	public String getEntityExpDesc() {
		return entityExpDesc;
	}

	public void setEntityExpDesc(String entityExpDesc) {
		this.entityExpDesc = entityExpDesc;
	}
}
