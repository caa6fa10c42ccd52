/*
 * Stand-in for the EXAM report bundle's database opener: connects a report project's H2 database (URL, USER,
 * PWD and optional SCHEMA of the project), creates or updates its tables, makes sure the hidden root project
 * (id 1) exists and registers the DbConnection with DbFactory.
 */
package de.vw.exam.client.report.common.lazyloading;

import de.vw.exam.client.report.datamodel.*;
import de.vw.exam.client.report.datamodel.Error;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.eclipse.core.resources.IProject;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.cfg.Environment;
import org.hibernate.dialect.H2Dialect;

public final class ReportDbConnection {

	private static final Class<?>[] ENTITIES = { Project.class, Report.class, Grp.class, Test.class, AdminTest.class,
			Subtest.class, CommentSubtest.class, FreeSubtest.class, NewSubtest.class, SimpleSubtest.class,
			TableSubtest.class, Attachment.class, Error.class, Measuredata.class, Measurement.class, Measureview.class,
			Signalsystem.class, Signalview.class, Tracecursor.class, Signal.class, Metadata.class, Metadataitem.class,
			Modelmessage.class, Statisticdataitem.class, Testrunitem.class, ValuationHistory.class };

	private ReportDbConnection() {
	}

	/**
	 * @return the new connection, also registered with DbFactory
	 * @throws IOException if the project names no database
	 * @throws HibernateException if the database refuses the login or cannot be set up
	 */
	public static DbConnection createDbConnection(IProject project) throws HibernateException, IOException {
		String url = DbFactory.getProjectProperty(project, "URL");
		String user = DbFactory.getProjectProperty(project, "USER");
		String password = DbFactory.decryptProjectProperty(project, "PWD");
		String schema = DbFactory.getProjectProperty(project, "SCHEMA");
		schema = schema == null || schema.trim().isEmpty() ? "PUBLIC" : schema.trim().toUpperCase();
		if (url == null || user == null || password == null) {
			throw new IOException("The report project '" + project.getName() + "' names no database (URL, USER, PWD).");
		}
		prepareSchema(url, user, password, schema);

		AnnotationConfiguration cfg = new AnnotationConfiguration();
		cfg.setProperty(Environment.DIALECT, UnboundedH2Dialect.class.getName());
		cfg.setProperty(Environment.DRIVER, "org.h2.Driver");
		cfg.setProperty(Environment.URL, url);
		cfg.setProperty(Environment.USER, user);
		cfg.setProperty(Environment.PASS, password);
		cfg.setProperty(Environment.POOL_SIZE, "10");
		cfg.setProperty(Environment.HBM2DDL_AUTO, "update");
		cfg.setProperty(Environment.DEFAULT_SCHEMA, schema);
		for (Class<?> entity : ENTITIES) {
			cfg.addAnnotatedClass(entity);
		}
		SessionFactory sessionFactory = cfg.buildSessionFactory();
		DbConnection connection = new DbConnection(project, sessionFactory, schema);
		try {
			ensureRootProject(connection);
		} catch (RuntimeException e) {
			sessionFactory.close();
			throw e;
		}
		DbFactory.addDbConnection(connection);
		return connection;
	}

	/** Logs in once (so a wrong password fails here) and creates the schema if missing. */
	private static void prepareSchema(String url, String user, String password, String schema) {
		try (Connection con = DriverManager.getConnection(url, user, password); Statement st = con.createStatement()) {
			st.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
		} catch (SQLException e) {
			throw new HibernateException("Cannot connect to the report database " + url + ": " + e.getMessage(), e);
		}
	}

	/** The hidden root project must be id 1: in an empty database it is the first element saved. */
	private static void ensureRootProject(DbConnection connection) {
		DbSession session = connection.createSession();
		session.setAutoCloseAtCommit(false);
		try {
			session.beginTransaction();
			if (session.get(Project.class, 1L) == null) {
				if (((Number) session.createQuery("select count(*) from Project").uniqueResult()).longValue() > 0) {
					throw new HibernateException("The report database has projects but no root project (id 1).");
				}
				Project root = new Project();
				root.setName("root");
				session.save(root);
				if (root.getId() != 1L) {
					throw new HibernateException("The root project got the id " + root.getId() + " instead of 1.");
				}
			}
			session.commitTransaction();
		} finally {
			session.close();
		}
	}

	/** H2 with VARCHAR of unbounded length: names, descriptions, comments and values are not cut to 255. */
	public static class UnboundedH2Dialect extends H2Dialect {
		public UnboundedH2Dialect() {
			registerColumnType(Types.VARCHAR, "varchar");
		}
	}
}
