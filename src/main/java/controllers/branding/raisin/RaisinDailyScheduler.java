package controllers.branding.raisin;

import controllers.util.SchedulerThrowableHandler;

/**
 * This Runnable takes care of the following tasks:
 * <ul>
 * <li>Update the Raisin Bank API secret.</li>
 * <li>Retrigger missed events.</li>
 * </ul>
 * 
 *
 */
public final class RaisinDailyScheduler implements Runnable {

	private final SchedulerThrowableHandler catcher;
	
	/** 
	 * @param catcher Callback, der aufgerufen wird, wenn ein Problem auftritt.
	 */
	public RaisinDailyScheduler(SchedulerThrowableHandler catcher) {
		this.catcher = catcher;
	}
	
	@Override
	public void run() {
		// With the flag off, run does nothing.
		if(RaisinApiEndpoint.USE_RAISIN_BANK) {
			try {
				// If the secret update throws, missed events are not retriggered in this run. The
				// callback receives the exception, so it does not escape run.
				RaisinApiEndpoint.updateApiSecret();
				RaisinApiEndpoint.triggerMissedEvents();
			} catch(Exception e) {
				catcher.handleThrowable(e);
			}
		} 
	}	

	
}
