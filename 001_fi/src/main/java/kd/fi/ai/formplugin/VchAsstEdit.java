/*
 * Converts between this form's two entry grids and a VchTplAsst object. The grids are
 * "asstitemsubentry" for dimension settings and "asstfactorentity" for influencing factors.
 * getVchTempAssts reads both grids into a new object and checks the value sources row by row. On
 * the first invalid row it shows a message and returns null. setVchTempAssts does the reverse,
 * loading the referenced base data records and appending one row per item or factor.
 * transToIVchTplAsst turns JSON into a VchTplAsst.
 */
package kd.fi.ai.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.AbstractVchTplAsst;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.VchTplAcctItemMap;
import kd.fi.ai.VchTplAgrss;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;

/**
 * 凭证核算维度编辑
 */
public class VchAsstEdit extends AbstractVchAsstEdit
{
	private static final Log logger = LogFactory.getLog(VchAsstEdit.class);

	@Override
	public AbstractVchTplAsst transToIVchTplAsst(String json)
	{
		return SerializationUtils.fromJsonString(json, VchTplAsst.class);
	}
	
	@Override
	public AbstractVchTplAsst getVchTempAssts()
	{
		VchTplAsst asst = new VchTplAsst();
		// 核算维度设定
		DynamicObjectCollection subentrys = this.getModel().getEntryEntity("asstitemsubentry");
		for (DynamicObject subentry : subentrys)
		{
			VchTplAcctItemMap item = new VchTplAcctItemMap();
			DynamicObject assttype = subentry.getDynamicObject("assttype"); // 核算维度
			// Rows with no dimension selected are skipped entirely and are never validated.
			if (null == assttype) continue;
			item.setItemClass(assttype.getPkValue().toString());
			item.setItemName(assttype.getString("name"));
			// Value type "1" takes its item number from the value source id and "2" from the
			// assistant type number. Any other value leaves the number and type unset.
			if ("1".equals(assttype.getString("valuetype")))
			{
				item.setItemNumber(assttype.getString("valuesource.id"));
				item.setItemType("1");
			}
			else if ("2".equals(assttype.getString("valuetype")))
			{
				item.setItemNumber(assttype.getString("assistanttype.number"));
				item.setItemType("2");
			}
			
			item.setSourceFieldKey(subentry.getString("asstbillfield"));

			String fixedid = subentry.getString("asstfixedid");
			item.setConstType(Long.class.getName()); // 默认Long
			// A filled fixed id is stored as a Long constant. Otherwise the display text is used
			// as a String. For example, an empty id with asstfixed "ABC" gives constant "ABC" of
			// type String.
			if (StringUtils.isEmpty(fixedid))
			{
				fixedid = subentry.getString("asstfixed");
				item.setConstType(String.class.getName()); // String
			}
			item.setConstValue(fixedid);
			item.setConstName(subentry.getString("asstfixed"));
			item.setExp(subentry.getString("asstfieldexp")); // 核算维度取值条件
			item.setExpDesc(subentry.getString("asstfieldexpdesc"));
			item.setVchTplAgrssName(subentry.getString("asstexpdesc"));
			String asstExp = subentry.getString("asstexp"); // 核算维度聚合条件
			// The aggregation condition is only deserialized when its JSON is non-empty.
			if (!StringUtils.isEmpty(asstExp))
			{
				VchTplAgrss vchTplAgrss = SerializationUtils.fromJsonString(asstExp, VchTplAgrss.class);
				item.setVchTplAgrss(vchTplAgrss);
			}
			
			// 核算维度取数映射ID
			DynamicObject asstmap =subentry.getDynamicObject("asstmap");
			if(asstmap!=null) {
				item.setAsstDimMapID(asstmap.getLong("id"));
				
			}
			
			
			// 核算维度取值来源不能多选
			int i = 0;
			if (StringUtils.isNotEmpty(item.getSourceFieldKey()))
				i++;
			// Whitespace-only fixed values and expressions do not count as a source.
			if (StringUtils.isNotEmpty(item.getConstName().trim()))
				i++;
			if (0L!=item.getAsstDimMapID())
				i++;
			if (StringUtils.isNotEmpty(item.getExp().trim()))
				i++;
			
			if (i > 1)
			{
				this.getView().showMessage(
						String.format(ResManager.loadKDString("核算维度 [%s] 取值来源只能选择一项！", "VchAsstEdit_0", "fi-ai-formplugin"),
								assttype.getString("name")));
				// Returning null discards every item collected so far, not only this row.
				return null;
			}
			
			asst.getItemClassMaps().add(item);
		}
		
		// 核算维度影响因素设定
		DynamicObjectCollection asstFactorSubentrys = this.getModel().getEntryEntity("asstfactorentity"); 
		for (DynamicObject asstFactorSubentry : asstFactorSubentrys)
		{
			VchTplAsstDimFactorSource factor = new VchTplAsstDimFactorSource();
			
			String factorType = asstFactorSubentry.getString("ffactorkey_assttype");
			factor.setDataType(factorType);
			
			String factorKey = asstFactorSubentry.getString("ffactorkey_asst");
			factor.setFactorKey(factorKey);
			
			factor.setFactorName(asstFactorSubentry.getString("ffactorname_asst"));
			factor.setSourceFieldKey(asstFactorSubentry.getString("ffactorsource_asst"));
			
			// These two columns map to entity exp and desc in the same way setVchTempAssts writes
			// them back, so a save-and-load round trip keeps them in place.
			factor.setEntityExp(asstFactorSubentry.getString("expdescentity")); // 取值条件
			factor.setEntityExpDesc(asstFactorSubentry.getString("expvalentity"));
			
			// 取值来源不能多选
			int i = 0;
			if (StringUtils.isNotEmpty(factor.getSourceFieldKey())) i++;
			if (StringUtils.isNotEmpty(factor.getEntityExp().trim())) i++;
			// Factors without a key are neither checked nor added. A keyed factor needs exactly
			// one of a source field or a condition, so none (i = 0) and both (i = 2) are both
			// rejected.
			if(factorKey != null ) {
			if (i != 1)
			{
				this.getView().showMessage(
						ResManager.loadKDString("核算维度影响因素来源取值为空，请选择一项取值方式。", "VchAsstEdit_2", "fi-ai-formplugin"));
				return null;
			}
			asst.getAsstFactors().add(factor);
			}
		}
		
		return asst;
	}

	@Override
	public void setVchTempAssts(AbstractVchTplAsst vchAcctTempAsst)
	{
		AbstractVchTplAsst vchTempAsst = vchAcctTempAsst;
		
		// The row type comes from the entry property, so each new DynamicObject has the entry's
		// row structure.
		EntryProp asstItemEntryProp = (EntryProp)this.getModel().getDataEntityType().getProperty("asstitemsubentry");
		for (AbstractVchTplItemMap item : vchTempAsst.getItemClassMaps())
		{
			DynamicObject newRow = new DynamicObject(asstItemEntryProp.getDynamicCollectionItemPropertyType());
			
			String itemPK = item.getItemClass();
			try
			{
				// The dimension type is loaded from bd_asstacttype by its primary key, which is
				// held as a string in the item class.
				DynamicObject assitem = BusinessDataServiceHelper.loadSingle(itemPK, "bd_asstacttype");
				newRow.set("assttype", assitem);
				newRow.set("asstbillfield", item.getSourceFieldKey()); // 核算维度字段
				newRow.set("asstfixed", item.getConstName()); // 核算维度固定值
				newRow.set("asstfixedid", item.getConstValue()); // 核算维度固定值
				newRow.set("asstfieldexp", item.getExp()); // 核算维度备注，记录公式表达式
				newRow.set("asstfieldexpdesc", item.getExpDesc()); // 核算维度备注
				newRow.set("asstexpdesc", item.getVchTplAgrssName()); // 核算维度聚合条件
				
				newRow.set("asstexp", SerializationUtils.toJsonString(item.getVchTplAgrss())); // 核算维度聚合条件
				//核算维度取数映射ID
				long asstDimMapID = item.getAsstDimMapID();
				// A map id of 0 means no mapping, matching the check in getVchTempAssts.
				if(asstDimMapID!=0) {
					DynamicObject ai_asstdimmaptype =   BusinessDataServiceHelper.loadSingle(asstDimMapID, "ai_asstdimmaptype");
					newRow.set("asstmap", ai_asstdimmaptype);
				}
				
				this.getModel().createNewEntryRow("asstitemsubentry", newRow);
			}
			catch (Exception e)
			{
				// A failure for one item is logged and only that row is left out; later items are
				// still added.
				logger.error(e);
			}
		}
		
		EntryProp asstFactorEntryProp = (EntryProp)this.getModel().getDataEntityType().getProperty("asstfactorentity");
		// Factor rows are copied field by field without loading base data or catching exceptions.
		for (VchTplAsstDimFactorSource factorSrc : vchTempAsst.getAsstFactors()) {
			DynamicObject newRow = new DynamicObject(asstFactorEntryProp.getDynamicCollectionItemPropertyType());
			newRow.set("ffactorkey_assttype", factorSrc.getDataType());
			newRow.set("ffactorkey_asst", factorSrc.getFactorKey());
			newRow.set("ffactorname_asst", factorSrc.getFactorName());
			newRow.set("ffactorsource_asst", factorSrc.getSourceFieldKey());
			newRow.set("expdescentity", factorSrc.getEntityExp()); // 取值条件
			newRow.set("expvalentity", factorSrc.getEntityExpDesc());
			this.getModel().createNewEntryRow("asstfactorentity", newRow);
		}
	}
}
