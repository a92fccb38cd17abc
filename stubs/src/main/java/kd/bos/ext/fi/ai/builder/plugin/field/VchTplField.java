// Stand-in for the platform class kd.bos.ext.fi.ai.builder.plugin.field.VchTplField: an extension field of a voucher template: the voucher field it fills, its key and name in the template, head or entry, and where its value comes from (the default value, and the field or formula it depends on).
package kd.bos.ext.fi.ai.builder.plugin.field;

import java.io.Serializable;

import kd.bos.ext.fi.ai.builder.plugin.fieldenum.ValDependFieldType;
import kd.bos.ext.fi.ai.builder.plugin.fieldenum.VchTplFieldSort;

public class VchTplField implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String fieldName;
	private String tplFieldKey;
	private String tplFieldName;
	private VchTplFieldSort vchTplFieldSort;
	private ValDependFieldType valDependFieldType;
	private String valDepends;
	private Object defValue;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getTplFieldKey() {
		return tplFieldKey;
	}

	public void setTplFieldKey(String tplFieldKey) {
		this.tplFieldKey = tplFieldKey;
	}

	public String getTplFieldName() {
		return tplFieldName;
	}

	public void setTplFieldName(String tplFieldName) {
		this.tplFieldName = tplFieldName;
	}

	public VchTplFieldSort getVchTplFieldSort() {
		return vchTplFieldSort;
	}

	public void setVchTplFieldSort(VchTplFieldSort vchTplFieldSort) {
		this.vchTplFieldSort = vchTplFieldSort;
	}

	public ValDependFieldType getValDependFieldType() {
		return valDependFieldType;
	}

	public void setValDependFieldType(ValDependFieldType valDependFieldType) {
		this.valDependFieldType = valDependFieldType;
	}

	public String getValDepends() {
		return valDepends;
	}

	public void setValDepends(String valDepends) {
		this.valDepends = valDepends;
	}

	public Object getDefValue() {
		return defValue;
	}

	public void setDefValue(Object defValue) {
		this.defValue = defValue;
	}

	@Override
	public VchTplField clone() {
		try {
			return (VchTplField) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
