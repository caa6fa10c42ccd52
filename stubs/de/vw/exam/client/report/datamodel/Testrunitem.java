/*
 * Stand-in for the EXAM report datamodel bundle: one sequence / parameter set entry of a test run; callStack is its depth in the call tree.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "testrunitem")
@Getter
@Setter
public class Testrunitem extends ReportModelEntity {
	private int callStack;
	private String sequenceName, sequenceDescription, parameterSetName, parameterSetDescription;
	@ManyToOne
	private Test test;
}
