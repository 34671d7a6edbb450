package nl.elrelin.checksite.gui;

import nl.elrelin.checksite.runner.Href;
import nl.elrelin.checksite.runner.check.Check;

/**
 * Listens to page and check selection events in the site view or sitemap.
 */
public interface SelectionListener {
    
    /**
     * Called when the user selects a different page or check in the site view or sitemap.
     */
    public void onSelectionChange(Href selectedPage, Check selectedCheck);

}
