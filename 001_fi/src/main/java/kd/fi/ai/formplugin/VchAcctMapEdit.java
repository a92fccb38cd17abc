package kd.fi.ai.formplugin;

/**
 * 核算维度映射规则编辑
 */
public class VchAcctMapEdit
{
	
}
