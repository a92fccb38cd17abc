/*
 * Converts a voucher template header between a VCHTemplate object and a JDOM element tree, in both
 * directions. marshal appends one group of child elements per section helper to the inherited
 * root. unmarshal reads the same element names back into a new VCHTemplate. Nested values go
 * through other converters chosen by a type key on the context ("locale", "combo", "expiredate",
 * "enum", "bd_accounttable", "vouchertypes", "vchcreator"). Only the plain text fields and the
 * JSON strings are written directly. The finished template is then stored in the context under
 * "vchTemplate".
 */
package kd.fi.ai.convert.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchTplCreator;
import kd.fi.ai.VchTplEntryMergeOption;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.VchTplVoucherTypes;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.VCHEntryOrder;
import kd.fi.ai.convert.core.MarshallingContext;
import kd.fi.ai.convert.core.UnmarshallingContext;

import org.jdom.Element;

public class VchTplHeadConverter extends AbstractConverter {

	@Override
	public Object marshal(String field, Object object, MarshallingContext context) {
		// Runs before the section helpers because each of them adds children to root, which this
		// method then returns.
		super.marshal(field, object, context);
		VCHTemplate vchTemplate = (VCHTemplate) object;
		marshalText(root, vchTemplate, context);
		marshalCombo(root, vchTemplate, context);
		marshalExpireDate(root, vchTemplate, context);
		marshalEnum(root, vchTemplate, context);
		marshalBaseDataId(root, vchTemplate, context);
		marshalVchtype(root, vchTemplate, context);
		marshalVchCreator(root, vchTemplate, context);

		return root;
	}

	private void marshalVchCreator(Element root, VCHTemplate vchTemplate, MarshallingContext context) {
		// The element name "fcreator" and the converter key "vchcreator" must match the pair read
		// in unmarshalVchCreator.
		addChild(root, (Element) context.marshall("fcreator", "vchcreator", vchTemplate.getCreatorSet()));

	}

	@Override
	public Object unmarshal(Object object, UnmarshallingContext context) {
		VCHTemplate vchTemplate = new VCHTemplate();
		Element data = (Element) object;
		unmarshalText(data, vchTemplate, context);
		unmarshalCombo(data, vchTemplate, context);
		unmarshalExpireDate(data, vchTemplate, context);
		unmarshalEnum(data, vchTemplate, context);
		unmarshalBaseDataId(data, vchTemplate, context);
		unmarshalVchtype(data, vchTemplate, context);
		unmarshalVchCreator(data, vchTemplate, context);

		// Stored only after every section has been read, so the context holds the complete
		// template for later converters that share it.
		context.put("vchTemplate", vchTemplate);
		return vchTemplate;
	}

	private void unmarshalVchCreator(Element data, VCHTemplate vchTemplate, UnmarshallingContext context) {
		Object vchCreator = context.unmarshall("vchcreator", data.getChild("fcreator"));
		// The cast expects the "vchcreator" converter to return a VchTplCreator; a null result is
		// passed through unchanged.
		vchTemplate.setCreatorSet((VchTplCreator) vchCreator);

	}

	
	/***********************************************************************************
	 * 
	 * 
	 * 文本字段头
	 * 
	 * 含过滤条件
	 ***********************************************************************************/
	private void marshalText(Element root, VCHTemplate vchTemplate, MarshallingContext context) {
		// The localized description is delegated to the "locale" converter; unmarshalText reads it
		// back with the same name and key.
		addChild(root, (Element) context.marshall("description", "locale", vchTemplate.getDescription()));
		// Structured values are stored as JSON text, and a null value is written as an empty
		// string. This applies to the filter, the merge option, the related bills and the field
		// map. Each is read back with getConvertObjectByName and the matching class.
		addChild(root, "filterSet",
				vchTemplate.getFilterSet() == null ? "" : SerializationUtils.toJsonString(vchTemplate.getFilterSet()));
		addChild(root, "freference", vchTemplate.getReferenceSet());
		addChild(root, "sourceBill", vchTemplate.getSourceBill());
		addChild(root, "fmatchfieldkey", vchTemplate.getUnionFieldKeys());
		addChild(root, "fmatchfieldname", vchTemplate.getUnionFieldValue());
		addChild(root, "freferencedesc", vchTemplate.getReferencedescSet());
		addChild(root, "payer", vchTemplate.getPayer());
		addChild(root, "paymentStatus", vchTemplate.getPaymentstatus());
		addChild(root, "relationshipSourcebill", vchTemplate.getRelationshipSourcebill());
		addChild(root, "entrymergeoption", vchTemplate.getEntryMergeOption() == null ? ""
				: SerializationUtils.toJsonString(vchTemplate.getEntryMergeOption()));
		addChild(root, "extVchTplField", vchTemplate.getExtVchTplFieldJson());
		addChild(root, "relationbills", vchTemplate.getRelationshipSourcebillcol() == null ? ""
				: SerializationUtils.toJsonString(vchTemplate.getRelationshipSourcebillcol()));
		addChild(root, "recommoninfo", vchTemplate.getSourceAndTargetFieldcol() == null ? ""
				: SerializationUtils.toJsonString(vchTemplate.getSourceAndTargetFieldcol()));

	}

	private void unmarshalText(Element data, VCHTemplate vchTemplate, UnmarshallingContext context) {

		Object desc = context.unmarshall("locale", data.getChild("description"));
		// A null result from the locale converter leaves the description null instead of failing
		// the cast.
		vchTemplate.setDescription(desc == null ? null : (LocaleString) desc);

		vchTemplate.setFilterSet(
				(VchTplExpression) getConvertObjectByName(data, "filterSet", VchTplExpression.class));

		vchTemplate.setReferenceSet(getElementTextByName(data, "freference"));
		vchTemplate.setReferencedescSet(getElementTextByName(data, "freferencedesc"));
		vchTemplate.setSourceBill(getElementTextByName(data, "sourceBill"));
		vchTemplate.setUnionFieldKeys(getElementTextByName(data, "fmatchfieldkey"));
		vchTemplate.setUnionFieldValue(getElementTextByName(data, "fmatchfieldname"));
		vchTemplate.setPayer(getElementTextByName(data, "payer"));
		vchTemplate.setPaymentstatus(getElementTextByName(data, "paymentStatus"));
		vchTemplate.setEntryMergeOption((VchTplEntryMergeOption) getConvertObjectByName(data, "entrymergeoption",
				VchTplEntryMergeOption.class));
		vchTemplate.setExtVchTplFieldJson(getElementTextByName(data, "extVchTplField"));

		vchTemplate.setRelationshipSourcebill(getElementTextByName(data, "relationshipSourcebill"));
		// The related-bill list and the source/target field map are read back as raw List and Map,
		// matching the JSON that marshalText wrote.
		vchTemplate.setRelationshipSourcebillcol((List) getConvertObjectByName(data, "relationbills", List.class));
		vchTemplate.setSourceAndTargetFieldcol((Map) getConvertObjectByName(data, "recommoninfo", Map.class));

	}

	/***********************************************************************************
	 * 
	 * 
	 * 含下拉框字段节点
	 ***********************************************************************************/
	private void marshalCombo(Element root, VCHTemplate vchTemplate, MarshallingContext context) {

		// Each combo value goes through the "combo" converter under its own element name.
		// unmarshalCombo reads these names back, though in a different order, which does not
		// matter because each name is independent.
		addChild(root, (Element) context.marshall("facctorgid", "combo", vchTemplate.getAcctOrgSet()));
		addChild(root, (Element) context.marshall("attachment", "combo", vchTemplate.getAttachment()));
		addChild(root, (Element) context.marshall("fvoucherdate", "combo", vchTemplate.getVchDateSet()));
		addChild(root, (Element) context.marshall("fbizdate", "combo", vchTemplate.getBizDateSet()));
	}

	private void marshalExpireDate(Element root, VCHTemplate vchTemplate, MarshallingContext context) {

		// The second voucher date and business date settings go under separate "...2" elements, so
		// the plain combo elements stay readable on their own.
		addChild(root, (Element) context.marshall("fvoucherdate2", "expiredate", vchTemplate.getVchDateSet2()));
		addChild(root, (Element) context.marshall("fbizdate2", "expiredate", vchTemplate.getBizDateSet2()));

	}

	
	private void unmarshalCombo(Element data, VCHTemplate vchTemplate, UnmarshallingContext context) {
		// getElementComboxByName returns the stored combo string for each element name.
		vchTemplate.setAcctOrgSet(getElementComboxByName(data, "facctorgid", context));
		vchTemplate.setVchDateSet(getElementComboxByName(data, "fvoucherdate", context));
		vchTemplate.setAttachment(getElementComboxByName(data, "attachment", context));
		vchTemplate.setBizDateSet(getElementComboxByName(data, "fbizdate", context));

	}

	private void unmarshalExpireDate(Element data, VCHTemplate vchTemplate, UnmarshallingContext context) {
		// A missing "fvoucherdate2" element, or one the "expiredate" converter maps to null, is
		// not an error. The expire date is then derived from the plain "fvoucherdate" combo value
		// through buildExpireDate.
		Object expiredate=context.unmarshall("expiredate", data.getChild("fvoucherdate2"));
		if(expiredate!=null){
			vchTemplate.setVchDateSet2((VchExpireDate) expiredate);
		

		}else{
			vchTemplate.setVchDateSet2(buildExpireDate(getElementComboxByName(data, "fvoucherdate",context)));
		
		}
		
		// The business date follows the same fallback, using "fbizdate" when "fbizdate2" yields
		// nothing.
		expiredate=context.unmarshall("expiredate", data.getChild("fbizdate2"));
		if(expiredate!=null){
			vchTemplate.setBizDateSet2((VchExpireDate) expiredate);

		}else{
			vchTemplate.setBizDateSet2(buildExpireDate(getElementComboxByName(data, "fbizdate",context)));

		}
	}

	/**
	 * Maps a plain combo value to a VchExpireDate, and exp always receives the raw value.
	 * "newdate" or "lastdate" gives sourcetype "fix" with no dateName. Any other value v gives
	 * dateName v and sourcetype "exp". dateName must not be null, since equals is called on it
	 * directly.
	 */
	private VchExpireDate buildExpireDate(String dateName) {
		VchExpireDate box=new VchExpireDate();
		if(dateName.equals("newdate")||dateName.equals("lastdate")){
			
			box.setSourcetype("fix");
		} else {
			box.setDateName(dateName);
			box.setSourcetype("exp");
		}

		box.setExp(dateName);
		return box;

	}
	/***********************************************************************************
	 * 
	 * 
	 * 关联类型节点
	 ***********************************************************************************/

	private void marshalEnum(Element root, VCHTemplate vchTemplate, MarshallingContext context) {

		// Both enum values share the "enum" converter and differ only by element name;
		// unmarshalEnum casts each result to its own enum type.
		addChild(root, (Element) context.marshall("funiontype", "enum", vchTemplate.getUnionType()));
		addChild(root, (Element) context.marshall("fentryorder", "enum", vchTemplate.getEntryOrder()));

	}

	private void unmarshalEnum(Element data, VCHTemplate vchTemplate, UnmarshallingContext context) {
		Object unionType = context.unmarshall("enum", data.getChild("funiontype"));
		vchTemplate.setUnionType(unionType == null ? null : (GLVoucherUnionType) unionType);

		Object entryOrder = context.unmarshall("enum", data.getChild("fentryorder"));
		vchTemplate.setEntryOrder(entryOrder == null ? null : (VCHEntryOrder) entryOrder);

	}

	/***********************************************************************************
	 * 
	 * 
	 * 科目表
	 ***********************************************************************************/
	private void marshalBaseDataId(Element root, VCHTemplate vchTemplate, MarshallingContext context) {
		// The account table id is boxed into a Long for the "bd_accounttable" converter; the read
		// side casts that converter's result back to Long.
		addChild(root, (Element) context.marshall("accountTable", "bd_accounttable",
				Long.valueOf(vchTemplate.getAcctTableId())));
	}

	private void unmarshalBaseDataId(Element data, VCHTemplate vchTemplate, UnmarshallingContext context) {
		vchTemplate.setAcctTableId((Long) context.unmarshall("bd_accounttable", data.getChild("accountTable")));

	}

	
	
	/***********************************************************************************
	 * 
	 * 
	 * 凭证字
	 ***********************************************************************************/
	
	private void marshalVchtype(Element root, VCHTemplate vchTemplate, MarshallingContext context) {
		// Voucher types are handed to the converter keyed "vouchertypes", which is
		// VchTypesConverter.
		addChild(root, (Element) context.marshall("fvchtype", "vouchertypes", vchTemplate.getVchTypesSet()));
	}

	private void unmarshalVchtype(Element data, VCHTemplate vchTemplate, UnmarshallingContext context) {
		Object obj = context.unmarshall("vouchertypes", data.getChild("fvchtype"));

		// A null result from that converter leaves the voucher type set null.
		vchTemplate.setVchTypesSet(obj == null ? null : (VchTplVoucherTypes) obj);
	}

	@Override
	public String getType() {
		// Key by which this converter is selected, in the same way "vouchertypes" selects
		// VchTypesConverter.
		return "tpl_head";
	}

}
