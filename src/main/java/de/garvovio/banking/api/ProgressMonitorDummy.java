package de.garvovio.banking.api;

import de.garvovio.util.IProgressMonitorWrapper;

/**
 * A progress monitor for work nobody watches: it ignores the progress and is never cancelled.
 */
public final class ProgressMonitorDummy implements IProgressMonitorWrapper {

	private static final ProgressMonitorDummy INSTANCE = new ProgressMonitorDummy();

	private ProgressMonitorDummy() {
	}

	public static ProgressMonitorDummy getInstance() {
		return INSTANCE;
	}

	@Override
	public void beginTask(String name, int totalWork) {
	}

	@Override
	public void subTask(String name) {
	}

	@Override
	public boolean isCanceled() {
		return false;
	}

	@Override
	public void worked(int work) {
	}

	@Override
	public void done() {
	}

	@Override
	public IProgressMonitorWrapper newSubMonitor(int ticks) {
		return this;
	}
}
