/*
 * Parses XML into JDOM documents from a string or from a resource file's stream, with a new
 * SAXBuilder for each call. It also writes documents as indented UTF-8 and appends text-only child
 * elements. All members are static, and the private constructor keeps the class from being
 * instantiated.
 */
package nl.elrelin.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import nl.elrelin.util.ResourceFile;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Reads and writes XML documents.
 */
public final class XMLHelper {

	private XMLHelper() {
	}

	public static Document parse(String xml) throws JDOMException, IOException {
		return new SAXBuilder().build(new StringReader(xml));
	}

	public static Document parse(ResourceFile file) throws JDOMException, IOException {
		// Try-with-resources closes the stream whether parsing returns or throws.
		try (InputStream stream = file.openStream()) {
			return new SAXBuilder().build(stream);
		}
	}

	/**
	 * Writes the document as indented UTF-8. The stream is left open.
	 */
	public static void write(Document document, OutputStream output) throws IOException {
		new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8")).output(document, output);
	}

	/**
	 * Appends the element &lt;name&gt;text&lt;/name&gt; to the parent.
	 */
	public static void addPropertyElement(Element parent, String name, String text) {
		parent.addContent(new Element(name).setText(text));
	}
}
