/*
 * Exercises the report tree through the SOAP port of the shared host. It covers projects at the
 * root and under a project, and reports whose parent names become a project path that is created
 * once and then reused. It checks groups and tests in creation order with rising serialize
 * numbers, the five sub-test kinds with their detail fields, and how a worse valuation spreads
 * upward. It also covers faults for bad ids, an empty sub-test call and an unknown session. All
 * tests share one database, so each uses its own names, and root-level checks use contains or a
 * name filter.
 */
package de.vw.exam.client.report.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.volkswagenag.exam.report.to.BaseCreateSubTestTO;
import com.volkswagenag.exam.report.to.BaseCreateSubTestValuationTO;
import com.volkswagenag.exam.report.to.BaseReportObject;
import com.volkswagenag.exam.report.to.BaseSubTestDetailsTO;
import com.volkswagenag.exam.report.to.CreateProjectTO;
import com.volkswagenag.exam.report.to.CreateSubTestCommentTO;
import com.volkswagenag.exam.report.to.CreateSubTestFreeTO;
import com.volkswagenag.exam.report.to.CreateSubTestSimpleTO;
import com.volkswagenag.exam.report.to.CreateSubTestTableTO;
import com.volkswagenag.exam.report.to.CreateSubTestValuationTO;
import com.volkswagenag.exam.report.to.DataMapTO;
import com.volkswagenag.exam.report.to.GroupTO;
import com.volkswagenag.exam.report.to.ReportTO;
import com.volkswagenag.exam.report.to.SubTestCommentDetailsTO;
import com.volkswagenag.exam.report.to.SubTestFreeDetailsTO;
import com.volkswagenag.exam.report.to.SubTestSimpleDetailsTO;
import com.volkswagenag.exam.report.to.SubTestTO;
import com.volkswagenag.exam.report.to.SubTestTableDetailsTO;
import com.volkswagenag.exam.report.to.SubTestValuationDetailsTO;
import com.volkswagenag.exam.report.to.TestTO;
import com.volkswagenag.exam.report.to.Valuation;

import de.vw.exam.client.report.service.logic.exceptions.BaseReportServiceException;
import de.vw.exam.client.report.service.logic.exceptions.InvalidIdException;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** createProject, createReport, createGroup, createTest, createSubTest and the valuation rule. */
class ReportTreeTest extends ReportServiceTestBase {

	@Test
	void createProjectUnderTheRootOrUnderAProject() throws Exception {
		CreateProjectTO project = new CreateProjectTO();
		project.setName("Top");
		// A null parent places the project at the root.
		String top = port.createProject(sessionId, null, project);
		// The same TO is reused, so "Top" is created without a description and only "Child" gets
		// "below Top".
		project.setName("Child");
		project.setDescription("below Top");
		String child = port.createProject(sessionId, top, project);

		// contains, not equals, because other tests' projects also sit at the root.
		assertTrue(ids(port.getChildren(sessionId, null)).contains(top));
		assertEquals(List.of(child), ids(port.getChildren(sessionId, top)));
		assertEquals("below Top", port.getObjectById(sessionId, List.of(child)).get(0).getDescription());
	}

	@Test
	void createReportMakesItsProjectPathOnceAndStartsRunning() throws Exception {
		// "Vehicles" and "Golf" are the parent project path. The second report must reuse both,
		// which the single "Vehicles" and single "Golf" below prove.
		String first = newReport("Run 1", "Vehicles", "Golf");
		String second = newReport("Run 2", "Vehicles", "Golf");

		List<BaseReportObject> vehicles = port.getChildren(sessionId, null).stream()
				.filter(o -> o.getName().equals("Vehicles")).collect(Collectors.toList());
		assertEquals(1, vehicles.size());
		List<BaseReportObject> golf = port.getChildren(sessionId, vehicles.get(0).getId());
		assertEquals(List.of("Golf"), names(golf));
		// Both reports hang under the one "Golf" project, in the order they were created.
		assertEquals(List.of(first, second), ids(port.getChildren(sessionId, golf.get(0).getId())));

		ReportTO report = (ReportTO) port.getObjectById(sessionId, List.of(first)).get(0);
		// A new report is running and starts with the INFO valuation.
		assertTrue(report.isIsRunning());
		assertEquals(Valuation.INFO, report.getValuation());
		// The pattern is the 8-4-4-4-12 hex UUID form with a 4 opening the third group.
		assertTrue(report.getUuid().matches("\\p{XDigit}{8}-\\p{XDigit}{4}-4\\p{XDigit}{3}-\\p{XDigit}{4}-\\p{XDigit}{12}"));
		assertEquals(START, report.getStarttime().toGregorianCalendar().getTimeInMillis());
	}

	@Test
	void groupsGoBelowTheRootGroupOrAGroupAndTestsIntoAGroupInSerializeOrder() throws Exception {
		String report = newReport("Groups");
		String g1 = newGroup(report, "G1");
		String g2 = newGroup(report, "G2");
		String g11 = newGroup(g1, "G1.1");
		String t1 = newTest(g11, "T1", false);
		// T2 goes through the admin slot of createTest, so it must come back with isAdmin true.
		String t2 = newTest(g11, "T2", true);

		assertEquals(List.of(g1, g2), ids(port.getChildren(sessionId, report)));
		assertEquals(List.of(g11), ids(port.getChildren(sessionId, g1)));
		List<BaseReportObject> tests = port.getChildren(sessionId, g11);
		assertEquals(List.of(t1, t2), ids(tests));
		TestTO test = (TestTO) tests.get(0);
		TestTO adminTest = (TestTO) tests.get(1);
		assertFalse(test.isIsAdmin());
		assertTrue(adminTest.isIsAdmin());
		GroupTO group = (GroupTO) port.getObjectById(sessionId, List.of(g11)).get(0);
		// Serialize numbers rise in creation order: group G1.1 first, then T1, then T2.
		assertTrue(group.getSerialize() < test.getSerialize() && test.getSerialize() < adminTest.getSerialize());
	}

	@Test
	void subTestsOfAllFiveKindsKeepTheirFields() throws Exception {
		String test = newTest(newGroup(newReport("Subtests"), "G"), "T", false);
		CreateSubTestCommentTO comment = named(new CreateSubTestCommentTO(), "comment");
		comment.setComment("a remark");
		// valuated also names the sub-test after its valuation, so this table is named "PASSED".
		CreateSubTestTableTO table = valuated(new CreateSubTestTableTO(), Valuation.PASSED);
		table.setDataMap(dataMap("row1", "1", "row2", "2"));
		CreateSubTestFreeTO free = valuated(new CreateSubTestFreeTO(), Valuation.PASSED);
		free.setDataMap(dataMap("x", "9"));
		CreateSubTestSimpleTO simple = valuated(new CreateSubTestSimpleTO(), Valuation.PASSED);
		simple.setActualValue("42");
		CreateSubTestValuationTO valuation = valuated(new CreateSubTestValuationTO(), Valuation.OPEN);
		valuation.setLabel("voltage");
		valuation.setActualValue("12.1");
		valuation.setRatedValue("12.0");
		valuation.setDimension("V");
		valuation.setComment("check");

		// Each call fills exactly one of the five slots, and its position chooses the kind:
		// comment, table, free, simple, valuation.
		List<String> ids = List.of(port.createSubTest(sessionId, test, comment, null, null, null, null),
				port.createSubTest(sessionId, test, null, table, null, null, null),
				port.createSubTest(sessionId, test, null, null, free, null, null),
				port.createSubTest(sessionId, test, null, null, null, simple, null),
				port.createSubTest(sessionId, test, null, null, null, null, valuation));

		List<BaseReportObject> children = port.getChildren(sessionId, test);
		assertEquals(ids, ids(children));
		// getChildren returns the sub-tests in creation order, each with the type string of its
		// kind.
		assertEquals(List.of("CommentSubtest", "TableSubtest", "FreeSubtest", "SimpleSubtest", "ValuationSubtest"),
				children.stream().map(c -> ((SubTestTO) c).getType()).collect(Collectors.toList()));
		// The casts by index rely on the details coming back in the order of the requested ids.
		List<BaseSubTestDetailsTO> details = port.getSubTestDetails(sessionId, ids);
		assertEquals("a remark", ((SubTestCommentDetailsTO) details.get(0)).getComment());
		List<DataMapTO.Data> rows = ((SubTestTableDetailsTO) details.get(1)).getDataMap().getData();
		// The second row keeps both its key and value, which shows that the rows and their order
		// are stored.
		assertEquals("row2=2", rows.get(1).getKey() + "=" + rows.get(1).getValue());
		assertEquals("9", ((SubTestFreeDetailsTO) details.get(2)).getDataMap().getData().get(0).getValue());
		assertEquals("42", ((SubTestSimpleDetailsTO) details.get(3)).getActualValue());
		SubTestValuationDetailsTO valuationDetails = (SubTestValuationDetailsTO) details.get(4);
		assertEquals("voltage 12.1 12.0 V check OPEN", String.join(" ", valuationDetails.getLabel(), valuationDetails.getActualValue(),
				valuationDetails.getRatedValue(), valuationDetails.getDimension(), valuationDetails.getComment(),
				valuationDetails.getValuation().value()));
	}

	@Test
	void aWorseSubTestRaisesTheTestItsGroupsAndTheReportAndABetterOneChangesNothing() throws Exception {
		String report = newReport("Valuations");
		String outer = newGroup(report, "Outer");
		String inner = newGroup(outer, "Inner");
		String test = newTest(inner, "T", false);
		// FAILED is stored first and PASSED second, so the later, better valuation must leave
		// FAILED in place.
		port.createSubTest(sessionId, test, null, null, null, valuated(new CreateSubTestSimpleTO(), Valuation.FAILED), null);
		port.createSubTest(sessionId, test, null, null, null, valuated(new CreateSubTestSimpleTO(), Valuation.PASSED), null);

		// getObjectById returns the objects in the order of the requested ids, which the casts
		// below rely on.
		List<BaseReportObject> objects = port.getObjectById(sessionId, List.of(test, inner, outer, report));
		TestTO testTO = (TestTO) objects.get(0);
		assertEquals(Valuation.FAILED, testTO.getValuation());
		// The test's initial valuation is FAILED as well.
		assertEquals(Valuation.FAILED, testTO.getInitialValuation());
		assertEquals(Valuation.FAILED, ((GroupTO) objects.get(1)).getValuation());
		assertEquals(Valuation.FAILED, ((GroupTO) objects.get(2)).getValuation());
		assertEquals(Valuation.FAILED, ((ReportTO) objects.get(3)).getValuation());
	}

	@Test
	void malformedOrWrongKindIdsAMissingSubTestAndAnUnknownSessionAreFaults() throws Exception {
		String report = newReport("Faults");
		// substring(1) drops the id's first character, so it no longer starts with "I".
		assertFault(InvalidIdException.class, "Ids always start with a capital I", () -> newGroup(report.substring(1), "G"));
		// A report id is given where createTest needs a group id, and the message names the
		// expected type 'Grp'.
		assertFault(InvalidIdException.class, "There is no Element of type 'Grp'", () -> newTest(report, "T", false));
		String test = newTest(newGroup(report, "G"), "T", false);
		// All five sub-test slots are null, which is an IllegalArgumentException.
		assertFault(IllegalArgumentException.class, "No Subtest to create provided.",
				() -> port.createSubTest(sessionId, test, null, null, null, null, null));
		// "NOSESSION" was never returned by login, so even a read call is refused.
		assertFault(BaseReportServiceException.class, "There is no valid Session for Id NOSESSION",
				() -> port.getChildren("NOSESSION", report));
	}

	/**
	 * Every sub-test also gets START as its creation time.
	 */
	private static <T extends BaseCreateSubTestTO> T named(T subTest, String name) throws Exception {
		subTest.setName(name);
		subTest.setCreationTime(time(START));
		return subTest;
	}

	/**
	 * The name is the valuation's XML value; Valuation.OPEN gives "OPEN", as the valuation details
	 * check shows.
	 */
	private static <T extends BaseCreateSubTestValuationTO> T valuated(T subTest, Valuation valuation) throws Exception {
		named(subTest, valuation.value());
		subTest.setValuation(valuation);
		return subTest;
	}

	/**
	 * The arguments alternate key and value, so ("row1", "1", "row2", "2") gives two entries in
	 * that order. An odd count throws ArrayIndexOutOfBoundsException on the last key.
	 */
	private static DataMapTO dataMap(String... keysAndValues) {
		DataMapTO map = new DataMapTO();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			DataMapTO.Data data = new DataMapTO.Data();
			data.setKey(keysAndValues[i]);
			data.setValue(keysAndValues[i + 1]);
			map.getData().add(data);
		}
		return map;
	}
}
