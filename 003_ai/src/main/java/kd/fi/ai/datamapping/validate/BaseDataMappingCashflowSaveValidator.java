/*
 * Checks each saved base-data mapping rule row by row and reports at most one error per rule,
 * because checking stops at the first bad row. Every row needs a target value. Every row also
 * needs at least one non-zero source value across ten base and ten assist slots. The same set of
 * source values may not appear twice in one rule. If the rule is custom, its target is
 * gl_cashflowitem and its source factor contains cas_fundflowitem, a row whose target type is "3"
 * is also rejected.
 */
package kd.fi.ai.datamapping.validate;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 基础资料映射规则保存校验器(现金流量)
 * 
 *
 */
public class BaseDataMappingCashflowSaveValidator extends AbstractValidator {
	
	/**
	 * The target base-data number is compared with this value without regard to case.
	 */
	private static final String GL_CASHFLOWITEM = "gl_cashflowitem";
	private static final String CAS_FUNDFLOWITEM = "cas_fundflowitem";
	
	/**使用excel导入时值为非null*/
	private static final String IMPORTTYPE = "importtype";

	public void validate() {
		for (ExtendedDataEntity entity : this.getDataEntities()) {
			DynamicObject dynObject = entity.getDataEntity();
			String sourceNumber = dynObject.getString("factorvalue_base");
			String destNumber = dynObject.getDynamicObject("destbasedata").getString("number");
			boolean byCustom = dynObject.getBoolean("bycustom");
			boolean needValidate = false;
			
			//当基础资料源类型为 "资金用途" 并且 源数据列为自定义
			//并且 目标基础资料为现金流量项目
			if(byCustom && GL_CASHFLOWITEM.equalsIgnoreCase(destNumber) 
				&& null !=sourceNumber && sourceNumber.contains(CAS_FUNDFLOWITEM)) {
				needValidate = true;
			}
			//若是excel导入，则提示的行号从第5行开始，否则从第1行开始
			DynamicObjectCollection entrys = dynObject.getDynamicObjectCollection("entryentity");
			// Only the presence of a value under importtype matters here; the value itself is
			// never read.
			boolean isExcelImport = Objects.nonNull(getOption().getVariables().get(IMPORTTYPE));
			Set<String> soucesSet = new HashSet<>(entrys.size());
			// The row number counts up from 5 for an Excel import and from 1 otherwise, and goes
			// up only after a row passes every check. For example, the third row of an import is
			// reported as row 7.
			int rowIndexTip = isExcelImport ? 5 : 1;
			for (DynamicObject entry : entrys) {
				DynamicObject destdatamapping = entry.getDynamicObject("destdatamapping");
				if(null == destdatamapping) {
					this.addMessage(entity,
							ResManager.loadKDString(String.format("分录第%s行，目标数据不能为空。", rowIndexTip),
									"BaseDataMappingCashflowSaveValidator_1", "fi-ai-opplugin", new Object[0]),
							ErrorLevel.Error);
					// The break leaves the rest of this rule's rows unchecked, so only the first
					// error is reported.
					break;
				}
				
				StringBuilder builder = new StringBuilder();
				if(needValidate) {
					String cashflowItemType = destdatamapping.getString("type");
					if("3".equals(cashflowItemType)) {
						this.addMessage(entity,
								ResManager.loadKDString(String.format("分录第%s行，在映射规则中不能存在资金用途映射到现金流量项目的补充资料。", rowIndexTip),
										"BaseDataMappingCashflowSaveValidator_2", "fi-ai-opplugin", new Object[0]),
								ErrorLevel.Error);
						break;
					}
				}
				// The key is built from the primary keys in slot order, base slot before assist
				// slot for each index, each followed by '+'. For example, base0=101 with assist2=7
				// gives "101+7+".
				for (int i = 0; i < 10; ++i) {					
					DynamicObject baseDyo = entry.getDynamicObject("srcdatamapping" + i);
					// A slot counts as empty when it is null, has no primary key, or has a primary
					// key whose string form is "0".
					if (baseDyo != null && null != baseDyo.getPkValue() && !"0".equals(String.valueOf(baseDyo.getPkValue()))) {
						// 基础资料
						builder.append(baseDyo.getPkValue()).append('+');
					}
					
					DynamicObject asstDyo = entry.getDynamicObject("assistsouce" + i);
					if (asstDyo != null && null != asstDyo.getPkValue() && !"0".equals(String.valueOf(asstDyo.getPkValue()))) {
						// 辅助资料
						builder.append(asstDyo.getPkValue()).append('+');
					}
				}
				if (builder.length() <= 0) {
					this.addMessage(entity,
							ResManager.loadKDString(String.format("分录第%s行，源数据不能都为空。", rowIndexTip),
									"BaseDataMappingCashflowSaveValidator_3", "fi-ai-opplugin", new Object[0]),
							ErrorLevel.Error);
					break;
				}
				// 验证是否存在相同的一组源数据
				String souceStr = builder.toString();
				// The set is rebuilt for each rule, so a duplicate is only detected within one
				// rule.
				if (soucesSet.contains(souceStr)) {
					this.addMessage(entity,
							ResManager.loadKDString(String.format("分录第%s行，已存在相同的一组源数据。", rowIndexTip),
									"BaseDataMappingCashflowSaveValidator_4", "fi-ai-opplugin", new Object[0]),
							ErrorLevel.Error);
					break;
				}
				soucesSet.add(souceStr);
				rowIndexTip++;
			}// for(分录每一行)
		}// for(保存的单据)
	}
}
