/*
 * Stand-in for the EXAM shared bundle's string helpers.
 */
package de.vw.exam.shared.common.util;

import java.util.List;

public final class StringUtil {

	private StringUtil() {
	}

	/** @return the strings joined by ", ". */
	public static String concat(List<String> strings) {
		return String.join(", ", strings);
	}
}
