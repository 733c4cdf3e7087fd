package com.cyvifen.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * Writes a multipart/form-data body: fields and files, each a part behind the boundary, then the
 * closing boundary.
 */
public final class MultipartWriter {

	private static final String CRLF = "\r\n";

	private final OutputStream out;

	private final String boundary;

	public MultipartWriter(OutputStream out, String boundary) {
		this.out = out;
		this.boundary = boundary;
	}

	/**
	 * A boundary that no field value or zipped file is expected to hold.
	 */
	public static String newBoundary() {
		return "----cyviFenBoundary" + Long.toHexString(new SecureRandom().nextLong());
	}

	public static String contentType(String boundary) {
		return "multipart/form-data; boundary=" + boundary;
	}

	public void writeField(String name, String value) throws IOException {
		write("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF);
		write(value + CRLF);
	}

	/**
	 * Copies the stream to its end as the file's content; the stream is left open.
	 */
	public void writeFile(String name, String contentType, String fileName, InputStream in) throws IOException {
		write("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + CRLF
				+ "Content-Type: " + contentType + CRLF + CRLF);
		in.transferTo(out);
		write(CRLF);
	}

	/**
	 * Writes the closing boundary and closes the body.
	 */
	public void finish() throws IOException {
		write("--" + boundary + "--" + CRLF);
		out.close();
	}

	private void write(String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
	}
}
