package kd.fi.ai.convert.impl;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.convert.core.Converter;
import kd.fi.ai.convert.core.JDomB9Utils;
import kd.fi.ai.convert.core.MarshallingContext;
import kd.fi.ai.convert.core.UnmarshallingContext;

import org.jdom.Element;

/**
 * Base converter; subclasses supply getType, which both tags the root element and drives
 * canConvert.
 */
public abstract class AbstractConverter implements Converter {
	/** 根节点 **/
	protected Element root = null;

	@Override
	public Object marshal(String nodeName, Object obj, MarshallingContext context) {
		// root is instance state shared across calls, so one converter instance is not safe for
		// concurrent marshalling.
		root = null;
		// With a null node name no element is made and null is returned.
		if (nodeName != null) {
			root = new Element(nodeName);
			root.setAttribute("type", getType());
		}
		return root;
	}

	/**
	 * 根据名称获取子节点
	 * 
	 * @param list
	 * @param name
	 * @return
	 */
	protected Element getElementByName(List<Element> list, String name) {
		for (Element e : list) {
			if (e.getName().equals(name)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * 获取节点text
	 * 
	 * @param element
	 * @return
	 */
	protected String getElementText(Element element) {
		return null != element ? element.getText() : null;
	}

	/**
	 * 获取节点boolean值
	 */
	protected boolean getElementBoolean(Element element) {
		String text = null != element ? element.getText() : null;
		// Text "1", as written by the boolean addChild, or text equal to "true", ignoring case,
		// gives true.
		return text == null ? false : ("1".equals(text) || Boolean.parseBoolean(text));
	}

	/**
	 * 根据节点名称获取子节点text
	 * 
	 * @param list
	 * @param name
	 * @return
	 */
	protected String getElementTextByName(List<Element> list, String name) {
		return getElementText(getElementByName(list, name));
	}

	/**
	 * 根据节点名称获取子节点text
	 * 
	 * @param element
	 * @param name
	 * @return
	 */
	protected String getElementTextByName(Element element, String name) {
		return element.getChildText(name);
	}

	/**
	 * 根据节点名称获取object
	 * 
	 * @param element
	 * @param name
	 * @param cls
	 * @return
	 */
	protected <T> T getConvertObjectByName(Element element, String name, Class cls) {
		String data = getElementTextByName(element, name);
		// Null or empty child text gives null instead of parsing.
		if (StringUtils.isEmpty(data)) {
			return null;
		}
		return (T) SerializationUtils.fromJsonString(data, cls);
	}

	/**
	 * 根据节点名称获取Combox
	 * 
	 * @param element
	 * @param name
	 * @return
	 */
	protected String getElementComboxByName(Element element, String name, UnmarshallingContext context) {
		Element child = element.getChild(name);
		if (child == null) {
			// A missing combo child gives "" rather than null.
			return "";
		}
		return (String) context.unmarshall("combo", child);
	}

	/**
	 * 添加NODE
	 * 
	 * @param root
	 * @param key
	 * @param value
	 */
	protected void addChild(Element root, String key, String value) {
		JDomB9Utils.addChild(root, key, value);
	}

	/**
	 * 添加NODE(int类型 方便某些enum)
	 * 
	 * @param root
	 * @param key
	 * @param value
	 */
	protected void addChild(Element root, String key, int value) {
		JDomB9Utils.addChild(root, key, String.valueOf(value));
	}

	/**
	 * 添加NODE(boolean值转为1/0)
	 * 
	 * @param root
	 * @param key
	 * @param value
	 */
	protected void addChild(Element root, String key, boolean value) {
		JDomB9Utils.addChild(root, key, value ? "1" : "0");
	}

	/**
	 * 添加以key命名的子节点, 并将value挂到该节点下
	 * 
	 * @param root
	 * @param key
	 * @param value
	 */
	protected void addChild(Element root, String key, Element value) {
		// 先添加key节点
		Element child = JDomB9Utils.addChild(root, key);
		// Result is root > key > value, one extra level of nesting.
		JDomB9Utils.addChild(child, value);
	}

    /**
     * 根据基础资料的唯一标识查询其id, 查询不到时返回0
     *
     * id,number,type
     */
    public Object unmarshalBaseData(Object source, UnmarshallingContext context) {
        Element element = (Element) source;
        String type = element.getChildText("type");
        String id = element.getChildText("id");
        String number = element.getChildText("number");
        element.getChildText("name");
        // idFilter is built but the lookup below uses only numberFilter, so matching is by number.
        QFilter idFilter = new QFilter("id", "=", id);
        QFilter numberFilter = new QFilter("number", "=", number);
        idFilter.or(numberFilter);
        DynamicObject data = null;
        try {
        	data = BusinessDataServiceHelper.loadSingleFromCache(type, "id", new QFilter[]{numberFilter});
		} catch (Throwable e) {
			// 查询异常时按未找到处理
		}
       // Returns 0L when nothing is found or the query throws.
       return data == null ? 0L : data.getLong("id");
    }

	/**
	 * 添加NODE
	 * 
	 * @param root
	 * @param value
	 */
	protected void addChild(Element root, Element value) {
		JDomB9Utils.addChild(root, value);
	}

	public static String changeBooleanToString(Boolean obj) {
		// A null argument throws on unboxing.
		return obj ? "1" : "0";
	}

	public static Boolean changeStringToBoolean(String str) {
		// Only "1" is true; null or anything else is false.
		return "1".equals(str);
	}

	@Override
	public boolean canConvert(String type) {
		return getType().equals(type);
	}

	/**
	 * 格式化日期类型
	 * 
	 * @param date
	 * @param pattern
	 * @return
	 */
	public String formatDate(Date date, String pattern) {
		if (null == date) {
			return null;
		}
		SimpleDateFormat simpleDateFormat = null;
		if (StringUtils.isNotEmpty(pattern)) {
			simpleDateFormat = new SimpleDateFormat(pattern);
		} else {
			// An empty pattern falls back to "yyyy-MM-dd HH:mm:ss", for example "2020-01-05
			// 08:30:00".
			simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
		return simpleDateFormat.format(date);
	}

	/**
	 * 字符串转化为Date类型
	 * 
	 * @param strDate
	 * @param pattern
	 * @return
	 */
	public Date formatDate(String strDate, String pattern) {
		if (StringUtils.isEmpty(strDate)) {
			return null;
		}
		SimpleDateFormat simpleDateFormat = null;
		if (StringUtils.isNotEmpty(pattern)) {
			simpleDateFormat = new SimpleDateFormat(pattern);
		} else {
			simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
		// Parsing with a ParsePosition returns null on failure instead of throwing, and trailing
		// text is ignored.
		ParsePosition pos = new ParsePosition(0);
		return simpleDateFormat.parse(strDate, pos);
	}

}
