package nl.elrelin.checksite.runner;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ProtocolException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.elrelin.checksite.runner.check.Check;
import nl.elrelin.checksite.runner.check.PreliminaryCheck;
import nl.elrelin.util.HttpResponse;
import nl.elrelin.util.Stopwatch;
import nl.elrelin.util.URLLoader;

import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * The check runner visits each page of the site and handles the execution of
 * all checks.<br>
 * Finally, a website report is returned, containing all issues found.
 */
public class CheckRunner implements Runner {

	private CheckCatalog config;
	private EventBus pageCheckEventBus;
	private Href base;
	protected Set<Href> visitedPages;
	private Set<String> cookies;
	
	/**
	 * Shared with ConcurrentCheckRunner, which takes pages from this same queue. It is thread-safe
	 * because worker threads add links while the main loop polls.
	 */
	protected Queue<Href> queue;
	private AtomicBoolean queuePoisoned;
	private Stopwatch queueTimer;
	
	private static final Charset REQUEST_CHARSET = Charsets.UTF_8;
	private static final Set<String> IGNORED_EXTENSIONS = ImmutableSet.of("jpg", "gif", "png",
			"bmp", "zip", "pdf", "ico");
	
	protected CheckRunner(CheckCatalog config){
		this.config = config;
		pageCheckEventBus = new EventBus("pageCheckEventBus");
		base = null;
		visitedPages = new CopyOnWriteArraySet<>();
		cookies = new CopyOnWriteArraySet<>();
		queue = new ConcurrentLinkedQueue<>();
		queuePoisoned = new AtomicBoolean(false);
		queueTimer = new Stopwatch();
	}

	@Override
	public SiteReport checkWebsite(Href base){
		// All state is reset first so the same runner can check several sites one after another.
		restartQueue(base);
		queue.offer(base);
		// robots.txt is only queued for a directory-like base; concatenating it onto a file URL
		// would not give the site root. Like any link, it obeys the page limit and exclude filters.
		if(config.isFollowLinks() && config.isVisitRobotsTxt() && !Hrefs.isFile(base)){
			Href robotsTxt = Hrefs.concat(base, "robots.txt");
			if(shouldQueue(robotsTxt)){
				queue.offer(robotsTxt);
			}
		}
		
		SiteReport report = new SiteReport(base);
		handleQueue(report);
		return report;
	}
	
	private void restartQueue(Href base){
		this.base = base;
		visitedPages.clear();
		cookies.clear();
		queue.clear();
		queuePoisoned.set(false);
		queueTimer.tick();
	}
	
	protected void handleQueue(SiteReport report){
		// Stops when the queue is empty, when the runner is cancelled or when the time limit runs
		// out. A page that is already being checked is finished, so the real running time can
		// exceed the limit.
		while(!queue.isEmpty() && shouldHandleQueue()){
			checkPage(report, queue.poll());
		}
	}
	
	protected boolean shouldHandleQueue(){
		return !queuePoisoned.get() && queueTimer.tock() < config.getTimeLimit();
	}
	
	/**
	 * Synchronized, so tasks on several threads do not each queue a link within the page limit
	 * that together exceed it.
	 */
	private synchronized void feedQueue(Set<Href> links){
		for(Href link : links){
			if(shouldQueue(link)){
				queue.offer(link);
			}
		}
	}
	
	private boolean shouldQueue(Href link){
		// Links that are already queued or already visited are skipped, so no page is checked
		// twice.
		return !queue.contains(link) && !visitedPages.contains(link) && shouldCrawlLink(link);
	}
	
	protected void checkPage(SiteReport report, Href page){
		// The page is marked as visited before it is downloaded, so links found on it cannot queue
		// it again while it is being checked.
		visitedPages.add(page);
		notifySubscribers(new PageCheckEvent(page, PageCheckEvent.PHASE_STARTED));
		PageReport pageReport = new PageReport(page);
		Set<Href> links = new HashSet<>();
		
		try {
			Stopwatch pageTimer = new Stopwatch();
			HttpResponse urlResponse = downloadResponse(page);
			pageReport.setResponseTime(pageTimer.tock());
			notifySubscribers(new PageCheckEvent(page, PageCheckEvent.PHASE_DOWNLOADED));
			
			Response response = Response.parse(urlResponse);
			String mimeType = response.getMimeType();
			pageReport.setMimeType(mimeType);
			pageReport.setHeaders(response.getResponseHeaders());
			notifySubscribers(new PageCheckEvent(page, PageCheckEvent.PHASE_PARSED, response));
			
			List<PreliminaryCheck> preliminaryChecks = config.getPreliminaryChecks(page, mimeType);
			
			List<Check> pageChecks = config.getChecks(page, mimeType);
			
			// When no regular check applies to the page, the preliminary checks are skipped too
			// and no links are extracted. Such pages therefore end the crawl along that branch.
			if(!pageChecks.isEmpty()){
				for(Check check : combineChecks(preliminaryChecks, pageChecks)){
					pageReport.addFound(check, check.perform(page, response));
					notifySubscribers(new PageCheckEvent(page, PageCheckEvent.PHASE_CHECK_PERFORMED, check));
				}
				
				Crawler crawler = new Crawler(base);
				Set<Href> foundLinks = crawler.findLinks(page, response);
				links.addAll(foundLinks);
				
				String title = findPageTitle(response);
				pageReport.setTitle(title);
			}
		} catch(ProtocolException e){
			pageReport.addFound(PreliminaryCheck.CIRCULAR_REDIRECT);
		} catch(FileNotFoundException e){
			// The server answered that the page does not exist.
			pageReport.addFound(PreliminaryCheck.BROKEN_LINK);
		} catch(IOException e){
			pageReport.addFound(PreliminaryCheck.CONNECTION_ERROR);
		}
		
		// The report is always added, even after a failed download, so every visited page appears
		// with its issues.
		report.addPageReport(pageReport, links);
		feedQueue(links);
		notifySubscribers(new PageCheckEvent(page, PageCheckEvent.PHASE_FINISHED));
	}
	
	private List<Check> combineChecks(List<PreliminaryCheck> preliminaryChecks, List<Check> regularChecks){
		List<Check> combined = new ArrayList<>(preliminaryChecks.size() + regularChecks.size());
		combined.addAll(preliminaryChecks);
		combined.addAll(regularChecks);
		return combined;
	}
	
	protected HttpResponse downloadResponse(Href page) throws IOException {
		HttpResponse urlResponse = createUrlLoaderForPage(page).sendRequest();
		
		if(config.isKeepCookies()){
			storeResponseCookies(urlResponse);
		}
		
		return urlResponse;
	}
	
	private URLLoader createUrlLoaderForPage(Href page){
		URLLoader urlLoader = new URLLoader(page.toURL(), URLLoader.Method.GET, REQUEST_CHARSET);
		
		if(config.hasUserAgent()){
			urlLoader.setRequestHeader("User-Agent", config.getUserAgent());
		}
		if(config.isKeepCookies()){
			// setRequestHeader is called once per stored cookie under the same header name.
			for(String cookie : cookies){
				urlLoader.setRequestHeader("Cookie", cookie);
			}
		}
		if(config.isDoNotTrack()){
			urlLoader.setRequestHeader("DNT", "1");
		}
		
		return urlLoader;
	}
	
	private void storeResponseCookies(HttpResponse response){
		for(Map.Entry<String, String> entry : response.getHeaders().entrySet()){
			// The comparison is case-sensitive and exact, so a header written as "set-cookie" is
			// not stored.
			if(entry.getKey().equals("Set-Cookie")){
				cookies.add(entry.getValue());
			}
		}
	}
	
	/**
	 * Returns whether a link should be crawled. This is the case if all
	 * the following conditions are met:
	 * <ul>
	 *   <li>Following links is enabled</li>
	 *   <li>The link does not point to a JavaScript file</li>
	 *   <li>The link does not have one of the ignored file extensions</li>
	 *   <li>The maximum number of pages has not been exceeded (or in
	 *   other words, the crawler limit has not been reached).</li>
	 *   <li>The link does not match one of the exclude filters</li>
	 * </ul>
	 */
	private boolean shouldCrawlLink(Href link){
		if(!config.isFollowLinks() || link.toString().endsWith(".js")){
			return false;
		}
		
		boolean ignoreExtension = IGNORED_EXTENSIONS.contains(Hrefs.getFileExtension(link));
		// Queued pages count towards the limit as well as visited ones. With a limit of 100, 60
		// visited and 40 queued, no more links are accepted.
		boolean withinPageLimit = (visitedPages.size() + queue.size()) < config.getPageLimit();
		
		boolean excluded = shouldExcludeLink(link);
		
		return !ignoreExtension && withinPageLimit && !excluded;
	}
	
	private boolean shouldExcludeLink(Href link){
		for(String filter : config.getExcludeFilters()){
			if(link.toRelative(base).contains(filter)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Searches for the contents of the &lt;title&gt; element.
	 */
	private String findPageTitle(Response page){
		if(page.getHtmlDOM() == null){
			return null;
		}
		
		Document dom = page.getHtmlDOM();
		Elements titles = dom.select("title");
		
		// A page with no title or with several title elements gets no title. A title that is blank
		// after trimming also counts as none.
		if(titles.size() == 1){
			String title = titles.get(0).text().trim();
			if(title.length() > 0){
				return title;
			}
		}
		
		return null;
	}

	@Override
	public CheckCatalog getConfiguration(){
		return config;
	}

	@Override
	public void registerSubscriber(Object subscriber){
		pageCheckEventBus.register(subscriber);
	}

	@Override
	public void unregisterSubscriber(Object subscriber){
		pageCheckEventBus.unregister(subscriber);
	}

	private void notifySubscribers(PageCheckEvent event){
		pageCheckEventBus.post(event);
	}

	@Override
	public void cancel(){
		queuePoisoned.set(true);
	}
}
