/*
 * Stand-in for the EXAM report datamodel bundle: a group of tests and sub-groups in a report.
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

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "grp")
@Getter
@Setter
public class Grp extends ReportModelEntity {
	private String name, description, state, executionTime;
	private Date time;
	private Integer serialize;
	@Enumerated(EnumType.STRING)
	private ValuationEnum valuation, initialValuation;
	@ManyToOne
	private Report report;
	@ManyToOne
	private Grp parent;
	@OneToMany(mappedBy = "parent") @OrderBy("id")
	private Set<Grp> children = new LinkedHashSet<>();
	@OneToMany(mappedBy = "grp") @OrderBy("id")
	private List<Test> tests = new ArrayList<>();
}
