package de.garvovio.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Opens the content of an order anew each time it is asked for, so that it can be read more than
 * once (for example once for the signature and once for the upload).
 */
public interface ContentFactory extends Serializable {

	InputStream getContent() throws IOException;
}
