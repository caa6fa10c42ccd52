/*
 * Stand-in for the EXAM report manager's statistics: number of errors and summed execution time of a report.
 */
package de.vw.exam.client.report.manager.util;

import de.vw.exam.client.report.datamodel.AdminTest;
import de.vw.exam.client.report.datamodel.Error;
import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.utilities.hibernate.DbSession;

public class ReportStatistic {

	private static final String UNKNOWN_DURATION = "--:--:--:--";

	private final Report report;
	private int exceptions;
	private long seconds;
	private boolean durationKnown;

	public ReportStatistic(Report report) {
		this.report = report;
	}

	/** Counts the report's errors and sums its tests' execution times (AdminTests only when asked). */
	public void calculate(DbSession session, boolean includeAdminTests) {
		Report loaded = (Report) session.get(Report.class, report.getId());
		exceptions = 0;
		seconds = 0;
		durationKnown = false;
		for (Error error : loaded.getErrors()) {
			if (includeAdminTests || !(error.getTest() instanceof AdminTest)) {
				exceptions++;
			}
		}
		for (Grp grp : loaded.getGrps()) {
			for (Test test : grp.getTests()) {
				Long time = includeAdminTests || !(test instanceof AdminTest) ? toSeconds(test.getExecutionTime()) : null;
				if (time != null) {
					seconds += time;
					durationKnown = true;
				}
			}
		}
	}

	/** @return the number of errors, as text */
	public String getExceptions() {
		return String.valueOf(exceptions);
	}

	/** @return the summed execution time {@code dd:hh:mm:ss}, or {@code --:--:--:--} when none is known */
	public String getDuration() {
		if (!durationKnown) {
			return UNKNOWN_DURATION;
		}
		return String.format("%02d:%02d:%02d:%02d", seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60);
	}

	private static Long toSeconds(String executionTime) {
		if (executionTime == null || !executionTime.matches("\\d+:\\d+:\\d+:\\d+")) {
			return null;
		}
		String[] p = executionTime.split(":");
		return ((Long.parseLong(p[0]) * 24 + Long.parseLong(p[1])) * 60 + Long.parseLong(p[2])) * 60 + Long.parseLong(p[3]);
	}
}
