package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 现金流量
 * 
 * 
 */
public class VchTplCashflow implements Serializable {
	private static final long serialVersionUID = -1727718328832403533L;
	/**
	 * Unlike the string expressions below, the source fields and descriptions have no default and
	 * stay null until set.
	 */
	private String sourcetype;// sourcetype
	private long constid = 0;// constid
	/**
	 * Zero means no field mapping is linked.
	 */
	private long fieldmappingid = 0;// 字段来源表达式id 字段表达式分录的映射信息表id
	private String sourcefield;// 来源字段
	private String description;// 字段描述，指定表达式时描述在table中
	/**
	 * The current period expression lists codes joined by commas, as in "001,002,003".
	 */
	private String exp = "";// 可以维护 分录现金流量 表达式 001,002,003
	private String cashFName = "";// 分录现金流量名称
	/**
	 * The "sup" fields describe the opening cash flow and mirror the current fields above it, each
	 * with its own id, source field, expression, name and description.
	 */
	private long suppcfitemid = 0;// suppcfitemid
	private long suppcfid = 0;// suppcfid
	private long supmappingid = 0;// 字段来源表达式id 字段表达式分录现金流量期初的映射信息表id
	private String supsourcefield;// 分录现金流量期初来源字段
	private String supexp = "";// 可以维护 分录现金流量期初表达式
	private String supCashName = "";// 分录现金流量期初名称
	private String supdescription;// 字段描述，指定表达式时描述在table中
	/**
	 * Both mapping lists start empty and are declared as collections with a fixed item type, so
	 * the binder can rebuild them.
	 */
	private List<VchMainDataMapping> vchMainDataMapping = new ArrayList<VchMainDataMapping>();// 当前现金流量
	private List<VchSupDataMapping> vchSupDataMapping = new ArrayList<VchSupDataMapping>();// 期初两边现金流量

	@SimplePropertyAttribute
	public String getCashFName() {
		return cashFName;
	}

	public void setCashFName(String cashFName) {
		this.cashFName = cashFName;
	}

	@SimplePropertyAttribute
	public String getExp() {
		return exp;
	}

	public void setExp(String exp) {
		this.exp = exp;
	}

	/**
	 * 获取 sourcetype
	 *
	 * @return sourcetype
	 */
	@SimplePropertyAttribute
	public String getSourcetype() {
		return this.sourcetype;
	}

	/**
	 * 设置 sourcetype
	 *
	 * @param sourcetype
	 */
	public void setSourcetype(String sourcetype) {
		this.sourcetype = sourcetype;
	}

	/**
	 * 获取 constid
	 *
	 * @return constid
	 */
	@SimplePropertyAttribute
	public long getConstid() {
		return this.constid;
	}

	/**
	 * 设置 constid
	 *
	 * @param constid
	 */
	public void setConstid(long constid) {
		this.constid = constid;
	}

	/**
	 * 获取 fieldmappingid
	 *
	 * @return fieldmappingid
	 */
	@SimplePropertyAttribute
	public long getFieldmappingid() {
		return this.fieldmappingid;
	}

	/**
	 * 设置 fieldmappingid
	 *
	 * @param fieldmappingid
	 */
	public void setFieldmappingid(long fieldmappingid) {
		this.fieldmappingid = fieldmappingid;
	}

	/**
	 * 获取 sourcefield
	 *
	 * @return sourcefield
	 */
	@SimplePropertyAttribute
	public String getSourcefield() {
		return this.sourcefield;
	}

	/**
	 * 设置 sourcefield
	 *
	 * @param sourcefield
	 */
	public void setSourcefield(String sourcefield) {
		this.sourcefield = sourcefield;
	}

	/**
	 * 获取 description
	 *
	 * @return description
	 */
	@SimplePropertyAttribute
	public String getDescription() {
		return this.description;
	}

	/**
	 * 设置 description
	 *
	 * @param description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * 获取 suppcfitemid
	 *
	 * @return suppcfitemid
	 */
	@SimplePropertyAttribute
	public long getSuppcfitemid() {
		return this.suppcfitemid;
	}

	/**
	 * 设置 suppcfitemid
	 *
	 * @param suppcfitemid
	 */
	public void setSuppcfitemid(long suppcfitemid) {
		this.suppcfitemid = suppcfitemid;
	}

	/**
	 * 获取 suppcfid
	 *
	 * @return suppcfid
	 */
	@SimplePropertyAttribute
	public long getSuppcfid() {
		return this.suppcfid;
	}

	/**
	 * 设置 suppcfid
	 *
	 * @param suppcfid
	 */
	public void setSuppcfid(long suppcfid) {
		this.suppcfid = suppcfid;
	}

	/**
	 * 获取 supmappingid
	 *
	 * @return supmappingid
	 */
	@SimplePropertyAttribute
	public long getSupmappingid() {
		return this.supmappingid;
	}

	/**
	 * 设置 supmappingid
	 *
	 * @param supmappingid
	 */
	public void setSupmappingid(long supmappingid) {
		this.supmappingid = supmappingid;
	}

	/**
	 * 获取 supsourcefield
	 *
	 * @return supsourcefield
	 */
	@SimplePropertyAttribute
	public String getSupsourcefield() {
		return this.supsourcefield;
	}

	/**
	 * 设置 supsourcefield
	 *
	 * @param supsourcefield
	 */
	public void setSupsourcefield(String supsourcefield) {
		this.supsourcefield = supsourcefield;
	}

	/**
	 * 获取 supexp
	 *
	 * @return supexp
	 */
	@SimplePropertyAttribute
	public String getSupexp() {
		return this.supexp;
	}

	/**
	 * 设置 supexp
	 *
	 * @param supexp
	 */
	public void setSupexp(String supexp) {
		this.supexp = supexp;
	}

	/**
	 * 获取 supCashName
	 *
	 * @return supCashName
	 */
	@SimplePropertyAttribute
	public String getSupCashName() {
		return this.supCashName;
	}

	/**
	 * 设置 supCashName
	 *
	 * @param supCashName
	 */
	public void setSupCashName(String supCashName) {
		this.supCashName = supCashName;
	}

	/**
	 * 获取 supdescription
	 *
	 * @return supdescription
	 */
	@SimplePropertyAttribute
	public String getSupdescription() {
		return this.supdescription;
	}

	/**
	 * 设置 supdescription
	 *
	 * @param supdescription
	 */
	public void setSupdescription(String supdescription) {
		this.supdescription = supdescription;
	}

	/**
	 * 获取 vchMainDataMapping
	 *
	 * @return vchMainDataMapping
	 */
	@CollectionPropertyAttribute(collectionItemPropertyType = VchMainDataMapping.class)
	public List<VchMainDataMapping> getVchMainDataMapping() {
		return vchMainDataMapping;
	}

	/**
	 * 设置 vchMainDataMapping
	 *
	 * @param vchMainDataMapping
	 */
	public void setVchMainDataMapping(List<VchMainDataMapping> vchMainDataMapping) {
		this.vchMainDataMapping = vchMainDataMapping;
	}

	/**
	 * 获取 vchSupDataMapping
	 *
	 * @return vchSupDataMapping
	 */
	@CollectionPropertyAttribute(collectionItemPropertyType = VchSupDataMapping.class)
	public List<VchSupDataMapping> getVchSupDataMapping() {
		return vchSupDataMapping;
	}

	/**
	 * 设置 vchSupDataMapping
	 *
	 * @param vchSupDataMapping
	 */
	public void setVchSupDataMapping(List<VchSupDataMapping> vchSupDataMapping) {
		this.vchSupDataMapping = vchSupDataMapping;
	}

}
