/*
 * Holds one influencing factor: a source entity and one of its properties, with display names, a
 * factor name, a top class, a subsystem and an integer basedata type. The instances go to and from
 * JSON through SerializationUtils, one at a time or as lists.
 */
package kd.fi.ai.formplugin;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 影响因素
 */
public class FactorInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String srcEntityNumber;
	private String srcEntityName;
	private String srcPropKey;
	private String srcPropName;
	private String factorName;
	private String topClass;
	private String subSystem;
	private int bdType;
	
	/**
	 * Builds the key as entity number, a dot, then property key, e.g. "bd_material" and "name"
	 * give "bd_material.name"; a null part prints as "null".
	 */
	public String getFactorKey() {
		return String.format("%1$s.%2$s", this.srcEntityNumber, this.srcPropKey);
	}

	public String getFactorName() {
		return factorName;
	}

	public void setFactorName(String factorName) {
		this.factorName = factorName;
	}

	public String getSrcEntityNumber() {
		return srcEntityNumber;
	}

	public void setSrcEntityNumber(String srcEntityNumber) {
		this.srcEntityNumber = srcEntityNumber;
	}

	public String getSrcEntityName() {
		return srcEntityName;
	}

	public void setSrcEntityName(String srcEntityName) {
		this.srcEntityName = srcEntityName;
	}

	public String getSrcPropKey() {
		return srcPropKey;
	}

	public void setSrcPropKey(String srcPropKey) {
		this.srcPropKey = srcPropKey;
	}

	public String getSrcPropName() {
		return srcPropName;
	}

	public void setSrcPropName(String srcPropName) {
		this.srcPropName = srcPropName;
	}

	public String getTopClass() {
		return topClass;
	}

	public void setTopClass(String topClass) {
		this.topClass = topClass;
	}

	public String getSubSystem() {
		return subSystem;
	}

	public void setSubSystem(String subSystem) {
		this.subSystem = subSystem;
	}

	public int getBDType() {
		return bdType;
	}

	public void setBDType(int bdType) {
		this.bdType = bdType;
	}

	/*
	 * JSON 序列化方法
	 */
	public String toJsonString() {
		return SerializationUtils.toJsonString(this);
	}

	/*
	 * JSON 反序列化方法
	 */
	public static FactorInfo fromJsonString(String json) {
		return (FactorInfo)SerializationUtils.fromJsonString(json, FactorInfo.class);
	}	

	public static String listToJsonString (List<FactorInfo> list) {
		return SerializationUtils.toJsonString(list);
	}
	
	/**
	 * Parses a JSON array into a list of FactorInfo, the reverse of listToJsonString.
	 */
	public static List<FactorInfo> fromJsonStringList(String str) {
		return SerializationUtils.fromJsonStringToList(str, FactorInfo.class);
	}
	
}
