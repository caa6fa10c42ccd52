/*
 * Stand-in for the EXAM report datamodel bundle: a sub-test of a test (one table for all kinds); free and
 * table sub-tests keep their key/value items in getSubTestItems().
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.*;

import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.IndexColumn;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "subtest")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "subtesttype")
@Getter
@Setter
public abstract class Subtest extends ReportModelEntity {
	private String name;
	private Date time;
	@Enumerated(EnumType.STRING)
	private ValuationEnum valuation, initialValuation;
	@ManyToOne
	private Test test;
	@OneToMany(mappedBy = "subtest") @OrderBy("id")
	private Set<Attachment> attachments = new LinkedHashSet<>();
	@CollectionOfElements
	@JoinTable(name = "subtestitem", joinColumns = @JoinColumn(name = "subtest_id"))
	@IndexColumn(name = "pos")
	private List<SubtestItem> subTestItems = new ArrayList<>();
}
