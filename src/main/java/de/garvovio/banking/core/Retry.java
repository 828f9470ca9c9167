package de.garvovio.banking.core;

import java.io.IOException;

/**
 * Decides whether a failed step of a transfer is tried again: up to three more times, with a
 * pause that grows with each try.
 */
public class Retry {

	private final int maxRetries;
	private final long pauseMillis;
	private int retries;

	public Retry() {
		this(3, 2000);
	}

	public Retry(int maxRetries, long pauseMillis) {
		this.maxRetries = maxRetries;
		this.pauseMillis = pauseMillis;
	}

	/**
	 * Starts counting anew.
	 */
	public void reset() {
		retries = 0;
	}

	/**
	 * Returns after a pause if the step may be tried again; otherwise throws the failure.
	 */
	public void retry(IOException failure) throws IOException {
		retries++;
		if (retries > maxRetries) {
			throw failure;
		}
		try {
			Thread.sleep(pauseMillis * retries);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw failure;
		}
	}
}
