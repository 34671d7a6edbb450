/*
 * Shows the pages of a site report as a table keyed by Href and passes the selected page to
 * registered SelectionListeners. display rebuilds every row from the report, sorted by each page's
 * URL relative to the base; selection events reach selectedPageChanged through ActionDelegate.
 */
package nl.elrelin.checksite.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;

import nl.elrelin.checksite.runner.Href;
import nl.elrelin.checksite.runner.SiteReport;
import nl.elrelin.util.swing.Action;
import nl.elrelin.util.swing.ActionDelegate;
import nl.elrelin.util.swing.SimpleTable;

/**
 * Shows the visited pages and associated meta data. The user can change the 
 * active page by clicking a row in the table.
 */
public class PageView implements View {
    
    /**
     * Rows are keyed by Href so a selection yields the page itself.
     */
    private SimpleTable<Href> table;
    private List<SelectionListener> listeners;
    
    public PageView(){
        Preferences prefs = Preferences.getInstance();
        
        listeners = new ArrayList<SelectionListener>();
        
        table = new SimpleTable<Href>(new String[]{ 
                prefs.getString("gui.pageView.url"), 
                prefs.getString("gui.pageView.mimeType"), 
                prefs.getString("gui.pageView.responseTime"), 
                prefs.getString("gui.pageView.found") });
        table.setColumnWidth(1, 150);
        table.setColumnWidth(2, 80);
        table.setColumnWidth(3, 150);
        // Table actions call selectedPageChanged by name.
        table.addActionListener(new ActionDelegate(this, "selectedPageChanged"));
    }
    
    @Override
    public void display(Href base, SiteReport report){
        // Rows are cleared first, so a null report leaves the table empty.
        table.removeAllRows();
        
        if(report != null){
            for(Href page : getPagesToShow(report.getVisitedPages(), base)){
                // The response time is divided by 1000 with two decimals, e.g. 1234 shows as 1.23;
                // the last column formats the number of items found.
                table.addRow(page, new String[]{ 
                        page.toRelative(base), 
                        report.getPageReport(page).getMimeType(),
                        String.format("%.2f", report.getPageReport(page).getResponseTime()/1000f),
                        Preferences.getInstance().getString("gui.pageView.problems", report.getPageReport(page).getFound().size())});
            }
        }
    }
    
    private List<Href> getPagesToShow(List<Href> visitedPages, final Href base){
        // Sorted on a copy so the report's own list keeps its order; relative strings compare
        // lexicographically, e.g. "about" before "blog".
        List<Href> pagesToShow = new ArrayList<Href>(visitedPages);
        Collections.sort(pagesToShow, new Comparator<Href>(){
            @Override
            public int compare(Href a, Href b){
                return a.toRelative(base).compareTo(b.toRelative(base));
            }
        });
        return pagesToShow;
    }

    @Action
    public void selectedPageChanged(){
        for(SelectionListener sl : listeners){
            // Each listener gets the selected row's Href and null as second argument.
            sl.onSelectionChange(table.getSelectedRowKey(), null);
        }
    }
    
    @Override
    public JComponent getComponent(){
        return table;
    }
    
    @Override
    public void addSelectionListener(SelectionListener sl){
        listeners.add(sl);
    }
    
    @Override
    public void removeSelectionListener(SelectionListener sl){
        listeners.remove(sl);
    }
    
}
