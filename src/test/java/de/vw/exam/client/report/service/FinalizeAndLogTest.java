/*
 * Covers closing tests and reports, and the log operations, through the shared port. Finalizing
 * returns run times in seconds and fills in valuations, statistic items and a generated log that
 * later steps read with downloadLogfile. The last test starts a second host in its own JVM with
 * its own temp directory, talks to it over a fresh port, shuts it down through standard input and
 * then checks that no temporary file remains.
 */
package de.vw.exam.client.report.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.volkswagenag.exam.report.service.ReportPortType;
import com.volkswagenag.exam.report.to.CreateReportTO;
import com.volkswagenag.exam.report.to.FileTO;
import com.volkswagenag.exam.report.to.FinalizeReportTO;
import com.volkswagenag.exam.report.to.FinalizeTestTO;
import com.volkswagenag.exam.report.to.LogEntryTO;
import com.volkswagenag.exam.report.to.LogLevel;
import com.volkswagenag.exam.report.to.ReportTO;
import com.volkswagenag.exam.report.to.TestTO;
import com.volkswagenag.exam.report.to.Valuation;

import de.vw.exam.client.host.ExamClientHost;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.service.logic.exceptions.InvalidIdException;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.datatype.Duration;
import javax.xml.ws.WebServiceException;

import org.junit.jupiter.api.Test;

/** finalizeTest, finalizeReport, setLog, setLogFile, downloadLogfile. */
class FinalizeAndLogTest extends ReportServiceTestBase {

	@Test
	void finalizeTestSetsExecutionTimeAndValuationAndFinalizeReportItsStatisticsAndLog() throws Exception {
		String report = newReport("Finalized");
		String group = newGroup(report, "G");
		String first = newTest(group, "Brake test", false);
		String second = newTest(group, "Setup", true);

		// 3725000 ms after START gives 3725 seconds, returned as such and stored as 0 days 1 h 2
		// min 5 s (3600 + 120 + 5).
		assertEquals(3725, port.finalizeTest(sessionId, first, finalizeTest(START + 3725000, Valuation.FAILED)));
		// 90061 s is 86400 + 3600 + 60 + 1, one day, hour, minute and second; no valuation is
		// given, and this test later reads INFO.
		assertEquals(90061, port.finalizeTest(sessionId, second, finalizeTest(START + 90061000, null)));
		FinalizeReportTO finalizeReport = new FinalizeReportTO();
		finalizeReport.setEndTime(time(START + 100000000));
		// The report runs 100000000 ms, which is returned as 100000 seconds.
		assertEquals(100000, port.finalizeReport(sessionId, report, finalizeReport));

		List<TestTO> tests = port.getObjectById(sessionId, List.of(first, second)).stream().map(TestTO.class::cast).collect(Collectors.toList());
		assertEquals("0:1:2:5 FAILED", duration(tests.get(0).getExecutionTime()) + " " + tests.get(0).getValuation());
		assertEquals("1:1:1:1 INFO", duration(tests.get(1).getExecutionTime()) + " " + tests.get(1).getValuation());
		// The report takes FAILED from its failed test.
		assertEquals(Valuation.FAILED, ((ReportTO) port.getObjectById(sessionId, List.of(report)).get(0)).getValuation());
		// Finalizing the report writes these statistic items, labels included exactly; 100000 s
		// reads 01:03:46:40, since 86400 + 10800 + 2760 + 40 = 100000.
		assertEquals(List.of("number of executed tests:=2", "number of tests without script-errors:=2",
				"number of tests with detected script-errors:=0", "number of executed administrativeCases:=1",
				"number of executed testCases: =1", "number of inactive testCases: =0", "complete test-time: =01:03:46:40"),
				inDatabase(s -> ((Report) s.get(Report.class, IdUtil.asPO(report))).getStatisticdataitems().stream()
						.map(i -> i.getLabel() + "=" + i.getValue()).collect(Collectors.toList())));
		String log = logfile(report);
		// The log written on finalize lists each test with its valuation and a zero-padded
		// day:hour:minute:second time.
		assertTrue(log.contains("Report: Finalized") && log.contains("Test: Brake test [FAILED] 00:01:02:05"), log);
	}

	@Test
	void setLogWritesTheEntriesWithinTheLogLevelAndSetLogFileStoresAFile() throws Exception {
		String report = newReport("Logs");
		String test = newTest(newGroup(report, "G"), "Logged", false);
		// The entries check four rules at once: a #tid# suffix becomes a thread cell, DEBUG lies
		// outside the level that is written, the text after #cid# leaves no trace, and markup is
		// escaped.
		port.setLog(sessionId, test, List.of(entry(LogLevel.INFO, "brake pressure 3 bar#tid#5"), entry(LogLevel.DEBUG, "raw frame"),
				entry(LogLevel.ERROR, "#cid#correlation"), entry(LogLevel.WARNING, "slow <response>")));
		String log = logfile(test);
		assertTrue(log.contains("<td>brake pressure 3 bar</td><td>Thread-5</td>") && log.contains("slow &lt;response&gt;"), log);
		assertTrue(!log.contains("raw frame") && !log.contains("correlation"), log);

		FileTO file = new FileTO();
		file.setName("run.log");
		file.setBinaryData(dataHandler("run log".getBytes(StandardCharsets.UTF_8)));
		// setLogFile stores the given file as the report's log, and downloading returns its bytes
		// unchanged instead of a generated page.
		port.setLogFile(sessionId, report, file);
		assertEquals("run log", logfile(report));
		// A test without any log still answers, with its own name and no data.
		FileTO none = port.downloadLogfile(sessionId, newTest(newGroup(report, "H"), "Unlogged", false));
		assertEquals("Unlogged", none.getName());
		assertNull(none.getBinaryData());
	}

	@Test
	void reportAndTestNamesThatLeaveTheLogFolderAreRefused() throws Exception {
		// The report name holds path segments that would climb out of the log folder, so setLog on
		// its test must fail before writing anything.
		String outsideReport = newTest(newGroup(newReport("../../evil"), "G"), "T", false);
		assertFault(InvalidIdException.class, "Invalid report name: ../../evil", () -> port.setLog(sessionId, outsideReport, List.of()));
		// The same check applies to the test name on its own.
		String outsideTest = newTest(newGroup(newReport("Fine"), "G"), "../T", false);
		assertFault(InvalidIdException.class, "Invalid test name: ../T", () -> port.setLog(sessionId, outsideTest, List.of()));
	}

	@Test
	void logFilesDownloadedLeaveNoTemporaryFileWhenTheHostEnds() throws Exception {
		// A fresh temp directory becomes the java.io.tmpdir of a second host run in its own JVM,
		// so any leftover temp files can be seen there and nowhere else.
		Path tmp = Files.createTempDirectory("exam-tmp");
		int free = freePort();
		// The child JVM reuses this classpath, gets its own workspace on a free port, and has its
		// output discarded.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Djava.io.tmpdir=" + tmp,
				"-Dexam.workspace=" + workspace(free, true), "-cp", System.getProperty("java.class.path"), ExamClientHost.class.getName())
				.redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start();
		ReportPortType other = port("http://127.0.0.1:" + free + "/");
		String otherSession = null;
		// The host needs time to start, so login is retried every 200 ms; after the 152nd failed
		// try, about 30 seconds in, the connection error is rethrown.
		for (int i = 0; otherSession == null; i++) {
			try {
				otherSession = other.login(auth(PASSWORD));
			} catch (WebServiceException e) {
				if (i > 150) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
		CreateReportTO report = new CreateReportTO();
		report.setName("Temp");
		report.setStarttime(time(START));
		String reportId = other.createReport(otherSession, new ArrayList<>(), report);
		other.setLogFile(otherSession, reportId, file("run.log", "run log".getBytes(StandardCharsets.UTF_8)));
		// Downloading the log file is the step that may leave a temporary file in the host.
		assertEquals("run log", new String(other.downloadLogfile(otherSession, reportId).getBinaryData().getInputStream().readAllBytes(),
				StandardCharsets.UTF_8));

		// Writing quit to the host's standard input ends it, and exit code 0 shows a normal
		// shutdown.
		process.getOutputStream().write("quit\n".getBytes(StandardCharsets.UTF_8));
		process.getOutputStream().flush();
		assertEquals(0, process.waitFor());
		// After the exit, no file named exam*.tmp may remain in the host's temp directory.
		try (Stream<Path> files = Files.list(tmp)) {
			assertEquals(List.of(), files.map(f -> f.getFileName().toString()).filter(n -> n.startsWith("exam") && n.endsWith(".tmp"))
					.collect(Collectors.toList()));
		}
	}

	private static FinalizeTestTO finalizeTest(long end, Valuation valuation) throws Exception {
		FinalizeTestTO finalizeTest = new FinalizeTestTO();
		finalizeTest.setEndTime(time(end));
		finalizeTest.setValuation(valuation);
		return finalizeTest;
	}

	/**
	 * Unpadded days:hours:minutes:seconds, for example 0:1:2:5 for 3725 s.
	 */
	private static String duration(Duration duration) {
		return duration.getDays() + ":" + duration.getHours() + ":" + duration.getMinutes() + ":" + duration.getSeconds();
	}

	/**
	 * A log entry at START with category TESTCASE; only the level and the message vary between
	 * entries.
	 */
	private static LogEntryTO entry(LogLevel level, String message) throws Exception {
		LogEntryTO entry = new LogEntryTO();
		entry.setTimestamp(time(START));
		entry.setCategory("TESTCASE");
		entry.setLogLevel(level);
		entry.setMessage(message);
		return entry;
	}

	/**
	 * Downloads the log of a report or test and decodes it as UTF-8.
	 */
	private static String logfile(String reportOrTest) throws Exception {
		return new String(port.downloadLogfile(sessionId, reportOrTest).getBinaryData().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
