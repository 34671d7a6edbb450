/*
 * Extracts crawlable links from a downloaded HTML page. findLinks gathers anchor, head link and
 * script source URLs and turns each into an absolute Href through buildLink; only links within the
 * crawl base are returned. The constructor decides once, from the base URL, whether the crawl
 * follows links at all, and may add a trailing slash to the base. Relative links resolve against a
 * head base tag if one parses, otherwise against the current page's directory. Root-relative links
 * resolve against the crawl base, and links that fail to parse are dropped.
 */
package nl.elrelin.checksite.runner;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Given a {@code Response} from a web page, finds all URLs/links from
 * that page. Most commonly, the links are found in the {@code href}
 * and {@code src} attributes on HTML tags.
 */
public class Crawler {
    
    /**
     * Root of the crawl: filters results, resolves root-relative links and supplies the scheme for
     * protocol-relative links.
     */
    private Href base;
    private boolean singlePageMode;
    
    private static final Pattern PROTOCOL_PATTERN = Pattern.compile("(\\w+)\\:\\/\\/(.+)");
    private static final Pattern PSEUDO_PROTOCOL_PATTERN = Pattern.compile("(\\w+)\\:(.+)");
    
    private static final String DEFAULT_PROTOCOL = "http";
    
    public Crawler(Href base) {
        String baseString = base.toString();
        if (!baseString.endsWith("/") && baseString.split("\\.").length > 2) {
            String lastComponent = baseString.substring(baseString.lastIndexOf('/') + 1);
            if (lastComponent.indexOf('.') == -1) {
                this.base = new Href(baseString + '/');
                singlePageMode = false;
            } else {
                this.base = base;
                singlePageMode = true;
            }
        } else {
            this.base = base;
            singlePageMode = false;
        }
    }
    
    /**
     * Searches for all links on the provided response, which must come from
     * the web page identified by {@code page}.
     * <p>
     * The result is a set (i.e. duplicates are removed) of all locations
     * which were identified as an HTTP(S) link from the provided page. The
     * links are fully qualified URLs and do not contain anchors (or 'hashes').
     * <p>
     * Only links that are within the site's base path are included in the result.
     */
    public Set<Href> findLinks(Href page, Response response) {
        Document dom = response.getHtmlDOM();
        // In single-page mode, or when the response has no HTML DOM, no links are followed.
        if (singlePageMode || dom == null) {
            return Collections.emptySet();
        }
        
        Set<Href> all = findAllLinks(page, dom);
        Set<Href> filtered = new HashSet<Href>(all.size());
        
        for (Href link : all) {
            if (Hrefs.isWithinBase(link, base)) {
                filtered.add(link);
            }
        }
        
        return filtered;
    }
    
    private Set<Href> findAllLinks(Href page, Document dom) {
        Href baseTag = findBaseTag(dom);
        Set<Href> foundLinks = new HashSet<Href>();
        
        // Anchors count only inside body and link tags only inside head; scripts count anywhere,
        // but only with a non-empty src.
        for (Element link : dom.select("body").select("a")) {
            considerLink(page, link.attr("href"), baseTag, foundLinks);
        }
        for (Element headLink : dom.select("head").select("link")) {
            considerLink(page, headLink.attr("href"), baseTag, foundLinks);
        }
        for (Element script : dom.select("script")) {
            if (script.attr("src").length() > 0) {
                considerLink(page, script.attr("src"), baseTag, foundLinks);
            }
        }
        
        return foundLinks;
    }
    
    /**
     * A null from buildLink means the text is not a followable link or points back to the current
     * page.
     */
    private void considerLink(Href page, String linkText, Href baseTag, Set<Href> found) {
        try {
            Href link = buildLink(page, linkText, baseTag);
            if (link != null) {
                found.add(link);
            }
        } catch (MalformedLinkException err) {
            // Invalid links are skipped.
        }
    }
    
    private Href findBaseTag(Document dom) {
        // Only the first head base tag is used, and a slash is appended because Hrefs.concat joins
        // strings directly. An unparsable value falls back to the page directory.
        Elements baseTags = dom.select("head").select("base");
        if (baseTags.isEmpty()) {
            return null;
        }
        
        String baseTagValue = baseTags.get(0).attr("href");
        if (!baseTagValue.endsWith("/")) {
            baseTagValue = baseTagValue + "/";
        }
        
        try {
            return new Href(baseTagValue);
        } catch (MalformedLinkException err) {
            return null;
        }
    }
    
    private Href buildLink(Href page, String href, Href baseTag) {
        // Order matters: the fragment goes first, so "#top" becomes empty and is rejected. The
        // scheme is restored before getProtocol, so "//cdn.example.com/a.js" counts as an HTTP
        // link.
        href = stripAnchors(href);
        href = stripDotSlash(href);
        href = restoreProtocol(href);
        String protocol = getProtocol(href);
        
        // Scheme links such as "mailto:a@b" or "javascript:void(0)" yield a protocol outside
        // HTTP_PROTOCOLS and are skipped.
        if (href.trim().length() == 0 || !Href.HTTP_PROTOCOLS.contains(protocol)) {
            return null;
        } else {
            Href link = convertLinkToHref(page, href, baseTag);
            if (isSamePage(page, link)) {
                return null;
            } else {
                return link;
            }
        }
    }
    
    private Href convertLinkToHref(Href page, String href, Href baseTag) {
        if (isAbsoluteLink(href)) {
            return new Href(href);
        } else if (href.startsWith("/")) {
            return Hrefs.concat(base, href);
        } else {
            return buildRelativeLink(page, href, baseTag);
        }
    }
    
    private Href buildRelativeLink(Href currentPage, String path, Href baseTag) {
        String currentURL = currentPage.toString();
        String currentPath = stripQueryString(currentURL);
        
        // A query-only link "?p=2" on ".../list?p=1" becomes the absolute ".../list?p=2", so
        // concat takes its absolute-URL branch.
        if (path.startsWith("?")) {
            path = currentPath + path;
        }
        
        Href relativeTo = getRelativeLinkBase(currentPage, baseTag);
        // Normalizing collapses ".." and "." segments left by paths such as "../img/x.png".
        return Hrefs.normalize(Hrefs.concat(relativeTo, path));
    }
    
    private Href getRelativeLinkBase(Href currentPage, Href baseTag) {
        if (baseTag != null) {
            return baseTag;
        }
        
        String currentPath = getCurrentPath(currentPage.getProtocol(), currentPage.toString());
        return new Href(currentPath);
    }
    
    private String getCurrentPath(String protocol, String path) {
        int lastSlashIndex = path.lastIndexOf('/');
        int indexAfterProtocol = protocol.length() + 3; // "://"
        
        if (lastSlashIndex == -1 || lastSlashIndex <= indexAfterProtocol) {
            return path;
        } else {
            return path.substring(0, lastSlashIndex + 1);
        }
    }
    
    private String stripAnchors(String href) {
        if (href.indexOf('#') == -1) {
            return href;
        } else {
            return href.substring(0, href.indexOf('#'));
        }
    }
    
    private String stripDotSlash(String href) {
        // The whole "./" is removed, so "./a" becomes "a", which resolves relative to the current
        // page like any relative path.
        if (href.startsWith("./")) {
            return href.substring(2);
        } else {
            return href;
        }
    }
    
    private String restoreProtocol(String href) {
        if (href.startsWith("//")) {
            // The crawl base's scheme is used, not the current page's.
            return base.getProtocol() + "://" + href.substring(2);
        } else {
            return href;
        }
    }
    
    private String getProtocol(String href) {
        Matcher protocolMatcher = PROTOCOL_PATTERN.matcher(href);
        if (protocolMatcher.matches()) {
            return protocolMatcher.group(1);
        }
        
        Matcher pseudoProtocolMatcher = PSEUDO_PROTOCOL_PATTERN.matcher(href);
        if (pseudoProtocolMatcher.matches()) {
            return pseudoProtocolMatcher.group(1);
        }
        
        return DEFAULT_PROTOCOL;
    }
    
    private boolean isAbsoluteLink(String href) {
        // Only supported schemes are checked here, since buildLink has already rejected the
        // others.
        for (String protocol : Href.HTTP_PROTOCOLS) {
            if (href.startsWith(protocol + "://")) {
                return true;
            }
        }
        return false;
    }
    
    private String stripQueryString(String href) {
        if (href.indexOf('?') == -1) {
            return href;
        } else {
            return href.substring(0, href.indexOf('?'));
        }
    }
    
    private boolean isSamePage(Href page, Href link) {
        if (page.equals(base) && page.toString().endsWith("/") && !link.toString().endsWith("/")) {
            String pagePath = stripAnchors(page.toString());
            page = new Href(pagePath.substring(0, pagePath.length() - 1));
        }
        return page.equals(link);
    }
    
}
