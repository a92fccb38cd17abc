/*
 * Writes a GLVoucherUnionType or VCHEntryOrder constant as its class name plus its value, and maps
 * that pair back to the matching constant. Any other source leaves the element without these
 * children.
 */
package kd.fi.ai.convert.impl;

import kd.bos.util.StringUtils;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.VCHEntryOrder;
import kd.fi.ai.convert.core.MarshallingContext;
import kd.fi.ai.convert.core.UnmarshallingContext;

import org.jdom.Element;

/**
 * 
 * 
 * 枚举 ，该枚举为GLVoucherUnionType ,VCHEntryOrder
 * 
 *
 */
public class EnumConverter extends AbstractConverter {
    @Override
    public Object marshal(String field, Object source, MarshallingContext context) {
        super.marshal(field, source, context);
        // The type text is the full class name, which unmarshal compares exactly.
        if (source instanceof GLVoucherUnionType) {
            addChild(root, "type", "kd.fi.ai.builder.GLVoucherUnionType");
            addChild(root, "value", ((GLVoucherUnionType) source).getValue());
        } else if (source instanceof VCHEntryOrder) {
            addChild(root, "type", "kd.fi.ai.builder.VCHEntryOrder");
            addChild(root, "value", ((VCHEntryOrder) source).getValue());
        }
        return root;
    }

	@Override
	public Object unmarshal(Object source, UnmarshallingContext context) {
		if (source == null) {
            return null;
        }

        Element data = (Element) source;
        
        String type = data.getChildText("type");
        String value = data.getChildText("value");
        // A missing or empty value returns null, which also covers elements written for
        // unsupported sources.
        if (StringUtils.isEmpty(value)){
            return null;
        }
        
        if ("kd.fi.ai.builder.GLVoucherUnionType".equals(type)) {
            for (GLVoucherUnionType u : GLVoucherUnionType.values()) {
                // Values are compared as text, e.g. a constant whose getValue() gives 2 matches
                // the stored "2"; the first constant that matches is returned.
                if (value.equals(u.getValue() + "")) {
                    return u;
                }
            }
        } else if ("kd.fi.ai.builder.VCHEntryOrder".equals(type)) {
            for (VCHEntryOrder u : VCHEntryOrder.values()) {
                if (value.equals(u.getValue() + "")) {
                    return u;
                }
            }
        }
        
        // An unknown type, or a value that matches no constant, also gives null.
        return null;
	}

    @Override
    public String getType() {
        return "enum";
    }
}
