/*
 * Works out an exchange rate as a BigDecimal from a template setting that may be blank, the marker
 * @autoCal, a plain number, a JSON rate object or a field reference. Compile maps each form to a
 * value mode and a description. When the rate is to be computed automatically it also sets
 * autoCal, which callers read through isAutoCal. Blank and automatic settings both yield the
 * default of zero. GetVchFldValue runs the inherited lookup and converts whatever number type
 * comes back.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.VchTplRate;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.AutoMode;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.UnknownVariableMode;

/**
 * 汇率取值处理器
 * 
 */
public class ExchangeRateGetHandle extends SourceFieldGetHandle<BigDecimal> {

	private boolean autoCal;
	/**
	 * @param taskContext
	 * @param propName
	 */
	public ExchangeRateGetHandle(ISingleTaskContext taskContext, String propName) {
		// The default rate is zero; the constant modes use it for unset and automatic rates.
		super(taskContext, propName, new BigDecimal(Integer.toString(0)));
	}

	public boolean isAutoCal() {
		 
		return autoCal;
	}

	@Override
	public List<IVariableMode> getVars() {
		return super.getVars();
	}

	@Override
	public void Compile() {
		// Branch order matters. The @autoCal check runs before the numeric test, only a value
		// containing "{" is parsed as JSON, and anything else is taken as a field reference.
		if (StringUtils.isBlank(this.propName)) {
			this.valueMode = new ConstMode<BigDecimal>(this.defValue);
			this.description = ResManager.loadKDString("未配置，需要倒算","ExchangeRateGetHandle_0",  "fi-ai-mservice",new Object[0]);
		} else if("@autoCal".equalsIgnoreCase(this.propName)){//自动计算
			this.valueMode = new ConstMode<BigDecimal>(this.defValue);
			autoCal=true;
			this.description = ResManager.loadKDString("自动计算","ExchangeRateGetHandle_1",  "fi-ai-mservice",new Object[0]);
		} else if (StringUtils.isNumeric(this.propName)) {
			// 如果是数字，则当常量处理不做公式处理
			this.valueMode = new ConstMode<BigDecimal>(new BigDecimal(this.propName));
			this.description = String.format(ResManager.loadKDString("取常量值：%s","ExchangeRateGetHandle_2",  "fi-ai-mservice",new Object[0]), this.propName);
		} else if(this.propName.indexOf("{")>-1) {
			// In JSON, a "fix" source whose fix is a decimal number is a constant; any other
			// non-numeric fix is treated like no rate set.
			VchTplRate rate = SerializationUtils.fromJsonString(this.propName, VchTplRate.class);
			// A JSON object with no source type counts as unset, just like a blank setting.
			if(StringUtils.isEmpty(rate.getSourcetype())) {
				this.valueMode = new ConstMode<BigDecimal>(this.defValue);
				this.description = ResManager.loadKDString("未配置，需要倒算","ExchangeRateGetHandle_0",  "fi-ai-mservice",new Object[0]);
			}else if("fix".equals(rate.getSourcetype())){
				 if("@autoCal".equalsIgnoreCase(rate.getFix())) {
					 this.valueMode = new ConstMode<BigDecimal>(this.defValue);
					 autoCal=true;
					 this.description = ResManager.loadKDString("自动计算","ExchangeRateGetHandle_1",  "fi-ai-mservice",new Object[0]);
				 }else if (StringUtils.isNumeric(rate.getFix())) {
						// 如果是数字，则当常量处理不做公式处理
						this.valueMode = new ConstMode<BigDecimal>(new BigDecimal(rate.getFix()));
						this.description = String.format(ResManager.loadKDString("取常量值：%s","ExchangeRateGetHandle_2",  "fi-ai-mservice",new Object[0]), this.propName);
				}else if (rate.getFix() != null && rate.getFix().matches("\\d*\\.\\d+")) {
						this.valueMode = new ConstMode<BigDecimal>(new BigDecimal(rate.getFix()));
						this.description = String.format(ResManager.loadKDString("取常量值：%s","ExchangeRateGetHandle_2",  "fi-ai-mservice",new Object[0]), this.propName);
				}else {
						this.valueMode = new ConstMode<BigDecimal>(this.defValue);
						this.description = ResManager.loadKDString("未配置，需要倒算","ExchangeRateGetHandle_0",  "fi-ai-mservice",new Object[0]);
				}
			}else {
				// Any other source type first reads the expression as a field. If any of its
				// variables is an UnknownVariableMode, the expression is rebuilt as a formula
				// instead.
				this.valueMode = new AutoMode<BigDecimal>(this.taskContext, rate.getExp());
				
				boolean isFormula=false;
				for (IVariableMode var : this.valueMode.getVars()) {
					if(var instanceof UnknownVariableMode)
						isFormula=true;
				}
				if(isFormula)
					this.valueMode = new FormulaMode<BigDecimal>(this.taskContext, rate.getExp());
				this.description = String.format(ResManager.loadKDString("取字段值：%s","ExchangeRateGetHandle_3",  "fi-ai-mservice",new Object[0]), this.propName);			
			}
		} else {

			this.valueMode = new AutoMode<BigDecimal>(this.taskContext, this.propName);
			this.description = String.format(ResManager.loadKDString("取字段值：%s","ExchangeRateGetHandle_3",  "fi-ai-mservice",new Object[0]), this.propName);
		}
	}

	@Override
	public BigDecimal GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow,
			DynamicObject extRow) {
		// Despite the BigDecimal type, the inherited value may be an Integer or a Double at run
		// time, so each is converted and a null rate becomes zero. For example, a Double 6.5
		// becomes BigDecimal 6.5.
		Object rate = super.GetVchFldValue(fldProperties, sourceRow, extRow);
		if (rate != null) {
			if (rate instanceof Integer) {
				return BigDecimal.valueOf((Integer) rate);
			}
			if (rate instanceof Double) {
				return BigDecimal.valueOf((Double) rate);
			}
			return (BigDecimal) rate;
		} else
			return BigDecimal.ZERO;

	}

}
