package nl.elrelin.checksite.runner;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import nl.elrelin.checksite.runner.check.CSSCheck;
import nl.elrelin.checksite.runner.check.Check;
import nl.elrelin.checksite.runner.check.HTML5Check;
import nl.elrelin.checksite.runner.check.HTMLCheck;
import nl.elrelin.checksite.runner.check.PreliminaryCheck;
import nl.elrelin.checksite.runner.check.RobotsTxtCheck;
import nl.elrelin.checksite.runner.check.ValidationCheck;

/**
 * The check catalog contains all sorts of settings and options used by
 * runner.
 */
public class CheckCatalog {

	private boolean followLinks;
	private boolean visitRobotsTxt;

	private boolean validationEnabled;
	private String validationService;

	private int pageLimit;
	private long timeLimit;
	private Set<String> disabledChecks;
	private Set<String> excludeFilters;
	private String userAgent;
	private boolean keepCookies;
	private boolean doNotTrack;
	private int threads;

	/**
	 * Defaults: links followed, robots.txt visited, validation on, 100 pages, one hour (3,600,000
	 * ms), one thread, no user agent, no cookies kept and no DNT header.
	 */
	public CheckCatalog(){
		followLinks = true;
		visitRobotsTxt = true;
		validationEnabled = true;
		validationService = "w3c";
		pageLimit = 100;
		timeLimit = 3600000;
		disabledChecks = new CopyOnWriteArraySet<>();
		excludeFilters = new CopyOnWriteArraySet<>();
		userAgent = "";
		keepCookies = false;
		doNotTrack = false;
		threads = 1;
	}
	
	/**
	 * Returns a list containing all checks that are available to be
	 * executed by a checkrunner.
	 */
	public List<Check> getAvailableChecks(){
		// The list is rebuilt on every call so the validation check always uses the current
		// validation service. Preliminary checks come first, which fixes the order in which checks
		// are reported.
		ImmutableList.Builder<Check> checks = new ImmutableList.Builder<>();
		checks.add(PreliminaryCheck.values());
		checks.add(new ValidationCheck(validationService));
		checks.add(HTMLCheck.values());
		checks.add(HTML5Check.values());
		checks.add(CSSCheck.values());
		checks.add(RobotsTxtCheck.values());
		return checks.build();
	}
	
	/**
	 * Matches names exactly and returns the first check with that name, or null when no check has
	 * it. Disabled checks are still returned.
	 */
	public Check getCheck(String name){
		for(Check check : getAvailableChecks()){
			if(check.getName().equals(name)){
				return check;
			}
		}
		return null;
	}
	
	/**
	 * Returns the list of checks that should be executed for a given URL.
	 */
	public List<Check> getChecks(Href url, String mimeType){
		// Preliminary checks are left out here; they are fetched separately by
		// getPreliminaryChecks.
		List<Check> checks = new ArrayList<>();
		
		for(Check check : getAvailableChecks()){
			if(check.canPerform(url, mimeType) && !isDisabled(check) && !isPreliminary(check)){
				checks.add(check);
			}
		}
		
		return ImmutableList.copyOf(checks);
	}
	
	public List<PreliminaryCheck> getPreliminaryChecks(Href url, String mimeType){
		List<PreliminaryCheck> checks = new ArrayList<>();
		
		for(Check check : getAvailableChecks()){
			if(isPreliminary(check) && check.canPerform(url, mimeType) && !isDisabled(check)){
				// The cast holds because isPreliminary has just confirmed the type.
				checks.add((PreliminaryCheck) check);
			}
		}
		
		return ImmutableList.copyOf(checks);
	}
	
	/**
	 * Validation and DNT compliance can be switched off by their own settings as well as by name.
	 * DNT compliance only runs when the DNT header is actually sent.
	 */
	public boolean isDisabled(Check check){
		if(!validationEnabled && check instanceof ValidationCheck){
			return true;
		}
		if(!doNotTrack && check == PreliminaryCheck.DNT_COMPLIANCE){
			return true;
		}
		return disabledChecks.contains(check.getName());
	}
	
	private boolean isPreliminary(Check check){
		return check instanceof PreliminaryCheck;
	}
	
	/**
	 * Creates a runner that will execute checks with the settings
	 * specified in this catalog.
	 */
	public Runner buildRunner(){
		// setThreads clamps to at least 1, so any other value means more than one thread.
		if(threads == 1){
			return new CheckRunner(this);
		} else {
			return new ConcurrentCheckRunner(this, threads);
		}
	}

	/**
	 * Defines whether links should be followed by the crawler.
	 */
	public void setFollowLinks(boolean followLinks){
		this.followLinks = followLinks;
	}

	public boolean isFollowLinks(){
		return followLinks;
	}

	public void setVisitRobotsTxt(boolean visitRobotsTxt){
		this.visitRobotsTxt = visitRobotsTxt;
	}

	public boolean isVisitRobotsTxt(){
		return visitRobotsTxt;
	}
	
	public void setValidationEnabled(boolean validationEnabled){
		this.validationEnabled = validationEnabled;
	}
	
	public boolean isValidationEnabled(){
		return validationEnabled;
	}
	
	public void setValidationService(String validationService){
		this.validationService = validationService;
	}
	
	public String getValidationService(){
		return validationService;
	}

	/**
	 * Sets the maximum number of pages that the crawler should visit.
	 * If the crawler should only visit one page (the input), then the
	 * the value 1 can be used.
	 */
	public void setPageLimit(int pageLimit){
		// Values below 1 are raised to 1, so the start page is always visited.
		this.pageLimit = Math.max(1, pageLimit);
	}

	public int getPageLimit(){
		return pageLimit;
	}
	
	/**
	 * Sets the maximum time the crawler may run (in milliseconds). Once
	 * the time limit is reached, the crawler will stop even if not all
	 * pages have been visited. This ensures that the crawler does not
	 * take longer than the specified time period. The default value is
	 * 1 hour (3.600.000 ms).
	 */
	public void setTimeLimit(long timeLimit){
		// Not clamped: zero or a negative value makes the runner stop before the first page.
		this.timeLimit = timeLimit;
	}
	
	public long getTimeLimit(){
		return timeLimit;
	}

	public void setDisabledChecks(Collection<String> disabledChecks){
		// Replaces the thread-safe default set with an immutable copy, so the set returned by the
		// getter cannot be modified afterwards.
		this.disabledChecks = ImmutableSet.copyOf(disabledChecks);
	}
	
	public Set<String> getDisabledChecks(){
		return disabledChecks;
	}
	
	/**
	 * Sets a list of links that will be excluded from crawling.
	 * By default all outgoing links from a page are visited,
	 * unless the link contains a blacklisted part.
	 */
	public void setExcludeFilters(Collection<String> filters){
		// Filters are matched as substrings of each link relative to the base URL.
		this.excludeFilters = ImmutableSet.copyOf(filters);
	}
	
	public Set<String> getExcludeFilters(){
		return excludeFilters;
	}
	
	public void setUserAgent(String userAgent){
		this.userAgent = userAgent;
	}
	
	public String getUserAgent(){
		return userAgent;
	}
	
	public boolean hasUserAgent(){
		// Null and empty both mean that no User-Agent header is sent.
		return userAgent != null && !userAgent.isEmpty();
	}
	
	public void setKeepCookies(boolean keepCookies){
		this.keepCookies = keepCookies;
	}
	
	public boolean isKeepCookies(){
		return keepCookies;
	}
	
	public void setDoNotTrack(boolean doNotTrack){
		this.doNotTrack = doNotTrack;
	}
	
	public boolean isDoNotTrack(){
		return doNotTrack;
	}
	
	/**
	 * Sets the number of threads that should be used during checking.
	 */
	public void setThreads(int threads){
		// Values below 1 are raised to 1 so that a runner can always be built.
		this.threads = Math.max(1, threads);
	}
	
	public int getThreads(){
		return threads;
	}
}
