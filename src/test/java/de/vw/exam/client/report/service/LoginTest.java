/*
 * Checks login: a fresh session id on each call, the fault for a wrong password with its message,
 * class and stack, and the system property that lets the project name stand in for a session id.
 */
package de.vw.exam.client.report.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.volkswagenag.exam.report.message.Fault;
import com.volkswagenag.exam.report.service.ReportServiceFaultException;

import de.vw.exam.client.report.service.logic.exceptions.BaseReportServiceException;

import org.junit.jupiter.api.Test;

class LoginTest extends ReportServiceTestBase {

	@Test
	void loginGivesANewSessionIdEachTime() throws Exception {
		String id = port.login(auth(PASSWORD));
		assertTrue(id.matches("[0-9A-Z]{10}"));
		// Each login yields a new id, different from the session opened for the tests, and the
		// next call shows it is usable at once.
		assertNotEquals(sessionId, id);
		port.getLatestReports(id, 1);
	}

	@Test
	void wrongPasswordIsAFaultWithMessageClassAndStack() {
		Fault fault = assertThrows(ReportServiceFaultException.class, () -> port.login(auth("wrong"))).getFaultInfo();
		assertEquals("Connection to report database failed.", fault.getMessage());
		assertEquals(BaseReportServiceException.class.getName(), fault.getClassName());
		// Stack entries take the form class;method;file;line, and the first one points into
		// SessionManager's login.
		assertTrue(fault.getStack().get(0).matches("de\\.vw\\.exam\\.[\\w.]+;login;SessionManager\\.java;\\d+"), fault.getStack().get(0));
	}

	@Test
	void projectNameServesAsSessionIdOnlyWhenSwitchedOn() throws Exception {
		Fault fault = assertThrows(ReportServiceFaultException.class, () -> port.getLatestReports(PROJECT, 1)).getFaultInfo();
		assertTrue(fault.getMessage().startsWith("There is no valid Session for Id " + PROJECT));
		System.setProperty("ReportProjectNameAsSessionId", "true");
		try {
			port.getLatestReports(PROJECT, 1);
		} finally {
			// The property is cleared in finally, so later tests again reject the project name.
			System.clearProperty("ReportProjectNameAsSessionId");
		}
	}
}
