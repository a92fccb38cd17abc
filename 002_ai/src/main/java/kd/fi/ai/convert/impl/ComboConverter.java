/*
 * Stores a drop-down value as the text of a single value child and reads that text back; a null
 * value is written as an empty string.
 */
package kd.fi.ai.convert.impl;

import kd.fi.ai.convert.core.MarshallingContext;
import kd.fi.ai.convert.core.UnmarshallingContext;

import org.jdom.Element;

/**
 *
 * 下拉列表转换器
 *
 */
public class ComboConverter extends AbstractConverter {

	@Override
	public Object marshal(String field, Object source, MarshallingContext context) {
		super.marshal(field, source, context);
		// Null becomes "" so the value child is always present.
		String value = source == null ? "" : source.toString();
		addChild(root, "value", value);
		
		return root;
	}

	@Override
	public Object unmarshal(Object source, UnmarshallingContext context) {
		Element ele = (Element) source;
		return getElementTextByName(ele.getChildren(), "value");
	}


	@Override
	public String getType() {		
		return "combo";
	}


}
