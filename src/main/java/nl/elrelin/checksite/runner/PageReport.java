package nl.elrelin.checksite.runner;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.elrelin.checksite.runner.check.Check;

/**
 * Summary of all the findings performed on a particular page. Contains
 * the page's MIME type (for instance, <em>text/html</em>), as well as
 * all the issues that were found, along with the location where an issue
 * was found.
 * <p>
 * The verdict for the page is derived from the issues that were found,
 * see {@link #getVerdict()}.
 */
public class PageReport {
    
    private Href page;
    private Map<Check, List<Occurrence>> found;
    private String mimeType;
    private String title;
    private Map<String, String> headers;
    private long responseTime;
    
    public PageReport(Href page) {
        this.page = page;
        // The maps are synchronized and the occurrence lists are copy-on-write so that checks can
        // add findings while other threads read the report.
        found = Collections.synchronizedMap(new LinkedHashMap<Check, List<Occurrence>>());
        headers = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    }
    
    /**
     * Returns the page this report reflects.
     */
    public Href getPage() {
        return page;
    }
    
    /**
     * Adds one or more issues to the report.
     */
    public void addFound(Check cause, List<Occurrence> occurrences) {
        // An empty list records nothing, so a check never appears in getFound() without
        // occurrences.
        if (occurrences.isEmpty()) {
            return;
        }
        // putIfAbsent is one call on the synchronized map, so two threads cannot both put a list.
        found.putIfAbsent(cause, new CopyOnWriteArrayList<Occurrence>());
        
        found.get(cause).addAll(occurrences);
    }
    
    public void addFound(Check cause) {
        addFound(cause, ImmutableList.of(Occurrence.inFullPage(page)));
    }
    
    /**
     * Checks are sorted by severity in ascending order. Sorting is stable, so checks of equal
     * severity keep their insertion order.
     */
    public List<Check> getFound() {
        List<Check> sorted = new ArrayList<Check>(found.keySet());
        Collections.sort(sorted, new Comparator<Check>() {
            @Override
            public int compare(Check a, Check b) {
                return a.getSeverity().compareTo(b.getSeverity());
            }
        });
        
        return sorted;
    }
    
    /**
     * Returns all occurrences (i.e. locations) where this check
     * failed for a particular page.
     */
    public List<Occurrence> getOccurrences(Check cause) {
        // Callers should only ask about checks returned by getFound(). Other checks cause an
        // IllegalArgumentException.
        if (!found.containsKey(cause)) {
            throw new IllegalArgumentException("Check not present in report");
        }
        return ImmutableList.copyOf(found.get(cause));
    }
    
    /**
     * Returns the verdict calculated from the checks that were found
     * in this report.
     */
    public Verdict getVerdict() {
        return Verdict.calculateVerdictFromChecks(getFound());
    }
    
    /**
     * Associates this report with the specified MIME type. Does not convert
     * any wildcards, so this should be the full type, for instance
     * {@code text/html}. If not set, this information is not available
     * from the report.
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
    
    /**
     * Returns the page's MIME type, for instance {@code text/html} for
     * a regular HTML page. Returns {@code null} if the type was never
     * specified.
     */
    public String getMimeType() {
        return mimeType;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    /**
     * Returns the value of the page's {@code <title>} element, or
     * {@code null} if it was never set.
     */
    public String getTitle() {
        return title;
    }
    
    /**
     * Replaces this report's collection of response headers with the
     * specified headers.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers.clear();
        this.headers.putAll(headers);
    }
    
    /**
     * The headers are returned as an immutable copy. ImmutableMap rejects null keys or values.
     */
    public Map<String, String> getHeaders() {
        return ImmutableMap.copyOf(headers);
    }
    
    /**
     * Sets the response time, i.e. the time it took to retrieve the
     * page from its web server.
     */
    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }
    
    /**
     * Returns the amount of time it took to retrieve the page from
     * its server.
     */
    public long getResponseTime() {
        return responseTime;
    }
    
    @Override
    public boolean equals(Object o) {
        // Reports are equal when they are for the same page, no matter what was found in them.
        if (o instanceof PageReport) {
            PageReport other = (PageReport) o;
            return page.equals(other.page);
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        return page.hashCode();
    }
}
