/*
 * Stand-in for the EXAM report datamodel bundle: queries on reports.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.utilities.hibernate.DbSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class ReportHome {

	private ReportHome() {
	}

	/** @return at most max reports, newest (start time, then id) first */
	@SuppressWarnings("unchecked")
	public static List<Report> findNewest(int max, DbSession session) {
		if (max <= 0) {
			return new ArrayList<>();
		}
		return session.createQuery("from Report r order by r.time desc, r.id desc").setMaxResults(max).list();
	}

	/** @return the report's model messages with a time in [from, to] (ms), oldest first */
	@SuppressWarnings("unchecked")
	public static List<Modelmessage> findModelMessagesForTest(Report report, long from, long to, DbSession session) {
		return session.createQuery("from Modelmessage m where m.report = :report and m.time >= :t0 and m.time <= :t1 order by m.time, m.id")
				.setParameter("report", report).setTimestamp("t0", new Date(from)).setTimestamp("t1", new Date(to)).list();
	}
}
