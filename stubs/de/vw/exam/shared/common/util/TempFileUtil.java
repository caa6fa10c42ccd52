/*
 * Stand-in for the EXAM shared bundle's temporary files: files handed out here may still be streamed to a
 * client after their caller returns, so a file marked for deletion is deleted when the JVM ends.
 */
package de.vw.exam.shared.common.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public final class TempFileUtil {

	private TempFileUtil() {
	}

	public static File getTempFile() {
		try {
			return File.createTempFile("exam", ".tmp");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Marks the file (null is ignored) to be deleted when the JVM ends. */
	public static void setFileToDelete(File file) {
		if (file != null) {
			file.deleteOnExit();
		}
	}
}
