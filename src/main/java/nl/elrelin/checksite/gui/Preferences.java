/*
 * Lazily creates one shared object that holds the user's preferences, the localized text bundles,
 * version and license information, and two lists of user agents and referenced websites read from
 * XML files bundled with the application. getInstance builds it in a fixed order: the constructor
 * sets up the bundles, logging, version and license. Then load applies defaults and overlays the
 * saved plist, the two XML lists are parsed, and proxy system properties are set. Callers change
 * the public fields directly. save writes them back through toPropertyList, using the same keys
 * that loadProperties reads, together with the version string that load compares on the next
 * start.
 */
package nl.elrelin.checksite.gui;

import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.awt.Font;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.elrelin.checksite.runner.Href;
import nl.elrelin.checksite.runner.Verdict;
import nl.elrelin.checksite.runner.check.Check;
import nl.elrelin.util.Callback;
import nl.elrelin.util.DynamicResourceBundle;
import nl.elrelin.util.LoadUtils;
import nl.elrelin.util.LogHelper;
import nl.elrelin.util.Platform;
import nl.elrelin.util.ResourceFile;
import nl.elrelin.util.Version;
import nl.elrelin.util.xml.PropertyList;
import nl.elrelin.util.xml.XMLHelper;
import nl.elrelin.util.xml.XPath;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Main interface for reading user preferences and bundle texts.
 * This class supports both files and App Store sandbox configurations.
 */
public final class Preferences {
	
	/**
	 * Read from the build.version entry of the bundled version file; stays null if that file
	 * cannot be loaded.
	 */
	private Version version;
	
	/**
	 * Localization bundle containing all human-readable descriptions
	 * of the various GUI elements.
	 */
	private DynamicResourceBundle textsBundle;
	
	/**
	 * Localization bundle containing all human-readable descriptions
	 * of the various checks.
	 */
	private DynamicResourceBundle checksBundle;
	
	/**
	 * Chosen once in the constructor, from the sandbox check in initializeLicenseInfo.
	 */
	private LicenseInfo license;
	/**
	 * Maps each label to its user agent string, kept in the order of the bundled XML file.
	 */
	private Map<String, String> userAgents;
	/**
	 * Maps each reference's label attribute to the element's text, in document order.
	 */
	private Map<String, String> referencedWebsites;

	/**
	 * Defaults to 0 when the preferences file has no value.
	 */
	public int selectedView;
	
	public boolean validationEnabled;
	
	/**
	 * Defaults to "w3c".
	 */
	public String validationService;
	
	/**
	 * Whether to follow links on the referenced page, or only
	 * to check the referenced page itself.
	 */
	public boolean followLinks;
	
	/**
	 * Defaults to 1.
	 */
	public int runnerThreads;
	
	/**
	 * The maximum amount of pages to visit.
	 */
	public int maxPages;
	
	/**
	 * The maximum number of milliseconds per job that can be spent in
	 * the checker. The default value equals one hour.
	 */
	public int timeLimit;
	
	/**
	 * Comma-separated list of section names (or prefixes) that should be
	 * excluded from link crawling.
	 */
	public String excludeFilter;
	
	/**
	 * Whether the website's robots.txt file should be visited before
	 * starting the crawling.
	 */
	public boolean visitRobotsTxt;
	
	/**
	 * Defaults to the empty string.
	 */
	public String userAgent;
	
	/**
	 * Both this flag and the next default to false.
	 */
	public boolean keepCookies;
	public boolean doNotTrack;
	
	/**
	 * Internal names of all checks that are disabled.
	 */
	public Set<String> disabledChecks;
	
	/**
	 * When false, getLastWindowBounds returns null even if bounds were stored.
	 */
	public boolean rememberWindowBounds;
	/**
	 * Holds "x,y,width,height" as text; getLastWindowBounds parses it into a Rectangle.
	 */
	public String lastWindowBounds;
	
	/**
	 * The proxy settings are applied to system properties only once, by checkProxy during
	 * getInstance.
	 */
	public boolean useProxy;
	public String proxyHost;
	public int proxyPort;
	
	/**
	 * The recent URLs in reverse chronological order.
	 */
	public List<Href> recentURLs;
	
	/**
	 * Whether to display live suggestions during URL input.
	 */
	public boolean urlContentAssist;
	
	public String lastExportDirectory;

	/**
	 * Whether to group the results in the tree view by page.
	 */
	public boolean groupTreeByPage;

	/**
	 * Whether the statistical report may be sent. This flag
	 * does not indicate that the report has already been sent.
	 */
	public boolean allowReport;

	/**
	 * Whether the user did send the report.
	 */
	public boolean report;

	/**
	 * Created and read only inside the synchronized getInstance.
	 */
	private static Preferences instance;

/* ----- Statics ----- */
	
	public static final String APP_NAME = "CheckSite";
	
	/**
	 * Used for the license only when the App Store sandbox is not enabled.
	 */
	public static final File LICENSE_FILE = Platform.getApplicationData(
			APP_NAME, "license.properties");
	
	private static final ResourceFile VERSION_FILE = new ResourceFile("resources/version.properties");
	private static final File PREFS_FILE = Platform.getApplicationData(APP_NAME, "preferences.plist");
	private static final ResourceFile CHECKS_BUNDLE =
			new ResourceFile("resources/checks.properties");
	private static final ResourceFile GUI_BUNDLE =
			new ResourceFile("resources/gui.properties");
	
	private static final File LOG_FILE = Platform.getApplicationData(APP_NAME, "log.txt");
	
	/**
	 * Upper bound on the list kept by addRecentURL, counting the newly added URL.
	 */
	private static final int MAX_RECENT_URLS = 10;
	
	private static final ResourceFile USER_AGENTS_FILE = new ResourceFile("resources/user_agents.xml");
	private static final ResourceFile REFERENCED_WEBSITES_FILE = new ResourceFile("resources/referenced_websites.xml");
	/**
	 * Trims each part and drops empty ones, so " 10, 20,,800,600" yields the four parts 10, 20,
	 * 800 and 600.
	 */
	private static final Splitter RECTANGLE_VALUE_SPLITTER = Splitter.on(',').omitEmptyStrings().trimResults();
	
	private static final Logger LOGGER = Logger.getLogger(Preferences.class.getName());
	
	/**
	 * The bundles are created before logging is set up, and version and license are read
	 * afterwards, so failures in those later steps go to the configured handlers.
	 */
	private Preferences() {
		textsBundle = new DynamicResourceBundle(GUI_BUNDLE, Charsets.UTF_8);
		checksBundle = new DynamicResourceBundle(CHECKS_BUNDLE, Charsets.UTF_8);
		
		initializeLogging();
		loadVersionInformation();
		license = initializeLicenseInfo();
	}
	
	/**
	 * Turns off the parent handlers so the application's messages are not also handled by ancestor
	 * loggers. Adds console, file and callback handlers; the callback handler forwards throwables
	 * to GUI.reportException.
	 */
	private void initializeLogging() {
		Logger parentLogger = LogHelper.getLogger("nl.elrelin.checksite");
		parentLogger.setUseParentHandlers(false);
		parentLogger.addHandler(LogHelper.createConsoleHandler());
		parentLogger.addHandler(LogHelper.createFileHandler(LOG_FILE));
		parentLogger.addHandler(LogHelper.createCallbackHandler(new Callback<Throwable>(){
			@Override
			public void call(Throwable e) {
				GUI.reportException(e);
			}
		}));

		// Any exception not caught on any thread is logged as SEVERE and then shown through the
		// GUI.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				parentLogger.log(Level.SEVERE, "Uncaught exception", e);
				GUI.reportException(e);
			}
		});
	}
	
	/**
	 * A failure is logged, not thrown, so construction continues with a null version.
	 */
	private void loadVersionInformation() {
		try {
			Properties versionInfo = LoadUtils.loadProperties(VERSION_FILE, Charsets.UTF_8);
			version = new Version(versionInfo.getProperty("build.version"));
		} catch (Exception e) {
			LOGGER.severe("Cannot load version information");
		}
	}
	
	/**
	 * Inside the App Store sandbox the license comes from the sandbox instance; otherwise it is
	 * read from LICENSE_FILE.
	 */
	private LicenseInfo initializeLicenseInfo() {
		if (Platform.isAppStoreSandboxEnabled()) {
			return LicenseInfo.getAppStoreInstance();
		} else {
			return LicenseInfo.getInstance(LICENSE_FILE);
		}
	}
	
	/**
	 * An empty PropertyList is applied first so every field gets its default. The saved file then
	 * overrides whatever keys it holds. If parsing fails, the defaults remain. If the error
	 * happens inside loadProperties, the fields assigned before it keep their loaded values.
	 */
	private void load() {
		loadProperties(new PropertyList());
		
		if (PREFS_FILE.exists()) {
			try {
				PropertyList loaded = PropertyList.load(PREFS_FILE);
				// A file written by another build is still loaded, but the sent-report flag is
				// cleared. For example, a saved reportSent of true from another version ends up as
				// report == false.
				boolean sameVersion = ((String) loaded.getProperty("version", "")).equals(version.toString());
				if (!sameVersion) {
					LOGGER.log(Level.WARNING, "Preferences file has incompatible version");
				}
				loadProperties(loaded);
				if (!sameVersion) {
					report = false;
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception loading preferences", e);
			}
		} else {
			LOGGER.info("Preferences file does not exist at " + PREFS_FILE.getAbsolutePath());
		}
	}
	
	/**
	 * Each value is cast to the type of its field, and the second argument is the value used when
	 * the key is absent. Several keys differ from the field names: groupTreeViewByPage,
	 * reportAllowed and reportSent. toPropertyList must write the same keys.
	 */
	private void loadProperties(PropertyList plist) {
		selectedView = (Integer) plist.getProperty("selectedView", 0);
		validationEnabled = (Boolean) plist.getProperty("validationEnabled", true);
		validationService = (String) plist.getProperty("validationService", "w3c");
		followLinks = (Boolean) plist.getProperty("followLinks", true);
		runnerThreads = (Integer) plist.getProperty("runnerThreads", 1);
		maxPages = (Integer) plist.getProperty("maxPages", 100);
		timeLimit = (Integer) plist.getProperty("timeLimit", 3600000);
		excludeFilter = (String) plist.getProperty("excludeFilter", "");
		visitRobotsTxt = (Boolean) plist.getProperty("visitRobotsTxt", true);
		userAgent = (String) plist.getProperty("userAgent", "");
		keepCookies = (Boolean) plist.getProperty("keepCookies", false);
		doNotTrack = (Boolean) plist.getProperty("doNotTrack", false);
		
		List<String> disabledChecksList = plist.getArrayProperty("disabledChecks");
		// Copied into a HashSet, so duplicate names in the file collapse into one.
		disabledChecks = new HashSet<String>(disabledChecksList);
		
		rememberWindowBounds = (Boolean) plist.getProperty("rememberWindowBounds", true);
		lastWindowBounds = (String) plist.getProperty("lastWindowBounds", "");
		useProxy = (Boolean) plist.getProperty("useProxy", false);
		proxyHost = (String) plist.getProperty("proxyHost", "my.proxy.com");
		proxyPort = (Integer) plist.getProperty("proxyPort", 80);
		
		// A fresh list is built each time, keeping the stored order, which is newest first.
		recentURLs = new ArrayList<Href>();
		List<String> recentUrlsList = plist.getArrayProperty("recentURLs");
		for (String recent : recentUrlsList) {
			recentURLs.add(new Href(recent));
		}
		
		urlContentAssist = (Boolean) plist.getProperty("urlContentAssist", true);
		lastExportDirectory = (String) plist.getProperty("lastExportDirectory", "");
		groupTreeByPage = (Boolean) plist.getProperty("groupTreeViewByPage", false);
		allowReport = (Boolean) plist.getProperty("reportAllowed", true);
		report = (Boolean) plist.getProperty("reportSent", false);
	}
	
	/**
	 * Loads the internal user agent list. Unlike the other preferences,
	 * the user agent information is not stored in the preferences file,
	 * but rather in an XML file bundled with the distribution.
	 */
	private void loadUserAgents() {
		// The map is assigned before parsing, so a parse failure leaves an empty map rather than
		// null.
		userAgents = new LinkedHashMap<String, String>();
		try {
			Document xmlDocument = XMLHelper.parse(USER_AGENTS_FILE);
			for (Element uaElement : XPath.parse("//userAgent").findAll(xmlDocument)) {
				userAgents.put(uaElement.getChildText("label"), uaElement.getChildText("value"));
			}		
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot load user agents", e);
		}
	}
	
	/**
	 * Loads the internal list of referenced websites.
	 */
	private void loadReferencedWebsites() {
		// As with the user agents, a failure leaves an empty map.
		referencedWebsites = new LinkedHashMap<String, String>();
		try {
			Document xmlDocument = XMLHelper.parse(REFERENCED_WEBSITES_FILE);
			for (Element refElement : XPath.parse("//reference").findAll(xmlDocument)) {
				referencedWebsites.put(refElement.getAttributeValue("label"), refElement.getText());
			}		
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot load referenced websites", e);
		}
	}
	
	/**
	 * Only I/O errors are caught and logged; the in-memory values are unaffected either way.
	 */
	public void save() {
		LOGGER.info("Saving preferences to " + PREFS_FILE.getAbsolutePath());
		try {
			PropertyList plist = toPropertyList();
			plist.save(PREFS_FILE);
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Exception while saving preferences", e);
		}
	}
	
	/**
	 * Writes the current version first so that the next load can detect a file from a different
	 * build.
	 */
	private PropertyList toPropertyList() {
		PropertyList prefs = new PropertyList();
		prefs.setProperty("version", version.toString());
		prefs.setProperty("selectedView", selectedView);
		prefs.setProperty("validationEnabled", validationEnabled);
		prefs.setProperty("validationService", validationService);
		prefs.setProperty("followLinks", followLinks);
		prefs.setProperty("runnerThreads", runnerThreads);
		prefs.setProperty("maxPages", maxPages);
		prefs.setProperty("timeLimit", timeLimit);
		prefs.setProperty("excludeFilter", excludeFilter);
		prefs.setProperty("visitRobotsTxt", visitRobotsTxt);
		prefs.setProperty("userAgent", userAgent);
		prefs.setProperty("keepCookies", keepCookies);
		prefs.setProperty("doNotTrack", doNotTrack);
		// Stored as a list because the plist holds arrays; the order follows the set's iteration.
		prefs.setProperty("disabledChecks", ImmutableList.copyOf(disabledChecks));
		prefs.setProperty("rememberWindowBounds", rememberWindowBounds);
		prefs.setProperty("lastWindowBounds", lastWindowBounds);
		prefs.setProperty("useProxy", useProxy);
		prefs.setProperty("proxyHost", proxyHost);
		prefs.setProperty("proxyPort", proxyPort);
		// URLs are saved as strings and turned back into Href objects by loadProperties.
		prefs.setProperty("recentURLs", toStringForms(recentURLs));
		prefs.setProperty("urlContentAssist", urlContentAssist);
		prefs.setProperty("lastExportDirectory", lastExportDirectory);
		prefs.setProperty("groupTreeViewByPage", groupTreeByPage);
		prefs.setProperty("reportAllowed", allowReport);
		prefs.setProperty("reportSent", report);
		return prefs;
	}
	
	/**
	 * Converts each Href with toString, keeping the list order.
	 */
	private List<String> toStringForms(List<Href> urls) {
		List<String> result = new ArrayList<String>();
		for (Href url : urls) {
			result.add(url.toString());
		}
		return result;
	}
	
	/**
	 * Configures the system properties if a proxy should be used.
	 * Defaults to using a proxy on port 80.
	 */
	private void checkProxy() {
		// When the proxy is off, existing http.proxyHost and http.proxyPort values are left
		// untouched.
		if (useProxy) {
			System.setProperty("http.proxyHost", proxyHost);
			System.setProperty("http.proxyPort", String.valueOf(proxyPort));
		}
	}
	
	public Version getVersion() {
		return version;
	}
	
	public DynamicResourceBundle getTextsBundle() {
		return textsBundle;
	}
	
	public DynamicResourceBundle getChecksBundle() {
		return checksBundle;
	}
	
	/**
	 * Looks the key up in the GUI texts bundle, passing params to that bundle's getString.
	 */
	public String getString(String key, Object... params) {
		return textsBundle.getString(key, params);
	}
	
	/**
	 * Uses the check's name as the key in the checks bundle.
	 */
	public String getString(Check key) {
		return checksBundle.getString(key.getName());
	}
	
	/**
	 * The key is "Severity." followed by the enum constant's string form.
	 */
	public String getString(Check.Severity key) {
		return checksBundle.getString("Severity." + key);
	}
	
	/**
	 * The key is "Verdict." followed by the enum constant's string form.
	 */
	public String getString(Verdict key) {
		return checksBundle.getString("Verdict." + key);
	}
	
	public LicenseInfo getLicense() {
		return license;
	}
	
	public Map<String, String> getUserAgents() {
		return userAgents;
	}
	
	public Map<String, String> getReferencedWebsites() {
		return referencedWebsites;
	}
	
	/**
	 * Puts toAdd first, then copies the older URLs that are not equal to it until the list holds
	 * MAX_RECENT_URLS. For example, [A,B,C] plus B gives [B,A,C]. A full list of ten drops its
	 * oldest entry. The result is a new list, so a list returned earlier by getRecentURLs is not
	 * changed.
	 */
	public void addRecentURL(Href toAdd) {
		List<Href> newRecentURLs = new ArrayList<Href>();
		newRecentURLs.add(toAdd);
		for (Href url : recentURLs) {
			if (!toAdd.equals(url) && newRecentURLs.size() < MAX_RECENT_URLS) {
				newRecentURLs.add(url);
			}
		}
		recentURLs = newRecentURLs;
	}
	
	public List<Href> getRecentURLs() {
		return recentURLs;
	}
	
	/**
	 * A null or empty filter yields an empty set. Otherwise " a, b ,,c" yields {a, b, c}, because
	 * parts are trimmed and empty ones skipped.
	 */
	public Set<String> getExcludeFilter() {
		if (excludeFilter == null || excludeFilter.length() == 0) {
			return ImmutableSet.of();
		}
		Splitter filterSplitter = Splitter.on(',').trimResults().omitEmptyStrings();
		return ImmutableSet.copyOf(filterSplitter.split(excludeFilter));
	}
	
	public Rectangle getLastWindowBounds() {
		if (rememberWindowBounds && lastWindowBounds != null && !lastWindowBounds.isEmpty()) {
			// Parts are read in the order x, y, width, height, matching the Rectangle constructor.
			// The stored text needs at least four numeric parts.
			List<String> parts = RECTANGLE_VALUE_SPLITTER.splitToList(lastWindowBounds);
			return new Rectangle(
					Integer.parseInt(parts.get(0)),
					Integer.parseInt(parts.get(1)),
					Integer.parseInt(parts.get(2)),
					Integer.parseInt(parts.get(3)));
		}
		return null;
	}
	
	/**
	 * Returns the appropriate monospace font for the operating system.
	 */
	public Font getCodeFont() {
		// On OS X this is Monaco at 10 points; on other systems, Courier New at 11 points.
		if (Platform.isOSX()) {
			return new Font("Monaco", Font.PLAIN, 10);
		} else {
			return new Font("Courier New", Font.PLAIN, 11);
		}
	}
	
	/**
	 * Synchronization means only one instance is built, even under concurrent first calls. The
	 * steps run in order: construct, load the saved preferences, parse the two XML lists, then
	 * apply the proxy from the loaded values.
	 */
	public static synchronized Preferences getInstance() {
		if (instance == null) {
			instance = new Preferences();
			instance.load();
			instance.loadUserAgents();
			instance.loadReferencedWebsites();
			instance.checkProxy();
		}
		return instance;
	}
}
