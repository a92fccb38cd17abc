// Stand-in for the platform class kd.bos.entity.function.FunctionTypes: the list of functions a formula editor offers and a formula may call, kept as XML between forms.
package kd.bos.entity.function;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import kd.bos.formula.FormulaEngine;

public class FunctionTypes {

	private final List<FunctionType> functions = new ArrayList<>();

	/** The platform's functions: the built-ins of the formula engine. */
	public static FunctionTypes get() {
		FunctionTypes types = new FunctionTypes();
		for (String name : FormulaEngine.BUILTIN_FUNCTIONS)
			types.functions.add(new FunctionType(name, name, null, null));
		return types;
	}

	public List<FunctionType> getFunctions() {
		return functions;
	}

	public static String serializeToXML(FunctionTypes types) {
		StringBuilder sb = new StringBuilder("<functiontypes>");
		for (FunctionType f : types.functions) {
			sb.append("<function");
			attr(sb, "id", f.getId());
			attr(sb, "name", f.getName());
			attr(sb, "class", f.getClassName());
			attr(sb, "paramform", f.getParamFormId());
			sb.append("/>");
		}
		return sb.append("</functiontypes>").toString();
	}

	public static FunctionTypes deserializeFromXML(String xml) {
		FunctionTypes types = new FunctionTypes();
		try {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getElementsByTagName("function");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				types.functions.add(new FunctionType(value(e, "id"), value(e, "name"), value(e, "class"), value(e, "paramform")));
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("bad function list: " + e.getMessage(), e);
		}
		return types;
	}

	private static void attr(StringBuilder sb, String name, String value) {
		if (value == null)
			return;
		sb.append(' ').append(name).append("=\"").append(value.replace("&", "&amp;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;")).append('"');
	}

	private static String value(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}
}
