/*
 * Serializable bean for one assistant-dimension value rule, whose getters carry the platform's
 * simple or complex property attributes. Its JSON form is handled by fastjson: the class
 * annotation names "_Type_" as the type key and the two subclasses it accepts, and every read goes
 * through the nested Reader. Reader rebuilds the parsed object with "_Type_" first and hands it to
 * fastjson's bean deserializer for this base class, which then picks the subclass from that key.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.lang.reflect.Type;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONType;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.JavaBeanDeserializer;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 核算维度类别映射：一个核算维度（itemClass）按何种方式取值。取值方式按顺序：维度映射、表达式、
 * 上凭证字段聚合（vchTplAgrss）、常量（constType 为 Long 或 String 的类名）。
 * 子类在 JSON 中以 "_Type_" 记下类名，读回时只接受这里列出的子类；"_Type_" 在各键中的位置不论（Reader）。
 */
@JSONType(typeKey = "_Type_", seeAlso = { VchTplAcctItemMap.class, VchTplMainItemMap.class }, deserializer = AbstractVchTplItemMap.Reader.class)
public class AbstractVchTplItemMap implements Serializable {
	private static final long serialVersionUID = 4719312215562097342L;
	private String itemClass;// 核算维度id
	private String itemName;// 核算维度名称
	private String itemNumber;// 基础资料实体 或 辅助资料类别编码
	private String itemType;// 1 基础资料，2 辅助资料
	private boolean iscustom = false;
	private boolean newAdd = false;// 科目上没有、在表单上新增的核算维度
	private String constType;// 常量类型（类名）
	private String constValue;// 常量值
	private String constName;// 常量名称
	private String sourceFieldKey;// 来源字段
	private long asstDimMapID = 0;// 核算维度映射id
	private String exp;// 取值表达式
	private String expDesc;
	private VchTplAgrss vchTplAgrss;// 上凭证字段聚合条件
	private String vchTplAgrssName;

	@SimplePropertyAttribute
	public String getItemClass() {
		return itemClass;
	}

	public void setItemClass(String itemClass) {
		this.itemClass = itemClass;
	}

	@SimplePropertyAttribute
	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	@SimplePropertyAttribute
	public String getItemNumber() {
		return itemNumber;
	}

	public void setItemNumber(String itemNumber) {
		this.itemNumber = itemNumber;
	}

	@SimplePropertyAttribute
	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	@SimplePropertyAttribute
	public boolean isIscustom() {
		return iscustom;
	}

	public void setIscustom(boolean iscustom) {
		this.iscustom = iscustom;
	}

	@SimplePropertyAttribute
	public boolean isNewAdd() {
		return newAdd;
	}

	public void setNewAdd(boolean newAdd) {
		this.newAdd = newAdd;
	}

	@SimplePropertyAttribute
	public String getConstType() {
		return constType;
	}

	public void setConstType(String constType) {
		this.constType = constType;
	}

	@SimplePropertyAttribute
	public String getConstValue() {
		return constValue;
	}

	public void setConstValue(String constValue) {
		this.constValue = constValue;
	}

	@SimplePropertyAttribute
	public String getConstName() {
		return constName;
	}

	public void setConstName(String constName) {
		this.constName = constName;
	}

	@SimplePropertyAttribute
	public String getSourceFieldKey() {
		return sourceFieldKey;
	}

	public void setSourceFieldKey(String sourceFieldKey) {
		this.sourceFieldKey = sourceFieldKey;
	}

	@SimplePropertyAttribute
	public long getAsstDimMapID() {
		return asstDimMapID;
	}

	public void setAsstDimMapID(long asstDimMapID) {
		this.asstDimMapID = asstDimMapID;
	}

	@SimplePropertyAttribute
	public String getExp() {
		return exp;
	}

	public void setExp(String exp) {
		this.exp = exp;
	}

	@SimplePropertyAttribute
	public String getExpDesc() {
		return expDesc;
	}

	public void setExpDesc(String expDesc) {
		this.expDesc = expDesc;
	}

	// A complex property, so the aggregation condition is kept as a nested object rather than a
	// single value.
	@ComplexPropertyAttribute
	public VchTplAgrss getVchTplAgrss() {
		return vchTplAgrss;
	}

	public void setVchTplAgrss(VchTplAgrss vchTplAgrss) {
		this.vchTplAgrss = vchTplAgrss;
	}

	@SimplePropertyAttribute
	public String getVchTplAgrssName() {
		return vchTplAgrssName;
	}

	public void setVchTplAgrssName(String vchTplAgrssName) {
		this.vchTplAgrssName = vchTplAgrssName;
	}

	/**
	 * Reads an item map whose "_Type_" may stand after other keys (a template rewritten through an
	 * unordered map): the type key is put first, so the subclass it names gets every field.
	 */
	public static class Reader implements ObjectDeserializer {
		@Override
		public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
			// Consumes the whole object from the outer parser; the reordered copy is then
			// serialized and parsed again.
			JSONObject read = parser.parseObject();
			// A JSON null yields null without building an instance.
			if (read == null)
				return null;
			// The true flag keeps insertion order, which toJSONString must preserve for "_Type_"
			// to stay first.
			JSONObject ordered = new JSONObject(true);
			// If the key is absent, null is stored; fastjson leaves null values out by default, so
			// the base class is built.
			ordered.put("_Type_", read.remove("_Type_"));
			ordered.putAll(read);
			// Sharing the outer config keeps the same registered deserializers and subclass list.
			DefaultJSONParser typeFirst = new DefaultJSONParser(ordered.toJSONString(), parser.getConfig());
			// Building the bean deserializer directly, instead of asking the parser for this type,
			// avoids resolving back to Reader and recursing.
			return new JavaBeanDeserializer(parser.getConfig(), AbstractVchTplItemMap.class).deserialze(typeFirst, type, fieldName);
		}

		@Override
		public int getFastMatchToken() {
			// Tells fastjson this deserializer expects an object opening with "{".
			return JSONToken.LBRACE;
		}
	}
}
