/*
 * Tests the read operations over a tree built through the port: children listings, lookup by id,
 * latest reports, statistics, model messages and valuation history. Results are compared by the
 * simple class names of the returned transfer objects, so both the kind and the order of children
 * are checked. Valuation history rows are written straight into the database through a session,
 * while everything else is made by service calls.
 */
package de.vw.exam.client.report.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.volkswagenag.exam.report.to.BaseReportObject;
import com.volkswagenag.exam.report.to.CreateProjectTO;
import com.volkswagenag.exam.report.to.CreateReportTO;
import com.volkswagenag.exam.report.to.CreateSubTestSimpleTO;
import com.volkswagenag.exam.report.to.FinalizeTestTO;
import com.volkswagenag.exam.report.to.MDMeasureDataTO;
import com.volkswagenag.exam.report.to.MDSignalTO;
import com.volkswagenag.exam.report.to.ModelMessageTO;
import com.volkswagenag.exam.report.to.StatisticTO;
import com.volkswagenag.exam.report.to.Valuation;
import com.volkswagenag.exam.report.to.ValuationHistoryEntryTO;

import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.ValuationHistory;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** getChildren, getObjectById, getLatestReports, getStatistics, getModelMessages, getValuationHistory. */
class BrowseTest extends ReportServiceTestBase {

	@Test
	void childrenOfEveryKindAndObjectsOfEveryKindByTheIdsHandedOut() throws Exception {
		CreateProjectTO project = new CreateProjectTO();
		project.setName("Browse");
		String projectId = port.createProject(sessionId, null, project);
		String report = newReport("Browsed");
		String group = newGroup(report, "G");
		String test = newTest(group, "T", false);
		port.appendAttachment(sessionId, report, file("r.txt", new byte[1]));
		port.appendAttachment(sessionId, test, file("t.txt", new byte[1]));
		// The id of the report's measure data is kept so that its own children, the views, can be
		// listed.
		String reportData = port.appendMeasureData(sessionId, report, measureData());
		port.appendMeasureData(sessionId, test, measureData());
		newCommentSubTest(test);
		port.appendError(sessionId, test, List.of(error("E")));

		// A null parent lists the root objects; containsAll is used because the roots may include
		// objects beyond the two made here.
		List<BaseReportObject> roots = port.getChildren(sessionId, null);
		assertTrue(types(roots).containsAll(List.of("ProjectTO", "ReportTO")) && ids(roots).containsAll(List.of(projectId, report)));
		List<BaseReportObject> ofReport = port.getChildren(sessionId, report);
		List<BaseReportObject> ofTest = port.getChildren(sessionId, test);
		List<BaseReportObject> ofData = port.getChildren(sessionId, reportData);
		// Children come grouped by kind in a fixed order: attachments, then measure data, then
		// groups on a report or sub-tests on a test; the error appended to the test is not listed
		// among them.
		assertEquals(List.of("AttachmentTO", "MeasureDataTO", "GroupTO"), types(ofReport));
		assertEquals(List.of("TestTO"), types(port.getChildren(sessionId, group)));
		assertEquals(List.of("AttachmentTO", "MeasureDataTO", "SubTestTO"), types(ofTest));
		// The measure data was appended without a view, yet it lists one: the view the service
		// adds on append.
		assertEquals(List.of("MeasureViewTO"), types(ofData));

		// The error id is taken from getErrors, since getChildren of the test does not list
		// errors.
		List<String> ids = new ArrayList<>(List.of(projectId, report, test, port.getErrors(sessionId, test).get(0).getId()));
		for (List<BaseReportObject> children : List.of(ofReport, ofTest, ofData)) {
			ids.addAll(ids(children));
		}
		// Eleven ids of eight kinds, answered in request order, show that getObjectById resolves
		// every id the browse calls hand out.
		assertEquals(List.of("ProjectTO", "ReportTO", "TestTO", "ErrorTO", "AttachmentTO", "MeasureDataTO", "GroupTO", "AttachmentTO",
				"MeasureDataTO", "SubTestTO", "MeasureViewTO"), types(port.getObjectById(sessionId, ids)));
		// From index 4 on the list holds only child ids; getChildren is called on each just to
		// show it raises no fault for attachments, measure data, groups, sub-tests and views, and
		// its result is ignored.
		for (String id : ids.subList(4, ids.size())) {
			port.getChildren(sessionId, id);
		}
	}

	@Test
	void latestReportsComeNewestFirstTenUnlessToldOtherwise() throws Exception {
		List<String> created = new ArrayList<>();
		for (int i = 0; i < 11; i++) {
			// Each report starts one millisecond after the one before, far after START, and
			// inserting at index 0 keeps the list newest first.
			created.add(0, newReport("Latest " + i, START + 1000000000L + i));
		}
		// A null count yields ten reports, leaving out the eleventh and oldest one.
		assertEquals(created.subList(0, 10), ids(port.getLatestReports(sessionId, null)));
		assertEquals(created.subList(0, 3), ids(port.getLatestReports(sessionId, 3)));
	}

	@Test
	void statisticsCountTheTestsPerValuationAndTheErrorsAndSumTheExecutionTimes() throws Exception {
		String report = newReport("Statistics");
		String group = newGroup(report, "G");
		// This test is never finalized and counts as the one info test.
		newTest(group, "info", false);
		for (Valuation valuation : List.of(Valuation.PASSED, Valuation.PASSED, Valuation.FAILED)) {
			// The three finalized tests contribute 60 seconds each to the 180-second total; the
			// info and error tests add nothing.
			String test = newTest(group, valuation.value(), false);
			FinalizeTestTO finalizeTest = new FinalizeTestTO();
			finalizeTest.setEndTime(time(START + 60000));
			finalizeTest.setValuation(valuation);
			port.finalizeTest(sessionId, test, finalizeTest);
		}
		// Two errors on one test count as one error test but two exceptions.
		port.appendError(sessionId, newTest(group, "error", true), List.of(error("E"), error("E")));

		// getStatistics takes numeric report keys, hence the conversion of the service id.
		StatisticTO statistic = port.getStatistics(sessionId, List.of(IdUtil.asPO(report).intValue())).get(0);
		// The expected fields read: info 1, passed 2, open 0, failed 1, error 1, tests 5,
		// exceptions 2, and 180 seconds of execution time, with the Duration measured against
		// START.
		assertEquals(report + " 1 2 0 1 1 5 2 180", statistic.getReportId() + " " + statistic.getInfoTestCount() + " "
				+ statistic.getPassTestCount() + " " + statistic.getOpenTestCount() + " " + statistic.getFailTestCount() + " "
				+ statistic.getErrorTestCount() + " " + statistic.getTestCount() + " " + statistic.getExceptionCount() + " "
				+ statistic.getExecutionTime().getTimeInMillis(new Date(START)) / 1000);
		assertEquals(START, statistic.getStarttime().toGregorianCalendar().getTimeInMillis());
	}

	@Test
	void modelMessagesOfAReportAllOfATestThoseOfItsRunTime() throws Exception {
		String report = newReport("Model messages");
		String test = newTest(newGroup(report, "G"), "T", false);
		FinalizeTestTO finalizeTest = new FinalizeTestTO();
		finalizeTest.setEndTime(time(START + 60000));
		port.finalizeTest(sessionId, test, finalizeTest);
		// The test ran from START to START + 60000 ms, so only the message at START + 30000 ms
		// falls inside it; the other two lie one second before and one second after.
		port.appendModelMessages(sessionId, report, List.of(message("before", Valuation.INFO, START - 1000), message("during", Valuation.INFO, START + 30000),
				message("after", Valuation.INFO, START + 61000)));

		// A report returns all of its messages regardless of their time.
		assertEquals(List.of("before", "during", "after"), models(port.getModelMessages(sessionId, report)));
		assertEquals(List.of("during"), models(port.getModelMessages(sessionId, test)));
	}

	@Test
	void valuationHistoryOfATestAndOfItsReport() throws Exception {
		String report = newReport("History");
		String group = newGroup(report, "G");
		String first = newTest(group, "T1", false);
		String second = newTest(group, "T2", false);
		CreateSubTestSimpleTO simple = new CreateSubTestSimpleTO();
		simple.setName("S");
		simple.setCreationTime(time(START));
		simple.setValuation(Valuation.FAILED);
		// A sub-test with a FAILED valuation under the first test gives the history entry a
		// sub-test to point at.
		String subTest = port.createSubTest(sessionId, first, null, null, null, simple, null);
		// History rows are written directly through the database session in a transaction of their
		// own, one per test, the second without a sub-test.
		inDatabase(s -> {
			s.beginTransaction();
			s.save(history(s, first, subTest, ValuationEnum.FAILED, ValuationEnum.PASSED));
			s.save(history(s, second, null, ValuationEnum.INFO, ValuationEnum.OPEN));
			s.commitTransaction();
			return null;
		});

		List<ValuationHistoryEntryTO> ofTest = port.getValuationHistory(sessionId, first);
		// An entry names the test, the sub-test id and the object path, here T1/S for a sub-test,
		// then the old and new valuation and user: comment.
		assertEquals(List.of(first + " " + subTest + " T1/S FAILED PASSED reviewer: accepted"), entries(ofTest));
		// The report's history holds the first test's entry followed by the second's, where the
		// missing sub-test shows as null and the object name is the test alone.
		assertEquals(List.of(entries(ofTest).get(0), second + " null T2 INFO OPEN reviewer: accepted"),
				entries(port.getValuationHistory(sessionId, report)));
	}

	/**
	 * Variant of newReport with a chosen start time, used to order reports for getLatestReports.
	 */
	private static String newReport(String name, long start) throws Exception {
		CreateReportTO report = new CreateReportTO();
		report.setName(name);
		report.setStarttime(time(start));
		return port.createReport(sessionId, new ArrayList<>(), report);
	}

	/**
	 * Simple class names of the transfer objects, so assertions check the kind and order of
	 * results.
	 */
	private static List<String> types(List<BaseReportObject> objects) {
		return objects.stream().map(o -> o.getClass().getSimpleName()).collect(Collectors.toList());
	}

	/**
	 * Minimal measure data: one xAxis signal holding a single value, enough for the service to
	 * accept it.
	 */
	private static MDMeasureDataTO measureData() {
		MDSignalTO signal = new MDSignalTO();
		signal.setName("xAxis");
		signal.getValue().add(0.0);
		MDMeasureDataTO data = new MDMeasureDataTO();
		data.setName("M");
		data.getSignal().add(signal);
		return data;
	}

	private static List<String> models(List<ModelMessageTO> messages) {
		return messages.stream().map(ModelMessageTO::getModel).collect(Collectors.toList());
	}

	/**
	 * Builds a history row for a test and an optional sub-test, loading both entities by converted
	 * id; a null sub-test id leaves the sub-test unset, and user, time and comment are fixed.
	 */
	private static ValuationHistory history(de.vw.exam.client.utilities.hibernate.DbSession session, String test, String subTest,
			ValuationEnum oldValuation, ValuationEnum newValuation) {
		ValuationHistory history = new ValuationHistory();
		history.setTest((de.vw.exam.client.report.datamodel.Test) session.get(de.vw.exam.client.report.datamodel.Test.class, IdUtil.asPO(test)));
		history.setSubtest(subTest == null ? null : (Subtest) session.get(Subtest.class, IdUtil.asPO(subTest)));
		history.setUsername("reviewer");
		history.setTime(new Date(START));
		history.setOldvaluation(oldValuation);
		history.setNewvaluation(newValuation);
		history.setValuationComment("accepted");
		return history;
	}

	private static List<String> entries(List<ValuationHistoryEntryTO> entries) {
		return entries.stream().map(e -> e.getTestId() + " " + e.getSubTestId() + " " + e.getObjectName() + " " + e.getOldValuation() + " "
				+ e.getNewValuation() + " " + e.getUser() + ": " + e.getComment()).collect(Collectors.toList());
	}
}
