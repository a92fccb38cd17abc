package kd.fi.ai.formplugin;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplCreator;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.VchTplEntryMergeOption;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplVoucherTypes;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.VCHEntryOrder;
import kd.fi.ai.util.DapUtil;

public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {
	private Set<String> extTplHeadFieldKey;

	private OperationResult invokeOperationService(String entityNumber, String operKey, DynamicObject[] args) {
		// The operation type is looked up from the entity's metadata by operation key, then run
		// with default options.
		Map<String, Object> op = EntityMetadataCache.getProvider().getDataEntityOperate(entityNumber, operKey);
		String type = (String) op.get("type");
		OperationResult rtn = OperationServiceHelper.executeOperate(type, entityNumber, args, OperateOption.create());
		return rtn;
	}

	/**
	 * 获取凭证模板的数据包
	 * 
	 * @param vchTemplateType
	 * @param vchTemplateObj
	 */
	private void getTemplateObj(MainEntityType vchTemplateType, DynamicObject vchTemplateObj) {
		IDataModel model = this.getModel();

		// 编号
		vchTemplateObj.set("number", model.getValue("number"));
		// 创建组织
		DynamicObject createorg = (DynamicObject) model.getValue("createorg");
		// createorg is left untouched when the form has none, but org and useorg are still set
		// from the same value, possibly to null.
		if (createorg != null) {
			vchTemplateObj.set("createorg", createorg);
		}
		// 核算组织
		vchTemplateObj.set("org", model.getValue("createorg"));
		// 使用组织
		vchTemplateObj.set("useorg", model.getValue("createorg"));
		// 账簿表
		vchTemplateObj.set("faccttableid", model.getValue("faccttableid"));
		// 账簿类型
		vchTemplateObj.set("booktype", model.getValue("booktype"));
		// 再次生成
		vchTemplateObj.set("reoper", model.getValue("reoper"));
		// 控制策略
		String ctg = (String) model.getValue("ctrlstrategy");
		// When the form has no strategy, the base-data strategy for the creating org is used. If
		// that is empty too, "7" is used. With no create org, the lookup gets an empty org id.
		if (StringUtils.isEmpty(ctg)) {
			String orgId = "";
			if (createorg != null) {
				orgId = String.valueOf(createorg.getPkValue());
			}
			ctg = BaseDataServiceHelper.getBdCtrlStrgy("ai_vchtemplate", orgId);
			if (StringUtils.isEmpty(ctg)) {
				ctg = "7";
			}
		}
		vchTemplateObj.set("ctrlstrategy", ctg);
		// 生成凭证
		vchTemplateObj.set("oper", model.getValue("oper"));
		// 凭证删除
		vchTemplateObj.set("unoper", model.getValue("unoper"));
		// 构造函数
		vchTemplateObj.set("buildvchgen", model.getValue("buildvchgen"));

		// 是否事件凭证模板
		boolean isevent = ((Boolean) model.getValue("isevent")).booleanValue();

		// 核算组织
		Set<String> entityIds = new HashSet<String>(3);
		entityIds.add("bos_org");
		entityIds.add("bos_adminorg");
		entityIds.add("bos_costcenter");
		List<ComboItem> items;
		MainEntityType mainET = readSrcMainET();
		// An event template offers only the template's own org property, captioned "template
		// name.property name". Otherwise the org-type fields come from the source entity.
		if (isevent) {
			items = new ArrayList<ComboItem>();
			ComboItem item = new ComboItem();
			final DynamicProperty bdProp = vchTemplateType.getProperty("org");
			item.setValue(bdProp.getName());
			final String parentNameNext = vchTemplateType.getDisplayName().toString() + "."
					+ bdProp.getDisplayName().toString();
			item.setCaption(new LocaleString(parentNameNext));
			items.add(item);
		} else {
			// 从源单中获取组织类字段
			items = DapUtil.buildPropComboItems(entityIds, mainET, false, true, false);
		}
		// Item-class properties are dropped from the candidates before the match below.
		DapUtil.removeItemClassPropComboItem(items, vchTemplateType);

		// The stored value is the combo key, but the data object gets the matching caption. The
		// match ignores case, the last match wins, and an empty string is stored when nothing
		// matches.
		String value = (String) model.getValue("facctorgid");
		String bizOrgField = "";
		for (ComboItem c : items) {
			if (value.equalsIgnoreCase(c.getValue())) {
				bizOrgField = c.getCaption().toString();
			}
		}
		vchTemplateObj.set("facctorgid", bizOrgField);
		// 凭证会计期
		vchTemplateObj.set("fvoucherdatedesc", model.getValue("fvoucherdatedesc"));
		// 凭证类型
		vchTemplateObj.set("fvchtypedesc", model.getValue("fvchtypedesc"));
		// 业务日期
		vchTemplateObj.set("fbizDatedesc", model.getValue("fbizDatedesc"));
		// 凭证名称
		vchTemplateObj.set("name", getModel().getValue("fdescription"));

		Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
		DynamicObject sourceBillObj = sourceTuple.item2;
		BasedataProp sourceBillProp = null;
		// For an event template, eventclass points at the chosen object and fsourcebill is fixed
		// to "ai_eventclass". Otherwise fsourcebill points at the source bill itself. Both
		// branches need item2 to be non-null.
		if (sourceTuple.item1) {
			sourceBillProp = (BasedataProp) vchTemplateType.getProperty("eventclass");
			sourceBillProp.getRefIdProp().setValue(vchTemplateObj, sourceBillObj.getPkValue());

			// 如果是事件凭证模板，原单信息，需要为 “AI-事件类” 实体
			sourceBillProp = (BasedataProp) vchTemplateType.getProperty("fsourcebill");
			sourceBillProp.getRefIdProp().setValue(vchTemplateObj, "ai_eventclass");
		} else {
			sourceBillProp = (BasedataProp) vchTemplateType.getProperty("fsourcebill");
			sourceBillProp.getRefIdProp().setValue(vchTemplateObj, sourceBillObj.getPkValue());
		}

		// 账簿表
		BasedataProp acctTableProp = (BasedataProp) vchTemplateType.getProperty("faccttableid");
		DynamicObject acctTableObj = (DynamicObject) getModel().getValue("faccttableid");
		if (acctTableObj != null) {
			acctTableProp.getRefIdProp().setValue(vchTemplateObj, acctTableObj.getPkValue());
		}
		// 分录排序
		String newSortOrder = (String) getModel().getValue("newsortorder");
		vchTemplateObj.set("newsortorder", newSortOrder);

		// 模板内容序列化
		VCHTemplate vchTemplate = getVchTemplate();
		// Only the "json" entry of the serialized template is kept in fxml.
		Map<String, String> jsonDatas = vchTemplate.serializeToString();
		vchTemplateObj.set("fxml", jsonDatas.get("json"));
	}

	/**
	 * 创建新的凭证模板数据包，并填充默认值
	 * 
	 * @param vchTemplateType
	 * @return
	 */
	private DynamicObject createTmplateObj(MainEntityType vchTemplateType) {
		DynamicObject vchTempObj = new DynamicObject(vchTemplateType);
		// New template defaults are status "C", enabled "1", created by the current user at the
		// current time, and not system preset.
		vchTempObj.set("status", "C");
		// 创建人
		String currUserId = RequestContext.get().getUserId();
		BasedataProp creatorProp = (BasedataProp) vchTemplateType.getProperty("creator");
		creatorProp.getRefIdProp().setValue(vchTempObj, currUserId);
		vchTempObj.set("createtime", new Date());
		vchTempObj.set("enable", "1");
		vchTempObj.set("fissyspreset", Boolean.FALSE);
		return vchTempObj;
	}

	/**
	 * 从界面数据中，构造凭证模板模型对象
	 * 
	 * @return
	 */
	private VCHTemplate getVchTemplate() {
		VCHTemplate vchTemplate = new VCHTemplate();
		vchTemplate.setBillNo((String) getModel().getValue("number"));
		// 多语言描述
		ILocaleValue<String> description = (ILocaleValue) getModel().getValue("fdescription");
		copyLocaleValue(description, vchTemplate.getDescription());

		// 事件类
		Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
		DynamicObject srcBill = sourceTuple.item2;
		// For an event template, the source bill is the event class's entity name. Otherwise it is
		// the source bill's primary key, and it is left unset when there is no source.
		if (sourceTuple.item1) {
			// 如果是事件凭证模板，原单信息，需要为 “AI-事件类” 实体
			vchTemplate.setEvent(true);
			vchTemplate.setEventClassId(srcBill.getLong("id"));
			vchTemplate.setSourceBill(srcBill.getDataEntityType().getName());
		} else if (srcBill != null) {
			vchTemplate.setSourceBill((String) srcBill.getPkValue());
		}

		// 账簿表
		DynamicObject acctTable = (DynamicObject) getModel().getValue("faccttableid");
		if (acctTable != null) {
			vchTemplate.setAcctTableId((Long) acctTable.getPkValue());
		}

		DynamicObjectCollection bookTypes = (DynamicObjectCollection) getModel().getValue("booktype");
		if (bookTypes != null) {
			// booktype is a multi-value reference, and fbasedataid_id holds each referenced id.
			List<Long> bookTypeIds = new ArrayList<Long>(bookTypes.size());
			for (DynamicObject bookType : bookTypes) {
				bookTypeIds.add(Long.valueOf(bookType.getLong("fbasedataid_id")));
			}
			vchTemplate.setBookTypeIds(bookTypeIds);
		}

		String vchGroup = (String) getModel().getValue("fvchtype");
		if (!StringUtils.isBlank(vchGroup)) {
			VchTplVoucherTypes vchGroupSet = (VchTplVoucherTypes) SerializationUtils.fromJsonString(vchGroup,
					VchTplVoucherTypes.class);
			vchTemplate.setVchTypesSet(vchGroupSet);
		}

		// 核算组织
		String acctOrg = (String) getModel().getValue("facctorgid");
		vchTemplate.setAcctOrgSet(acctOrg);

		// 凭证日期2
		String vchDate2 = (String) getModel().getValue("fvoucherdate2");
		if (StringUtils.isNotBlank(vchDate2)) {
			VchExpireDate ed = (VchExpireDate) SerializationUtils.fromJsonString(vchDate2, VchExpireDate.class);
			vchTemplate.setVchDateSet2(ed);
		}

		// 创建人
		String creator = (String) getModel().getValue("fcreator");
		if (StringUtils.isNotBlank(creator)) {
			VchTplCreator vchTplCreator = (VchTplCreator) SerializationUtils.fromJsonString(creator,
					VchTplCreator.class);
			vchTemplate.setCreatorSet(vchTplCreator);
		}

		// 业务日期2
		String bizDate2 = (String) getModel().getValue("fbizDate2");
		if (StringUtils.isNotBlank(bizDate2)) {
			VchExpireDate ed = (VchExpireDate) SerializationUtils.fromJsonString(bizDate2, VchExpireDate.class);
			vchTemplate.setBizDateSet2(ed);
		}

		// 凭证日期
		String vchDate = (String) getModel().getValue("fvoucherdate");
		vchTemplate.setVchDateSet( vchDate);

		// 业务日期
		String bizDate = (String) getModel().getValue("fbizDate");
		vchTemplate.setBizDateSet(bizDate);

		// 参考
		String reference = (String) getModel().getValue("freference");
		vchTemplate.setReferenceSet(reference);

		// 参考描述
		String referenceDesc = (String) getModel().getValue("freferencedesc");
		vchTemplate.setReferencedescSet( referenceDesc);

		String paymentstatus = (String) getModel().getValue("paymentstatus");
		vchTemplate.setPaymentstatus(paymentstatus);

		String payer = (String) getModel().getValue("payer");
		vchTemplate.setPayer(payer);

		vchTemplate.setAttachment((String) getModel().getValue("attachment"));

		// 条件
		String conditionStr = (String) getModel().getValue("condition");
		if (StringUtils.isNotBlank(conditionStr)) {
			VchTplExpression filterSet = (VchTplExpression) SerializationUtils.fromJsonString(conditionStr,
					VchTplExpression.class);
			vchTemplate.setFilterSet(filterSet);
		}

		// 凭证合并方式
		String type = getModel().getValue("funiontype") + "";
		if ("1".equals(type)) {
			vchTemplate.setUnionType(GLVoucherUnionType.UnionAll);
		} else if ("2".equals(type)) {
			vchTemplate.setUnionType(GLVoucherUnionType.UnionByFields);
		} else {
			vchTemplate.setUnionType(GLVoucherUnionType.Single);
		}
		
		// A null key or name is stored as the text "null", not as null.
		String field = getModel().getValue("fmatchfieldkey") + "";
		vchTemplate.setUnionFieldKeys(field);

		String fieldValu = getModel().getValue("fmatchfieldname") + "";
		vchTemplate.setUnionFieldValue(fieldValu);

		// 分录排序，默认按原始顺序
		String entryOrder = getModel().getValue("fentryorder") + "";
		if (entryOrder.equalsIgnoreCase(VCHEntryOrder.FirstDebit.getValue() + "")) {
			vchTemplate.setEntryOrder(VCHEntryOrder.FirstDebit);
		} else if (entryOrder.equalsIgnoreCase(VCHEntryOrder.TemplateOrder.getValue() + "")) {
			vchTemplate.setEntryOrder(VCHEntryOrder.TemplateOrder);
		} else {
			vchTemplate.setEntryOrder(VCHEntryOrder.OriginalOrder);
		}

		// 分录合并
		String entryMerge = (String) getModel().getValue("entrymergeoption");
		if (StringUtils.isNotBlank(entryMerge)) {
			VchTplEntryMergeOption entryMergeOption = (VchTplEntryMergeOption) SerializationUtils
					.fromJsonString(entryMerge, VchTplEntryMergeOption.class);
			vchTemplate.setEntryMergeOption(entryMergeOption);
		}

		loadExtFieldInfo();
		Set<String> fieldSet = this.extTplHeadFieldKey;
		MainEntityType entityType = (MainEntityType) getModel().getDataEntity().getDataEntityType();
		JSONObject extObj = new JSONObject();
		DataEntityPropertyCollection propColl = entityType.getProperties();
		for (IDataEntityProperty prop : propColl) {
			String propName = prop.getName();
			// replace removes every "desc" in the name, not only a suffix. For example,
			// "fvchtypedesc" becomes "fvchtype", so a description field is copied whenever its
			// base key is an extension field.
			String nodescPropName = propName.replace("desc", "");
			if (fieldSet.contains(propName) || fieldSet.contains(nodescPropName)) {
				extObj.put(propName, getModel().getValue(propName));
			}
		}
		vchTemplate.setExtVchTplFieldJson(extObj.toJSONString());

		int rowCount = getModel().getEntryRowCount("bizgroupentry");
		int currBizEntryRowIndex = getModel().getEntryCurrentRowIndex("bizgroupentry");
		int currVchEntryRowIndex = getModel().getEntryCurrentRowIndex("vchentry");
		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			VchTplBizGroup bizGroup = getVchTempBizGroup(rowIndex);
			if (bizGroup != null) {
				// Seq comes from the list size, so skipped groups leave no gaps. For example, if
				// rows 0, 1 and 2 exist and row 1 is empty, the seqs are 1 and 2.
				bizGroup.setSeq(vchTemplate.getBizGroups().size() + 1);
				vchTemplate.getBizGroups().add(bizGroup);
			}
		}
		// Building the groups moves the current rows of both entries, so the user's selection is
		// put back here.
		getModel().setEntryCurrentRowIndex("bizgroupentry", currBizEntryRowIndex);
		getModel().setEntryCurrentRowIndex("vchentry", currVchEntryRowIndex);
		// Only voucher status "2" marks the template as submit.
		boolean siSub = "2".equals(getModel().getValue("voucherstatus"));
		vchTemplate.setSubmit(siSub);
		// 将样例单据与新方案的字段回填
		vchTemplate.setRelationshipSourcebill(getModel().getValue("relationsource_id")+"");
		Object commonInfo = getModel().getValue("commonfielddesc");
		if (StringUtils.isNotBlank(commonInfo)) {
			Map<String,String> map1= (Map<String, String>) SerializationUtils.fromJsonString(commonInfo.toString(), Map.class);
			vchTemplate.setTargetField(map1.get("targetfield"));
			vchTemplate.setSourceField(map1.get("sourcefield"));
		}
		Object relationbills = getModel().getValue("relationbills");
		if(relationbills!= null) {
			DynamicObjectCollection relationbillscol = (DynamicObjectCollection)relationbills;
			vchTemplate.setRelationshipSourcebillcol((List<String>)relationbillscol.stream().map(v->v.get("fbasedataid_id").toString()).collect(Collectors.toList()));
			Object info = getModel().getValue("recommoninfo");
			if (info != null && info!="") {
				Map<String,String> infoMap= (Map<String, String>) SerializationUtils.fromJsonString(info.toString(), Map.class);
				vchTemplate.setSourceAndTargetFieldcol((Map<String, String>) infoMap);
			}
		}
		return vchTemplate;
	}

	/**
	 * 将传入的日期类型的字段名转换为新的日期选择控件（DateBox）的JSON
	 * 
	 * @param dateFieldName
	 *            字段名称
	 * @return
	 */
	private VchExpireDate convertToNewDateBox(String dateFieldName) {
		String fieldAlias;
		// "newdate" and "lastdate" use fixed aliases. Other names take their display name from the
		// source entity, or stay null when there is no source entity.
		if (dateFieldName.equalsIgnoreCase("newdate")) {
			fieldAlias = VchExpireDate.newDateAlias();
		} else if (dateFieldName.equalsIgnoreCase("lastdate")) {
			fieldAlias = VchExpireDate.lastDateAlias();
		} else {
			MainEntityType srcMainET = readSrcMainET();
			if (srcMainET != null) {
				fieldAlias = srcMainET.getProperty(dateFieldName).getDisplayName().getLocaleValue();
			} else {
				fieldAlias = null; // 不做处理
			}
		}

		// The box always has source type "exp", and the raw field name is its expression.
		VchExpireDate box = new VchExpireDate();
		box.setSourcetype("exp");
		box.setDateName(fieldAlias);
		box.setExp(dateFieldName);
		return box;
	}

	/**
	 * 获取当前业务分组行，作为一个模板组
	 * 
	 * @param rowIndex
	 * @return
	 */
	private VchTplBizGroup getVchTempBizGroup(int rowIndex) {
		// Making this row current is what points the later "vchentry" reads at this group's
		// voucher entries. It is also why the caller saves and restores both current row indexes.
		this.getModel().setEntryCurrentRowIndex("bizgroupentry", rowIndex);
		DynamicObject row = (DynamicObject) this.getModel().getEntryRowEntity("bizgroupentry", rowIndex);

		VchTplBizGroup bizGroup = new VchTplBizGroup();
		// 业务分组的id
		String id = row.getString("fbizgroupid");
		if (StringUtils.isBlank(id)) {
			id = UUID.randomUUID().toString();
		}
		bizGroup.setId(id);
		// 分组过滤
		String str = row.getString("fbillfiltercontext");
		if (!StringUtils.isBlank(str)) {
			VchTplExpression filterSet = (VchTplExpression) SerializationUtils.fromJsonString(str,
					VchTplExpression.class);
			bizGroup.setFilterSet(filterSet);
		}

		// The parameter is reused as the vchentry index. The group row was already read above, so
		// its old value is no longer needed.
		rowIndex = 0;
		int entryRowCount = getModel().getEntryRowCount("vchentry");
		for (; rowIndex < entryRowCount; rowIndex++) {
			VchTplEntry vchTempEntry = getVchTempEntry(rowIndex);
			if (vchTempEntry != null) {
				// Entries are numbered the same way, so seqs stay consecutive when getVchTempEntry
				// returns null.
				vchTempEntry.setSeq(bizGroup.getVchEntrys().size() + 1);
				bizGroup.getVchEntrys().add(vchTempEntry);
			}
		}

		// 当过滤条件为空，并且分录为空的时候，就不返回一个空模板
		if (bizGroup.getFilterSet().isBlank() && bizGroup.getVchEntrys().size() == 0) {
			return null;
		}
		return bizGroup;
	}

}
