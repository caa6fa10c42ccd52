package de.vw.exam.client.report.service;

import com.volkswagenag.exam.report.service.ReportPortType;
import com.volkswagenag.exam.report.service.ReportService;
import com.volkswagenag.exam.report.to.AuthTO;

import de.vw.exam.client.host.ExamClientHost;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.soap.MTOMFeature;

import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the host once per test run, for a report project in a temporary workspace, with the service bound to
 * 127.0.0.1 on a free port, and logs in.
 */
public abstract class ReportServiceTestBase {
	protected static final String PROJECT = "TestProject";
	protected static final String USER = "tester";
	protected static final String PASSWORD = "secret";

	protected static ExamClientHost host;
	protected static String address;
	protected static ReportPortType port;
	protected static String sessionId;

	@BeforeAll
	static synchronized void startHost() throws Exception {
		if (host != null) {
			return;
		}
		Path workspace = Files.createTempDirectory("exam-workspace");
		Path project = Files.createDirectories(workspace.resolve(PROJECT));
		Files.writeString(project.resolve("reportproject.properties"), "URL=jdbc:h2:" + project.resolve("db") + "\nUSER=" + USER
				+ "\nPWD=" + Base64.getEncoder().encodeToString(PASSWORD.getBytes(StandardCharsets.UTF_8)) + "\n");
		int free;
		try (ServerSocket socket = new ServerSocket(0)) {
			free = socket.getLocalPort();
		}
		Files.createDirectories(workspace.resolve(".metadata"));
		Files.writeString(workspace.resolve(".metadata/de.vw.exam.client.report.service.prefs"),
				"de.vw.exam.client.report.service.url=127.0.0.1\nde.vw.exam.client.report.service.port=" + free + "\n");
		System.setProperty("exam.workspace", workspace.toString());

		host = new ExamClientHost();
		host.start();
		host.command("start");
		address = "http://127.0.0.1:" + free + "/";
		port = new ReportService().getReportPort(new MTOMFeature());
		((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address);
		sessionId = port.login(auth(PASSWORD));
	}

	protected static AuthTO auth(String password) {
		AuthTO auth = new AuthTO();
		auth.setReportProjectName(PROJECT);
		auth.setUser(USER);
		auth.setPassword(password);
		return auth;
	}

	protected static XMLGregorianCalendar time(long millis) throws Exception {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(millis);
		return DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
	}
}
