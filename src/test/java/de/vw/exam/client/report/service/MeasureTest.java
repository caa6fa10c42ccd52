/*
 * Exercises appending measure data from signal lists, CSV text and an MDF4 file, reading it back,
 * and adding views on top of it. Each test builds a report and test through the port, appends data
 * built by the local helpers, and checks the result through downloadMeasureData,
 * getMeasureViewDetails, getChildren or the database. The view helpers mark hidden signals with a
 * leading dash, so one call gives a system both its visible and its hidden signals.
 */
package de.vw.exam.client.report.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.volkswagenag.exam.report.to.MDMeasureDataDetailsTO;
import com.volkswagenag.exam.report.to.MDMeasureDataTO;
import com.volkswagenag.exam.report.to.MDMeasureFileTO;
import com.volkswagenag.exam.report.to.MDSignalTO;
import com.volkswagenag.exam.report.to.MVCursorDetailsTO;
import com.volkswagenag.exam.report.to.MVCursorTO;
import com.volkswagenag.exam.report.to.MVMeasureViewDetailsTO;
import com.volkswagenag.exam.report.to.MVMeasureViewTO;
import com.volkswagenag.exam.report.to.MVSignalSystemTO;

import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.service.logic.exceptions.MeasureViewException;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** appendMeasureData (signals, CSV, MDF4), downloadMeasureData, appendMeasureView, getMeasureViewDetails. */
class MeasureTest extends ReportServiceTestBase {

	@Test
	void signalsOrCsvBecomeMeasureDataWithADefaultView() throws Exception {
		String report = newReport("Measure data");
		String test = newTest(newGroup(report, "G"), "T", false);
		String bySignals = port.appendMeasureData(sessionId, test, data("signals", null, signal("xAxis", 0, 1, 2), signal("speed", 10, 20, 30)));
		// When a CSV is given, the signals come from it and the listed xAxis signal is ignored, as
		// the expected xAxis and rpm values show.
		String byCsv = port.appendMeasureData(sessionId, report, data("csv", "xAxis;rpm\n0;800\n1;900\n", signal("xAxis", 5)));

		MDMeasureDataDetailsTO details = port.downloadMeasureData(sessionId, bySignals);
		assertEquals(bySignals + " signals about signals", details.getId() + " " + details.getName() + " " + details.getDescription());
		assertEquals("xAxis=[0.0, 1.0, 2.0] speed=[10.0, 20.0, 30.0]", signals(details));
		assertEquals("xAxis=[0.0, 1.0] rpm=[800.0, 900.0]", signals(port.downloadMeasureData(sessionId, byCsv)));
		// The test lists only its measure data; the default view sits beneath the measure data.
		assertEquals(List.of(bySignals), ids(port.getChildren(sessionId, test)));
		// The default view is hidden from the report for signal data on a test, and shown for CSV
		// data on the report.
		assertEquals(false, defaultView(bySignals).isShowInReport());
		assertEquals(true, defaultView(byCsv).isShowInReport());
	}

	@Test
	void anMdf4FileBecomesAMeasurementWithSignalsMetadataAndItsData() throws Exception {
		String report = newReport("MDF4");
		byte[] mdf = Files.readAllBytes(Path.of(getClass().getResource("/mdf4/sample.mf4").toURI()));
		String measurement = port.appendMeasureData(sessionId, report, mdf4("drive", "mf4", mdf));
		// The same bytes with file type dat are still stored, with measurement type UNKNOWN.
		String unknownType = port.appendMeasureData(sessionId, report, mdf4("other", "dat", mdf));

		// The file's metadata becomes metadata items, with author and project under the category
		// (default).
		assertEquals(List.of("author=Tester [(default)]", "project=ReportService [(default)]", "VIN=WVW123 [Vehicle]", "type=TDI [Engine]"),
				metaData(measurement));
		// The stored Measurement has type MF4, 1960 bytes of data, its signals with their group
		// names, and one view that is shown in the report.
		assertEquals("MF4 1960 Engine/time Engine/rpm Body/time Body/speed views:true", inDatabase(s -> {
			Measurement m = (Measurement) s.get(Measurement.class, IdUtil.asPO(measurement));
			return m.getMeasurementType() + " " + m.getData().length() + " "
					+ m.getSignals().stream().map(x -> x.getGroupname() + "/" + x.getLabel()).collect(Collectors.joining(" ")) + " views:"
					+ m.getMeasureviews().stream().map(v -> v.getShowInReport().toString()).collect(Collectors.joining());
		}));
		assertEquals("UNKNOWN", inDatabase(s -> ((Measurement) s.get(Measurement.class, IdUtil.asPO(unknownType))).getMeasurementType().name()));
	}

	@Test
	void aMeasureViewGetsItsSystemsTheDefaultSystemsAndCursorsOnTheSignals() throws Exception {
		String measureData = port.appendMeasureData(sessionId, newTest(newGroup(newReport("Views"), "G"), "T", false),
				data("view", null, signal("xAxis", 0, 1, 2), signal("speed", 10, 20, 30), signal("rpm", 1, 2, 3), signal("temp", 5, 6, 7)));
		// Speed shows speed and hides rpm; temp is named by no system.
		MVMeasureViewTO view = view("Drive", system("Speed", "speed", "-rpm"));
		view.setSignalsMode("vertical");
		view.setMainCursor(cursor("speed", 1));
		view.setTraceCursor(cursor("rpm", 2));
		port.appendMeasureView(sessionId, measureData, view);

		// Index 1 is the appended view; index 0 is the default view.
		MVMeasureViewDetailsTO details = port.getMeasureViewDetails(sessionId, port.getChildren(sessionId, measureData).get(1).getId());
		assertEquals("Drive vertical", details.getName() + " " + details.getSignalsMode());
		// Besides Speed, the service adds an xAxis system holding xAxis and a yAxis1 system
		// holding the unassigned temp as hidden.
		assertEquals("Speed[speed|rpm] xAxis[xAxis|] yAxis1[|temp]", details.getSignalSystems().stream()
				.map(s -> s.getName() + "[" + String.join(",", s.getVisibleSignal()) + "|" + String.join(",", s.getHiddenSignal()) + "]")
				.collect(Collectors.joining(" ")));
		// Y values are read from the signal at the cursor's x: speed at x 1 is 20, and rpm at x 2
		// is 3.
		assertEquals("speed 1.0 20.0 true", cursor(details.getMainCursor()));
		assertEquals("rpm 2.0 3.0 true", cursor(details.getTraceCursor()));
	}

	@Test
	void signalsCsvAndViewsThatBreakTheRulesAreRefused() throws Exception {
		String test = newTest(newGroup(newReport("Measure faults"), "G"), "T", false);
		// Measure data without an xAxis signal is refused.
		assertFault(IllegalArgumentException.class, "without a Signal named xAxis",
				() -> port.appendMeasureData(sessionId, test, data("d", null, signal("speed", 1))));
		// xAxis has two values, so every other signal must have two as well.
		assertFault(IllegalArgumentException.class, "The value count of speed is 1, but expected 2",
				() -> port.appendMeasureData(sessionId, test, data("d", null, signal("xAxis", 0, 1), signal("speed", 1))));
		// The header has two fields, so a data line with three is refused, and the message names
		// that line.
		assertFault(IllegalArgumentException.class, "Wrong number of fields in line '1;2;3'",
				() -> port.appendMeasureData(sessionId, test, data("d", "xAxis;a\n0;1\n1;2;3\n")));
		String measureData = port.appendMeasureData(sessionId, test, data("d", null, signal("xAxis", 0), signal("a", 1), signal("b", 2)));
		// These three views each break a rule: an unknown signal, one signal in two systems, and a
		// system named xAxis that holds more than xAxis.
		assertFault(MeasureViewException.class, "There is no Signal named 'c'",
				() -> port.appendMeasureView(sessionId, measureData, view("V", system("S", "c"))));
		assertFault(MeasureViewException.class, "The Signal 'a' is contained in more than one Signalsystem",
				() -> port.appendMeasureView(sessionId, measureData, view("V", system("S1", "a"), system("S2", "a"))));
		assertFault(MeasureViewException.class, "has to contain the Signal 'xAxis' and nothing else",
				() -> port.appendMeasureView(sessionId, measureData, view("V", system("xAxis", "xAxis", "a"))));
	}

	/**
	 * Measure data with the given name and the description "about" plus the name; a CSV, when
	 * given, is attached as ASCII bytes.
	 */
	private static MDMeasureDataTO data(String name, String csv, MDSignalTO... signals) {
		MDMeasureDataTO data = new MDMeasureDataTO();
		data.setName(name);
		data.setDescription("about " + name);
		data.getSignal().addAll(Arrays.asList(signals));
		if (csv != null) {
			data.setCsv(dataHandler(csv.getBytes(StandardCharsets.US_ASCII)));
		}
		return data;
	}

	/**
	 * Measure data without signals whose content is a file of the given type.
	 */
	private static MDMeasureDataTO mdf4(String name, String fileType, byte[] content) {
		MDMeasureFileTO file = new MDMeasureFileTO();
		file.setFileType(fileType);
		file.setData(dataHandler(content));
		MDMeasureDataTO data = data(name, null);
		data.setMeasureFile(file);
		return data;
	}

	/**
	 * A signal with its values in the given order.
	 */
	private static MDSignalTO signal(String name, double... values) {
		MDSignalTO signal = new MDSignalTO();
		signal.setName(name);
		Arrays.stream(values).forEach(signal.getValue()::add);
		return signal;
	}

	private static String signals(MDMeasureDataDetailsTO details) {
		return details.getSignal().stream().map(s -> s.getName() + "=" + s.getValue()).collect(Collectors.joining(" "));
	}

	/**
	 * The first child of the measure data is the view the service added on append.
	 */
	private static MVMeasureViewDetailsTO defaultView(String measureData) throws Exception {
		return port.getMeasureViewDetails(sessionId, port.getChildren(sessionId, measureData).get(0).getId());
	}

	/** @param signals visible signals, hidden ones with a leading "-" */
	private static MVSignalSystemTO system(String name, String... signals) {
		MVSignalSystemTO system = new MVSignalSystemTO();
		system.setName(name);
		for (String signal : signals) {
			// A leading dash marks a hidden signal; the dash is stripped before the name is
			// stored.
			if (signal.startsWith("-")) {
				system.getHiddenSignal().add(signal.substring(1));
			} else {
				system.getVisibleSignal().add(signal);
			}
		}
		return system;
	}

	private static MVMeasureViewTO view(String name, MVSignalSystemTO... systems) {
		MVMeasureViewTO view = new MVMeasureViewTO();
		view.setName(name);
		view.getSignalSystems().addAll(Arrays.asList(systems));
		return view;
	}

	private static MVCursorTO cursor(String signal, double x) {
		MVCursorTO cursor = new MVCursorTO();
		cursor.setSignal(signal);
		cursor.setXValue(x);
		return cursor;
	}

	/**
	 * Signal, x, y and enabled flag, joined by spaces.
	 */
	private static String cursor(MVCursorDetailsTO cursor) {
		return cursor.getSignal() + " " + cursor.getXValue() + " " + cursor.getYValue() + " " + cursor.isIsEnabled();
	}
}
