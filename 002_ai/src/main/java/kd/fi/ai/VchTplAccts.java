package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 分录 科目 项目
 * 
 * 
 */
public class VchTplAccts implements Serializable {
	private static final long serialVersionUID = 1128540002104372649L;
	/**
	 * Kept as the text "0" or "1", not a boolean, so any other value is stored and returned
	 * unchanged; the default "0" means not entered by hand.
	 */
	private String handinput = "0";// 是否手工输入，0表示不是。1表示是。
	/**
	 * No default is set, so this is null until a setter or the data binder assigns it.
	 */
	private String sourcetype;// 表达式类型，有字段"field"，分录变量"eveid"，万能表达式"exp"。
	/**
	 * Zero is the default and is kept when the account is not taken from a base entry definition.
	 */
	private long constid = 0;// 基础分录科目 对应的基础分录科目定义表的 id
	private long mappingid = 0;// 字段来源表达式id 字段表达式分录的映射信息表id
	private String acctName = "";// 分录科目名称
	private String acctNumber = "";// 会计科目编码
	/**
	 * Holds several codes joined by commas, as in "000,111,222"; the empty default means no
	 * expression.
	 */
	private String exp = "";// 分录科目表达式 000,111,222
	/**
	 * Both lists start empty rather than null, so callers can iterate them at once; the setters
	 * replace the list object and accept null.
	 */
	private List<VchTplAcct> accts = new ArrayList<VchTplAcct>();// 科目
	private List<VchTplAcctFactorMap> factorMaps = new ArrayList<VchTplAcctFactorMap>();// 因素
	/**
	 * Created eagerly, so the getter returns an object unless null is set explicitly.
	 */
	private VchTplAcccounts vchTplAcccounts = new VchTplAcccounts();// javabean暂存数据

	/**
	 * Marked as a complex property so the data binder serializes it as a nested object, not a
	 * simple value.
	 */
	@ComplexPropertyAttribute
	public VchTplAcccounts getVchTplAcccounts() {
		return vchTplAcccounts;
	}

	public void setVchTplAcccounts(VchTplAcccounts vchTplAcccounts) {
		this.vchTplAcccounts = vchTplAcccounts;
	}

	/**
	 * The item type tells the binder which class to build for each element, since generic types
	 * are erased at runtime.
	 */
	@CollectionPropertyAttribute(collectionItemPropertyType = VchTplAcct.class)
	public List<VchTplAcct> getAccts() {
		return accts;
	}

	public void setAccts(List<VchTplAcct> accts) {
		this.accts = accts;
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = VchTplAcctFactorMap.class)
	public List<VchTplAcctFactorMap> getFactorMaps() {
		return factorMaps;
	}

	public void setFactorMaps(List<VchTplAcctFactorMap> factorMaps) {
		this.factorMaps = factorMaps;
	}

	/**
	 * 获取 表达式
	 * 
	 * @return sourcetype
	 */
	@SimplePropertyAttribute
	public String getSourcetype() {
		return this.sourcetype;
	}

	/**
	 * 设置 表达式
	 * 
	 * @param sourcetype
	 */
	public void setSourcetype(String sourcetype) {
		this.sourcetype = sourcetype;
	}

	/**
	 * 获取 基础分录科目ID
	 * 
	 * @return constid
	 */
	@SimplePropertyAttribute
	public long getConstid() {
		return this.constid;
	}

	/**
	 * 设置 基础分录科目ID
	 * 
	 * @param constid
	 */
	public void setConstid(long constid) {
		this.constid = constid;
	}

	/**
	 * 获取 mappingid
	 * 
	 * @return mappingid
	 */
	@SimplePropertyAttribute
	public long getMappingid() {
		return this.mappingid;
	}

	/**
	 * 设置 mappingid
	 * 
	 * @param mappingid
	 */
	public void setMappingid(long mappingid) {
		this.mappingid = mappingid;
	}

	/**
	 * 获取 分录科目名称
	 * 
	 * @return acctName
	 */
	@SimplePropertyAttribute
	public String getAcctName() {
		return this.acctName;
	}

	/**
	 * 设置 分录科目名称
	 * 
	 * @param acctName
	 */
	public void setAcctName(String acctName) {
		this.acctName = acctName;
	}

	/**
	 * 获取 表达式
	 * 
	 * @return exp
	 */
	@SimplePropertyAttribute
	public String getExp() {
		return this.exp;
	}

	/**
	 * 设置 表达式
	 * 
	 * @param exp
	 */
	public void setExp(String exp) {
		this.exp = exp;
	}

	/**
	 * 获取 handinput
	 * 
	 * @return handinput
	 */
	@SimplePropertyAttribute
	public String getHandinput() {
		return this.handinput;
	}

	/**
	 * 设置 handinput
	 * 
	 * @param handinput
	 */
	public void setHandinput(String handinput) {
		this.handinput = handinput;
	}

	/** 获取 acctNumber **/
	@SimplePropertyAttribute
	public String getAcctNumber() {
		return acctNumber;
	}

	/** 设置 acctNumber **/
	public void setAcctNumber(String acctNumber) {
		this.acctNumber = acctNumber;
	}
}
