/*
 * Stand-in for the EXAM report datamodel bundle: a test (test case) in a group; AdminTest shares its table.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.sql.Blob;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "test")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "testtype")
@Getter
@Setter
public class Test extends ReportModelEntity {
	private String name, description, testComment, testCaseId, state, executionTime, valuationComment;
	private Date time;
	private Integer serialize;
	@Enumerated(EnumType.STRING)
	private ValuationEnum valuation, initialValuation;
	@Lob
	private Blob logfile;
	@ManyToOne
	private Grp grp;
	@OneToMany(mappedBy = "test") @OrderBy("id")
	private Set<Subtest> subtests = new LinkedHashSet<>();
	@OneToMany(mappedBy = "test") @OrderBy("id")
	private Set<Testrunitem> testrunitems = new LinkedHashSet<>();
	@OneToMany(mappedBy = "test") @OrderBy("id")
	private Set<Error> errors = new LinkedHashSet<>();
	@OneToMany(mappedBy = "test") @OrderBy("id")
	private Set<Attachment> attachments = new LinkedHashSet<>();
	@OneToMany(mappedBy = "test") @OrderBy("id")
	private Set<Measurement> measurements = new LinkedHashSet<>();
	@OneToMany(mappedBy = "test") @OrderBy("id")
	private Set<Measuredata> measuredatas = new LinkedHashSet<>();
	@OneToMany(mappedBy = "test") @OrderBy("id")
	private Set<Metadata> metadatas = new LinkedHashSet<>();
	@OneToMany(mappedBy = "test") @OrderBy("id")
	private Set<ValuationHistory> history = new LinkedHashSet<>();

	public Long getTimeLongValue() {
		return time == null ? null : time.getTime();
	}

	public void addMetadata(Metadata metadata) {
		metadata.setTest(this);
		metadatas.add(metadata);
	}

	/** @return this test as loaded in the given session */
	public Test reload(DbSession session) {
		return (Test) session.get(Test.class, getId());
	}
}
