/*
 * Stand-in for the EXAM report datamodel bundle: valuations, ordered by severity (the ordinal grows with it).
 */
package de.vw.exam.client.report.datamodel.enumeration;

import java.util.Locale;

public enum ValuationEnum {
	INFO, PASSED, OPEN, FAILED, ERROR;

	/** @throws IllegalArgumentException for an unknown name */
	public static ValuationEnum valueOfIgnoreCase(String name) {
		return valueOf(name.trim().toUpperCase(Locale.ROOT));
	}
}
