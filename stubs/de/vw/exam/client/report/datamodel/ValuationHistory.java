/*
 * Stand-in for the EXAM report datamodel bundle: one change of the valuation of a test (or of one of its sub-tests) by a user.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.util.Date;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "valuationhistory")
@Getter
@Setter
public class ValuationHistory extends ReportModelEntity {
	private String username, valuationComment;
	private Date time;
	@Enumerated(EnumType.STRING)
	private ValuationEnum oldvaluation, newvaluation;
	@ManyToOne
	private Test test;
	@ManyToOne
	private Subtest subtest;
}
