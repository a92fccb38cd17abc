/*
 * Only the type name differs; all conversion comes from AccountBookTypeConverter.
 */
package kd.fi.ai.convert.impl;

/**
 * 科目表转换器：与账簿类型相同，按编码引出、引入
 */
public class AccountTableConverter extends AccountBookTypeConverter {

	@Override
	public String getType() {
		return "bd_accounttable";
	}
}
