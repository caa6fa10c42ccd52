/*
 * Checks the append operations of the report service end to end. Each test builds a report, group
 * and test through the shared port and session, appends data, then reads it back through the
 * service's read calls and, where they do not show it, straight from the database via inDatabase.
 * The private builders turn varargs into category paths and nested run items, and format flattens
 * a run item tree into one bracketed string, so nesting and order are compared in a single
 * assertion. Faults are checked by exception class and a message fragment.
 */
package de.vw.exam.client.report.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.volkswagenag.exam.report.service.ReportPortType;
import com.volkswagenag.exam.report.service.ReportService;
import com.volkswagenag.exam.report.service.ReportServiceFaultException;
import com.volkswagenag.exam.report.to.BaseReportObject;
import com.volkswagenag.exam.report.to.ErrorTO;
import com.volkswagenag.exam.report.to.FileTO;
import com.volkswagenag.exam.report.to.GroupTO;
import com.volkswagenag.exam.report.to.MetaDataItemTO;
import com.volkswagenag.exam.report.to.ModelMessageTO;
import com.volkswagenag.exam.report.to.ReportTO;
import com.volkswagenag.exam.report.to.StatisticDataTO;
import com.volkswagenag.exam.report.to.TestRunItemTO;
import com.volkswagenag.exam.report.to.TestTO;
import com.volkswagenag.exam.report.to.Valuation;

import de.vw.exam.client.report.datamodel.Attachment;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.service.logic.exceptions.InvalidIdException;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.ws.BindingProvider;

import org.junit.jupiter.api.Test;

/** appendMetaData, appendAttachment, appendModelMessages, appendStatisticData, appendTestRunItem, appendError. */
class AppendTest extends ReportServiceTestBase {

	@Test
	void metaDataLandsAlongItsCategoryPath() throws Exception {
		String report = newReport("Metadata");
		String test = newTest(newGroup(report, "G"), "T", false);
		// The four report items cover an empty category path, a one-level path and two items that
		// share the two-level path Vehicle/Engine; the item on the test shows that metadata can
		// also hang on a test.
		port.appendMetaData(sessionId, report, List.of(item("driver", "Anna"), item("vin", "WVW1", "Vehicle"),
				item("type", "TDI", "Vehicle", "Engine"), item("power", "110", "Vehicle", "Engine")));
		port.appendMetaData(sessionId, test, List.of(item("step", "3", "Setup")));

		// Each expected string shows the key, the value and only the innermost category of the
		// item's path, so type and power both read [Engine] and driver reads [].
		assertEquals(List.of("driver=Anna []", "vin=WVW1 [Vehicle]", "type=TDI [Engine]", "power=110 [Engine]"), metaData(report));
		assertEquals(List.of("step=3 [Setup]"), metaData(test));
		// Four items went onto the report, yet three Metadata rows are expected, which matches the
		// three distinct category paths [], [Vehicle] and [Vehicle, Engine].
		assertEquals(3, (int) inDatabase(s -> report(s, report).getMetadatas().size()));
	}

	@Test
	void attachmentsAreStoredCompressedAndDownloadedUnchanged() throws Exception {
		String report = newReport("Attachments");
		String test = newTest(newGroup(report, "G"), "T", false);
		String subTest = newCommentSubTest(test);
		// 100000 ASCII bytes of a repeating ten-digit pattern: large and highly compressible, so
		// the size check below can tell a compressed blob from a raw one.
		byte[] trace = "0123456789".repeat(10000).getBytes(StandardCharsets.US_ASCII);
		// A second proxy from the generated service, pointed at the same endpoint address, sends
		// the test's attachment with default binding settings rather than those of the shared
		// port.
		ReportPortType inlinePort = new ReportService().getReportPort();
		((BindingProvider) inlinePort).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address);

		port.appendAttachment(sessionId, report, file("trace.txt", trace));
		inlinePort.appendAttachment(sessionId, test, file("notes.txt", "notes".getBytes(StandardCharsets.US_ASCII)));
		port.appendAttachment(sessionId, subTest, file("shot.png", new byte[] { 1, 2, 3 }));

		// Index 0 is the trace attachment because a report lists its attachments before its
		// groups, as BrowseTest also asserts.
		String traceId = port.getChildren(sessionId, report).get(0).getId();
		FileTO download = port.downloadAttachment(sessionId, traceId);
		assertEquals("trace.txt about trace.txt", download.getName() + " " + download.getDescription());
		assertArrayEquals(trace, download.getBinaryData().getInputStream().readAllBytes());
		// The stored blob must stay under 1000 bytes for the 100000-byte upload, which only holds
		// if the service compresses it before saving; the download above still returned every
		// byte.
		assertTrue(inDatabase(s -> ((Attachment) s.get(Attachment.class, IdUtil.asPO(traceId))).getAttachData().length()) < 1000);
		assertEquals("notes", new String(port.downloadAttachment(sessionId, port.getChildren(sessionId, test).get(0).getId())
				.getBinaryData().getInputStream().readAllBytes(), StandardCharsets.US_ASCII));
		// A sub-test accepts attachments too and lists them as its children by file name.
		assertEquals(List.of("shot.png"), names(port.getChildren(sessionId, subTest)));
	}

	@Test
	void modelMessagesAndStatisticDataGoToTheReport() throws Exception {
		String report = newReport("Messages");
		port.appendModelMessages(sessionId, report, List.of(message("Brake", Valuation.FAILED, START + 1000),
				message("Engine", Valuation.PASSED, START + 2000)));
		port.appendStatisticData(sessionId, report, List.of(statistic("cycles", "12"), statistic("km", "3.5")));

		List<ModelMessageTO> messages = port.getModelMessages(sessionId, report);
		assertEquals(List.of("Brake FAILED " + (START + 1000), "Engine PASSED " + (START + 2000)), messages.stream()
				.map(m -> m.getModel() + " " + m.getValuation() + " " + m.getTimestamp().toGregorianCalendar().getTimeInMillis())
				.collect(Collectors.toList()));
		// Statistic items are read straight from the database together with their serialize value,
		// which none of the read calls used here return.
		List<String> statistics = inDatabase(s -> report(s, report).getStatisticdataitems().stream()
				.map(i -> i.getLabel() + "=" + i.getValue() + "#" + i.getSerialize()).collect(Collectors.toList()));
		assertEquals(List.of("cycles=12", "km=3.5"), statistics.stream().map(i -> i.split("#")[0]).collect(Collectors.toList()));
		// The first appended item must have the smaller serialize value, so the stored rows keep
		// the order in which the list was sent.
		assertTrue(Integer.parseInt(statistics.get(0).split("#")[1]) < Integer.parseInt(statistics.get(1).split("#")[1]));
	}

	@Test
	void testRunItemsKeepTheirNestingAndOrder() throws Exception {
		String test = newTest(newGroup(newReport("Run items"), "G"), "T", false);
		port.appendTestRunItem(sessionId, test, List.of(run("A", run("A.1", run("A.1.a")), run("A.2")), run("B")));
		// A second call appends after the existing items instead of replacing them, which is why C
		// follows B at the top level.
		port.appendTestRunItem(sessionId, test, List.of(run("C")));

		assertEquals("A[A.1[A.1.a] A.2] B C", format(port.getTestRunItems(sessionId, test)));
	}

	@Test
	void errorsStayOnTheTestAndReportAndMakeThemError() throws Exception {
		String report = newReport("Errors");
		String group = newGroup(report, "G");
		String first = newTest(group, "T1", false);
		String second = newTest(group, "T2", false);
		port.appendError(sessionId, first, List.of(error("E1"), error("E2")));
		port.appendError(sessionId, second, List.of(error("E3")));

		List<ErrorTO> errors = port.getErrors(sessionId, first);
		assertEquals(List.of("E1", "E2"), names(errors));
		// Each returned error carries the id of the test it was appended to.
		assertEquals(first, errors.get(0).getTestId());
		// The report's error list gathers the errors of all its tests, with the first test's
		// errors first.
		assertEquals(List.of("E1", "E2", "E3"), names(port.getErrors(sessionId, report)));
		// getObjectById answers in the order of the requested ids, which the casts below rely on.
		List<BaseReportObject> objects = port.getObjectById(sessionId, List.of(first, group, report));
		// An appended error turns the test, its group and its report to ERROR even though none of
		// them was finalized.
		assertEquals(Valuation.ERROR, ((TestTO) objects.get(0)).getValuation());
		assertEquals(Valuation.ERROR, ((GroupTO) objects.get(1)).getValuation());
		assertEquals(Valuation.ERROR, ((ReportTO) objects.get(2)).getValuation());
	}

	@Test
	void unknownOrMalformedParentsAndUnreadableAttachmentsAreFaults() throws Exception {
		String report = newReport("Append faults");
		// appendError accepts only a Test id; a well-formed report id is refused with a message
		// naming the expected type and the given id.
		assertFault(InvalidIdException.class, "no Element of type 'Test' with the Id '" + report + "'",
				() -> port.appendError(sessionId, report, List.of(error("E"))));
		// "report" does not have the id format at all, while "I999999" below has it but names
		// nothing of the three types that appendMetaData accepts.
		assertFault(InvalidIdException.class, "has an invalid format", () -> port.appendMetaData(sessionId, "report", List.of(item("k", "v"))));
		assertFault(InvalidIdException.class, "There is no Element with one of the types 'Report, Test, Measurement'",
				() -> port.appendMetaData(sessionId, "I999999", List.of(item("k", "v"))));
		FileTO noData = file("empty", null);
		noData.setBinaryData(null);
		// Without binary data the service raises a fault whose message starts with a fixed prefix;
		// only that prefix is checked, because the rest of the message is not pinned.
		assertTrue(assertThrows(ReportServiceFaultException.class, () -> port.appendAttachment(sessionId, report, noData)).getMessage()
				.startsWith("Error processing attachment file: "));
	}

	/**
	 * Builds a metadata item whose category path is given outermost first; no categories means an
	 * empty path.
	 */
	private static MetaDataItemTO item(String key, String value, String... category) {
		MetaDataItemTO item = new MetaDataItemTO();
		item.setKey(key);
		item.setValue(value);
		item.getCategory().addAll(Arrays.asList(category));
		return item;
	}

	/**
	 * Loads the Report entity for a service id by converting the id with IdUtil.asPO into the key
	 * the session expects.
	 */
	private static Report report(de.vw.exam.client.utilities.hibernate.DbSession session, String id) {
		return (Report) session.get(Report.class, IdUtil.asPO(id));
	}

	private static StatisticDataTO statistic(String label, String value) {
		StatisticDataTO statistic = new StatisticDataTO();
		statistic.setLabel(label);
		statistic.setValue(value);
		return statistic;
	}

	/**
	 * Builds a test run item with its children in the given order, so nested calls can describe a
	 * whole tree.
	 */
	private static TestRunItemTO run(String name, TestRunItemTO... children) {
		TestRunItemTO item = new TestRunItemTO();
		item.setSequenceName(name);
		item.getTestRunItem().addAll(Arrays.asList(children));
		return item;
	}

	/**
	 * Renders items separated by spaces, each followed by its own children in brackets,
	 * recursively; the tree appended above becomes A[A.1[A.1.a] A.2] B C.
	 */
	private static String format(List<TestRunItemTO> items) {
		return items.stream().map(i -> i.getSequenceName() + (i.getTestRunItem().isEmpty() ? "" : "[" + format(i.getTestRunItem()) + "]"))
				.collect(Collectors.joining(" "));
	}
}
