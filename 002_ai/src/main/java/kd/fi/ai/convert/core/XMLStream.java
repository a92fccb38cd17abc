package kd.fi.ai.convert.core;

import org.jdom.Document;
import org.jdom.Element;

/**
 * XMLStream
 */
public class XMLStream {
	/**
	 * 转换成XML STRING
	 * 
	 * @param type
	 *            类型
	 * @param object
	 *            对象
	 * @return XML-STRING
	 */
	public String toXMLString(String type, Object object) {
		// Returns null when marshalling yields no element.
		Element rootElement = toXML(type, object);
		return null == rootElement ? null : JDomB9Utils.doc2StrUTF8(new Document(rootElement));
	}

	/**
	 * 对象类转换为XML的Element对象
	 * 
	 * @param type
	 *            类型
	 * @param object
	 *            对象
	 * @return XML的Element对象
	 */
	public Element toXML(String type, Object object) {
		// Passing a null node name lets the converter decide the root name.
		Object result = DefaultStream.getInstance().getMarshallingContext().marshall(null, type, object);

		return (Element) result;
	}

	/**
	 * 将XML转化为对象
	 * 
	 * @param type
	 *            类型
	 * @param docXML
	 *            XML信息
	 * @return 转换后的对象
	 */
	public Object fromXML(String type, String docXML) {
		if (null == docXML) {
			return null;
		}

		// A non-null but unparseable string throws from str2DocUTF8 instead of returning null.
		return fromXML(type, JDomB9Utils.str2DocUTF8(docXML).getRootElement());
	}

	/**
	 * 将XML转化为对象
	 * 
	 * @param type
	 *            类型
	 * @param element
	 * @return 转换后的对象
	 */
	public Object fromXML(String type, Element element) {
		if (null == element) {
			return null;
		}

		return DefaultStream.getInstance().getUnmarshallingContext().unmarshall(type, element);
	}
}
