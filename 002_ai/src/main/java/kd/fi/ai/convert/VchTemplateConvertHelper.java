/*
 * Each call builds a new XMLStream, so nothing carries over from one export or import to the next.
 */
package kd.fi.ai.convert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ai.convert.core.XMLStream;

/**
 * 凭证模板与 XML 的互转（引出、引入）
 */
public class VchTemplateConvertHelper {

	public static String convertToXML(String type, DynamicObject data) {
		return new XMLStream().toXMLString(type, data);
	}

	public static Object formatXML(String type, String xml) {
		return new XMLStream().fromXML(type, xml);
	}
}
