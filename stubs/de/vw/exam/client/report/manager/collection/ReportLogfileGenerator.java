/*
 * Stand-in for the EXAM report manager's log file generator: a plain text log of a report (groups as an
 * indented tree, their tests in serialize order with valuation, execution time and errors).
 */
package de.vw.exam.client.report.manager.collection;

import de.vw.exam.client.report.datamodel.Error;
import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ReportLogfileGenerator {

	private static final String NL = System.lineSeparator();

	public String generateReportLogfile(Report report) {
		StringBuilder log = new StringBuilder();
		log.append("Report: ").append(report.getName()).append(NL);
		log.append("Start: ").append(format(report.getTime())).append(NL);
		log.append("Valuation: ").append(report.getValuation()).append(NL);
		for (Grp grp : report.getGrps()) {
			if (grp.getParent() == null) {
				appendContent(log, grp, 0);
			}
		}
		return log.toString();
	}

	/** The group's child groups and tests in serialize order (the order they were created in). */
	private void appendContent(StringBuilder log, Grp grp, int depth) {
		List<ReportModelEntity> items = new ArrayList<>(grp.getChildren());
		items.addAll(grp.getTests());
		items.sort(Comparator.comparing(ReportLogfileGenerator::serialize, Comparator.nullsLast(Comparator.naturalOrder())));
		String indent = "  ".repeat(depth);
		for (ReportModelEntity item : items) {
			if (item instanceof Grp) {
				Grp child = (Grp) item;
				log.append(indent).append("Group: ").append(child.getName()).append(" [").append(child.getValuation()).append("]").append(NL);
				appendContent(log, child, depth + 1);
			} else {
				Test test = (Test) item;
				log.append(indent).append("Test: ").append(test.getName()).append(" [").append(test.getValuation())
						.append("] ").append(test.getExecutionTime()).append(NL);
				for (Error error : test.getErrors()) {
					log.append(indent).append("  Error: ").append(error.getName()).append(": ").append(error.getDescription()).append(NL);
				}
			}
		}
	}

	private static Integer serialize(ReportModelEntity item) {
		return item instanceof Grp ? ((Grp) item).getSerialize() : ((Test) item).getSerialize();
	}

	private static String format(Date time) {
		return time == null ? "--" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
	}
}
