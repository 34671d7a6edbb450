package nl.elrelin.checksite.runner;

import nl.elrelin.checksite.runner.check.Check;

/**
 * Message object which indicates a milestone in the caching and checking process
 * for a particular web page.
 */
public class PageCheckEvent {
    
    private Href page;
    private String phase;
    private Response response;
    private Check check;
    
    /** Initial phase - the page will be downloaded next. */
    public static final String PHASE_STARTED = "started";
    
    /** Secondary phase - the page has been acquired from the web server. */
    public static final String PHASE_DOWNLOADED = "downloaded";
    
    /** Tertiary phase - the contents of the page have been parsed. */
    public static final String PHASE_PARSED = "parsed";
    
    /** Checks are being performed. */
    public static final String PHASE_CHECK_PERFORMED = "checkPerformed";
    
    /** Final phase - the check summary is available for the page. */
    public static final String PHASE_FINISHED = "finished";
    
    /**
     * The phase is expected to be one of the PHASE_ constants. It is not validated.
     */
    public PageCheckEvent(Href page, String phase) {
        this.page = page;
        this.phase = phase;
    }
    
    PageCheckEvent(Href page, String phase, Response response) {
        this(page, phase);
        this.response = response;
    }
    
    /**
     * An event carries either a response or a check, never both. Each optional field stays null
     * when it is not given.
     */
    PageCheckEvent(Href page, String phase, Check check) {
        this(page, phase);
        this.check = check;
    }
    
    /**
     * Returns the web page this event relates to.
     */
    public Href getPage() {
        return page;
    }
    
    /**
     * Returns the current phase or milestone the caching and checking
     * process has reached.
     */
    public String getPhase() {
        return phase;
    }
    
    /**
     * Returns the download result of the page, or {@code null} if this
     * event was not created with one.
     */
    public Response getResponse() {
        return response;
    }
    
    @Override
    public String toString() {
        // The check is included in the text only for check-phase events.
        if (check != null) {
            return phase + " / " + check;
        } else {
            return phase;
        }
    }
}
