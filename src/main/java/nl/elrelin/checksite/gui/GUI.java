/*
 * Starts the Swing application on the event thread, keeps the list of open windows and carries out
 * every menu action those windows offer. Each Window gets its menu bar from createMenuBar, whose
 * items are wired through ActionDelegate to public methods of this class named by a string, so
 * those strings must match the method names here. openWindow and closeWindow change the shared
 * windows list, and after each change recreateRecentWindowMenus rebuilds the recent-URL submenu in
 * every window. At startup one window opens, a first report may be sent, and unless sandboxed an
 * update check runs in the background and the license expiry is checked. quit stores the first
 * window's bounds, saves preferences and exits the JVM.
 */
package nl.elrelin.checksite.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import nl.elrelin.checksite.runner.CheckCatalog;
import nl.elrelin.checksite.runner.Href;
import nl.elrelin.checksite.runner.check.Check;
import nl.elrelin.util.Callback;
import nl.elrelin.util.FormatUtils;
import nl.elrelin.util.LogHelper;
import nl.elrelin.util.Platform;
import nl.elrelin.util.Version;
import nl.elrelin.util.swing.Action;
import nl.elrelin.util.swing.ActionDelegate;
import nl.elrelin.util.swing.ApplicationMenuListener;
import nl.elrelin.util.swing.MacIntegration;
import nl.elrelin.util.swing.MultiLabel;
import nl.elrelin.util.swing.Popups;
import nl.elrelin.util.swing.SimpleTable;
import nl.elrelin.util.swing.SwingUtils;

/**
 * Acts as controller for the GUI. If an action needs to be performed by the
 * application, like closing, opening a new window or showing a dialog, this
 * class is responsible for handling that action request.
 */
public class GUI implements ApplicationMenuListener {
    
    /**
     * Open windows in creation order; index 0 is the window whose bounds quit() stores, and the
     * size decides whether closing or opening a recent URL reuses a window.
     */
    private List<Window> windows;
    /**
     * Shared preferences singleton; report flags, recent URLs, license, window bounds and all menu
     * texts are read through it.
     */
    private Preferences prefs = Preferences.getInstance();
    
    private static final Logger LOGGER = Logger.getLogger(GUI.class.getName());
    
    /**
     * Application entry point.
     */
    public static void main(String[] args) {
        // Construction is posted to the Swing event thread because the constructor builds windows
        // and menus.
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run(){
                SwingUtils.initializeSwing();
                new GUI();
            }
        });
    }
    
    public GUI(){
        LOGGER.info(String.format("CheckSite (version %s)", prefs.getVersion()));
        LOGGER.info("Platform: " + Platform.getPlatformName());
        LOGGER.info("Java: " + Platform.getJavaVersion());
        
        // Registers this object as the listener for the OS X application menu.
        if(Platform.isOSX()){
            MacIntegration.setApplicationMenuListener(this, true);
        }
        // Must be created before createInitialGUI, since openWindow adds to it and
        // recreateRecentWindowMenus iterates it.
        windows = new ArrayList<Window>();
        createInitialGUI();
    }
    
    private void createInitialGUI(){
        // Only called from the constructor right after the list is created, so this check passes
        // and exactly one window opens.
        if(windows.isEmpty()){
            openWindow();
        }
        
        // The first-run report has an empty stack trace and message; setting prefs.report makes
        // shouldSendInitialReport false afterwards, and it persists once the preferences are
        // saved.
        if(shouldSendInitialReport()){
            sendReport("", "");
            prefs.report = true;
        }
        
        // Sandboxed builds skip both the network update check and the license expiry check.
        if(!Platform.isAppStoreSandboxEnabled()){
            checkForUpdatesInBackground();
            checkExpiry();
        }
    }
    
    private boolean shouldSendInitialReport(){
        // True only when the report has not been sent yet and the user allows reporting.
        return !prefs.report && prefs.allowReport;
    }
    
    /**
     * Opens a new empty window. Mainly responsible for creating the new
     * <code>Window</code> and adding it to the <code>windows</code> list.
     */
    @Action
    public Window openWindow(){
        Window window = new Window(this);
        // Added before the menus are rebuilt so the new window's own recent submenu is filled too.
        windows.add(window);
        recreateRecentWindowMenus();
        return window;
    }
    
    private void openWindow(final Href url){
        // With exactly one window open it is reused; otherwise a new window is opened, so with two
        // windows open a recent URL opens a third.
        if (windows.size() == 1) {
        	windows.get(0).checkSite(url.toString());
        } else {
        	Window window = openWindow();
        	window.checkSite(url.toString());
        }
    }
    
    /**
     * Closes the currently focused window, or quit if it was the last window
     * open.
     */
    @Action
    public void closeWindow(){
        // Does nothing when no listed window reports focus.
        if(getFocusedWindow() != null){
            getFocusedWindow().close();
        }
    }
    
    /**
     * Called for a specific window; removes it and refreshes the recent menus of the windows left.
     */
    protected void closeWindow(Window window){
        // The last window quits while it is still listed, so quit() stores its bounds.
        if(windows.size() == 1){
            quit();
        }
        windows.remove(window);
        recreateRecentWindowMenus();
    }
    
    private Window getFocusedWindow(){
        // Returns the first window reporting focus, or null when none does.
        for(Window w : windows){
            if(w.hasFocus()){
                return w;
            }
        }
        return null;
    }
    
    protected JMenuBar createMenuBar(){
        JMenuBar menubar = new JMenuBar();
        // Run must stay the first menu because recreateRecentWindowMenus reaches it with
        // getMenu(0).
        menubar.add(createRunMenu());
        menubar.add(createChecksMenu());
        menubar.add(createToolsMenu());
        menubar.add(createReferencesMenu());
        menubar.add(createHelpMenu());
        return menubar;
    }

    private JMenu createRunMenu(){
        JMenu runMenu = new JMenu(prefs.getString("menu.run"));

        runMenu.add(createMenuItem("menu.newWindow", KeyEvent.VK_N, "openWindow"));
        // Starts empty and must stay at position 1 of the Run menu, right after New Window, since
        // recreateRecentWindowMenus finds it by that index and casts it to JMenu.
        runMenu.add(new JMenu(prefs.getString("menu.openRecentWindow")));
        runMenu.add(createMenuItem("menu.close", KeyEvent.VK_W, "closeWindow"));

        runMenu.addSeparator();

        runMenu.add(createMenuItem("menu.focusField", KeyEvent.VK_L, "focusField"));
        runMenu.add(createMenuItem("menu.recheck", KeyEvent.VK_R, "recheck"));

        runMenu.addSeparator();

        // -1 means no keyboard accelerator, as createMenuItem checks.
        runMenu.add(createMenuItem("menu.preferences", -1, "editPreferences"));

        return runMenu;
    }
  
    private JMenu createChecksMenu() {
        JMenu checksMenu = new JMenu(prefs.getString("menu.checks"));

        checksMenu.add(createMenuItem("menu.availableChecks", -1, "showAvailableChecks"));
        checksMenu.add(createMenuItem("menu.enableDisableChecks", -1, "enableOrDisableChecks"));
    
        return checksMenu;
    }	
    
    private JMenu createToolsMenu() {
        JMenu toolsMenu = new JMenu(prefs.getString("menu.tools"));
        
        toolsMenu.add(createMenuItem("menu.downloadResponse", KeyEvent.VK_G, "downloadGetResponse"));
        toolsMenu.add(createMenuItem("menu.fakePostRequest", -1, "downloadPostResponse"));
        toolsMenu.add(createMenuItem("menu.showResponseHeaders", -1, "showResponseHeaders"));
        
    	return toolsMenu;
    }

    private JMenu createReferencesMenu() {
        JMenu refsMenu = new JMenu(prefs.getString("menu.references"));

        // The label is both the item text and the key visitReferencedWebsite uses to look up the
        // URL, so each label maps to one site.
        for (String label : prefs.getReferencedWebsites().keySet()) {
            JMenuItem refItem = new JMenuItem(label);
            refItem.addActionListener(new ActionDelegate(this, "visitReferencedWebsite"));
            refsMenu.add(refItem);
        }

        return refsMenu;
    }

    private JMenu createHelpMenu() {
        JMenu helpMenu = new JMenu(prefs.getString("menu.help") + " ");

        JMenuItem helpItem = new JMenuItem(prefs.getString("menu.help") + " ");
        helpItem.setEnabled(false);
        helpMenu.add(helpItem);

        helpMenu.add(createMenuItem("menu.about", -1, "about"));
        helpMenu.addSeparator();

        // Licensing and update items are hidden in sandboxed builds, matching the checks skipped
        // in createInitialGUI.
        if (!Platform.isAppStoreSandboxEnabled()) {
            addLicenseMenuItems(helpMenu);
            helpMenu.addSeparator();
            helpMenu.add(createMenuItem("menu.checkForUpdates", -1, "checkForUpdates"));
            helpMenu.addSeparator();
        }
        
        helpMenu.add(createMenuItem("menu.feedback", -1, "feedback"));

        return helpMenu;
    }

    private void addLicenseMenuItems(JMenu helpMenu) {
        // An activated license only offers showing the key; otherwise both getting and entering
        // one are offered, and enterLicenseKey decides at call time which of the two it does.
        if (prefs.getLicense().isActivated()) {
            helpMenu.add(createMenuItem("menu.showLicenseKey", -1, "enterLicenseKey"));
        } else {
            helpMenu.add(createMenuItem("menu.getLicenseKey", -1, "getLicenseKey"));
            helpMenu.add(createMenuItem("menu.licenseKey", -1, "enterLicenseKey"));
        }
    }

    /**
     * keycode -1 leaves the item without accelerator; actionMethod is the name of the method on
     * this object that ActionDelegate is given.
     */
    private JMenuItem createMenuItem(String key, int keycode, String actionMethod){
        JMenuItem item = new JMenuItem(prefs.getString(key));
        item.addActionListener(new ActionDelegate(this, actionMethod));
        if(keycode != -1){
            item.setAccelerator(SwingUtils.getKeyStroke(keycode));
        }
        return item;
    }
    
    protected void recreateRecentWindowMenus(){
        // Called after every open and close so all windows list the current prefs.getRecentURLs().
        for(Window window : windows){
            // Position-based lookup: the Run menu is menu 0 and the recent submenu is its
            // component 1, as built in createRunMenu.
            JMenu recentWindowMenu = (JMenu) window.getMenuBar().getMenu(0).getMenuComponent(1);
            recentWindowMenu.removeAll();
            // Each listener captures its own final Href, so every item opens the URL it shows.
            for(final Href recent : prefs.getRecentURLs()){
                JMenuItem item = new JMenuItem(recent.toString());
                item.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						openWindow(recent);
					}
                });
                recentWindowMenu.add(item);
            }
        }
    }
    
    @Action
    public void focusField(){
        if(getFocusedWindow() != null){
            getFocusedWindow().focusField();
        }
    }
    
    @Action
    public void recheck(){
        // Rechecks only when a window has focus and already has a base URL set.
        if(getFocusedWindow() != null && getFocusedWindow().getBaseURL() != null){
            getFocusedWindow().checkSite(getFocusedWindow().getBaseURL());
        }
    }
    
    @Action
    public void editPreferences(){
        // Passes a null tab; enableOrDisableChecks passes "checks" to open that tab directly.
        editPreferences(null);
    }
    
    private void editPreferences(String tab){
        PreferencesWindow prefsWindow = new PreferencesWindow(prefs);
        prefsWindow.show(tab);
    }
    
    @Action
    public void showAvailableChecks(){
        showAvailableChecksWindow();
    }
    
    @Action
    public void enableOrDisableChecks(){
        editPreferences("checks");
    }
    
    @Action
    public void downloadGetResponse(){
        ResponseDownload downloader = new ResponseDownload();
        downloader.doGet();
    }
    
    @Action
    public void downloadPostResponse(){
        ResponseDownload downloader = new ResponseDownload();
        downloader.doPost();
    }
    
    @Action
    public void showResponseHeaders(){
        ResponseDownload downloader = new ResponseDownload();
        downloader.downloadHeaders();
    }
    
    @Action
    public void visitReferencedWebsite(Object source){
        // source is the clicked menu item from createReferencesMenu; its text is the key into
        // getReferencedWebsites.
        String label = ((JMenuItem) source).getText();
        String url = prefs.getReferencedWebsites().get(label);
        SwingUtils.openBrowser(url);
    }
    
    @Action
    public void about(){
        Popups.message(null, prefs.getString("global.about", prefs.getVersion()));
    }
    
    public void preferences(){
        editPreferences();
    }
    
    @Action
    public void getLicenseKey(){
        SwingUtils.openBrowser("http://www.siteinspector.example/");
    }
    
    @Action
    public void enterLicenseKey(){
        // One action serves both cases: shows the key when activated and asks for one otherwise.
        if(prefs.getLicense().isActivated()){
            Activation.showLicenseKey();
        } else {
            Activation.enterLicenseKey();
        }
    }
    
    @Action
    public void checkForUpdates(){
        checkForUpdates(true);
    }
    
    /**
     * showIfNo separates the menu request, which reports "no updates" and errors in popups, from
     * the startup background check, which stays silent and only logs failures.
     */
    private void checkForUpdates(boolean showIfNo){
        try {
            final Version newVersion = DashboardCommunicator.checkForUpdates();
            // The changelog is fetched on the calling thread, which is the background thread at
            // startup, and only the notification dialog is posted to the Swing thread.
            if(newVersion.isNewerThan(prefs.getVersion())){
                final String changelog = DashboardCommunicator.getChangelog();
                
                SwingUtilities.invokeLater(new Runnable(){
                    @Override
                    public void run(){
                        showUpdateNotification(newVersion, changelog);
                    }
                });
            } else {
                if(showIfNo){
                    Popups.message(
                            null, 
                            prefs.getString("gui.updates.noUpdates"));
                }
            }
        } catch(IOException e){
            LOGGER.log(Level.WARNING, "Check for updates failed", e);
            if(showIfNo){
                Popups.message(null, prefs.getString("gui.updates.error"));
            }
        }
    }
    
    private void showUpdateNotification(Version newVersion, String changelog){
        String message = prefs.getString(
                "gui.updates.new",
                prefs.getVersion(),
                newVersion);

        // Order matters: index 0 is the visit-website button tested after the dialog.
        List<String> buttons = Arrays.asList(
                prefs.getString("gui.visitWebsite"),
                prefs.getString("gui.close"));

        // Changelog in a 10-point font derived from a default JPanel font, shown on white inside a
        // scroll pane.
        MultiLabel changelogPanel = new MultiLabel(
                changelog,
                350,
                5,
                new JPanel().getFont().deriveFont(10f));

        changelogPanel.setOpaque(true);
        changelogPanel.setBackground(Color.WHITE);

        JPanel detailsPanel = new JPanel(new BorderLayout(0, 10));
        detailsPanel.add(new MultiLabel(message, 350), BorderLayout.NORTH);
        detailsPanel.add(SwingUtils.wrapInScrollPane(changelogPanel, 150), BorderLayout.CENTER);

        int option = Popups.message(null, "", detailsPanel, buttons);
        // Option 0 corresponds to the first button, visit website; any other result just closes.
        if(option == 0){
            SwingUtils.openBrowser("http://www.siteinspector.example/");
        }
    }
    
    private void checkForUpdatesInBackground(){
        // A plain thread keeps the network calls off the event thread during startup.
        Thread updatesThread = new Thread(new Runnable(){
            @Override
            public void run(){
                checkForUpdates(false);
            }
        });
        updatesThread.start();
    }
    
    @Action
    public void feedback(){
        // Constructed with false here and with true in reportException; the message is sent with
        // an empty stack trace only when showDialog returns true.
        CrashReporter crashReporter = new CrashReporter(false);
        if(crashReporter.showDialog()){
            sendReport("", crashReporter.getMessage());
            Popups.message(null, prefs.getString("gui.feedback.sent"));
        }
    }
    
    /**
     * Stores the bounds of the first window, saves the preferences and shuts
     * down the application.
     */
    public void quit(){
        // Bounds stored as "x,y,width,height", e.g. a window at 10,20 sized 800 by 600 gives
        // "10,20,800,600".
        if(!windows.isEmpty()){
            Rectangle windowBounds = windows.get(0).getWindowBounds();
            prefs.lastWindowBounds = String.format(
                    "%d,%d,%d,%d",
                    windowBounds.x,
                    windowBounds.y,
                    windowBounds.width,
                    windowBounds.height);
        }
        prefs.save();
        
        LOGGER.info("Exiting. Used memory is " + FormatUtils.memoryFormat(
                Platform.getUsedHeapMemory(), 1));
        // Ends the JVM, so no code after a quit() call runs.
        System.exit(0);
    }
    
    private void checkExpiry(){
        // Whichever button is pressed, the application quits afterwards.
        if(prefs.getLicense().isExpired()){
            List<String> buttons = Arrays.asList(
                    prefs.getString("gui.close"), 
                    prefs.getString("gui.enterLicenseKey"),
                    prefs.getString("gui.visitWebsite"));
            
            int choice = Popups.message(
                    null, 
                    "", 
                    prefs.getString("message.expired"), 
                    buttons);
            // 1 is enter license key, 2 is visit website; 0 or any other result goes straight to
            // quit.
            if(choice == 1){
                enterLicenseKey();
            } else if(choice == 2){
                getLicenseKey();
            }
            quit();
        }
    }
    
    /**
     * Sends a stack trace and an optional user message to the CheckSite
     * dashboard. Executes in a separate thread so as to not block the GUI.
     */
    public static void sendReport(final String stacktrace, final String message){
        // Runs the network send on its own thread; failures are only logged, never shown.
        Thread reportThread = new Thread(new Runnable(){
            @Override
            public void run(){
            	try {
					DashboardCommunicator.sendReport(stacktrace, message);
					LOGGER.info("Report sent");
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, "Failed to send report", e);
				}
            }
        });
        reportThread.start();
    }
    
    /**
     * Opens a feedback report dialog which contains details about the exception
     * (stacktrace).
     */
    public static void reportException(final Throwable e){
        // Only one crash dialog at a time: while a CrashReporter is active, this exception is
        // neither shown nor sent.
        if(!CrashReporter.isActive()){
            CrashReporter crashReporter = new CrashReporter(true);
            crashReporter.showDialogFromSwingThread(new Callback<CrashReporter>(){
                @Override
                public void call(CrashReporter value){
                    // Sends the stack trace of e together with the message typed in the dialog.
                    GUI.sendReport(LogHelper.getStackTrace(e), value.getMessage());
                }
            });
        }
    }

    /**
     * Static so it works without a GUI instance; a fresh CheckCatalog configured from preferences
     * decides which checks are available and disabled.
     */
    public static void showAvailableChecksWindow(){
        Preferences prefs = Preferences.getInstance();
        CheckCatalog checkCatalog = new CheckCatalog();
        checkCatalog.setValidationEnabled(prefs.validationEnabled);
        checkCatalog.setDisabledChecks(prefs.disabledChecks);
        
        List<Check> availableChecks = new ArrayList<Check>(
                checkCatalog.getAvailableChecks());
        
        // Sorts by technology, then by severity within the same technology.
        Collections.sort(availableChecks, new Comparator<Check>(){
            @Override
            public int compare(Check a, Check b){
                if(!a.getTechnology().equals(b.getTechnology())){
                    return a.getTechnology().compareTo(b.getTechnology());
                } else {
                    return a.getSeverity().compareTo(b.getSeverity());
                }
            }
        });
        
        SimpleTable<Check> table = new SimpleTable<Check>(new String[]{
                prefs.getString("checksTable.description"), 
                prefs.getString("checksTable.type"), 
                prefs.getString("checksTable.severity"),
                prefs.getString("checksTable.enabled")
        });
        
        for(Check check : availableChecks){
            // Check mark for enabled checks, empty cell for disabled ones.
            String enabledSymbol = checkCatalog.isDisabled(check) ? "" : "\u2713";
            table.addRow(check, new String[]{
                    prefs.getString(check),
                    check.getTechnology(),
                    prefs.getString(check.getSeverity()),
                    enabledSymbol
            });
        }
        
        // Fixed widths for the type, severity and enabled columns; the severity column is drawn
        // with icons from TableView.
        table.setColumnWidth(1, 90);
        table.setColumnWidth(2, 70);
        table.setColumnWidth(3, 70);
        table.setTableCellRenderer(2, new TableView().getSeverityIconRenderer());
        SwingUtils.setPreferredSize(table, 680, 400);
        Popups.message(null, prefs.getString("checksTable.title"), table);
    }

    
}
