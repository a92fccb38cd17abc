// Stand-in for the platform's metadata store: every metadata/<id>.xml on the class path (directories and jars), as JDK DOM elements by id.
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class MetadataFiles {

	private static Map<String, Element> files;

	/** The root element (entity) of metadata/<id>.xml, or null. */
	public static Element get(String id) {
		return all().get(id);
	}

	/**
	 * Every metadata element by id. Files of one id in several parts are joined, in class path order:
	 * a part adds its fields, plug-ins, controls and operations (an operation of a key already there
	 * gets the later file's plug-ins) to the entity that a lower part defines.
	 */
	public static synchronized Map<String, Element> all() {
		if (files == null) {
			Map<String, Element> found = new LinkedHashMap<>();
			try {
				scan(found);
			} catch (Exception e) {
				throw new IllegalStateException("cannot read the metadata files: " + e.getMessage(), e);
			}
			files = Collections.unmodifiableMap(found);
		}
		return files;
	}

	/** The child elements of an element with the given tag (direct children only). */
	public static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<>();
		for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName())))
				list.add((Element) n);
		return list;
	}

	private static void scan(Map<String, Element> found) throws Exception {
		DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		List<String> seen = new ArrayList<>();
		for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator))
			if (!entry.isEmpty())
				scanPath(new File(entry), parser, found, seen);
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null)
			loader = MetadataFiles.class.getClassLoader();
		Enumeration<URL> urls = loader.getResources("metadata");
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			if ("file".equals(url.getProtocol()))
				scanPath(new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8)).getParentFile(), parser, found, seen);
			else if ("jar".equals(url.getProtocol()))
				scanPath(new File(((JarURLConnection) url.openConnection()).getJarFileURL().toURI()), parser, found, seen);
		}
	}

	private static void scanPath(File path, DocumentBuilder parser, Map<String, Element> found, List<String> seen)
			throws Exception {
		String key = path.getCanonicalPath();
		if (seen.contains(key) || !path.exists())
			return;
		seen.add(key);
		if (path.isDirectory()) {
			File[] xmls = new File(path, "metadata").listFiles((dir, name) -> name.endsWith(".xml"));
			if (xmls != null) {
				java.util.Arrays.sort(xmls);
				for (File xml : xmls)
					try (InputStream in = new java.io.FileInputStream(xml)) {
						add(xml.getName(), in, parser, found);
					}
			}
		} else if (path.getName().endsWith(".jar")) {
			try (JarFile jar = new JarFile(path)) {
				for (JarEntry e : Collections.list(jar.entries()))
					if (e.getName().startsWith("metadata/") && e.getName().endsWith(".xml")
							&& e.getName().indexOf('/', 9) < 0)
						try (InputStream in = jar.getInputStream(e)) {
							add(e.getName().substring(9), in, parser, found);
						}
				String classPath = jar.getManifest() == null ? null
						: jar.getManifest().getMainAttributes().getValue("Class-Path");
				if (classPath != null) // a launcher jar naming the real class path
					for (String ref : classPath.trim().split("\\s+"))
						if (!ref.isEmpty())
							scanPath(ref.startsWith("file:") ? new File(new URL(ref).toURI())
									: new File(path.getParentFile(), ref), parser, found, seen);
			}
		}
	}

	private static void join(Element into, Element more) {
		org.w3c.dom.NamedNodeMap attributes = more.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
			if (!into.hasAttribute(attributes.item(i).getNodeName()))
				into.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		for (Element child : children(more, null)) {
			Element same = null;
			if (child.getTagName().equals("operation"))
				for (Element op : children(into, "operation"))
					if (op.getAttribute("key").equals(child.getAttribute("key")))
						same = op;
			if (same != null)
				join(same, child);
			else
				into.appendChild(into.getOwnerDocument().importNode(child, true));
		}
	}

	/** The files read, by name and content: a part on the class path both as classes and as its jar is read once. */
	private static final java.util.Set<String> read = new java.util.HashSet<>();

	private static void add(String fileName, InputStream in, DocumentBuilder parser, Map<String, Element> found)
			throws IOException {
		byte[] content = in.readAllBytes();
		if (!read.add(fileName + "\n" + new String(content, StandardCharsets.UTF_8)))
			return;
		try {
			Element root = parser.parse(new java.io.ByteArrayInputStream(content)).getDocumentElement();
			String id = root.getAttribute("id").isEmpty() ? fileName.substring(0, fileName.length() - 4) : root.getAttribute("id");
			Element first = found.putIfAbsent(id, root);
			if (first != null)
				join(first, root);
		} catch (org.xml.sax.SAXException e) {
			throw new IOException("metadata/" + fileName + ": " + e.getMessage(), e);
		}
	}
}
