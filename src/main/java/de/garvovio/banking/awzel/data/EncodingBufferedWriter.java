package de.garvovio.banking.awzel.data;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

/**
 * Buffers text and writes it to a stream in the given encoding. {@link #flush()} writes the
 * buffer out; the stream is never closed here.
 */
public final class EncodingBufferedWriter {

	private final BufferedWriter writer;

	public EncodingBufferedWriter(OutputStream out, Charset encoding) {
		this.writer = new BufferedWriter(new OutputStreamWriter(out, encoding));
	}

	public void appendData(CharSequence data) throws IOException {
		writer.append(data);
	}

	public void flush() throws IOException {
		writer.flush();
	}
}
