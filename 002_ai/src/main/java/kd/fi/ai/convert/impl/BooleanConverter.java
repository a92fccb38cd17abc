/*
 * Stores a Boolean as a value child holding 1 or 0 and reads it back, treating null as false in
 * both directions.
 */
package kd.fi.ai.convert.impl;

import kd.fi.ai.convert.core.MarshallingContext;
import kd.fi.ai.convert.core.UnmarshallingContext;

import org.jdom.Element;

public class BooleanConverter extends AbstractConverter {

	@Override
	public Object marshal(String field, Object source, MarshallingContext context) {
		
		super.marshal(field, source, context);
		// A null source is written as 0, the same as false.
		boolean value = source==null ? false : (Boolean) source;
		addChild(root, "value", value ? "1" : "0");
		return root;
	}

	@Override
	public Object unmarshal(Object source, UnmarshallingContext context) {
		
		if(source==null)
			return Boolean.FALSE;
		
		Element data = (Element) source;
		String text = getElementText(data.getChild("value"));
		
		// Only the exact text "1" gives true. "0", empty text or any other value gives false.
		return "1".equals(text);
	}

	@Override
	public String getType() {
		return "boolean";
	}

}
