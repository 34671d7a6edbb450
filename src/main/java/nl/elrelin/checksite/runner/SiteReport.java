package nl.elrelin.checksite.runner;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Contains the information gathered while a website was checked. If the
 * checking process succeeds, the {@code Runner#checkWebsite()} method
 * returns this type of object.
 * 
 * <p>In addition, {@code SiteReport} allows recreating and browsing the site
 * structure: {@link #getDirectParent(Href) getDirectParent()}
 * provides information about the page through which {@code page} was
 * discovered.
 */
public class SiteReport {
    
    private Href base;
    private Date checkDate;
    private Map<Href,PageReport> pageReports;
    private Map<Href,Set<Href>> links;
    private Map<Href,Href> pageParents;
    
    public SiteReport(Href base){
        this.base = base;
        checkDate = new Date();
        // A synchronized LinkedHashMap keeps insertion order for reports while allowing concurrent
        // additions.
        pageReports = Collections.synchronizedMap(new LinkedHashMap<Href,PageReport>());
        links = new ConcurrentHashMap<Href,Set<Href>>();
        pageParents = new ConcurrentHashMap<Href,Href>();
    }
    
    public void addPageReport(PageReport pageReport, Set<Href> pageLinks){
        Href page = pageReport.getPage();
        
        // Each page may be reported only once; a second report for it is rejected.
        if(pageReports.containsKey(page)){
            throw new IllegalArgumentException(page + " already present");
        }
        
        Href parent = null;
        
        // A parent recorded earlier, when the page was first seen as a link, takes priority;
        // otherwise a non-base page defaults to base as parent and the base page gets none.
        if(pageParents.containsKey(page)){
            parent = pageParents.get(page);
        } else if(!page.equals(base)){
            parent = base;
        }
        
        pageReports.put(page, pageReport);
        // Links are stored as an immutable copy, so later changes to the caller's set are not
        // seen.
        links.put(page, ImmutableSet.copyOf(pageLinks));
        
        if(parent != null){
            pageParents.put(page, parent);
        }
        
        addPendingPages(page, pageLinks);
    }
    
    private void addPendingPages(Href parent, Set<Href> seen){
        for(Href pending : seen){
            // Already reported pages keep their parent, which keeps the parent chain from gaining
            // new edges after a visit.
            if(!pageReports.containsKey(pending)){
                // The first page to link a pending page becomes its parent; later links do not
                // replace it.
                if(!pageParents.containsKey(pending)){
                    pageParents.put(pending, parent);
                }
            }
        }
    }
    
    public Href getBase(){
        return base;
    }
    
    public void setCheckDate(Date checkDate){
        this.checkDate = checkDate;
    }
    
    public Date getCheckDate(){
        return checkDate;
    }
    
    public List<Href> getVisitedPages(){
        return ImmutableList.copyOf(pageReports.keySet());
    }
    
    /**
     * Indicates whether the specified page was visited, ie. whether a
     * {@link PageReport} has been added for it.
     */
    public boolean hasVisited(Href page){
        return pageReports.keySet().contains(page);
    }
    
    /**
     * Returns the appropriate report for the specified page.
     */
    public PageReport getPageReport(Href page){
        PageReport pageReport = pageReports.get(page);
        
        if(pageReport == null){
            throw new IllegalArgumentException("Page has not been visited: " + page);
        }
        
        return pageReport;
    }
    
    public List<PageReport> getPageReports(){
        return ImmutableList.copyOf(pageReports.values());
    }
    
    public Verdict getVerdict(){
        if(pageReports.isEmpty()){
            return Verdict.UNKNOWN;
        }
        
        // Throws NullPointerException if reports exist but the base page itself has none.
        return pageReports.get(base).getVerdict();
    }
    
    /**
     * Returns the set of all pages which were found to be directly referenced by the
     * specified page. If no page with the given URL exists, or if the page hasn't
     * been visited yet, the value {@code null} is returned.
     */
    public Set<Href> getPageLinks(Href page){
        return links.get(page);
    }
    
    /**
     * Returns the URL of the page through which a page was discovered. If no
     * page with the given URL exists, or if the page is the website's home page,
     * the value {@code null} is returned.
     */
    public Href getDirectParent(Href page){
        return pageParents.get(page);
    }
    
    /**
     * Returns the number of levels the specified page is away from the site's
     * home page ({@link #getBase() base}). The home page has a depth of 0, pages
     * linked directly from the home page a depth of 1, etc. If the given URL
     * has no known parent, 0 is returned.
     */
    public int getPageDepth(Href page){
        int depth = 0;
        
        page = pageParents.get(page);
        
        // Counts edges up the parent chain: base has depth 0, a page linked from base depth 1. A
        // cycle in pageParents would loop forever; the first-parent rule above prevents that for
        // pages added through addPageReport.
        while(page != null){
            depth++;
            page = pageParents.get(page);
        }
        
        return depth;
    }
}
