package de.vw.exam.client.report.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.volkswagenag.exam.report.message.Fault;
import com.volkswagenag.exam.report.service.ReportPortType;
import com.volkswagenag.exam.report.service.ReportService;
import com.volkswagenag.exam.report.service.ReportServiceFaultException;
import com.volkswagenag.exam.report.to.AuthTO;
import com.volkswagenag.exam.report.to.BaseReportObject;
import com.volkswagenag.exam.report.to.CreateErrorTO;
import com.volkswagenag.exam.report.to.CreateGroupTO;
import com.volkswagenag.exam.report.to.CreateReportTO;
import com.volkswagenag.exam.report.to.CreateSubTestCommentTO;
import com.volkswagenag.exam.report.to.CreateTestTO;
import com.volkswagenag.exam.report.to.FileTO;
import com.volkswagenag.exam.report.to.ModelMessageTO;
import com.volkswagenag.exam.report.to.Valuation;

import de.vw.exam.client.host.ExamClientHost;
import de.vw.exam.client.report.datamodel.project.ProjectHelper;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.soap.MTOMFeature;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.function.Executable;

/**
 * Starts the host once per test run, for a report project in a temporary workspace, with the service bound to
 * 127.0.0.1 on a free port, and logs in.
 */
public abstract class ReportServiceTestBase {
	/**
	 * These values go both into reportproject.properties and into every AuthTO, so login succeeds
	 * only while the two agree.
	 */
	protected static final String PROJECT = "TestProject";
	protected static final String USER = "tester";
	protected static final String PASSWORD = "secret";
	/** Start time of the reports, groups and tests the tests create. */
	protected static final long START = 1700000000000L;

	/**
	 * Set once by startHost and never reset, so objects created by one test class stay visible to
	 * the test classes that run after it.
	 */
	protected static ExamClientHost host;
	protected static String address;
	protected static ReportPortType port;
	protected static String sessionId;

	@BeforeAll
	static synchronized void startHost() throws Exception {
		if (host != null) {
			return;
		}
		int free = freePort();
		// autoStart is false in the written preferences, so the service only comes up through the
		// explicit "start" command below.
		System.setProperty("exam.workspace", workspace(free, false).toString());

		host = new ExamClientHost();
		host.start();
		host.command("start");
		// The address must use the same port that was written into the preferences.
		address = "http://127.0.0.1:" + free + "/";
		port = port(address);
		sessionId = port.login(auth(PASSWORD));
	}

	protected static int freePort() throws IOException {
		// Port 0 lets the system choose a free port. The socket closes on return so the service
		// can bind that port later.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** @return a new workspace holding the report project, the service bound to 127.0.0.1 on the port */
	protected static Path workspace(int free, boolean autoStart) throws IOException {
		Path workspace = Files.createTempDirectory("exam-workspace");
		Path project = Files.createDirectories(workspace.resolve(PROJECT));
		// The database is an H2 file named db inside the project folder. PWD holds the password as
		// Base64 of its UTF-8 bytes, and USER matches the user that auth sends.
		Files.writeString(project.resolve("reportproject.properties"), "URL=jdbc:h2:" + project.resolve("db") + "\nUSER=" + USER
				+ "\nPWD=" + Base64.getEncoder().encodeToString(PASSWORD.getBytes(StandardCharsets.UTF_8)) + "\n");
		Files.createDirectories(workspace.resolve(".metadata"));
		// The preference keys are the plugin id plus url, port and autoStart, written to the
		// workspace's .metadata folder in key=value form.
		Files.writeString(workspace.resolve(".metadata/de.vw.exam.client.report.service.prefs"), "de.vw.exam.client.report.service.url=127.0.0.1\n"
				+ "de.vw.exam.client.report.service.port=" + free + "\nde.vw.exam.client.report.service.autoStart=" + autoStart + "\n");
		return workspace;
	}

	protected static ReportPortType port(String address) {
		// MTOM sends binary data such as FileTO contents as separate MIME parts, and the endpoint
		// address property sends calls to the given address instead of the one in the WSDL.
		ReportPortType client = new ReportService().getReportPort(new MTOMFeature());
		((BindingProvider) client).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address);
		return client;
	}

	protected static AuthTO auth(String password) {
		AuthTO auth = new AuthTO();
		auth.setReportProjectName(PROJECT);
		auth.setUser(USER);
		auth.setPassword(password);
		return auth;
	}

	/**
	 * The calendar uses the default time zone, and the XMLGregorianCalendar keeps its offset, so
	 * the same instant comes back; ReportTreeTest reads START back from a report.
	 */
	protected static XMLGregorianCalendar time(long millis) throws Exception {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(millis);
		return DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
	}

	protected static String newReport(String name, String... parents) throws Exception {
		CreateReportTO report = new CreateReportTO();
		report.setName(name);
		report.setStarttime(time(START));
		// The parent names are copied into a mutable ArrayList before the call. No parents sends
		// an empty list, and the names become the project path the report is created under.
		return port.createReport(sessionId, new ArrayList<>(Arrays.asList(parents)), report);
	}

	protected static String newGroup(String parentId, String name) throws Exception {
		CreateGroupTO group = new CreateGroupTO();
		group.setName(name);
		group.setStarttime(time(START));
		return port.createGroup(sessionId, parentId, group);
	}

	protected static String newTest(String groupId, String name, boolean admin) throws Exception {
		CreateTestTO test = new CreateTestTO();
		test.setName(name);
		test.setStarttime(time(START));
		// createTest takes the same TO in one of two slots, and the other slot stays null. admin
		// picks the second slot, which yields a test whose isAdmin is true.
		return admin ? port.createTest(sessionId, groupId, null, test) : port.createTest(sessionId, groupId, test, null);
	}

	/** Asserts the call fails with a Fault naming the exception class and a message containing the text. */
	protected static Fault assertFault(Class<?> exception, String text, Executable call) {
		// The fault info carries the server-side exception's class name and message. The class
		// name must match exactly, so a subclass of the expected exception fails.
		Fault fault = assertThrows(ReportServiceFaultException.class, call).getFaultInfo();
		assertEquals(exception.getName(), fault.getClassName());
		// The actual message is passed as the failure text so a mismatch shows it.
		assertTrue(fault.getMessage().contains(text), fault.getMessage());
		return fault;
	}

	protected static List<String> ids(List<? extends BaseReportObject> objects) {
		return objects.stream().map(BaseReportObject::getId).collect(Collectors.toList());
	}

	protected static List<String> names(List<? extends BaseReportObject> objects) {
		return objects.stream().map(BaseReportObject::getName).collect(Collectors.toList());
	}

	/** Reads what the service offers no operation for straight from the report project's database. */
	protected static <T> T inDatabase(Query<T> query) throws Exception {
		// Each call opens a new session on the project's database and closes it in finally,
		// including when the query throws.
		DbSession session = DbFactory.getDbConnection(ProjectHelper.getReportProjectNamed(PROJECT).convert()).createSession();
		try {
			return query.apply(session);
		} finally {
			session.close();
		}
	}

	/**
	 * A Function could not throw checked exceptions; apply may throw any Exception and inDatabase
	 * passes it on.
	 */
	protected interface Query<T> {
		T apply(DbSession session) throws Exception;
	}

	protected static FileTO file(String name, byte[] data) {
		FileTO file = new FileTO();
		file.setName(name);
		// The description comes from the name, for example "about log.txt" for "log.txt".
		file.setDescription("about " + name);
		file.setBinaryData(dataHandler(data));
		return file;
	}

	protected static ModelMessageTO message(String model, Valuation valuation, long time) throws Exception {
		ModelMessageTO message = new ModelMessageTO();
		message.setModel(model);
		message.setDescription(model + " message");
		message.setValuation(valuation);
		message.setTimestamp(time(time));
		return message;
	}

	protected static CreateErrorTO error(String name) throws Exception {
		CreateErrorTO error = new CreateErrorTO();
		error.setName(name);
		// Errors are stamped 500 ms after START, so they fall after the start of the reports,
		// groups and tests.
		error.setTimestamp(time(START + 500));
		return error;
	}

	protected static String newCommentSubTest(String testId) throws Exception {
		CreateSubTestCommentTO comment = new CreateSubTestCommentTO();
		comment.setName("S");
		comment.setCreationTime(time(START));
		comment.setComment("c");
		// createSubTest has one slot per sub-test kind and the comment slot is the first. Passing
		// nulls in all five slots is a fault, as ReportTreeTest shows.
		return port.createSubTest(sessionId, testId, comment, null, null, null, null);
	}

	protected static DataHandler dataHandler(byte[] data) {
		// The data is sent with the generic application/octet-stream content type.
		return new DataHandler(new ByteArrayDataSource(data, "application/octet-stream"));
	}

	/** @return the metadata of the element as "key=value [category]" */
	protected static List<String> metaData(String id) throws Exception {
		// An item with key "k", value "v" and category "c" gives "k=v c".
		return port.getMetaData(sessionId, id).stream().map(i -> i.getKey() + "=" + i.getValue() + " " + i.getCategory())
				.collect(Collectors.toList());
	}
}
