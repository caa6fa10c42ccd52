/*
 * Stand-in for the EXAM report datamodel bundle: base of all report entities. One sequence numbers the
 * elements of every table (an id names one element of any type; the hidden root project is id 1), and each
 * entity knows the DbSession it was loaded or saved with.
 */
package de.vw.exam.client.report.datamodel.model;

import de.vw.exam.client.utilities.hibernate.DbSession;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.SequenceGenerator;
import javax.persistence.Transient;

@MappedSuperclass
public abstract class ReportModelEntity {

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "g")
	@SequenceGenerator(name = "g", sequenceName = "report_id_seq", allocationSize = 1)
	private Long id;

	@Transient
	private DbSession dbSession;

	public Long getId() {
		return id;
	}

	public DbSession getDbSession() {
		return dbSession;
	}

	public void setDbSession(DbSession dbSession) {
		this.dbSession = dbSession;
	}
}
