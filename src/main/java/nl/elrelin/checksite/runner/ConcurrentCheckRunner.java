package nl.elrelin.checksite.runner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import nl.elrelin.util.Stopwatch;

/**
 * <p>
 * Extension of the regular {@link CheckRunner} which downloads and parses
 * pages in parallel across different threads.</p>
 * <p>
 * Pages are taken from the same queue; only the page checking process itself
 * has been made concurrent.</p>
 */
public class ConcurrentCheckRunner extends CheckRunner {
	
	private int threads;
	private ExecutorService executor;
	
	/**
	 * The loop ends once the queue has stayed empty for 10 seconds. This gives running tasks time
	 * to add the links they find.
	 */
	private static final long WAIT_FOR_TASK_TIME = 10000;
	
	public ConcurrentCheckRunner(CheckCatalog config, int threads){
		super(config);
		this.threads = Math.max(1, threads);
	}
	
	@Override
	protected void handleQueue(SiteReport report){
		// A new pool is made for each check, because shutdownNow makes the old pool unusable.
		executor = Executors.newFixedThreadPool(threads);
		
		Stopwatch timer = new Stopwatch();
		AtomicLong waitTime = new AtomicLong();
		
		while(shouldHandleQueue()){
			Href next = queue.poll();
			
			if(next != null){
				// Counted as visited at once, so it is not queued again before its task starts.
				visitedPages.add(next);
				submitTask(report, next);
				waitTime.set(0L);
			} else {
				// tick is assumed to give the time since the last tick; the wait time is reset
				// whenever a page is submitted.
				waitTime.addAndGet(timer.tick());
				
				if(queue.isEmpty() && waitTime.get() >= WAIT_FOR_TASK_TIME){
					break;
				}
			}
		}
		
		// Tasks that are still running are interrupted, so their pages may be missing from the
		// report.
		executor.shutdownNow();
	}
	
	private void submitTask(final SiteReport report, final Href page){
		executor.submit(new Runnable(){
			@Override
			public void run(){
				checkPage(report, page);
			}
		});
	}
	
	@Override
	public void cancel(){
		super.cancel();
		// The executor is null until handleQueue has run.
		if(executor != null){
			executor.shutdownNow();
		}
	}
}
