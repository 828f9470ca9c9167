package de.garvovio.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes everything on to the wrapped stream and counts the bytes written.
 */
public class CountingFilterOutputStream extends FilterOutputStream {

	private long written;

	public CountingFilterOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		written++;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		written += len;
	}

	@Override
	public void close() throws IOException {
		super.close();
	}

	public long getWritten() {
		return written;
	}
}
