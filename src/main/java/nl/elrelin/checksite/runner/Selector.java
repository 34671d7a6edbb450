package nl.elrelin.checksite.runner;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ForwardingList;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Contains a browsable collection of DOM nodes read from a document.
 * Using {@link #from(Document) from()}, new instances of this object
 * can be created from documents. Subsequent calls to the
 * {@link #find(String) find()} method allow traversing of the document's
 * DOM tree. The {@code with...} and {@code without...} methods filter
 * document nodes, only keeping the ones with specific attributes, text or
 * child nodes.
 */
public class Selector extends ForwardingList<Element> {
    
    private Elements elements;
    
    /**
     * Wraps the elements in a new Elements list, so filtering never changes the caller's list.
     */
    private Selector(List<Element> elements){
        this.elements = new Elements(elements);
    }
    
    /**
     * Uses a CSS selector to browse over the HTML document. Returns all child
     * elements of the receiver that match the given CSS selector.
     */
    public Selector find(String query){
        // Jsoup select also matches the elements themselves if they satisfy the query, not only
        // their descendants.
        return new Selector(elements.select(query));
    }
    
    private Selector filter(Predicate<Element> elementPredicate){
        List<Element> filtered = new ArrayList<Element>(elements.size());
        
        for(Element element : elements){
            if(elementPredicate.apply(element)){
                filtered.add(element);
            }
        }
        
        return new Selector(filtered);
    }
    
    /**
     * Removes all child nodes that do not contain a (sub) child node that
     * matches the specified CSS selector.
     */
    public Selector withChild(final String tag){
        return filter(getHasChildPredicate(tag));
    }
    
    /**
     * Removes all child nodes that do contain at least one (sub) child node that
     * matches the specified CSS selector.
     */
    public Selector withoutChild(final String tag){
        return filter(Predicates.not(getHasChildPredicate(tag)));
    }
    
    private Predicate<Element> getHasChildPredicate(final String tag){
        return new Predicate<Element>(){
            @Override
            public boolean apply(Element element){
                // element.select includes the element itself, so an element matching the query
                // counts as having the child.
                return element.select(tag).size() > 0;
            }
        };
    }
    
    public Selector withDirectChild(String tag){
        return filter(getHasDirectChildPredicate(tag));
    }
    
    public Selector withoutDirectChild(String tag){
        return filter(Predicates.not(getHasDirectChildPredicate(tag)));
    }
    
    private Predicate<Element> getHasDirectChildPredicate(final String tag){
        return new Predicate<Element>(){
            @Override
            public boolean apply(Element element){
                for(Element childElement : element.select(tag)){
                    // Only matches whose parent is this element count, which excludes deeper
                    // descendants and the element itself.
                    if(element.equals(childElement.parent())){
                        return true;
                    }
                }
                
                return false;
            }
        };
    }
    
    /**
     * Removes all nodes that do not have the specified attribute.
     */
    public Selector withAttribute(String attributeName){
        return filter(getHasAttributePredicate(attributeName, null, true));
    }
    
    /**
     * Removes all nodes that don't have the specified attribute set to a value
     * equal to (if {@code exactMatch}) or containing the specified value.
     */
    public Selector withAttribute(String attributeName, String value, boolean exactMatch){
        return filter(getHasAttributePredicate(attributeName, value, exactMatch));
    }
    
    /**
     * Removes all nodes that have the specified attribute.
     */
    public Selector withoutAttribute(String attributeName){
        return filter(Predicates.not(getHasAttributePredicate(attributeName, null, true)));
    }
    
    private Predicate<Element> getHasAttributePredicate(final String name, final String value,
            final boolean exactMatch){
        return new Predicate<Element>(){
            @Override
            public boolean apply(Element element){
                // With no value, an attribute that is present but empty counts as missing, because
                // attr returns an empty string either way.
                if(value == null){
                    // withoutAttribute negates this predicate, so elements with an empty attribute
                    // value are kept by it.
                    return element.attr(name).length() > 0;
                } else {
                    if(exactMatch){
                        return element.attr(name).equals(value);
                    } else {
                        return element.attr(name).contains(value);
                    }
                }
            }
        };
    }
    
    /**
     * Removes all nodes that don't contain text (directly or in child nodes).
     */
    public Selector withText(){
        return filter(getHasTextPredicate());
    }
    
    /**
     * Removes all nodes that contain text (directly or in child nodes).
     */
    public Selector withoutText(){
        return filter(Predicates.not(getHasTextPredicate()));
    }
    
    private Predicate<Element> getHasTextPredicate(){
        return new Predicate<Element>(){
            @Override
            public boolean apply(Element element){
                return element.text().length() > 0;
            }
        };
    }
    
    /**
     * Removes all nodes that don't contain the specified substring in either
     * their text content or, if no text content is available, their raw text.
     */
    public Selector containsText(String part, boolean caseSensitive){
        return filter(getContainsTextPredicate(part, caseSensitive));
    }
    
    /**
     * Removes all nodes that don't contain the specified substring in either
     * their text content or, if no text content is available, their raw text.
     * The match is case sensitive.
     */
    public Selector containsText(String part){
        return containsText(part, true);
    }

    private Predicate<Element> getContainsTextPredicate(final String part, final boolean caseSensitive){
        return new Predicate<Element>(){
            @Override
            public boolean apply(Element element){
                // The .text() method only contains the parsed text - if nothing
                // was found, returns empty string. It doesn't include some
                // raw text for tags like <script> and <noscript>.
                String elementText = element.text();
                
                if(elementText.isEmpty()){
                    // Falls back to the element's outer HTML, so the match can also hit tag names
                    // and attribute values.
                    elementText = element.toString();
                }
                
                if(caseSensitive){
                    return elementText.contains(part);
                } else {
                    // Both sides are lowercased with the default locale.
                    return elementText.toLowerCase().contains(part.toLowerCase());
                }
            }
        };
    }

    @Override
    protected List<Element> delegate() {
        return elements;
    }
    
    public static Selector from(Document dom){
        // Starts from a single root, so the first find searches the whole document.
        return new Selector(ImmutableList.<Element> of(dom));
    }
    
    public static Selector from(Element element){
        return new Selector(ImmutableList.<Element> of(element));
    }
    
    public static Selector from(List<Element> elements){
        return new Selector(elements);
    }
}
