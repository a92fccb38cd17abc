/*
 * Writes a LocaleString as one child per language, named by that language's locale text, and
 * rebuilds it from whatever children are present.
 */
package kd.fi.ai.convert.impl;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.fs.util.StringUtils;
import kd.bos.lang.Lang;
import kd.fi.ai.convert.core.MarshallingContext;
import kd.fi.ai.convert.core.UnmarshallingContext;

import org.jdom.Element;

/**
 * 国际化字段转换器
 * 
 * 
 */
public class LocaleConverter extends AbstractConverter {


	@Override
	public Object marshal(String field, Object source, MarshallingContext context) {
		super.marshal(field, source, context);
		
		if (source == null) {
            return root;
        }
		
		LocaleString value = (LocaleString) source;
		// Only non-empty values are written, so a string with no texts gives an element without
		// children.
		if (StringUtils.isNotEmpty(value.getLocaleValue_zh_CN())) {
            addChild(root, Lang.zh_CN.getLocale().toString(), value.getLocaleValue_zh_CN());
        }
        if (StringUtils.isNotEmpty(value.getLocaleValue_zh_TW())) {
            addChild(root, Lang.zh_TW.getLocale().toString(), value.getLocaleValue_zh_TW());
        }
        if (StringUtils.isNotEmpty(value.getLocaleValue_en())) {
            addChild(root, Lang.en_US.getLocale().toString(), value.getLocaleValue_en());
        }
		
		return root;
	}
	

	@Override
	public Object unmarshal(Object source, UnmarshallingContext context) {

		// A null element gives null, while an element with no children gives an empty
		// LocaleString.
		if (source == null) {			
            return null;
        }
		
        LocaleString locale = new LocaleString();
        Element lang=null;
        Element data = (Element) source;
        
        for (Object ele : data.getChildren()) {
        	lang=(Element)ele;
        	// Each child's name becomes the item key as is, so any child is copied in, not only
        	// the three languages written above.
        	locale.setItem(lang.getName(), getElementText(lang));
        }
			
		return locale;
	}



	@Override
	public String getType() {
		return "locale";
	}

}
