/*
 * Stand-in for the EXAM utilities bundle's file tools.
 */
package de.vw.exam.client.utilities.util.file;

import java.io.File;

public final class FileTools {

	private FileTools() {
	}

	/** @return the system's temporary folder, ending with a separator. */
	public static String getSystemTempDir() {
		String dir = System.getProperty("java.io.tmpdir");
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}
}
