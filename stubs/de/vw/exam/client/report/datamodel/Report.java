/*
 * Stand-in for the EXAM report datamodel bundle: a test report. getGrps() holds all groups of the report,
 * the root group (no parent) first.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.sql.Blob;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "report")
@Getter
@Setter
public class Report extends ReportModelEntity {
	private String name, description, version, uuid, uuidSourceVersion, testsuite, state, datarepositoryLink;
	private Date time;
	private Boolean isRunning, isCollection;
	@Getter(lombok.AccessLevel.NONE) @Setter(lombok.AccessLevel.NONE) @Column(name = "protected_flag")
	private Boolean protectedFlag;
	@Enumerated(EnumType.STRING)
	private ValuationEnum valuation, initialValuation;
	@Lob
	private Blob logfile;
	@ManyToOne
	private Project project;
	@OneToMany(mappedBy = "report") @OrderBy("id")
	private Set<Grp> grps = new LinkedHashSet<>();
	@OneToMany(mappedBy = "report") @OrderBy("id")
	private Set<Measurement> measurements = new LinkedHashSet<>();
	@OneToMany(mappedBy = "report") @OrderBy("id")
	private Set<Measuredata> measuredatas = new LinkedHashSet<>();
	@OneToMany(mappedBy = "report") @OrderBy("id")
	private Set<Metadata> metadatas = new LinkedHashSet<>();
	@OneToMany(mappedBy = "report") @OrderBy("id")
	private Set<Statisticdataitem> statisticdataitems = new LinkedHashSet<>();
	@OneToMany(mappedBy = "report") @OrderBy("id")
	private Set<Modelmessage> modelmessages = new LinkedHashSet<>();
	@OneToMany(mappedBy = "report") @OrderBy("id")
	private Set<Attachment> attachments = new LinkedHashSet<>();
	@OneToMany(mappedBy = "report") @OrderBy("id")
	private Set<Error> errors = new LinkedHashSet<>();

	public void setProtected(Boolean isProtected) {
		this.protectedFlag = isProtected;
	}

	public Long getTimeLongValue() {
		return time == null ? null : time.getTime();
	}

	public void addMetadata(Metadata metadata) {
		metadata.setReport(this);
		metadatas.add(metadata);
	}

	public void addStatisticdataitem(Statisticdataitem item) {
		item.setReport(this);
		statisticdataitems.add(item);
	}

	/** @return the number of the report's tests per valuation, in ValuationEnum order (INFO .. ERROR) */
	public int[] getValuationCounts(boolean includeAdminTests) {
		int[] counts = new int[ValuationEnum.values().length];
		for (Grp grp : grps) {
			for (Test test : grp.getTests()) {
				if (test.getValuation() != null && (includeAdminTests || !(test instanceof AdminTest))) {
					counts[test.getValuation().ordinal()]++;
				}
			}
		}
		return counts;
	}
}
