/*
 * Builds and runs the preference dialogs: a full tabbed editor and a smaller basic dialog. show
 * has each create method build its widgets, seed them from the shared Preferences object and keep
 * them in fields. It then shows them through Popups.message. Only when the first button is chosen
 * does savePreferences read those fields back into prefs, so the fields hold meaningful widgets
 * only after show has built the panels. The static user-agent and follow-links helpers are shared
 * with showBasicPreferencesDialog, which writes back four settings and can open the full window
 * from its third button.
 */
package nl.elrelin.checksite.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

import nl.elrelin.checksite.runner.CheckCatalog;
import nl.elrelin.checksite.runner.check.Check;
import nl.elrelin.util.swing.Action;
import nl.elrelin.util.swing.ActionDelegate;
import nl.elrelin.util.swing.FormPanel;
import nl.elrelin.util.swing.MultiLabel;
import nl.elrelin.util.swing.Popups;
import nl.elrelin.util.swing.SwingUtils;

/**
 * The main preferences dialog that allows editing all global app preference settings.
 */
public class PreferencesWindow {

    /**
     * Supplies the localized labels through getString and the setting fields that are read and
     * overwritten; edits are written straight into this shared object.
     */
    private Preferences prefs;

    // Crawler panel.
    private JRadioButton[] followLinksButtons;
    private JComboBox runnerThreadsBox;
    private JTextField maxPagesField;
    private JTextField timeLimitField;
    private JTextField excludeFilterField;
    private JCheckBox visitRobotsTxt;

    // Request headers.
    private JComboBox userAgentField;
    private JCheckBox cookiesField;
    private JCheckBox doNotTrack;

    // Check panel.
    private JCheckBox validationEnabled;
    private JComboBox validationServiceField;
    /**
     * Links each check checkbox to the check name it stands for; saveDisabledChecks walks this map
     * to rebuild the disabled set.
     */
    private Map<JCheckBox, String> enabledChecksMap;

    // Miscellaneous options.
    private JCheckBox urlContentAssist;
    private JCheckBox allowReport;
    private JCheckBox rememberWindowBounds;

    // Proxy settings.
    private JCheckBox useProxy;
    private JTextField proxyHostField;
    private JTextField proxyPortField;

    /**
     * Preferred pixel size of the whole tabbed panel shown in the popup.
     */
    private static final int PANEL_WIDTH = 500;
    private static final int PANEL_HEIGHT = 400;

    /**
     * The order must match the addTab order in show, because the list index selects the tab; for
     * example "checks" is index 2, the third tab.
     */
    private static final List<String> TAB_IDS = Arrays.asList("crawler", "headers", "checks", "general");

    /**
     * savePreferences parses the selected entry with Integer.parseInt, so every option must be a
     * plain integer string.
     */
    private static final String[] RUNNER_THREAD_OPTIONS = { "1", "2", "3", "4" };

    public PreferencesWindow(Preferences prefs){
        this.prefs = prefs;
    }
    
    /**
     * Shows the application preferences window.
     * @param tab the tab to select when opening the window, null for default
     */
    public void show(String tab){
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(prefs.getString("preferences.crawler"), createCrawlerPanel());
        tabs.addTab(prefs.getString("preferences.headers"), createHeadersPanel());
        tabs.addTab(prefs.getString("preferences.checks"), createChecksPanel());
        tabs.addTab(prefs.getString("preferences.general"), createMiscellaneousPanel());

        // A null or unknown id gives -1, which leaves the tabbed pane on its default first tab.
        int tabIndex = TAB_IDS.indexOf(tab);
        if(tabIndex != -1){
            tabs.setSelectedIndex(tabIndex);
        }

        JPanel prefsPanel = new JPanel(new BorderLayout());
        prefsPanel.setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
        prefsPanel.add(tabs, BorderLayout.CENTER);
        
        // Button order matters: show treats index 0 as OK and saves.
        List<String> buttons = Arrays.asList(prefs.getString("preferences.ok"), 
                prefs.getString("preferences.cancel"));
        int choice = Popups.message(null, prefs.getString("preferences.title"), prefsPanel, buttons);
        // Any other returned value discards the edits; prefs stays untouched and the widgets are
        // dropped.
        if(choice == 0){
            savePreferences();
        } 
    }

    private FormPanel createCrawlerPanel(){
        runnerThreadsBox = SwingUtils.createComboBox(RUNNER_THREAD_OPTIONS);
        // runnerThreads is an int while the box holds strings, so it is turned into text to match
        // an option.
        runnerThreadsBox.setSelectedItem(String.valueOf(prefs.runnerThreads));

        followLinksButtons = createFollowLinksButtons(prefs);

        maxPagesField = new JTextField();
        maxPagesField.setText(Integer.toString(prefs.maxPages));

        timeLimitField = new JTextField();
        // The time limit is kept in milliseconds but edited in whole seconds; 60000 shows as 60,
        // and integer division turns 1500 into 1.
        timeLimitField.setText(Integer.toString(prefs.timeLimit / 1000));

        visitRobotsTxt = new JCheckBox(prefs.getString("preferences.visitRobotsTxt"));
        visitRobotsTxt.setSelected(prefs.visitRobotsTxt);

        FormPanel crawlerPanel = new FormPanel(10, 10);
        crawlerPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        crawlerPanel.setVerticalAlignLabels(true);
        crawlerPanel.addRow(prefs.getString("preferences.checkPages"), followLinksButtons);
        crawlerPanel.addRow(visitRobotsTxt);
        crawlerPanel.addRow(prefs.getString("preferences.maxPages"), maxPagesField);
        crawlerPanel.addRow(prefs.getString("preferences.timeLimit"), timeLimitField);
        crawlerPanel.addRow(prefs.getString("preferences.runnerThreads"), runnerThreadsBox);
        crawlerPanel.addRow(createExcludeFilterSubPanel(), 100);
        SwingUtils.setOpaque(crawlerPanel, false);

        return crawlerPanel;
    }

    private JPanel createExcludeFilterSubPanel(){
        excludeFilterField = new JTextField();
        excludeFilterField.setText(prefs.excludeFilter);

        MultiLabel excludeFilterHelp = new MultiLabel(prefs.getString("preferences.excludeFilterHelp"), 100);
        // Shrinks the help text to a 9-point font.
        excludeFilterHelp.setFont(excludeFilterHelp.getFont().deriveFont(9f));

        FormPanel excludeFilterPanel = new FormPanel();
        excludeFilterPanel.setBorder(BorderFactory.createTitledBorder(prefs.getString("preferences.excludeFilter")));
        excludeFilterPanel.addRow(excludeFilterField);
        excludeFilterPanel.addRow(excludeFilterHelp);

        return excludeFilterPanel;
    }

    private FormPanel createHeadersPanel(){
        userAgentField = createUserAgentBox(prefs);
        // Lets up to 20 user agents show before the dropdown scrolls.
        userAgentField.setMaximumRowCount(20);

        doNotTrack = new JCheckBox(prefs.getString("preferences.doNotTrack"));
        doNotTrack.setSelected(prefs.doNotTrack);

        cookiesField = new JCheckBox(prefs.getString("preferences.keepCookies"));
        cookiesField.setSelected(prefs.keepCookies);

        FormPanel headersPanel = new FormPanel(10, 10);
        headersPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        headersPanel.addRow(prefs.getString("preferences.userAgent"), userAgentField);
        headersPanel.addRow(cookiesField);
        headersPanel.addRow(doNotTrack);
        SwingUtils.setOpaque(headersPanel, false);

        return headersPanel;
    }

    private FormPanel createChecksPanel(){
        validationEnabled = new JCheckBox(prefs.getString("preferences.validationEnabled"));
        validationEnabled.setSelected(prefs.validationEnabled);

        validationServiceField = SwingUtils.createComboBox(new String[] { prefs.getString("preferences.validator.w3c"), prefs.getString("preferences.validator.nu") });
        // Any stored service other than "validator.nu" selects the W3C label.
        // getSelectedValidationService maps labels back by looking for "validator.nu" in the
        // lowercased text, so the localized nu label must contain that text, or saving stores
        // "w3c".
        validationServiceField.setSelectedItem(prefs.getString(prefs.validationService.equals("validator.nu") ?
                "preferences.validator.nu" : "preferences.validator.w3c"));

        List<Check> supportedChecks = getAvailableChecks();
        // One grid row per check with a 5-pixel vertical gap; an empty list gives zero rows, which
        // GridLayout accepts because the column count is 1.
        JPanel enableChecksPanel = new JPanel(new GridLayout(supportedChecks.size(), 1, 0, 5));

        enabledChecksMap = new HashMap<JCheckBox, String>();
        for(Check check : supportedChecks){
            JCheckBox checkbox = new JCheckBox(prefs.getString(check));
            // Preferences store only disabled names, so a check not listed there starts ticked.
            checkbox.setSelected(!prefs.disabledChecks.contains(check.getName()));
            enabledChecksMap.put(checkbox, check.getName());
            enableChecksPanel.add(checkbox);
        }

        JScrollPane checksScrollPane = new JScrollPane(enableChecksPanel);
        checksScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        checksScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        // Fixes the list height at 240 pixels so long catalogs scroll instead of stretching the
        // tab.
        SwingUtils.setPreferredHeight(checksScrollPane, 240);

        JButton showAllChecksButton = new JButton(prefs.getString("preferences.showAvailableChecks"));
        // The string names the public @Action method showAllChecks below, so the two must stay in
        // step.
        showAllChecksButton.addActionListener(new ActionDelegate(this, "showAllChecks"));

        JPanel checksHeaderPanel = new JPanel(new BorderLayout(0, 0));
        checksHeaderPanel.add(new JLabel(prefs.getString("preferences.enableDisableChecks")), BorderLayout.CENTER);
        checksHeaderPanel.add(showAllChecksButton, BorderLayout.EAST);

        FormPanel checksPanel = new FormPanel(10, 10);
        checksPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        checksPanel.addRow(validationEnabled, validationServiceField);
        checksPanel.add(checksHeaderPanel);
        checksPanel.addRow(checksScrollPane);
        SwingUtils.setOpaque(checksPanel, false);

        return checksPanel;
    }

    private FormPanel createMiscellaneousPanel(){
        urlContentAssist = new JCheckBox(prefs.getString("preferences.urlContentAssist"));
        urlContentAssist.setSelected(prefs.urlContentAssist);

        allowReport = new JCheckBox(prefs.getString("preferences.allowReport"));
        allowReport.setSelected(prefs.allowReport);

        rememberWindowBounds = new JCheckBox(prefs.getString("preferences.rememberWindowBounds"));
        rememberWindowBounds.setSelected(prefs.rememberWindowBounds);

        FormPanel miscPanel = new FormPanel(10, 10);
        miscPanel.setVerticalAlignLabels(true);
        miscPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        miscPanel.addRow(urlContentAssist);
        miscPanel.addRow(allowReport);
        miscPanel.addRow(rememberWindowBounds);
        miscPanel.addRow(createProxyPanel(), 160);
        SwingUtils.setOpaque(miscPanel, false);

        return miscPanel;
    }

    /**
     * Copies the catalog's checks and sorts the copy by localized label, so the catalog's own list
     * is not reordered. String.compareTo is case-sensitive, so "Zebra" sorts before "apple".
     */
    private List<Check> getAvailableChecks(){
        CheckCatalog checkCatalog = new CheckCatalog();
        List<Check> checks = new ArrayList<Check>(checkCatalog.getAvailableChecks());
        Collections.sort(checks, new Comparator<Check>(){
            @Override
            public int compare(Check a, Check b){
                return prefs.getString(a).compareTo(prefs.getString(b));
            }
        });
        return checks;
    }
    
    @Action
    public void showAllChecks(){
        // Opens the catalog overview; it does not change any preference.
        GUI.showAvailableChecksWindow();
    }

    private FormPanel createProxyPanel(){
        useProxy = new JCheckBox();
        useProxy.setSelected(prefs.useProxy);

        proxyHostField = new JTextField();
        proxyHostField.setText(prefs.proxyHost);

        proxyPortField = new JTextField();
        // The int port is shown as text and parsed back by getNumericField on save.
        proxyPortField.setText(String.valueOf(prefs.proxyPort));

        MultiLabel proxyWarningLabel = new MultiLabel(prefs.getString("preferences.proxyWarning"), 100);
        proxyWarningLabel.setFont(proxyWarningLabel.getFont().deriveFont(9f));

        FormPanel proxyPanel = new FormPanel();
        proxyPanel.setBorder(BorderFactory.createTitledBorder(prefs.getString("preferences.proxy")));
        proxyPanel.addRow(prefs.getString("preferences.useProxy"), useProxy);
        proxyPanel.addRow(prefs.getString("preferences.proxyHost"), proxyHostField);
        proxyPanel.addRow(prefs.getString("preferences.proxyPort"), proxyPortField);
        proxyPanel.addRow(proxyWarningLabel);

        return proxyPanel;
    }

    private void savePreferences(){
        prefs.allowReport = allowReport.isSelected();
        // The two radio buttons share a ButtonGroup, so index 0 being selected means "entire
        // website" and anything else means homepage only.
        prefs.followLinks = followLinksButtons[0].isSelected();
        // Parsing works because the box only offers the numeric RUNNER_THREAD_OPTIONS.
        prefs.runnerThreads = Integer.parseInt((String) runnerThreadsBox.getSelectedItem());
        // Text that does not parse, such as "abc" or an empty field, keeps the previous value; any
        // integer that parses is stored, negatives included.
        prefs.maxPages = getNumericField(maxPagesField, prefs.maxPages);
        // Seconds are converted back to milliseconds: "90" becomes 90000. Bad input reuses the old
        // value in whole seconds, so 1500 becomes 1000.
        prefs.timeLimit = getNumericField(timeLimitField, prefs.timeLimit / 1000) * 1000;
        prefs.excludeFilter = excludeFilterField.getText().trim();
        prefs.visitRobotsTxt = visitRobotsTxt.isSelected();
        prefs.userAgent = getSelectedUserAgent(userAgentField, prefs);
        prefs.keepCookies = cookiesField.isSelected();
        prefs.doNotTrack = doNotTrack.isSelected();
        prefs.validationEnabled = validationEnabled.isSelected();
        prefs.validationService = getSelectedValidationService();
        // Must run while enabledChecksMap still holds this dialog's checkboxes; it rebuilds the
        // disabled set from scratch.
        saveDisabledChecks();
        prefs.useProxy = useProxy.isSelected();
        prefs.proxyHost = proxyHostField.getText();
        // Unlike the other numeric fields, a bad port falls back to 80 rather than the previous
        // port.
        prefs.proxyPort = getNumericField(proxyPortField, 80);
        prefs.urlContentAssist = urlContentAssist.isSelected();
        prefs.rememberWindowBounds = rememberWindowBounds.isSelected();
    }

    private void saveDisabledChecks(){
        // Clearing first means any disabled name without a checkbox in this dialog is dropped from
        // the set.
        prefs.disabledChecks.clear();
        for(JCheckBox cb : enabledChecksMap.keySet()){
            if(!cb.isSelected()){
                prefs.disabledChecks.add(enabledChecksMap.get(cb));
            }
        }
    }

    private String getSelectedValidationService(){
        String selected = (String) validationServiceField.getSelectedItem();
        // Matching is on the visible label, so the label text decides the stored identifier; only
        // "validator.nu" and "w3c" are ever returned.
        if(selected.toLowerCase().contains("validator.nu")){
            return "validator.nu";
        } else {
            return "w3c";
        }
    }

    private int getNumericField(JTextField field, int defaultValue){
        try {
            // No trimming is done, so " 5" fails to parse and yields the default.
            return Integer.parseInt(field.getText());
        } catch(NumberFormatException e){
            return defaultValue;
        }
    }

    /**
     * Shows the basic preferences dialog. This dialog shows a limited subset of the full
     * preferences dialog.
     * @param parentWindow the parent window against which to open this window, or null to open a 
     * 'stand-alone' window
     */
    public static void showBasicPreferencesDialog(JFrame parentWindow){
        // Works on the shared singleton rather than on any PreferencesWindow instance.
        Preferences prefs = Preferences.getInstance();

        JRadioButton[] followLinksButtons = createFollowLinksButtons(prefs);
        
        // The second constructor argument sets the initial ticked state from the current
        // preference.
        JCheckBox validationCheckBox = new JCheckBox(prefs.getString("preferences.validationEnabled"), prefs.validationEnabled);
        
        JComboBox userAgentBox = createUserAgentBox(prefs);
        
        JCheckBox visitRobotsTxtCheckBox = new JCheckBox(prefs.getString("preferences.visitRobotsTxt"), prefs.visitRobotsTxt);

        FormPanel prefsPanel = new FormPanel();
        prefsPanel.setVerticalAlignLabels(true);
        prefsPanel.addRow(prefs.getString("preferences.checkPages"), followLinksButtons);
        prefsPanel.addRow(validationCheckBox);
        prefsPanel.addRow(visitRobotsTxtCheckBox);
        prefsPanel.addRow(prefs.getString("preferences.userAgent"), userAgentBox);                
        // Fixes the basic dialog panel at 350 by 160 pixels.
        SwingUtils.setPreferredSize(prefsPanel, 350, 160);

        String title = prefs.getString("basicPreferences.title");
        // Index 0 saves, 1 cancels and 2 opens the full window; the checks below depend on this
        // order.
        List<String> buttons = Arrays.asList(prefs.getString("basicPreferences.save"), prefs.getString("basicPreferences.cancel"), prefs.getString("basicPreferences.showAll"));
        int chosen = Popups.message(parentWindow, title, prefsPanel, buttons);

        if(chosen == 0){
            // Only these four settings are written; every other preference keeps its value.
            prefs.followLinks = followLinksButtons[0].isSelected();
            prefs.validationEnabled = validationCheckBox.isSelected();
            prefs.visitRobotsTxt = visitRobotsTxtCheckBox.isSelected();
            prefs.userAgent = getSelectedUserAgent(userAgentBox, prefs);
        } else if(chosen == 2){
            // Choices made in the basic dialog are discarded; the full window reopens from the
            // stored values with the default tab.
            new PreferencesWindow(prefs).show(null);
        }
    }

    private static JComboBox createUserAgentBox(Preferences prefs){
        // The box lists the map's labels in its iteration order, and getSelectedUserAgent maps a
        // label back to its user-agent string.
        String[] labels = prefs.getUserAgents().keySet().toArray(new String[0]);
        JComboBox userAgentBox = new JComboBox(labels);
        // Preselects the label whose value equals the stored user agent; with no match the
        // empty-string label is requested, which is not among the options.
        userAgentBox.setSelectedItem(getSelectedUserAgentLabel(prefs));
        return userAgentBox;
    }

    private static String getSelectedUserAgent(JComboBox userAgentBox, Preferences prefs){
        String selectedLabel = (String) userAgentBox.getSelectedItem();
        // A label with no entry in the map yields null here, which is replaced by an empty user
        // agent.
        String userAgent = prefs.getUserAgents().get(selectedLabel);
        if(userAgent == null){
            userAgent = "";
        }
        return userAgent;
    }

    /**
     * Returns the first label, in the map's iteration order, whose value equals the stored user
     * agent; if several labels share that value, the first one wins.
     */
    private static String getSelectedUserAgentLabel(Preferences prefs){
        for(Map.Entry<String, String> entry : prefs.getUserAgents().entrySet()){
            if(entry.getValue().equals(prefs.userAgent)){
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Returns exactly two buttons, "entire website" at index 0 and "only homepage" at index 1. The
     * ButtonGroup keeps one selected, and callers read index 0 to set followLinks.
     */
    private static JRadioButton[] createFollowLinksButtons(Preferences prefs){
        JRadioButton all = new JRadioButton(prefs.getString("preferences.entireWebsite"), prefs.followLinks);
        JRadioButton home = new JRadioButton(prefs.getString("preferences.onlyHomepage"), !prefs.followLinks);
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(all);
        buttonGroup.add(home);
        return new JRadioButton[] {all, home};
    }
}
