/*
 * Runs the host's status, stop and start commands and checks the endpoint by fetching its WSDL and
 * logging in, including the disabled start while the service is already running.
 */
package de.vw.exam.client.report.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The menu's Start / Stop commands and the menu state, as the host runs them. */
class HostCommandsTest extends ReportServiceTestBase {

	@Test
	void stopEndsTheEndpointAndStartPublishesItAgain() throws Exception {
		assertEquals("ReportService is running", host.command("status"));
		assertTrue(wsdl().contains("ReportService"));

		assertEquals("ReportService is not running", host.command("stop"));
		// After stop nothing listens on the address, so the WSDL fetch cannot connect.
		assertThrows(ConnectException.class, this::wsdl);

		assertEquals("ReportService is running", host.command("start"));
		assertTrue(port.login(auth(PASSWORD)).matches("[0-9A-Z]{10}"));
	}

	@Test
	void startWhileRunningIsDisabled() throws Exception {
		assertEquals("Start ReportService is disabled: ReportService is running", host.command("start"));
		assertTrue(port.login(auth(PASSWORD)).matches("[0-9A-Z]{10}"));
	}

	/**
	 * Reads the published WSDL through the service address with the ?wsdl query.
	 */
	private String wsdl() throws IOException {
		try (InputStream in = new URL(address + "?wsdl").openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
