package de.garvovio.util;

/**
 * Receives the progress of a long running task.
 */
public interface IProgressMonitorWrapper {

	void beginTask(String name, int totalWork);

	void subTask(String name);

	boolean isCanceled();

	void worked(int work);

	void done();

	/**
	 * @return a monitor for a part of the task that accounts for the given number of ticks
	 */
	IProgressMonitorWrapper newSubMonitor(int ticks);
}
