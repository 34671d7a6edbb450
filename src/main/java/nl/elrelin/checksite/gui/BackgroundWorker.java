/*
 * Runs one website check off the Swing event thread with a Runner built from the current
 * Preferences, then hands the finished SiteReport to the Window. While the check runs, page events
 * from the Runner come in through the event-bus subscriber: start and finish events are passed to
 * the Window on the event thread, and parsed responses are added to the snippet catalog. A static
 * map lets other code find the running Runner for a base URL until its check ends.
 */
package nl.elrelin.checksite.gui;

import com.google.common.eventbus.Subscribe;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

import nl.elrelin.checksite.runner.CheckCatalog;
import nl.elrelin.checksite.runner.CodeSnippetCatalog;
import nl.elrelin.checksite.runner.Href;
import nl.elrelin.checksite.runner.PageCheckEvent;
import nl.elrelin.checksite.runner.Runner;
import nl.elrelin.checksite.runner.SiteReport;
import nl.elrelin.util.swing.SwingUtils;

class BackgroundWorker implements Runnable {

    private Href baseURL;
    private SiteReport report;
    private CodeSnippetCatalog snippetCatalog;
    private Window window;
    private Preferences prefs;

    /**
     * Holds a Runner only while its check is running; both the success and the failure path of run
     * remove it.
     */
    private static Map<Href, Runner> activeRunners = new ConcurrentHashMap<>();

    public BackgroundWorker(Href baseURL, Window window, CodeSnippetCatalog snippetCatalog) {
        this.baseURL = baseURL;
        this.window = window;
        this.snippetCatalog = snippetCatalog;
        this.prefs = Preferences.getInstance();
    }

    public void execute() {
        // The first argument is this worker, whose run performs the check; the second Runnable
        // shows the report that run stored.
        SwingUtils.doInBackground(this, new Runnable() {
            @Override
            public void run() {
                window.display(baseURL, getReport());
            }
        });
    }

    @Override
    public void run() {
        Runner runner = configureRunner();
        // The subscriber is registered before the check starts, so events for the first page reach
        // onPageCheckEvent.
        runner.registerSubscriber(this);
        activeRunners.put(baseURL, runner);

        try {
            SiteReport result = runner.checkWebsite(baseURL);
            setReport(result);
            activeRunners.remove(baseURL);
        } catch (Exception e) {
            activeRunners.remove(baseURL);
            // On failure no report is stored, so getReport keeps returning null, and the exception
            // is rethrown with the base URL added.
            throw new RuntimeException("Exception checking website " + baseURL, e);
        }
    }

    /**
     * Preferences are read when run begins, so changes made before then apply to this check.
     */
    private Runner configureRunner() {
        CheckCatalog config = new CheckCatalog();
        config.setFollowLinks(prefs.followLinks);
        config.setVisitRobotsTxt(prefs.visitRobotsTxt);
        config.setValidationEnabled(prefs.validationEnabled);
        config.setValidationService(prefs.validationService);
        config.setPageLimit(prefs.maxPages);
        config.setTimeLimit(prefs.timeLimit);
        config.setDisabledChecks(prefs.disabledChecks);
        config.setExcludeFilters(prefs.getExcludeFilter());
        config.setUserAgent(prefs.userAgent);
        config.setKeepCookies(prefs.keepCookies);
        config.setDoNotTrack(prefs.doNotTrack);
        config.setThreads(prefs.runnerThreads);

        return config.buildRunner();
    }

    @Subscribe
    public void onPageCheckEvent(PageCheckEvent event) {
        String phase = event.getPhase();
        if (phase.equals(PageCheckEvent.PHASE_STARTED)) {
            onPageCheckStarted(event.getPage());
        } else if (phase.equals(PageCheckEvent.PHASE_PARSED)) {
            // Parsed responses go into the snippet catalog on the calling thread, while the start
            // and finish callbacks are queued for the Swing event thread.
            snippetCatalog.addPage(event.getPage(), event.getResponse());
        } else if (phase.equals(PageCheckEvent.PHASE_FINISHED)) {
            onPageCheckFinished(event.getPage());
        }
    }

    private void onPageCheckStarted(final Href page) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                window.prePageCheckCallback(page);
            }
        });
    }

    private void onPageCheckFinished(final Href page) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                window.postPageCheckCallback(page);
            }
        });
    }

    /**
     * Both accessors are synchronized so the report written on the worker thread is seen by the
     * thread that later reads it.
     */
    private synchronized void setReport(SiteReport report) {
        this.report = report;
    }

    public synchronized SiteReport getReport() {
        return report;
    }

    static Runner getActiveRunner(Href baseURL) {
        return activeRunners.get(baseURL);
    }
}
