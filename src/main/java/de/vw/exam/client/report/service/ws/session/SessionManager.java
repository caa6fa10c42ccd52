/*
 * Keeps login sessions for the report service, each keyed by an ID and tied to a project. login
 * checks the user and password against the project's stored properties, makes sure the project has
 * a database connection, then stores a new session under a random ten-character ID.
 * getDbConBySessionId finds the session, refreshes its last-action time and returns the project's
 * connection, creating it when absent. Both paths first drop sessions idle for more than 24 hours,
 * and every use of the map happens while holding its lock.
 */
package de.vw.exam.client.report.service.ws.session;

import com.volkswagenag.exam.report.to.AuthTO;
import com.volkswagenag.exam.report.to.ObjectFactory;

import de.vw.exam.client.report.common.lazyloading.ReportDbConnection;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.project.ProjectHelper;
import de.vw.exam.client.report.datamodel.project.ReportProjectRoot;
import de.vw.exam.client.report.datamodel.project.ReportProjectRootHelper;
import de.vw.exam.client.report.service.logic.exceptions.BaseReportServiceException;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.hibernate.HibernateException;

public class SessionManager {

	/**
	 * A plain HashMap, so each read and write is done inside synchronized(validSessions).
	 */
	private final Map<String, Session> validSessions = new HashMap<String, Session>();

	// 24 h
	private static final long SESSION_TIMEOUT = 1000L * 60l * 60l * 24l;

	public static final SessionManager INSTANCE = new SessionManager();

	private SessionManager() {

	}

	public String login(AuthTO auth) throws BaseReportServiceException {
		// auth.getReportProjectName() - project name
		// auth.getUser()
		// auth.getPassword()
		IReportProject project = ProjectHelper.getReportProjectNamed(auth.getReportProjectName());
		String userName = DbFactory.getProjectProperty(project.convert(), "USER");
		String pass = DbFactory.decryptProjectProperty(project.convert(), "PWD");

		// The stored USER property and the decrypted PWD property must both match, otherwise the
		// exception below is thrown.
		if (userName.equals(auth.getUser()) && pass.equals(auth.getPassword())) {
			return login(auth, true);
		}

		throw new BaseReportServiceException("Connection to report database failed.");
	}

	private String login(AuthTO auth, boolean createSessionId) throws BaseReportServiceException {
		String sessionId;
		synchronized (validSessions) {
			String name = auth.getReportProjectName();
			IProject repPrj = getReportProjectByName(name);
			getOrCreateDbConByProject(repPrj);
			// With createSessionId false, the project name itself becomes the key; put replaces
			// any session already stored under the same key.
			sessionId = createSessionId ? RandomIDGenerator.get().randomSessionID() : name;
			removeTimedOutSessions();
			validSessions.put(sessionId, new Session(repPrj));
		}
		return sessionId;
	}

	private static IProject getReportProjectByName(String reportProject) throws BaseReportServiceException {
		ReportProjectRoot repPrjRoot = ReportProjectRootHelper.getInstance().getRoot();
		IReportProject[] allReportProjects = repPrjRoot.getProjects();
		IReportProject repPrj = null;
		for (IReportProject curRepPrj : allReportProjects) {
			IProject iPrj = curRepPrj.convert();
			// Scanning continues after a match, so when two projects share a name the last one
			// found is used.
			if (iPrj.getName().equals(reportProject)) {
				repPrj = curRepPrj;
			}
		}
		if (repPrj != null && repPrj.convert() != null) {
			return repPrj.convert();
		}
		throw new BaseReportServiceException("No ReportProject named " + reportProject + " found.");
	}

	private static DbConnection getOrCreateDbConByProject(IProject repPrj) throws BaseReportServiceException {
		// returns DBConnection by project
		// if DBcon does not exist create a new DBCon for this project
		String name = repPrj != null ? repPrj.getName() : "null";
		// The connection is looked up first and created only when absent; creation errors are
		// wrapped in BaseReportServiceException.
		DbConnection dbCon = DbFactory.getDbConnection(repPrj);
		if (dbCon == null) {
			try {
				ReportDbConnection.createDbConnection(repPrj);
			} catch (HibernateException | IOException e) {
				throw new BaseReportServiceException("Could not connect to ReportDatabase for project " + name, e);
			}
			dbCon = DbFactory.getDbConnection(repPrj);
		}

		// A lookup that still returns null after creation also counts as a failure.
		if (dbCon == null) {
			throw new BaseReportServiceException("Could not connect to ReportDatabase for project " + name);
		}

		return dbCon;
	}
	
	public DbConnection getDbConBySessionId(String sessionId) throws BaseReportServiceException {
		DbConnection dbCon;
		synchronized (validSessions) {
			removeTimedOutSessions();
			Session session = validSessions.get(sessionId);
			if (session == null) {
				// Only when the system property ReportProjectNameAsSessionId is "true" (in any
				// case) is an unknown ID treated as a project name and a session opened under that
				// name.
				if ("true".equalsIgnoreCase(System.getProperty("ReportProjectNameAsSessionId"))) {
					AuthTO authTO = new ObjectFactory().createAuthTO();
					authTO.setReportProjectName(sessionId);
					String newSessionId = login(authTO, false);
					session = validSessions.get(newSessionId);
				}
				if (session == null) {
					throw new BaseReportServiceException("There is no valid Session for Id " + sessionId + ". Call login() to get a valid SessionID!");
				}
			}
			// The timeout counts from this last use rather than from login, so a session in steady
			// use never expires.
			session.setTimeLastAction(System.currentTimeMillis());
			IProject repPrj = session.getRepPrj();
			dbCon = getOrCreateDbConByProject(repPrj);
		}
		return dbCon;
	}

	private void removeTimedOutSessions() {
		long curTime = System.currentTimeMillis();
		// Removing through the iterator avoids a ConcurrentModificationException while the map is
		// traversed.
		Iterator<Map.Entry<String, Session>> it = validSessions.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Session> entry = it.next();
			long timeLastAction = entry.getValue().getTimeLastAction();
			// SESSION_TIMEOUT is 1000 × 60 × 60 × 24 = 86,400,000 ms; the test is strictly
			// greater, so a session last used exactly 24 hours ago survives.
			if ((curTime - timeLastAction) > SESSION_TIMEOUT) {
				it.remove();
			}
		}

	}

}
