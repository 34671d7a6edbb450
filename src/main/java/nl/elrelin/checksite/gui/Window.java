/*
 * Builds one main checker window and drives it: a URL field with a check button at the top, four
 * switchable result views in a card layout in the middle, and a code snippet renderer at the
 * bottom. A check starts in checkSite, which records the URL among the recent URLs, resets the
 * views by calling display with a null report, and hands the work to a new BackgroundWorker. The
 * package-private page callbacks pass progress to the glass-pane ProgressPanel, and a finished
 * report is shown through display. Views report selections through onSelectionChange, which sets
 * selectedURL and the snippet panel. Buttons and menu items reach the @Action methods through
 * method-name strings given to ActionDelegate.
 */
package nl.elrelin.checksite.gui;

import com.google.common.collect.ImmutableList;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import nl.elrelin.checksite.runner.CodeSnippetCatalog;
import nl.elrelin.checksite.runner.Href;
import nl.elrelin.checksite.runner.Hrefs;
import nl.elrelin.checksite.runner.Occurrence;
import nl.elrelin.checksite.runner.ReportSerializer;
import nl.elrelin.checksite.runner.SiteReport;
import nl.elrelin.checksite.runner.check.Check;
import nl.elrelin.checksite.runner.check.ValidationCheck;
import nl.elrelin.util.LoadUtils;
import nl.elrelin.util.Platform;
import nl.elrelin.util.ResourceFile;
import nl.elrelin.util.swing.Action;
import nl.elrelin.util.swing.ActionDelegate;
import nl.elrelin.util.swing.ComboFileDialog;
import nl.elrelin.util.swing.ContentAssistField;
import nl.elrelin.util.swing.MacIntegration;
import nl.elrelin.util.swing.Popups;
import nl.elrelin.util.swing.SwingUtils;

public class Window implements SelectionListener, WindowFocusListener {

	/**
	 * URL of the site being checked, set by checkSite and display; it is the base shown in
	 * progress messages and is null until the first check or display.
	 */
	private Href baseURL;
	/**
	 * Page currently selected in a view, or null when nothing is selected; the page actions check
	 * it before doing anything, and checkSite presets it to the base URL.
	 */
	private Href selectedURL;
	/**
	 * Report of the last finished check; display sets it to null while a check is running, and the
	 * export, header and snippet code only use it when it is non-null.
	 */
	private SiteReport lastReport;
	
	/**
	 * Shared with each BackgroundWorker and read by the snippet renderer and showPageResponse; it
	 * is cleared whenever a new check starts.
	 */
	private CodeSnippetCatalog snippetCatalog;
	private Preferences prefs;
	private GUI gui;
	
	private JFrame window;
	private ContentAssistField urlField;
	private JButton checkButton;
	/**
	 * Views in card order 0 to 3, the same indexes the view toggle buttons and prefs.selectedView
	 * use.
	 */
	private List<View> views;
	
	private CodeSnippetRenderer snippetRenderer;
	/**
	 * Installed as the frame's glass pane and hidden until a check shows progress or a message on
	 * it.
	 */
	private ProgressPanel progressPanel;
	/**
	 * Kept up to date by the window focus listener methods below, so callers can ask whether this
	 * frame is the active one.
	 */
	private boolean hasFocus;
	/**
	 * True only when prefs.report was false at construction; displayNoReportSelected shows the
	 * usage message on the first check and then clears this flag.
	 */
	private boolean showPrivacyMessage;
	
	/**
	 * Default frame size when no earlier window bounds are stored; the width also sets the snippet
	 * renderer's preferred width.
	 */
	public static final int WINDOW_WIDTH = 900;
	public static final int WINDOW_HEIGHT = 600;
	
	private static final ResourceFile ICON_FILE = new ResourceFile("resources/icon.png");
	private static final ResourceFile TABLE_ICON = new ResourceFile("resources/table_view.png");
	private static final ResourceFile TREE_ICON = new ResourceFile("resources/tree_view.png");
	private static final ResourceFile PAGE_ICON = new ResourceFile("resources/page_view.png");
	private static final ResourceFile SITEMAP_ICON = new ResourceFile("resources/sitemap_view.png");
	private static final ResourceFile DOWN_ARROW_ICON = new ResourceFile("resources/down_arrow.png");
	private static final ResourceFile PREFS_ICON = new ResourceFile("resources/preferences.png");
	
	private static final Logger LOGGER = Logger.getLogger(Window.class.getName());
	
	public Window(GUI gui){
		this.gui = gui;
		snippetCatalog = new CodeSnippetCatalog();
		prefs = Preferences.getInstance();
		// The list must exist before createGUI runs, because initView appends each view to it.
		views = new ArrayList<>();
		
		createGUI();
		// Set after createGUI, so it cannot affect the initial build, which never calls display.
		showPrivacyMessage = !prefs.report;
	}
	
	private void createGUI(){
		snippetRenderer = new CodeSnippetRenderer();
		snippetRenderer.setPreferredSize(new Dimension(WINDOW_WIDTH, 150));
		JPanel snippetRendererContainer = new JPanel(new BorderLayout());
		snippetRendererContainer.setBorder(BorderFactory.createEmptyBorder(10, 3, 10, 3));
		snippetRendererContainer.add(snippetRenderer, BorderLayout.CENTER);
		// Runs after the renderer exists; with a null page and null check it takes the final
		// branch, so the renderer starts empty, the click link starts null and selectedURL starts
		// null.
		onSelectionChange(null, null);
		
		JPanel contentPanel = new JPanel(new BorderLayout(10, 10));
		contentPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		contentPanel.add(createSelectionPanel(), BorderLayout.NORTH);
		contentPanel.add(createViewsPanel(), BorderLayout.CENTER);
		contentPanel.add(snippetRendererContainer, BorderLayout.SOUTH);
		
		// Created after the content panel and before createWindow, which installs it as the glass
		// pane.
		progressPanel = new ProgressPanel(contentPanel);
		progressPanel.setVisible(false);
		
		// The stored bounds may be null, and createWindow then falls back to the default size.
		createWindow(contentPanel, prefs.getLastWindowBounds());
	}
	
	private void createWindow(JPanel contentPanel, Rectangle requestedBounds){
		window = new JFrame(prefs.getString("global.title"));
		
		if(requestedBounds == null){
			window.setSize(WINDOW_WIDTH, WINDOW_HEIGHT);
			// A null argument to setLocationRelativeTo centres the 900x600 frame on the screen.
			window.setLocationRelativeTo(null);
		} else {
			window.setSize(requestedBounds.width, requestedBounds.height);
			window.setLocation(requestedBounds.x, requestedBounds.y);
		}
		window.setMinimumSize(new Dimension(600, 500));
		window.setLayout(new BorderLayout());
		window.add(contentPanel, BorderLayout.CENTER);
		window.setJMenuBar(gui.createMenuBar());
		window.setGlassPane(progressPanel);
		// The frame does not close by itself; the close request goes through the delegate to
		// close(), which first removes this window from the GUI and then disposes of it.
		window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		window.addWindowListener(SwingUtils.toCloseDelegate(new ActionDelegate(this, "close")));
		window.addWindowFocusListener(this);
		
		if(Platform.isOSX()){
			MacIntegration.setFullscreenEnabled(window, true);
		} else {
			window.setIconImage(SwingUtils.loadIconImage(ICON_FILE));
		}
		
		// Made visible only at the end, so the frame is never shown half built.
		window.setVisible(true);
	}
	
	private JPanel createSelectionPanel(){
		JButton prefsButton = new JButton(SwingUtils.loadIcon(PREFS_ICON));
		prefsButton.setToolTipText(prefs.getString("gui.tooltip.prefsButton"));
		prefsButton.addActionListener(new ActionDelegate(this, "showBasicPreferences"));
		
		checkButton = new JButton(prefs.getString("gui.checkButton"));
		checkButton.addActionListener(new ActionDelegate(this, "checkSite"));
		// Gives the text button the same height as the icon-only preferences button, so the two
		// line up.
		SwingUtils.setPreferredHeight(checkButton, prefsButton.getPreferredSize().height);
		
		JPanel buttonPanel = new JPanel(new BorderLayout(10, 0));
		buttonPanel.add(prefsButton, BorderLayout.WEST);
		buttonPanel.add(checkButton, BorderLayout.CENTER);
		
		JPanel topPanel = new JPanel(new BorderLayout(10, 0));
		topPanel.add(new JLabel(prefs.getString("gui.urlLabel")), BorderLayout.WEST);
		topPanel.add(createUrlField(), BorderLayout.CENTER);
		topPanel.add(buttonPanel, BorderLayout.EAST);
		
		return topPanel;
	}
	
	private ContentAssistField createUrlField(){
		urlField = new ContentAssistField();
		// Pressing Enter in the field starts a check in the same way as the check button.
		urlField.addActionListener(new ActionDelegate(this, "checkSite"));
		urlField.setToolTipText(prefs.getString("gui.tooltip.field"));
		urlField.setContentAssistEnabled(prefs.urlContentAssist);
		urlField.setContentAssistSuggestions(prefs.getRecentURLs());
		urlField.setMinimalMatch(2);
		return urlField;
	}
	
	private JPanel createViewsPanel(){
		final CardLayout viewsPanelLayout = new CardLayout();
		JPanel viewsPanel = new JPanel(viewsPanelLayout);
		
		// Each position is both the card name ("0" to "3") and the toggle button index, so this
		// order must match createViewButtons.
		initView(new TableView(), viewsPanel, 0);
		initView(new TreeView(), viewsPanel, 1);
		initView(new PageView(), viewsPanel, 2);
		initView(new SitemapView(), viewsPanel, 3);
		
		// Shows the card whose name is the saved index; for example, a saved 2 shows the PageView
		// card.
		viewsPanelLayout.show(viewsPanel, "" + prefs.selectedView);
		
		JPanel bottomPanel = new JPanel(new BorderLayout(10, 0));
		bottomPanel.add(createViewButtonPanel(viewsPanel, viewsPanelLayout), BorderLayout.WEST);
		bottomPanel.add(createOptionButtonPanel(), BorderLayout.EAST);
		
		JPanel viewPanel = new JPanel(new BorderLayout(0, 10));
		viewPanel.add(viewsPanel, BorderLayout.CENTER);
		viewPanel.add(bottomPanel, BorderLayout.SOUTH);
		viewPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		JPanel viewContainer = new JPanel(new BorderLayout());
		viewContainer.add(viewPanel, BorderLayout.CENTER);
		viewContainer.setBorder(BorderFactory.createTitledBorder(""));
		
		return viewContainer;
	}
	
	private JPanel createViewButtonPanel(final JPanel viewsPanel, final CardLayout viewsPanelLayout){
		final JToggleButton[] viewButtons = createViewButtons();
		// One row of four equal cells, one per view button.
		JPanel viewButtonPanel = new JPanel(new GridLayout(1, 4, 0, 0));
		for(int i=0; i<viewButtons.length; i++){
			// Need a final variable for the anonymous inner class below.
			final int index = i;
			
			viewButtonPanel.add(viewButtons[index]);
			viewButtons[index].addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					// Clicking shows the matching card and saves the index in prefs; the loop then
					// selects only the clicked button, so clicking an already selected toggle
					// leaves it selected instead of deselecting it.
					viewsPanelLayout.show(viewsPanel, "" + index);
					prefs.selectedView = index;
					
					for(int j=0; j<viewButtons.length; j++){
						viewButtons[j].setSelected(prefs.selectedView == j);
					}
				}
			});
		}
		
		return viewButtonPanel;
	}
	
	private JToggleButton[] createViewButtons(){
		return new JToggleButton[] {
				createViewButton(TABLE_ICON, "gui.tooltip.tableView", 0),
				createViewButton(TREE_ICON, "gui.tooltip.treeView", 1),
				createViewButton(PAGE_ICON, "gui.tooltip.pageView", 2),
				createViewButton(SITEMAP_ICON, "gui.tooltip.sitemapView", 3)
		};
	}
	
	private void initView(View view, JPanel parent, int pos){
		view.addSelectionListener(this);
		views.add(view);
		parent.add(view.getComponent(), "" + pos);
	}
	
	private JToggleButton createViewButton(ResourceFile icon, String tooltipKey, int pos){
		JToggleButton viewButton = new JToggleButton(SwingUtils.loadIcon(icon));
		// The initial selection comes from the saved view index, so at most one of the four
		// buttons starts selected.
		viewButton.setSelected(prefs.selectedView == pos);
		viewButton.setToolTipText(prefs.getString(tooltipKey));
		// Look-and-feel client properties that ask for segmented buttons; look-and-feels that do
		// not read these keys draw a plain toggle button.
		viewButton.putClientProperty("JButton.buttonType", "segmented");
		
		// Index 0 maps to "first", 1 and 2 to "middle" and 3 to "last"; a position outside 0 to 3
		// throws an index exception.
		String segment = ImmutableList.of("first", "middle", "middle", "last").get(pos);
		viewButton.putClientProperty("JButton.segmentPosition", segment);
		
		return viewButton;
	}
	
	private JPanel createOptionButtonPanel(){
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
		// A null icon gives a text-only button; the two buttons with the arrow icon open popup
		// menus.
		panel.add(createOptionButton("gui.pageButton", null, "openPageInBrowser"));
		panel.add(createOptionButton("gui.showGroupButton", DOWN_ARROW_ICON, "showButtonClicked"));
		panel.add(createOptionButton("gui.exportButton", DOWN_ARROW_ICON, "exportButtonClicked"));
		return panel;
	}
	
	private JButton createOptionButton(String key, ResourceFile icon, String actionMethod){
		JButton optionButton = new JButton(prefs.getString(key));
		
		if(icon != null){
			optionButton.setIcon(SwingUtils.loadIcon(icon));
		}
		
		optionButton.addActionListener(new ActionDelegate(this, actionMethod));
		// Places the text to the left of the icon, so the down arrow appears on the right.
		optionButton.setHorizontalTextPosition(SwingConstants.LEFT);
		optionButton.putClientProperty("JButton.buttonType", "textured");
		return optionButton;
	}
	
	/**
	 * Checks the site at the given base URL. The GUI will be updated with the
	 * current status of the check as soon as possible. Once the check is finished,
	 * the GUI will receive a callback with the final result.
	 */
	public void checkSite(Href base){
		baseURL = base;
		// Presetting the selection to the base page means the page actions have a target while the
		// check runs.
		selectedURL = base;
		
		prefs.addRecentURL(baseURL);
		gui.recreateRecentWindowMenus();
		urlField.setContentAssistSuggestions(prefs.getRecentURLs());
		
		// A null report clears every view, empties the snippet catalog and starts the progress
		// animation.
		display(baseURL, null);
		
		// Each check gets a new worker, which receives the shared snippet catalog.
		BackgroundWorker worker = new BackgroundWorker(baseURL, this, snippetCatalog);
		worker.execute();
	}
	
	public void checkSite(String baseURL){
		// Returns null for text that cannot be parsed as a URL, and the user then sees the
		// invalid-URL message containing the raw text.
		Href attempted = Hrefs.attemptParse(baseURL);
		
		if(attempted != null){
			checkSite(attempted);
		} else {
			Popups.message(window, prefs.getString("message.invalidURL", baseURL));
		}
	}
	
	@Action
	public void checkSite(){
		checkSite(urlField.getText());
	}
	
	@Action
	public void openPageInBrowser(){
		if(selectedURL == null){
			Popups.message(window, prefs.getString("message.noPageSelected"));
			return;
		}
		
		SwingUtils.openBrowser(selectedURL.toString());
	}
	
	@Action
	public void openValidatorInBrowser(){
		if(selectedURL == null){
			Popups.message(window, prefs.getString("message.noPageSelected"));
			return;
		}
		
		// A new ValidationCheck, using the validation service set in preferences, builds the
		// results-page URL for the selected page.
		ValidationCheck validator = new ValidationCheck(prefs.validationService);
		SwingUtils.openBrowser(validator.getResultsPageURL(selectedURL).toString());
	}
	
	private void exportResults(ReportSerializer reportSerializer){
		if(lastReport == null){
			Popups.message(window, prefs.getString("message.noResultsAvailable"));
			return;
		}
		
		String fileExt = reportSerializer.getFileExtension();
		
		ComboFileDialog dialog = new ComboFileDialog();
		dialog.setTitle(prefs.getString("gui.export.dialog"));
		dialog.setStartDirectory(prefs.lastExportDirectory);
		// The filter description uses the upper-cased extension, so an extension of "xml" is shown
		// as XML.
		dialog.setFilter(prefs.getString("gui.export.fileDesc", fileExt.toUpperCase()), fileExt);
		File dest = dialog.showSaveDialog(window, fileExt);
		
		if(dest != null){
			exportResults(reportSerializer, dest);
			// Stores the chosen file's parent directory as the start directory of the next export
			// dialog; this happens after any export attempt, whether it succeeded or not.
			prefs.lastExportDirectory = dest.getParentFile().getAbsolutePath();
		}
	}
	
	private void exportResults(ReportSerializer reportSerializer, File destFile){
		FileOutputStream output = null;
		
		try {
			// An existing file is deleted before the new output stream is opened on it.
			if(destFile.exists()){
				LoadUtils.delete(destFile);
			}
			
			output = new FileOutputStream(destFile);
			reportSerializer.serialize(lastReport, output);
			
			Popups.message(window, prefs.getString("gui.export.done", destFile.getName()));
		} catch(IOException e){
			// Only an IOException is handled here: it is logged and the user sees an error naming
			// the file.
			LOGGER.log(Level.WARNING, "Exception while exporting results", e);
			Popups.message(window, prefs.getString("gui.export.error", destFile.getName()));
		} finally {
			// Also runs when the stream was never opened, in which case output is still null.
			LoadUtils.closeQuietly(output);
		}
	}
	
	@Action
	public void showButtonClicked(Object sourceButton){
		if(selectedURL == null){
			Popups.message(window, prefs.getString("message.noPageSelected"));
			return;
		}
		
		// LinkedHashMap keeps insertion order, which becomes the order of the items in the menu.
		Map<String, String> menuItems = new LinkedHashMap<>();
		menuItems.put("gui.showResponseButton", "showPageResponse");
		menuItems.put("gui.showHeadersButton", "showPageHeaders");
		menuItems.put("gui.validationButton", "openValidatorInBrowser");
		showPopupMenu(menuItems, (JButton) sourceButton);
	}
	
	@Action
	public void exportButtonClicked(Object sourceButton){
		if(lastReport == null){
			Popups.message(window, prefs.getString("message.noResultsAvailable"));
			return;
		}
		
		Map<String, String> exportItems = new LinkedHashMap<>();
		exportItems.put("gui.export.xml", "exportToXML");
		exportItems.put("gui.export.json", "exportToJSON");
		exportItems.put("gui.export.excel", "exportToExcel");
		// An empty key marks a separator in showPopupMenu; because map keys are unique, each menu
		// can hold only one such entry.
		exportItems.put("", "");
		exportItems.put("gui.export.sitemapXML", "exportSitemapXML");
		showPopupMenu(exportItems, (JButton) sourceButton);
	}
	
	private void showPopupMenu(Map<String, String> menuItems, JButton sourceButton){
		JPopupMenu popup = new JPopupMenu();
		
		for(Map.Entry<String, String> entry: menuItems.entrySet()){
			// An empty key adds a separator and no menu item, so its value is never bound to a
			// method.
			if(entry.getKey().isEmpty()){
				popup.addSeparator();
				continue;
			}
			
			JMenuItem item = new JMenuItem(prefs.getString(entry.getKey()));
			item.addActionListener(new ActionDelegate(this, entry.getValue()));
			popup.add(item);
		}
		
		// Places the popup's top-left corner at the button's bottom-left corner, so the menu drops
		// down below the button.
		popup.show(sourceButton, 0, sourceButton.getHeight());
	}
	
	@Action
	public void showPageResponse(){
		if(selectedURL == null){
			Popups.message(window, prefs.getString("message.noPageSelected"));
		} else if(!snippetCatalog.containsPage(selectedURL)) {
			Popups.message(window, prefs.getString("gui.pageNotAvailable"));
		} else {
			String response = snippetCatalog.getPageResponse(selectedURL);
			ResponseDownload.showResponse(selectedURL, response);
		}
	}
	
	@Action
	public void showPageHeaders(){
		if(selectedURL == null){
			Popups.message(window, prefs.getString("message.noPageSelected"));
		} else if(lastReport == null){
			// While a check runs the base page is selected but there is no report yet.
			Popups.message(window, prefs.getString("gui.pageNotAvailable"));
		} else {
			// Reads the headers from the page report for the selected URL in the last finished
			// report.
			ResponseDownload.showHeaders(selectedURL, lastReport.getPageReport(selectedURL).getHeaders());
		}
	}
	
	@Action
	public void exportToXML(){
		// Each export builds a new serializer with the checks bundle and the version from
		// preferences; the four export methods differ only in the factory they call.
		exportResults(ReportSerializer.xml(prefs.getChecksBundle(), prefs.getVersion()));
	}
	
	@Action
	public void exportToJSON(){
		exportResults(ReportSerializer.json(prefs.getChecksBundle(), prefs.getVersion()));
	}
	
	@Action
	public void exportToExcel(){
		exportResults(ReportSerializer.excel(prefs.getChecksBundle(), prefs.getVersion()));
	}
	
	@Action
	public void exportSitemapXML(){
		exportResults(ReportSerializer.sitemap(prefs.getChecksBundle(), prefs.getVersion()));
	}
	
	@Action
	public void showBasicPreferences(){
		PreferencesWindow.showBasicPreferencesDialog(window);
	}
	
	/**
	 * Refreshes the GUI with the contents of the given report. The view simply reads
	 * the report and updates its view accordingly.
	 * @param base The base URL of the original site.
	 * @param report The report, or <tt>null</tt> if the check is still running.
	 */
	public void display(Href base, SiteReport report){
		baseURL = base;
		// The fields are set before the views are updated, so view selections fired during display
		// see the new report.
		lastReport = report;
		
		window.setTitle(prefs.getString("global.windowTitle", base));
		// Clears the snippet; later selections in the views fill it again through
		// onSelectionChange.
		snippetRenderer.setDisplayed(snippetCatalog, null);
		
		for(View view: views){
			view.display(base, report);
		}
		
		if(report == null){
			displayNoReportSelected();
		} else {
			displaySelectedReport(base);
		}
	}
	
	private void displayNoReportSelected(){
		snippetCatalog.clear();
		progressPanel.startAnimation();
		
		// At most one top message appears each time a check starts: the one-time usage message
		// first, and otherwise the trial message with the remaining days when the license is not
		// activated.
		if(showPrivacyMessage){
			progressPanel.showTopMessage(prefs.getString("message.usageInfo"));
			showPrivacyMessage = false;
		} else if(!prefs.getLicense().isActivated()){
			progressPanel.showTopMessage(prefs.getString("message.usingTrial",
					prefs.getLicense().getTrialDaysRemaining()));
		}
	}
	
	private void displaySelectedReport(final Href base){
		progressPanel.stopAnimation();
		
		// Brings the field in line with the displayed base when the check was started without
		// typing, and leaves the text alone when it already matches.
		if(!urlField.getText().equals(base.toString())){
			urlField.setText(base.toString());
		}
		
		// The verdict is shown after the events already queued, and it reads lastReport at the
		// moment it runs.
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run(){
				progressPanel.showVerdict(base, lastReport.getVerdict());
			}
		});
	}
	
	void prePageCheckCallback(Href pageInProgress){
		// The false flag marks a page as starting, and postPageCheckCallback passes true once that
		// page is done.
		progressPanel.showProgress(baseURL, pageInProgress, false);
	}
	
	void postPageCheckCallback(Href pageInProgress){
		progressPanel.showProgress(baseURL, pageInProgress, true);
	}
	
	@Override
	public void onSelectionChange(Href selectedPage, Check selectedCheck){
		/* It's the responsibility of this method to react on the nullity of
		 * selectedPage.
		 */
		
		selectedURL = selectedPage;
		
		// There are three cases: a selected check with a report shows that check's occurrences on
		// the page, a page with a report shows the whole page, and anything else clears the
		// renderer.
		if(selectedCheck != null && lastReport != null){
			List<Occurrence> occurrences = lastReport.
					getPageReport(selectedPage).getOccurrences(selectedCheck);
			snippetRenderer.setDisplayed(snippetCatalog, occurrences);
		} else if(selectedPage != null && lastReport != null){
			snippetRenderer.setDisplayed(snippetCatalog,
					ImmutableList.of(Occurrence.inFullPage(selectedPage)));
		} else {
			snippetRenderer.setDisplayed(snippetCatalog, null);
		}
		
		// The click link is set in every case, so it is replaced with null whenever the selection
		// is not a ValidationCheck.
		snippetRenderer.setClickLink(getSelectedSnippetClickLink(selectedPage, selectedCheck));
	}
	
	private Href getSelectedSnippetClickLink(Href selectedPage, Check selectedCheck){
		// Only a validation check has a results page to link to; for example, selecting one on a
		// page links to that page's results on the validation service.
		if(selectedCheck instanceof ValidationCheck){
			return ((ValidationCheck) selectedCheck).getResultsPageURL(selectedPage);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the base URL that was being checked at the last time the GUI
	 * was updated. If the GUI has never been updated, the return value will be null.
	 */
	public Href getBaseURL(){
		return baseURL;
	}
	
	@Override
	public void windowGainedFocus(WindowEvent e){
		hasFocus = true;
	}
	
	@Override
	public void windowLostFocus(WindowEvent e){
		hasFocus = false;
	}
	
	public JMenuBar getMenuBar(){
		return window.getJMenuBar();
	}
	
	public boolean hasFocus(){
		return hasFocus;
	}
	
	public void focusField(){
		// Brings the frame to the front and selects the whole URL, so typing replaces the old
		// address.
		window.toFront();
		urlField.selectAll();
		urlField.requestFocus();
	}
	
	@Action
	public void close(){
		// The GUI drops this window before the frame is disposed.
		gui.closeWindow(this);
		window.dispose();
	}
	
	public Rectangle getWindowBounds(){
		// Returns the frame's current position and size, which use the same Rectangle form that
		// createWindow accepts as requested bounds.
		return window.getBounds();
	}
}
