package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 自定义创建人
 * 
 */
public class VchTplCreator implements Serializable {
	private String sourcetype;// 数据源
	/**
	 * Zero is the default and is kept when the creator is not entered directly by hand.
	 */
	private long constid = 0;// 基础定义id 创建人自定义id,如果不是直接手工输入，就取默认 "0"
	/**
	 * Created eagerly, so getDescription normally finds an expression, unless null is set
	 * explicitly.
	 */
	private VchTplExpression fieldExp = new VchTplExpression();// 字段表达式
	private String description;

	/**
	 * 获取 数据源
	 * 
	 * @return sourcetype
	 */
	@SimplePropertyAttribute
	public String getSourcetype() {
		return this.sourcetype;
	}

	/**
	 * 设置 数据源
	 * 
	 * @param sourcetype
	 */
	public void setSourcetype(String sourcetype) {
		this.sourcetype = sourcetype;
	}

	/**
	 * 获取 基础定义id 创建人自定义id,如果不是直接手工输入，就取默认
	 * 
	 * @return constid
	 */
	@SimplePropertyAttribute
	public long getConstid() {
		return this.constid;
	}

	/**
	 * 设置 基础定义id 创建人自定义id,如果不是直接手工输入，就取默认
	 * 
	 * @param constid
	 */
	public void setConstid(long constid) {
		this.constid = constid;
	}

	/**
	 * 获取 字段表达式
	 * 
	 * @return fieldExp
	 */
	@ComplexPropertyAttribute
	public VchTplExpression getFieldExp() {
		return this.fieldExp;
	}

	/**
	 * 设置 字段表达式
	 * 
	 * @param fieldExp
	 */
	public void setFieldExp(VchTplExpression fieldExp) {
		this.fieldExp = fieldExp;
	}

	/**
	 * 获取 description
	 * 
	 * @return description
	 */
	@SimplePropertyAttribute
	public String getDescription() {
		// The result depends on sourcetype. A null or "fix" type returns the stored description,
		// and any other type returns the translated field expression.
		String desp = "";
		// A null sourcetype counts as a fixed creator, so the raw description field is returned,
		// and that may be null.
		if (sourcetype == null || "fix".equals(sourcetype)) {
			desp = description;
		} else {
			// A blank translated expression gives "" and not the stored description. This line
			// calls trim, so it would throw if getExprTran returned null.
			if (fieldExp != null && StringUtils.isNotEmpty(fieldExp.getExprTran().trim())) {
				desp = fieldExp.getExprTran();
			}
		}
		return desp;
	}

	/**
	 * 设置 description
	 * 
	 * @param description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

}
