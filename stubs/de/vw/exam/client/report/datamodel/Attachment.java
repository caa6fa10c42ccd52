/*
 * Stand-in for the EXAM report datamodel bundle: a file attached (gzip-compressed) to a report, a test or a sub-test.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.sql.Blob;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "attachment")
@Getter
@Setter
public class Attachment extends ReportModelEntity {
	private String name, description, uuid;
	@Lob
	private Blob attachData;
	@ManyToOne
	private Report report;
	@ManyToOne
	private Test test;
	@ManyToOne
	private Subtest subtest;
}
