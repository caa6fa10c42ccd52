/*
 * Stand-in for the EXAM utilities bundle's gzip helpers.
 */
package de.vw.exam.client.utilities.util.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

public final class CompressData {

	private CompressData() {
	}

	/** @return the gzip bytes of the UTF-8 text, as a ByteArrayInputStream. */
	public static InputStream doCompressString(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (OutputStream out = new GZIPOutputStream(bytes)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	/** Writes the gzip-compressed content of the file src to gzDest. */
	public static void doCompressFile(String src, String gzDest) throws IOException {
		try (InputStream in = new FileInputStream(src); OutputStream out = new GZIPOutputStream(new FileOutputStream(gzDest))) {
			in.transferTo(out);
		}
	}
}
