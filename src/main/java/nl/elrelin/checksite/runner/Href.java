package nl.elrelin.checksite.runner;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.net.HostAndPort;
import com.google.common.net.InternetDomainName;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a structured reference to a web page URL, e.g. a link.
 * <p>
 * An HTTP URL always starts with a <em>protocol</em>, followed by
 * {@code ://}, a <em>host</em>, and a <em>path</em>. The host is
 * optionally followed by a <em>port number</em>, preceded by {@code :}.
 * Finally, a <em>query string</em> can be included after {@code ?}
 * (other components such as <em>fragments</em> are not supported by
 * this class).
 * <p>
 * This simple structure is represented as clear-cut fields with value
 * accessors. The {@link #toString} method generates a fully qualified
 * URL from the structure, while the constructor parses such URLs into
 * the individual fields.
 * <p>
 * Instances of this class are immutable, except for one method
 * for URL normalization which is deprecated.
 */
public final class Href implements Comparable<Href> {
    
    /**
     * Fields are only set in initialize(), and otherwise only through the deprecated
     * setPathComponents, so equality and hashing depend on the output of toString().
     */
    private String protocol;
    private HostAndPort host;
    private List<String> pathComponents;
    private String queryString;
    private boolean trailingSlash;
    
    /**
     * Protocols which this class and the entire checker will support.
     * Note that the protocols are used as-is and must be given in
     * lowercase. They do not include the trailing {@code "://"}.
     */
    public static final List<String> HTTP_PROTOCOLS = ImmutableList.of("http", "https", "file");
    
    public static final int DEFAULT_PORT = 80;
    
    /**
     * Group 2 matches the host lazily and stops at the first "/" or "?". Group 3 is the path and
     * group 4 is the query including its "?".
     */
    private static final Pattern URL_PATTERN = Pattern.compile(
            "([a-zA-Z]+)\\:\\/\\/(.+?)(\\/.*?)?(\\?.*)?");
    /**
     * A host that looks like a domain name must have a public suffix. IP addresses and single-word
     * hosts such as localhost do not match this pattern and skip the check.
     */
    private static final Pattern DOMAIN_NAME_HOST_PATTERN = Pattern.compile("[\\w-\\.].*?\\.[a-zA-Z]+");
    
    private static final Splitter PATH_SPLITTER = Splitter.on('/').trimResults();
    
    /**
     * Creates a new {@code Href} by parsing the given {@link String} and
     * extracting all constituent fields. The input must be formatted in
     * an identical way to what {@link #toString()} returns.
     */
    public Href(String url) {
        initialize(url);
    }
    
    /**
     * Creates a new {@code Href} by parsing the given {@link URL} and
     * extracting all constituent fields.
     */
    public Href(URL url) {
        initialize(url.toString());
    }
    
    /**
     * The method throws MalformedLinkException for input that does not match the URL pattern, for
     * protocols outside HTTP_PROTOCOLS (which are case-sensitive, so "HTTP" fails), and for
     * invalid hosts.
     */
    private void initialize(String url) {
        Matcher matcher = URL_PATTERN.matcher(url);
        if (!matcher.matches()) {
            throw new MalformedLinkException("Malformed URL: " + url, url);
        }
        
        protocol = matcher.group(1);
        if (!HTTP_PROTOCOLS.contains(protocol)) {
            throw new MalformedLinkException("Protocol not supported: " + protocol, url);
        }
        
        host = parseHost(matcher.group(2), url);
        pathComponents = parsePathComponents(matcher.group(3));
        trailingSlash = hasTrailingSlash(matcher.group(3));
        // A lone "?" is dropped, so "a.com/x?" and "a.com/x" are equal.
        if (hasQueryString(matcher.group(4))) {
            queryString = matcher.group(4).substring(1); // Omit '?'
        }
    }
    
    private boolean hasTrailingSlash(String path) {
        return path != null && path.endsWith("/");
    }
    
    private boolean hasQueryString(String q) {
        return (q != null && q.length() >= 2);
    }
    
    /**
     * IllegalArgumentException from Guava, for example for a bad port, is rewrapped so that
     * callers only need to catch MalformedLinkException.
     */
    private HostAndPort parseHost(String group, String url) {
        try {
            if (DOMAIN_NAME_HOST_PATTERN.matcher(group).matches() && 
                    !InternetDomainName.from(group).hasPublicSuffix()) {
                throw new MalformedLinkException("Unknown host: " + group, url);
            }
            return HostAndPort.fromString(group);
        } catch (IllegalArgumentException err) {
            throw new MalformedLinkException("Invalid host: " + group, url);
        }
    }
    
    /**
     * Empty components are skipped, so "//a///b" becomes [a, b]. Repeated slashes collapse, and
     * the URL then compares equal to its collapsed form.
     */
    private List<String> parsePathComponents(String group) {
        List<String> pathComponents = new ArrayList<String>();
        if (group != null) {
            for (String component : PATH_SPLITTER.split(group)) {
                if (component.length() > 0) {
                    pathComponents.add(component);
                }
            }
        }
        return ImmutableList.copyOf(pathComponents);
    }
    
    /**
     * Returns the protocol part of this Href, i.e. {@code http},
     * {@code https} or {@code file}.
     */
    public String getProtocol() {
        return protocol;
    }
    
    /**
     * Returns the host address as either a fully qualified domain name
     * or an IP address, optionally followed by a colon and a port number.
     */
    public String getHost() {
        return host.toString();
    }
    
    String getNormalizedHost() {
        String host = getHost().toLowerCase();
        // The "www." prefix is treated as optional, i.e. equivalent to
        // not using it:
        if (host.startsWith("www.")) {
            host = host.substring(4);
        }
        return host;
    }
    
    /**
     * Replaces this Href's path component list with the given one.
     * Deprecated since this class should be immutable.
     */
    @Deprecated
    void setPathComponents(List<String> pathComponents) {
        this.pathComponents = ImmutableList.copyOf(pathComponents);
    }
    
    List<String> getPathComponents() {
        return pathComponents;
    }
    
    /**
     * Returns the port number. If not specified in the host part at
     * construction, returns {@link #DEFAULT_PORT}.
     */
    public int getPort() {
        // A URL without an explicit port reports 80, even when its protocol is https.
        return host.getPortOrDefault(DEFAULT_PORT);
    }
    
    /**
     * Returns the path part of this Href, excluding fragments and the
     * query string. For instance, if the Href is {@code http://example.com/home/news},
     * then the path is {@code /home/news}.
     */
    public String getPath() {
        if (pathComponents.isEmpty()) {
            return "/";
        }
        
        StringBuilder pathString = new StringBuilder();
        for (String component : pathComponents) {
            pathString.append('/');
            pathString.append(component);
        }
        
        if (trailingSlash) {
            pathString.append('/');
        }
        
        return pathString.toString();
    }
    
    /**
     * Returns the query string part of the Href, i.e all contents
     * after {@code ?}, if any. Returns {@code null} if there's no
     * query string.
     * <p>
     * For a simple Href of {@code http://website.org/articles}, the
     * query string will be {@code NULL}. For an Href containing the
     * string {@code http://website.org/articles?id=42&sort=true},
     * the query string will be {@code id=42&sort=true}.
     */
    public String getQueryString() {
        return queryString;
    }
    
    /**
     * Ordering and equality are both based on the full string form, so the host's case and a
     * trailing slash make Hrefs differ.
     */
    @Override
    public int compareTo(Href o) {
        return toString().compareTo(o.toString());
    }
    
    @Override
    public boolean equals(Object o) {
        if (o instanceof Href) {
            return toString().equals(o.toString());
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        return toString().hashCode();
    }
    
    @Override
    public String toString() {
        return toString(false);
    }
    
    private String toString(boolean useNormalizedHost) {
        StringBuilder sb = new StringBuilder();
        sb.append(protocol);
        sb.append("://");
        if (useNormalizedHost) {
            sb.append(getNormalizedHost());
        } else {
            sb.append(host);
        }
        
        for (String component : pathComponents) {
            sb.append('/');
            sb.append(component);
        }
        
        if (trailingSlash) {
            sb.append('/');
        }
        
        if (queryString != null) {
            sb.append('?');
            sb.append(queryString);
        }
        
        return sb.toString();
    }
    
    /**
     * Returns a relative String representation of this Href. The provided
     * {@code base} Href will be used for determining the relative URL.
     * For example, if this Href is {@code http://example.tld/news/today.html},
     * and the base is {@code http://example.tld/news/}, then the resulting
     * string is {@code /today.html}.
     */
    public String toRelative(Href base) {
        // Note that we're removing 'www' prefixes, if any, from our comparison:
        String thisNormalized = toString(true);
        String baseNormalized = base.toString(true);
        
        if (thisNormalized.equals(baseNormalized)) {
            return "/";
        } else if (thisNormalized.startsWith(baseNormalized)) {
            return "/" + thisNormalized.substring(baseNormalized.length());
        } else {
            return toString(false);
        }
    }
    
    /**
     * Returns this Href as a new {@code java.net.URL}.
     */
    public URL toURL() {
        try {
            return new URL(toString());
        } catch (MalformedURLException err) {
            throw new AssertionError(err); // Should never occur
        }
    }
    
}
