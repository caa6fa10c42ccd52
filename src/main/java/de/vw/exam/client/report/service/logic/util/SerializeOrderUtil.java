/*
 * Computes the next free value for the serialize column of a few tables by reading the current
 * maximum with a native SQL query and adding one. Tables that are empty count as 0.
 */
package de.vw.exam.client.report.service.logic.util;

import de.vw.exam.client.utilities.hibernate.DbSession;

import java.util.List;

import org.hibernate.SQLQuery;

public class SerializeOrderUtil {

	private SerializeOrderUtil() {
		// hide implicit constructor
	}

	public static Integer getNextValueForTestOrGroup(DbSession session) {
		// UNION returns up to two rows, one per table, and the larger maximum wins. For example,
		// test max 7 and grp max 12 give 13.
		SQLQuery query = session.createSQLQuery("SELECT MAX(serialize) FROM &SCHEMA.test " +
			"UNION SELECT MAX(serialize) FROM &SCHEMA.grp ");

		return getMaxOfResult(query) + 1;
	}

	public static Integer getNextValueForMetadataitem(DbSession session) {
		return findHighestSerializeValue(session, "metadataitem");
	}

	public static Integer getNextValueForStatisticDataitem(DbSession session) {
		return findHighestSerializeValue(session, "statisticdataitem");
	}

	private static int findHighestSerializeValue(DbSession session, String tableName) {
		SQLQuery query = session.createSQLQuery("SELECT MAX(serialize) FROM &SCHEMA." + tableName);

		return getMaxOfResult(query) + 1;
	}

	@SuppressWarnings("unchecked")
	private static int getMaxOfResult(SQLQuery query) {
		List<Number> resultList = (List<Number>) query.list();

		int ret = 0;

		for(Number curResult : resultList) {
			// MAX over an empty table yields a NULL row, which is skipped here. No rows, or only
			// NULLs, therefore give 0, and the caller gets 1.
			if(curResult != null && ret < curResult.intValue()) {
				ret = curResult.intValue();
			}
		}

		return ret;
	}

}
