/*
 * Stand-in for the EXAM utilities bundle's execution time arithmetic. Execution times are texts
 * "dd:hh:mm:ss"; "--:--:--:--" (or null) when unknown.
 */
package de.vw.exam.client.utilities.util.util;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

public final class TimeCalculator {

	private TimeCalculator() {
	}

	/** @return the execution time as xs:duration, null when unknown. */
	public static Duration calculateDuration(String execTime) throws DatatypeConfigurationException {
		long millis = toMillis(execTime);
		return millis < 0 ? null : DatatypeFactory.newInstance().newDuration(millis);
	}

	/** @return the end time in ms of a run started at start that took execTime (start when unknown). */
	public static long calculateTimeAndDuration(long start, String execTime) {
		return start + Math.max(0, toMillis(execTime));
	}

	private static long toMillis(String execTime) {
		if (execTime == null || !execTime.matches("\\d+:\\d+:\\d+:\\d+")) {
			return -1;
		}
		String[] parts = execTime.split(":");
		long seconds = ((Long.parseLong(parts[0]) * 24 + Long.parseLong(parts[1])) * 60 + Long.parseLong(parts[2])) * 60
				+ Long.parseLong(parts[3]);
		return seconds * 1000;
	}
}
