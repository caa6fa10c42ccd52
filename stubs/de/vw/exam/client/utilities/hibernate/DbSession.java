/*
 * Stand-in for the EXAM utilities bundle's database session: wraps one Hibernate Session of a DbConnection.
 * Every entity the session loads (get, queries, lazy collections) or saves is handed this DbSession
 * (ReportModelEntity.getDbSession()) by an interceptor of its own.
 */
package de.vw.exam.client.utilities.hibernate;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.io.Serializable;

import org.hibernate.EmptyInterceptor;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.type.Type;

public class DbSession {

	private final Session session;
	private final String schemaPrefix;
	private Transaction transaction;
	private boolean autoCloseAtCommit = true;

	DbSession(SessionFactory factory, String schemaPrefix) {
		this.schemaPrefix = schemaPrefix;
		this.session = factory.openSession(new Binder(this));
	}

	/** @param autoClose whether commitTransaction() closes the session (the default) */
	public void setAutoCloseAtCommit(boolean autoClose) {
		this.autoCloseAtCommit = autoClose;
	}

	/** Begins a transaction; a running one is kept. May follow a commit on the same session. */
	public void beginTransaction() {
		if (transaction == null || !transaction.isActive()) {
			transaction = session.beginTransaction();
		}
	}

	/** Flushes and commits the running transaction; closes the session when auto-close is on. */
	public void commitTransaction() {
		try {
			if (transaction != null && transaction.isActive()) {
				transaction.commit();
			}
			transaction = null;
		} finally {
			if (autoCloseAtCommit) {
				close();
			}
		}
	}

	/** Closes the session; a transaction not committed is rolled back. */
	public void close() {
		if (!session.isOpen()) {
			return;
		}
		try {
			if (transaction != null && transaction.isActive()) {
				transaction.rollback();
			}
		} finally {
			transaction = null;
			session.close();
		}
	}

	/** @return the entity of that type and id, or null */
	public Object get(Class<?> type, Serializable id) {
		return session.get(type, id);
	}

	public Serializable save(Object entity) {
		return session.save(entity);
	}

	public void update(Object entity) {
		session.update(entity);
		bind(entity);
	}

	/**
	 * @return a native query that sees what this session saved so far; {@code &SCHEMA.} in the text becomes the
	 *         connection's schema prefix (e.g. PUBLIC.)
	 */
	public SQLQuery createSQLQuery(String sql) {
		session.flush();
		return session.createSQLQuery(sql.replace("&SCHEMA.", schemaPrefix));
	}

	/** @return an HQL query on this session */
	public Query createQuery(String hql) {
		return session.createQuery(hql);
	}

	private void bind(Object entity) {
		if (entity instanceof ReportModelEntity) {
			((ReportModelEntity) entity).setDbSession(this);
		}
	}

	/** Hands the DbSession to each entity loaded or saved. */
	private static final class Binder extends EmptyInterceptor {
		private static final long serialVersionUID = 1L;
		private final transient DbSession owner;

		Binder(DbSession owner) {
			this.owner = owner;
		}

		@Override
		public boolean onLoad(Object entity, Serializable id, Object[] state, String[] names, Type[] types) {
			owner.bind(entity);
			return false;
		}

		@Override
		public boolean onSave(Object entity, Serializable id, Object[] state, String[] names, Type[] types) {
			owner.bind(entity);
			return false;
		}
	}
}
