package controllers.util;

/**
 * An interface that can be implemented by periodic and fetch payment schedulers that should
 * react on errors thrown while processing such payments.
 * 
 */
public interface SchedulerThrowableHandler {

	/**
	 * Called when a periodic or fetch payment scheduler failed to process a payment.
	 *
	 * @param throwable The occurred error
	 */
	void handleThrowable(Throwable throwable);

}
