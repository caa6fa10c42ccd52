/*
 * Stand-in for the EXAM MDF4 reader bundle: one channel of an MDF4 file, reading just
 * the blocks the ReportService needs (channel name and the name of its channel group).
 */
package de.vw.exam.client.mdf4.reader;

import lombok.Getter;

@Getter
public class SignalInfo {
	private final String signalName;
	private final String groupName;

	public SignalInfo(String signalName, String groupName) {
		this.signalName = signalName;
		this.groupName = groupName;
	}
}
