/*
 * Stand-in for the EXAM report datamodel bundle: a project, a folder of reports and sub-projects. The hidden
 * root project (id 1, no parent) holds the top projects and reports.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "project")
@Getter
@Setter
public class Project extends ReportModelEntity {
	private String name;
	private String description;
	@ManyToOne
	private Project parent;
	@OneToMany(mappedBy = "parent") @OrderBy("id")
	private Set<Project> children = new LinkedHashSet<>();
	@OneToMany(mappedBy = "project") @OrderBy("id")
	private Set<Report> reports = new LinkedHashSet<>();
}
