/*
 * Stand-in for the EXAM utilities bundle's database connection: the Hibernate SessionFactory of one report
 * project's database (made by ReportDbConnection, registered with DbFactory).
 */
package de.vw.exam.client.utilities.hibernate;

import org.eclipse.core.resources.IProject;
import org.hibernate.SessionFactory;

public class DbConnection {

	private final IProject project;
	private final SessionFactory sessionFactory;
	private final String schemaPrefix;

	/** @param schema the database schema the tables live in (e.g. PUBLIC), used for {@code &SCHEMA.} */
	public DbConnection(IProject project, SessionFactory sessionFactory, String schema) {
		this.project = project;
		this.sessionFactory = sessionFactory;
		this.schemaPrefix = schema + ".";
	}

	/** @return a new session; it closes at its first commit unless setAutoCloseAtCommit(false) */
	public DbSession createSession() {
		return new DbSession(sessionFactory, schemaPrefix);
	}

	public IProject getProject() {
		return project;
	}
}
