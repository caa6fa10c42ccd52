/*
 * Stand-in for the EXAM report datamodel bundle: the kinds of measurement files stored with a Measurement.
 */
package de.vw.exam.client.report.datamodel.enumeration;

import java.util.Locale;

public enum MeasurementType {
	UNKNOWN, MDF, MDF4, MF4;

	/** @throws IllegalArgumentException for an unknown name */
	public static MeasurementType valueOfIgnoreCase(String name) {
		return valueOf(name.trim().toUpperCase(Locale.ROOT));
	}
}
