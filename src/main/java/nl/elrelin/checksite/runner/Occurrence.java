package nl.elrelin.checksite.runner;

import com.google.common.base.Objects;

import nl.elrelin.util.Range;

import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Element;

/**
 * Represents a location on a web page which caused a problem at a certain 
 * check. Typically used with compiler or syntax errors, but also used to point
 * which links are broken.
 * <p>
 * Occurrences may refer to specific parts of the page's code (e.g. lines,
 * HTML tags, etc.), or the reference may be more vague, e.g. when referring
 * to a missing page. See the method comments for an overview of possible
 * reference types.
 */
public class Occurrence {
    
    private Href page;
    private Object location;
    private String locationDescription;
    
    /**
     * This is an identity sentinel. isFullPage compares by reference, and equals uses Object
     * identity for this value.
     */
    private static final Object FULL_PAGE_LOCATION = new Object();
    
    private Occurrence(Href page, Object location, String locationDescription) {
        this.page = page;
        this.location = location;
        this.locationDescription = locationDescription;
    }
    
    /**
     * Returns the page which contains the occurrence.
     */
    public Href getPage() {
        return page;
    }
    
    Object getLocation() {
        return location;
    }
    
    /**
     * Returns whether this Occurrence refers to the page as a whole.
     */
    public boolean isFullPage() {
        return location == FULL_PAGE_LOCATION;
    }
    
    @Override
    public boolean equals(Object o) {
        if (o instanceof Occurrence) {
            Occurrence other = (Occurrence) o;
            // Equality depends on the location object's own equals. Elements compare by their own
            // semantics, and full-page occurrences of one page are equal.
            return page.equals(other.page) && location.equals(other.location);
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        return Objects.hashCode(page, location);
    }
    
    @Override
    public String toString() {
        return page + ":" + locationDescription;
    }
    
    /**
     * Creates an Occurrence that refers to a single line.
     */
    public static Occurrence onLine(Href page, int line) {
        return onLines(page, line, line);
    }
    
    /**
     * Creates an Occurrence that refers to a range of lines.
     */
    public static Occurrence onLines(Href page, int firstLine, int lastLine) {
        return onLines(page, new Range(firstLine, lastLine));
    }
    
    /**
     * Creates an Occurrence that refers to a range of lines.
     */
    public static Occurrence onLines(Href page, Range location) {
        // The description shows a line range with a dash instead of "..".
        return new Occurrence(page, location, location.toString().replace("..", "-"));
    }
    
    /**
     * Creates an Occurrence that refers to a HTML element on a page.
     */
    public static Occurrence inElement(Href page, Element element) {
        return new Occurrence(page, element, "<" + element.nodeName() + ">");
    }
    
    /**
     * Creates an Occurrence that refers to a HTML comment on a page.
     */
    public static Occurrence inElement(Href page, Comment element) {
        return new Occurrence(page, element, "<" + element.nodeName() + ">");
    }
    
    /**
     * Creates an Occurrence that refers to the page as a whole.
     */
    public static Occurrence inFullPage(Href page) {
        // The description is a fixed marker string rather than a readable location.
        return new Occurrence(page, FULL_PAGE_LOCATION, "FULL_PAGE_LOCATION");
    }
}
