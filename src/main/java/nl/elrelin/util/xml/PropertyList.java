package nl.elrelin.util.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * Keys with values, stored as an XML property list:
 * <pre>
 * &lt;plist version="1.0"&gt;&lt;dict&gt;
 *   &lt;key&gt;maxPages&lt;/key&gt;&lt;integer&gt;100&lt;/integer&gt;
 *   &lt;key&gt;followLinks&lt;/key&gt;&lt;true/&gt;
 *   &lt;key&gt;userAgent&lt;/key&gt;&lt;string&gt;&lt;/string&gt;
 *   &lt;key&gt;recentURLs&lt;/key&gt;&lt;array&gt;&lt;string&gt;...&lt;/string&gt;&lt;/array&gt;
 * &lt;/dict&gt;&lt;/plist&gt;
 * </pre>
 * Values are Integer, Boolean, String or a List of Strings.
 */
public final class PropertyList {

	private Map<String, Object> properties;

	public PropertyList() {
		// Insertion order is kept, so save writes keys in the order first set. Setting a key again
		// keeps its place.
		properties = new LinkedHashMap<String, Object>();
	}

	/**
	 * Returns the value of the key, or the default value if the key is missing.
	 */
	public Object getProperty(String key, Object defaultValue) {
		// containsKey lets a stored null come back instead of the default.
		return properties.containsKey(key) ? properties.get(key) : defaultValue;
	}

	/**
	 * Returns the list stored under the key; an empty list if the key is missing.
	 */
	@SuppressWarnings("unchecked")
	public List<String> getArrayProperty(String key) {
		Object value = properties.get(key);
		// A value that is not a list also gives an empty list. A stored list is returned as it is,
		// not copied.
		return value instanceof List ? (List<String>) value : new ArrayList<String>();
	}

	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	public void save(File file) throws IOException {
		Element dict = new Element("dict");
		for (Map.Entry<String, Object> property : properties.entrySet()) {
			XMLHelper.addPropertyElement(dict, "key", property.getKey());
			dict.addContent(toElement(property.getValue()));
		}
		Element plist = new Element("plist").setAttribute("version", "1.0").addContent(dict);

		// The file is overwritten and closed even when writing fails.
		try (OutputStream output = new FileOutputStream(file)) {
			XMLHelper.write(new Document(plist), output);
		}
	}

	private static Element toElement(Object value) {
		if (value instanceof Boolean) {
			// Booleans become the empty elements true and false.
			return new Element(value.toString());
		} else if (value instanceof Integer) {
			return new Element("integer").setText(value.toString());
		} else if (value instanceof List) {
			Element array = new Element("array");
			// Items are written by type, but load reads every array item as text. Integers,
			// booleans and nested lists inside a list come back as strings.
			for (Object item : (List<?>) value) {
				array.addContent(toElement(item));
			}
			return array;
		} else {
			// Any other value is written as its text; null becomes the string "null".
			return new Element("string").setText(String.valueOf(value));
		}
	}

	public static PropertyList load(File file) throws IOException {
		Element dict;
		try {
			// Only the first dict under the root is read.
			dict = new SAXBuilder().build(file).getRootElement().getChild("dict");
		} catch (JDOMException e) {
			throw new IOException("Malformed property list " + file, e);
		}

		PropertyList plist = new PropertyList();
		List<Element> children = dict.getChildren();
		// The children alternate between a key and its value.
		for (int i = 0; i + 1 < children.size(); i += 2) {
			plist.setProperty(children.get(i).getText(), toValue(children.get(i + 1)));
		}
		return plist;
	}

	private static Object toValue(Element element) {
		switch (element.getName()) {
			case "true":
				return Boolean.TRUE;
			case "false":
				return Boolean.FALSE;
			case "integer":
				// Text that is not a whole number throws NumberFormatException, not IOException.
				return Integer.valueOf(element.getTextTrim());
			case "array":
				List<String> items = new ArrayList<String>();
				for (Element item : element.getChildren()) {
					items.add(item.getText());
				}
				return items;
			default:
				// Any other element, string or not, is read as its text.
				return element.getText();
		}
	}
}
