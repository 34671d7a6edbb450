package nl.elrelin.checksite.runner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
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
	 * The loop ends once no task is running and the queue has stayed empty for 10 seconds. This
	 * gives running tasks time to add the links they find.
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
		AtomicInteger runningTasks = new AtomicInteger();
		
		while(shouldHandleQueue()){
			Href next;
			// Taken and counted as visited in one step, under the lock that feeding the queue takes,
			// so a task that feeds the queue meanwhile finds the page in one of the two: it is not
			// queued again and counts toward the page limit.
			synchronized(this){
				next = queue.poll();
				if(next != null){
					visitedPages.add(next);
				}
			}
			
			if(next != null){
				submitTask(report, next, runningTasks);
				waitTime.set(0L);
			} else {
				// tick is assumed to give the time since the last tick; the wait time is reset
				// whenever a page is submitted.
				waitTime.addAndGet(timer.tick());
				
				// The running tasks are counted first, so the links of a task that has just ended
				// are already in the queue.
				if(runningTasks.get() == 0 && queue.isEmpty() && waitTime.get() >= WAIT_FOR_TASK_TIME){
					break;
				}
			}
		}
		
		// Tasks that are still running when the check is stopped or runs out of time are
		// interrupted, so their pages may be missing from the report.
		executor.shutdownNow();
	}
	
	private void submitTask(final SiteReport report, final Href page, final AtomicInteger runningTasks){
		runningTasks.incrementAndGet();
		executor.submit(new Runnable(){
			@Override
			public void run(){
				try {
					checkPage(report, page);
				} finally {
					runningTasks.decrementAndGet();
				}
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
