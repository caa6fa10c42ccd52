/*
 * Stand-in for the EXAM utilities bundle's database factory: holds one DbConnection per report project and
 * reads the project's connection properties from the workspace stand-in (see ReportProjectRoot).
 */
package de.vw.exam.client.utilities.hibernate;

import de.vw.exam.client.report.datamodel.project.ProjectHelper;
import de.vw.exam.client.report.datamodel.project.ReportProjectRoot.ReportProject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IProject;

public final class DbFactory {

	private static final Map<String, DbConnection> CONNECTIONS = new ConcurrentHashMap<>();

	private DbFactory() {
	}

	/** @return the connection created for this project, or null until one was created. */
	public static DbConnection getDbConnection(IProject project) {
		return project == null ? null : CONNECTIONS.get(project.getName());
	}

	public static void addDbConnection(DbConnection connection) {
		CONNECTIONS.put(connection.getProject().getName(), connection);
	}

	/** @return the property of the report project, or null if the project or the key is unknown. */
	public static String getProjectProperty(IProject project, String key) {
		ReportProject reportProject = (ReportProject) ProjectHelper.getReportProjectNamed(project.getName());
		try {
			return reportProject == null ? null : reportProject.getProperty(key);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** @return the property stored encrypted (here: base64) in clear text. */
	public static String decryptProjectProperty(IProject project, String key) {
		String value = getProjectProperty(project, key);
		return value == null ? null : new String(Base64.getDecoder().decode(value.trim()), StandardCharsets.UTF_8);
	}
}
