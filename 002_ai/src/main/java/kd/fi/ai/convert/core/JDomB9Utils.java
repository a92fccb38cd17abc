/*
 * Wraps JDOM calls that read attributes, children and text, build elements, and convert between
 * XML strings and Element or Document objects. The UnNull readers throw a KDBizException with a
 * localized message naming the node instead of returning null. The writers use a four-space indent
 * and expand empty elements, and they add a newline separator only when asked. str2Doc puts an XML
 * declaration in front when none is present, and it turns off external entities and external DTD
 * loading before parsing.
 */
package kd.fi.ai.convert.core;

import java.io.ByteArrayInputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.ai.util.ThrowableHelper;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * JDom的使用
 */
public class JDomB9Utils {

	/**
	 * 根据属性名称, 获取属性值
	 * 
	 * @param element
	 * @param attributeName
	 * @return 属性值
	 */
	public static String getAttributeValue(Element element, String attributeName) {
		// An absent attribute gives null; a present attribute with an empty value gives the empty
		// string.
		Attribute attribute = element.getAttribute(attributeName);
		if (null == attribute) {
			return null;
		} else {
			return attribute.getValue();
		}
	}

	/**
	 * 根据属性名称, 获取属性值, 属性不存在时抛出异常
	 * 
	 * @param element
	 * @param attributeName
	 * @return 属性值
	 */
	public static String getAttributeValueUnNull(Element element,
			String attributeName) {
		Attribute attribute = element.getAttribute(attributeName);
		if (null == attribute) {
			throw new KDBizException(String.format(ResManager.loadKDString(
									"节点<%1$s>下未包含属性<%2$s>",
									"JDomB9Utils_0", 
									"fi-ai-common",
									new Object[0])
					, element.getName(), attributeName));
		} else {
			return attribute.getValue();
		}
	}

	/**
	 * Returns the first child with that name, or throws naming both the parent and the missing
	 * child.
	 */
	public static Element getUnNullChildElement(Element element,
			String chidName) {
		Element child = element.getChild(chidName);
		if (null != child) {
			return child;
		}
		throw new KDBizException(String.format(ResManager.loadKDString(
								"节点<%1$s>下未包含节点<%2$s>",
								"JDomB9Utils_0", 
								"fi-ai-common",
								new Object[0])
				, element.getName(), chidName));
	}

	/**
	 * 返回节点的文本值, 并且去掉前后的空格
	 * 
	 * @param element
	 * @return
	 */
	public static String getUnNullTextTrim(Element element) {
		String child = element.getTextTrim();
		if (null != child) {
			return child;
		}
		throw new KDBizException(String.format(ResManager.loadKDString(
								"节点<%s>的Text值为NULL",
								"JDomB9Utils_1", 
								"fi-ai-common",
								new Object[0])
				, element.getName()));
	}

	public static String getUnNullChildText(Element element, String childName) {
		// getChildText gives null only when no such child exists, so an existing but empty child
		// returns "" and does not throw.
		String childText = element.getChildText(childName);
		if (null != childText) {
			return childText;
		}

		throw new KDBizException(String.format(ResManager.loadKDString(
							"节点<%1$s>下子节点<%2$s>的Text值为NULL.",
								"JDomB9Utils_2", 
								"fi-ai-common",
								new Object[0])
				, element.getName(), childName));
	}

	/**
	 * Trims only after the null check, so a missing child still throws.
	 */
	public static String getUnNullChildTextTrim(Element element,
			String childName) {
		return getUnNullChildText(element, childName).trim();
	}

	public static Element createRoot(String rootName) {
		return new Element(rootName);
	}

	/**
	 * 增加一个子节点
	 * 
	 * @param root
	 * @param name
	 */
	public static Element addChild(Element root, String name) {
		// Returns the new child so that callers can nest more elements under it.
		Element child = new Element(name);
		root.addContent(child);
		return child;
	}

	/**
	 * JDOM rejects an element that already has a parent, so the child has to be detached first.
	 */
	public static void addChild(Element root, Element child) {
		root.addContent(child);
	}

	/**
	 * 增加一个子节点
	 * 
	 * @param root
	 * @param name
	 * @param value
	 * @return
	 */
	public static Element addChild(Element root, String name, String value) {
		Element child = new Element(name);
		// A null value becomes empty text, so the element is still written, as <name></name>.
		child.setText(value == null ? "" : value);
		root.addContent(child);
		return child;
	}

	/**
	 * Element -> XML STRING
	 * 
	 * @param element
	 * @param indent
	 * @param encoding
	 * @param newlines
	 * @return
	 */
	public static String e2Str(Element element, String indent, String encoding,
			boolean newlines) {
		XMLOutputter outputter = new XMLOutputter(indent, newlines);
		outputter.setEncoding(encoding);
		// Empty elements come out as <a></a> instead of <a/>.
		outputter.setExpandEmptyElements(true);
		String newLineString = "";
		if (true == newlines) {
			newLineString = "\n";
		}
		// With newlines false the separator is empty, so the whole element comes out on one line.
		outputter.setLineSeparator(newLineString);
		return outputter.outputString(element);
	}

	public static String e2StrGBK(Element element) {
		// GBK output with a four-space indent and line breaks.
		return e2Str(element, "    ", "GBK", true);
	}

	public static String e2StrUTF8(Element element) {
		// Same layout as e2StrGBK, with UTF-8 as the encoding.
		return e2Str(element, "    ", "UTF-8", true);
	}

	/**
	 * Document -> XML-STRING
	 * 
	 * @param doc
	 * @param indent
	 * @param encoding
	 * @param newlines
	 * @return
	 */
	public static String doc2Str(Document doc, String indent, String encoding,
			boolean newlines) {
		XMLOutputter outputter = new XMLOutputter(indent, newlines);
		outputter.setEncoding(encoding);
		outputter.setExpandEmptyElements(true);
		String newLineString = "";
		if (true == newlines) {
			newLineString = "\n";
		}
		outputter.setLineSeparator(newLineString);
		// Unlike e2Str, this output starts with an XML declaration that carries the given
		// encoding.
		return outputter.outputString(doc);
	}

	public static String doc2StrGBK(Document doc) {
		return doc2Str(doc, "    ", "GBK", true);
	}

	public static String doc2StrUTF8(Document doc) {
		return doc2Str(doc, "    ", "UTF-8", true);
	}

	/**
	 * str->Document
	 * 
	 * @param xmlString
	 * @param encoding
	 * @return
	 */
	public static Document str2Doc(String xmlString, String encoding) {
		try {
			// A null input returns null rather than throwing.
			if (null == xmlString) {
				return null;
			}
			// Text before the first "<?" is dropped, so " \n<?xml ...?><a/>" becomes "<?xml
			// ...?><a/>".
			if (-1 != xmlString.indexOf("<?")) {
				xmlString = xmlString.substring(xmlString.indexOf("<?"));
			}

			// When no "<?" is present, a declaration is put in front: "<a/>" with GBK becomes
			// "<?xml version=\"1.0\" encoding=\"GBK\" ?>\n<a/>".
			if (-1 == xmlString.indexOf("<?")) {
				xmlString = "<?xml version=\"1.0\" encoding=\"" + encoding
						+ "\" ?>\n" + xmlString;
			}

			SAXBuilder builder = new SAXBuilder();
			// 禁止解析外部实体
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The bytes are encoded with the given encoding, which matches the declaration added
			// when none was present.
			ByteArrayInputStream bais = new ByteArrayInputStream(xmlString
					.getBytes(encoding));
			return builder
					.build(bais);
		} catch (Throwable e) {
			// Any failure, such as an unknown encoding name or malformed XML, becomes a
			// KDBizException that carries the cause's text.
			throw new KDBizException(String.format(ResManager.loadKDString(
					"将String转化为document对象出现异常,原因:%s","JDomB9Utils_3", 
					"fi-ai-common",
					new Object[0])
					, ThrowableHelper.toString(e)));
		}
	}

	/**
	 * Parses with GBK as the encoding.
	 */
	public static Document str2DocGBK(String xmlString) {
		return str2Doc(xmlString, "GBK");
	}

	public static Document str2DocUTF8(String xmlString) {
		// Parses with UTF-8 as the encoding.
		return str2Doc(xmlString, "UTF-8");
	}
}
