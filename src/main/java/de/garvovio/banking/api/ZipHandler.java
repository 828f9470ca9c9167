package de.garvovio.banking.api;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import de.garvovio.util.BLLogger;

/**
 * Unpacks a ZIP archive and hands each file in it to a {@link ZipProcessing}; data that is no ZIP
 * archive is handed over as a whole. A failing entry is logged and recorded in the result, and
 * the next entry is processed. Data that is no ZIP archive and fails raises the result's error.
 */
public class ZipHandler {

	private static final byte[] ZIP_MAGIC = { 'P', 'K', 3, 4 };

	private final ZipProcessing processing;
	private final BLLogger logger;
	private ZipProcessingResult processingResult;

	public ZipHandler(ZipProcessing processing, BLLogger logger) {
		this.processing = processing;
		this.logger = logger;
	}

	/**
	 * Reads and closes the stream.
	 */
	public void process(InputStream input) throws Exception {
		String name = processing.getClass().getSimpleName();
		Map<String, Exception> errors = new LinkedHashMap<>();
		int entries = 0;
		int processed = 0;
		try (BufferedInputStream in = new BufferedInputStream(input)) {
			in.mark(ZIP_MAGIC.length);
			byte[] head = in.readNBytes(ZIP_MAGIC.length);
			in.reset();
			if (!Arrays.equals(head, ZIP_MAGIC)) {
				entries = 1;
				try {
					processing.processUnzipped(null, new NonClosingInputStream(in));
					processed = 1;
				} catch (Exception e) {
					logger.logError(name + ": processing failed", e);
					errors.put("", e);
				}
			} else {
				ZipInputStream zip = new ZipInputStream(in);
				ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null) {
					if (entry.isDirectory()) {
						continue;
					}
					entries++;
					try {
						processing.processUnzipped(entry.getName(), new NonClosingInputStream(zip));
						processed++;
					} catch (Exception e) {
						logger.logError(name + ": processing of entry '" + entry.getName() + "' failed", e);
						errors.put(entry.getName(), e);
					}
					zip.closeEntry();
				}
			}
		}
		processingResult = new ZipProcessingResult(name, entries, processed, errors);
		if (errors.containsKey("")) {
			processingResult.evaluateResult(logger, Locale.getDefault());
		}
	}

	/**
	 * @return the result of the last process call, null before it
	 */
	public ZipProcessingResult getProcessingResult() {
		return processingResult;
	}

	private static final class NonClosingInputStream extends FilterInputStream {
		NonClosingInputStream(InputStream in) {
			super(in);
		}

		@Override
		public void close() {
			// the archive stays open for the next entry
		}
	}
}
