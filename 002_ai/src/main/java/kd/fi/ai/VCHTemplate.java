/*
 * Holds one voucher template's settings as a tree of beans that is written to and read back from
 * JSON. serializeToString turns the whole object, nested settings included, into one JSON string
 * under the key "json" with PascalCase property names. deserializeFromString rebuilds the object
 * through the platform's SerializationUtils rather than fastjson, and ignores its second argument.
 * The property attributes on the getters tell that platform serializer which values are simple,
 * complex or collections. extVchTplField is kept out of the JSON, while the string
 * extVchTplFieldJson is written like any other property.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.PropertyNamingStrategy;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fi.ai.builder.plugin.field.VchTplField;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.VCHEntryOrder;

/**
 * 凭证模板，以 JSON 保存在 ai_vchtemplate.fxml 中。id 与新分录排序取自模板记录，扩展字段在构建凭证时填入。
 */
public class VCHTemplate implements Serializable {
	/**
	 * Fixed so that Java serialization of stored instances stays compatible as the class changes;
	 * altering it makes earlier serialized forms unreadable.
	 */
	private static final long serialVersionUID = -1616893440187787003L;
	/**
	 * Shared by every serializeToString call. The static block sets its naming once at class load,
	 * before any call can use it.
	 */
	private static final SerializeConfig JSON_CONFIG = new SerializeConfig();
	static {
		// PascalCase turns a getter-derived name such as billNo into BillNo. Switching back to
		// default naming would change every key in the stored JSON.
		JSON_CONFIG.propertyNamingStrategy = PropertyNamingStrategy.PascalCase;
	}

	private String id;// 模板记录的id
	private String billNo;// 模板编码
	/**
	 * Starts as an empty LocaleString, so getDescription is non-null unless null is set
	 * explicitly.
	 */
	private LocaleString description = new LocaleString();// 模板描述
	private boolean event = false;// 事件凭证模板
	/**
	 * Defaults to 0L rather than null, so an unset event class reads as 0.
	 */
	private Long eventClassId = 0L;// 事件类id
	private String sourceBill;// 源单实体
	/**
	 * Reads 0 when no chart of accounts has been set.
	 */
	private long acctTableId = 0;// 科目表
	/**
	 * Starts as an empty list, not null; the setter replaces the list reference rather than
	 * copying the list.
	 */
	private List<Long> bookTypeIds = new ArrayList<Long>();// 账簿类型
	/**
	 * vchTypesSet and creatorSet start as new objects, so their getters are non-null by default.
	 * The date, filter, sort and merge settings start null.
	 */
	private VchTplVoucherTypes vchTypesSet = new VchTplVoucherTypes();// 凭证字
	private String acctOrgSet;// 核算组织字段
	/**
	 * The old string form and the VchExpireDate form are both kept and both serialized; nothing in
	 * this class chooses between them.
	 */
	private String vchDateSet;// 凭证日期字段（旧）
	private VchExpireDate vchDateSet2;// 凭证日期
	private String bizDateSet;// 业务日期字段（旧）
	private VchExpireDate bizDateSet2;// 业务日期
	private VchTplCreator creatorSet = new VchTplCreator();// 制单人
	private String referenceSet;// 参考信息
	private String referencedescSet;
	private String paymentstatus;// 收付状态
	private String payer;// 出纳
	private String attachment;// 附件数
	private VchTplExpression filterSet;// 单据筛选条件
	private GLVoucherUnionType unionType;// 凭证合并方式
	private String unionFieldKeys;// 合并依据字段
	private String unionFieldValue;
	private VCHEntryOrder entryOrder;// 分录排序
	private VchTplEntryNewSortOption entryNewSortOption;// 分录排序（新）
	private VchTplEntryMergeOption entryMergeOption;// 分录合并
	private boolean submit = false;// 生成后提交
	/**
	 * The single and multi-select forms are both kept: relationshipSourcebillcol starts as an
	 * empty list, while relationshipSourcebill starts null.
	 */
	private String relationshipSourcebill;// 关联源单
	private List<String> relationshipSourcebillcol = new ArrayList<String>();// 关联源单（多选）
	/**
	 * Left null by default, unlike the list fields, so readers must handle a missing map.
	 */
	private Map<String, String> sourceAndTargetFieldcol;// 关联源单的字段对应
	private String sourceField;// 关联源单的源字段
	private String targetField;// 关联源单的目标字段
	private String extVchTplFieldJson;// 扩展字段值 json
	/**
	 * The JSONField annotation on its getter keeps this list out of the string serializeToString
	 * writes. A loaded template therefore starts with an empty list, which must be filled again.
	 */
	private List<VchTplField> extVchTplField = new ArrayList<VchTplField>();// 扩展字段，构建凭证时填入
	private List<VchTplBizGroup> bizGroups = new ArrayList<VchTplBizGroup>();// 业务分组

	/**
	 * 序列化为 fxml：键 "json" 为整个模板，属性名首字母大写（如 "VchDateSet"、"SourceBill"，升级服务按此读写）。
	 * 多语言文本的各语言都在其中，所以没有按语言（fxmllang）拆出的部分。
	 */
	public Map<String, String> serializeToString() {
		// Capacity 1, because the map only ever holds the single "json" key.
		Map<String, String> jsonDatas = new HashMap<String, String>(1);
		// DisableCircularReferenceDetect makes fastjson write repeated objects in full instead of
		// $ref references. IgnoreNonFieldGetter skips getters with no backing field, such as
		// getSingleField and getDescriptionString of a nested VchExpireDate.
		jsonDatas.put("json", JSON.toJSONString(this, JSON_CONFIG, SerializerFeature.DisableCircularReferenceDetect,
				SerializerFeature.IgnoreNonFieldGetter));
		return jsonDatas;
	}

	/**
	 * 由 fxml 还原模板；各语言文本都在 json 中，langJsons（fxmllang）不需要读
	 */
	public static VCHTemplate deserializeFromString(String json, ILocaleValue<String> langJsons) {
		// Reads with the platform's SerializationUtils, not the fastjson config used for writing.
		// langJsons is never dereferenced, so passing null is accepted.
		return SerializationUtils.fromJsonString(json, VCHTemplate.class);
	}

	/**
	 * Unlike most getters here, getId carries no platform property attribute; fastjson still
	 * writes it because it has a backing field.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@SimplePropertyAttribute
	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	@SimplePropertyAttribute
	public LocaleString getDescription() {
		return description;
	}

	public void setDescription(LocaleString description) {
		this.description = description;
	}

	@SimplePropertyAttribute
	public boolean isEvent() {
		return event;
	}

	public void setEvent(boolean event) {
		this.event = event;
	}

	@SimplePropertyAttribute
	public Long getEventClassId() {
		return eventClassId;
	}

	public void setEventClassId(Long eventClassId) {
		this.eventClassId = eventClassId;
	}

	@SimplePropertyAttribute
	public String getSourceBill() {
		return sourceBill;
	}

	public void setSourceBill(String sourceBill) {
		this.sourceBill = sourceBill;
	}

	@SimplePropertyAttribute
	public long getAcctTableId() {
		return acctTableId;
	}

	public void setAcctTableId(long acctTableId) {
		this.acctTableId = acctTableId;
	}

	@SimplePropertyAttribute
	public List<Long> getBookTypeIds() {
		return bookTypeIds;
	}

	public void setBookTypeIds(List<Long> bookTypeIds) {
		this.bookTypeIds = bookTypeIds;
	}

	/**
	 * Marked complex, unlike the simple attribute on the scalar and list getters, because it
	 * returns a nested settings object.
	 */
	@ComplexPropertyAttribute
	public VchTplVoucherTypes getVchTypesSet() {
		return vchTypesSet;
	}

	public void setVchTypesSet(VchTplVoucherTypes vchTypesSet) {
		this.vchTypesSet = vchTypesSet;
	}

	@SimplePropertyAttribute
	public String getAcctOrgSet() {
		return acctOrgSet;
	}

	public void setAcctOrgSet(String acctOrgSet) {
		this.acctOrgSet = acctOrgSet;
	}

	@SimplePropertyAttribute
	public String getVchDateSet() {
		return vchDateSet;
	}

	public void setVchDateSet(String vchDateSet) {
		this.vchDateSet = vchDateSet;
	}

	@ComplexPropertyAttribute
	public VchExpireDate getVchDateSet2() {
		return vchDateSet2;
	}

	public void setVchDateSet2(VchExpireDate vchDateSet2) {
		this.vchDateSet2 = vchDateSet2;
	}

	@SimplePropertyAttribute
	public String getBizDateSet() {
		return bizDateSet;
	}

	public void setBizDateSet(String bizDateSet) {
		this.bizDateSet = bizDateSet;
	}

	@ComplexPropertyAttribute
	public VchExpireDate getBizDateSet2() {
		return bizDateSet2;
	}

	public void setBizDateSet2(VchExpireDate bizDateSet2) {
		this.bizDateSet2 = bizDateSet2;
	}

	@ComplexPropertyAttribute
	public VchTplCreator getCreatorSet() {
		return creatorSet;
	}

	public void setCreatorSet(VchTplCreator creatorSet) {
		this.creatorSet = creatorSet;
	}

	@SimplePropertyAttribute
	public String getReferenceSet() {
		return referenceSet;
	}

	public void setReferenceSet(String referenceSet) {
		this.referenceSet = referenceSet;
	}

	@SimplePropertyAttribute
	public String getReferencedescSet() {
		return referencedescSet;
	}

	public void setReferencedescSet(String referencedescSet) {
		this.referencedescSet = referencedescSet;
	}

	@SimplePropertyAttribute
	public String getPaymentstatus() {
		return paymentstatus;
	}

	public void setPaymentstatus(String paymentstatus) {
		this.paymentstatus = paymentstatus;
	}

	@SimplePropertyAttribute
	public String getPayer() {
		return payer;
	}

	public void setPayer(String payer) {
		this.payer = payer;
	}

	@SimplePropertyAttribute
	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	@ComplexPropertyAttribute
	public VchTplExpression getFilterSet() {
		return filterSet;
	}

	public void setFilterSet(VchTplExpression filterSet) {
		this.filterSet = filterSet;
	}

	@SimplePropertyAttribute
	public GLVoucherUnionType getUnionType() {
		return unionType;
	}

	public void setUnionType(GLVoucherUnionType unionType) {
		this.unionType = unionType;
	}

	@SimplePropertyAttribute
	public String getUnionFieldKeys() {
		return unionFieldKeys;
	}

	public void setUnionFieldKeys(String unionFieldKeys) {
		this.unionFieldKeys = unionFieldKeys;
	}

	@SimplePropertyAttribute
	public String getUnionFieldValue() {
		return unionFieldValue;
	}

	public void setUnionFieldValue(String unionFieldValue) {
		this.unionFieldValue = unionFieldValue;
	}

	@SimplePropertyAttribute
	public VCHEntryOrder getEntryOrder() {
		return entryOrder;
	}

	public void setEntryOrder(VCHEntryOrder entryOrder) {
		this.entryOrder = entryOrder;
	}

	public VchTplEntryNewSortOption getEntryNewSortOption() {
		return entryNewSortOption;
	}

	public void setEntryNewSortOption(VchTplEntryNewSortOption entryNewSortOption) {
		this.entryNewSortOption = entryNewSortOption;
	}

	@ComplexPropertyAttribute
	public VchTplEntryMergeOption getEntryMergeOption() {
		return entryMergeOption;
	}

	public void setEntryMergeOption(VchTplEntryMergeOption entryMergeOption) {
		this.entryMergeOption = entryMergeOption;
	}

	@SimplePropertyAttribute
	public boolean isSubmit() {
		return submit;
	}

	public void setSubmit(boolean submit) {
		this.submit = submit;
	}

	@SimplePropertyAttribute
	public String getRelationshipSourcebill() {
		return relationshipSourcebill;
	}

	public void setRelationshipSourcebill(String relationshipSourcebill) {
		this.relationshipSourcebill = relationshipSourcebill;
	}

	@SimplePropertyAttribute
	public List<String> getRelationshipSourcebillcol() {
		return relationshipSourcebillcol;
	}

	public void setRelationshipSourcebillcol(List<String> relationshipSourcebillcol) {
		this.relationshipSourcebillcol = relationshipSourcebillcol;
	}

	@SimplePropertyAttribute
	public Map<String, String> getSourceAndTargetFieldcol() {
		return sourceAndTargetFieldcol;
	}

	public void setSourceAndTargetFieldcol(Map<String, String> sourceAndTargetFieldcol) {
		this.sourceAndTargetFieldcol = sourceAndTargetFieldcol;
	}

	@SimplePropertyAttribute
	public String getSourceField() {
		return sourceField;
	}

	public void setSourceField(String sourceField) {
		this.sourceField = sourceField;
	}

	@SimplePropertyAttribute
	public String getTargetField() {
		return targetField;
	}

	public void setTargetField(String targetField) {
		this.targetField = targetField;
	}

	@SimplePropertyAttribute
	public String getExtVchTplFieldJson() {
		return extVchTplFieldJson;
	}

	public void setExtVchTplFieldJson(String extVchTplFieldJson) {
		this.extVchTplFieldJson = extVchTplFieldJson;
	}

	/**
	 * Turns off both serialization and deserialization for fastjson, so this list never appears in
	 * the "json" string.
	 */
	@JSONField(serialize = false, deserialize = false)
	public List<VchTplField> getExtVchTplField() {
		return extVchTplField;
	}

	public void setExtVchTplField(List<VchTplField> extVchTplField) {
		this.extVchTplField = extVchTplField;
	}

	/**
	 * The item type tells the platform serializer which class to build for each group element.
	 */
	@CollectionPropertyAttribute(collectionItemPropertyType = VchTplBizGroup.class)
	public List<VchTplBizGroup> getBizGroups() {
		return bizGroups;
	}

	public void setBizGroups(List<VchTplBizGroup> bizGroups) {
		this.bizGroups = bizGroups;
	}
}
