package nl.elrelin.checksite.runner;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Collection of helper methods for dealing with URLs.
 */
public final class Hrefs {
    
    private static final Pattern INCOMPLETE_URL_PATTERN = Pattern.compile("[\\w-\\.]+(\\:\\d+)?(\\/.*)?");
    private static final Pattern ABSOLUTE_URL_PATTERN = Pattern.compile("[a-zA-Z]+://.*");
    
    private static final List<String> LOCAL_HOSTS = ImmutableList.of(
            "localhost", "127.0.0.1", "::1");
    
    private Hrefs() {
        // Prevent instantiation
    }
    
    /**
     * Returns whether the entire contents of the {@code url} string
     * represents a valid {@link Href}, that is whether the protocol
     * is supported, the host component is valid and the path component
     * is syntactically correct.
     */
    public static boolean isValid(String url) {
        if (url == null || url.trim().length() == 0) {
            return false;
        }
        
        try {
            new Href(url);
            return true;
        } catch (MalformedLinkException err) {
            return false;
        }
    }
    
    /**
     * Input without any dot or port that is not already a valid URL, such as "foo", is rejected
     * before any scheme is guessed; "localhost:8000" becomes http://localhost:8000/.
     */
    public static Href attemptParse(String url) {
        url = url.trim();
        
        if (!isValid(url) && url.indexOf('.') == -1 && url.indexOf(':') == -1) {
            return null;
        }
        if (!isValid(url) && (url.startsWith("www.") || INCOMPLETE_URL_PATTERN.matcher(url).matches())) {
            url = "http://" + url;
        }
        if (!isValid(url)) {
            return null;
        }
        
        Href result = new Href(url);
        
        // If the path does not contain a dot, then it is treated as a
        // directory, so we add a trailing slash to the path, before any
        // query string or fragment:
        String beforeQuery = result.toString().replaceFirst("[?#].*", "");
        if (!beforeQuery.endsWith("/") && result.getPath().indexOf('.') == -1) {
            result = new Href(beforeQuery + '/' + result.toString().substring(beforeQuery.length()));
        }
        
        return result;
    }
    
    /**
     * Transforms the given Href by removing parent path references
     * (i.e. {@code ..}) and current dir references (i.e. {@code .}).
     * <p>
     * This method does not trim leading parent path references
     * (e.g. do not try to fetch resources from a directory higher up
     * than the web root). If this rule is not followed, it results
     * in an invalid {@link Href} anyway.
     */
    public static Href normalize(Href url) {
        List<String> normalizedPath = new ArrayList<String>(url.getPathComponents().size());
        for (String component : url.getPathComponents()) {
            // A ".." component at the start has nothing to remove and is kept. For example
            // /a/../../b becomes ../b.
            if (component.equals("..") && normalizedPath.size() > 0) {
                normalizedPath.remove(normalizedPath.size() - 1);
            } else if (!component.equals(".")) {
                normalizedPath.add(component);
            }
        }
        
        // A copy is made so that the path of the input is not changed. The deprecated setter is
        // applied only to the new instance.
        Href normalized = new Href(url.toString());
        normalized.setPathComponents(normalizedPath);
        return normalized;
    }
    
    /**
     * Returns whether the Href represents a file (instead of a "directory"),
     * i.e. whether the path contains a dot that is neither its first nor
     * its last character.
     */
    public static boolean isFile(Href url) {
        String path = url.getPath();
        int dotIndex = path.lastIndexOf('.');
        return (dotIndex >= 1 && dotIndex != path.length() - 1);
    }
    
    public static String getFileExtension(Href url) {
        List<String> path = url.getPathComponents();
        if (path.size() > 0) {
            String name = path.get(path.size() - 1);
            if (name.indexOf('.') != -1) {
                return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            }
        }
        return "";
    }
    
    public static boolean isLocalHost(Href url) {
        String host = url.getHost();
        if (host.startsWith("[")) {
            host = host.replace("[", "").replace("]", "");
        }
        // A colon is treated as a port separator only when the host contains no "::", so "::1"
        // stays intact after its brackets are removed.
        if (host.indexOf(':') != -1 && host.indexOf("::") == -1) {
            host = host.substring(0, host.indexOf(':')); // Remove :port
        }
        
        return LOCAL_HOSTS.contains(host);
    }
    
    /**
     * Returns a simplified and shorter string form of the provided Href.
     * This strips the HTTP protocol and "www." prefix, if present.
     */
    public static String getShortForm(Href url) {
        String str = url.toString().toLowerCase();
        
        if (str.startsWith("http://")) {
            str = str.substring(7);
        }
        if (str.startsWith("www.")) {
            str = str.substring(4);
        }
        if (str.endsWith("/")) {
            str = str.substring(0, str.length() - 1);
        }
        if (str.contains("?")) {
            str = str.substring(0, str.indexOf('?'));
        }
        
        return str;
    }
    
    /**
     * Concatenates the specified {@code path} to {@code url}. A leading
     * slash in {@code path} is ignored, so the path is always appended
     * to {@code url}. If {@code path} is an absolute URL, it is returned
     * as-is, provided it is within the base of {@code url}.
     * 
     * @throws MalformedLinkException if {@code path} is an absolute
     *         URL but not within the same path as {@code url}
     */
    public static Href concat(Href url, String path) {
        // Any path that starts with a scheme and "://", for example "http://", is treated as
        // absolute. It must then lie within the base, or an exception is thrown.
        if (ABSOLUTE_URL_PATTERN.matcher(path).matches()) {
            // Absolute URL
            Href newURL = new Href(path);
            if (isWithinBase(newURL, url)) {
                return newURL;
            } else {
                String message = "URL is absolute but does not share the same base: " + path
                        + " (attempted to concat to: " + url.toString() + ")";
                throw new MalformedLinkException(message, path);
            }
        }
        
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        // The result is only correct when url ends with "/". Otherwise the path is glued onto the
        // last component.
        return new Href(url.toString() + path);
    }
    
    /**
     * Returns whether the {@code url} is within the same path as
     * {@code base}.
     * 
     * @see #concat(Href, String)
     */
    public static boolean isWithinBase(Href url, Href base) {
        if (!isSameProtocol(url, base) || !isSameHost(url, base)) {
            return false;
        }
        
        List<String> urlPathComponents = url.getPathComponents();
        List<String> basePathComponents = base.getPathComponents();
        int matching = 0;
        
        // Every base component must match at the same position. A URL with fewer components than
        // the base can never be within it.
        for (int i=0; i<Math.min(basePathComponents.size(), urlPathComponents.size()); i++) {
            if (basePathComponents.get(i).equals(urlPathComponents.get(i))) {
                matching++;
            }
        }
        
        return matching == basePathComponents.size();
    }
    
    private static boolean isSameProtocol(Href url, Href base) {
        return url.getProtocol().equals(base.getProtocol());
    }
    
    private static boolean isSameHost(Href url, Href base) {
        return url.getNormalizedHost().equals(base.getNormalizedHost());
    }
}
