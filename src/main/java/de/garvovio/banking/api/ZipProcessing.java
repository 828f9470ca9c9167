package de.garvovio.banking.api;

import java.io.InputStream;

/**
 * Processes the files of a downloaded archive one by one.
 */
public interface ZipProcessing {

	/**
	 * @param originalFilename the name of the entry in the archive, null if the data was no archive
	 * @param in the content of the entry; closing it is not needed
	 */
	void processUnzipped(String originalFilename, InputStream in) throws Exception;
}
