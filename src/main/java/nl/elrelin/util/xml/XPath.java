package nl.elrelin.util.xml;

import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;

/**
 * A compiled XPath expression that selects elements, such as "//version".
 */
public final class XPath {

	private XPathExpression<Element> expression;

	private XPath(XPathExpression<Element> expression) {
		this.expression = expression;
	}

	/**
	 * Returns the text of the first matching element, or null when nothing matches.
	 */
	public String findText(Document document) {
		Element first = expression.evaluateFirst(document);
		// getText gives only the element's own text, untrimmed; text inside child elements is left
		// out.
		return first == null ? null : first.getText();
	}

	/**
	 * Returns the matching elements in document order.
	 */
	public List<Element> findAll(Document document) {
		return expression.evaluate(document);
	}

	public static XPath parse(String expression) {
		// Filters.element() drops every match that is not an element. An expression that selects
		// attributes or text therefore finds nothing, rather than failing on a cast.
		return new XPath(XPathFactory.instance().compile(expression, Filters.element()));
	}
}
