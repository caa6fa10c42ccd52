/*
 * Stand-in for the EXAM report datamodel bundle: one label/value line of a report's statistics.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "statisticdataitem")
@Getter
@Setter
public class Statisticdataitem extends ReportModelEntity {
	private String label;
	@Column(name = "itemvalue")
	private String value;
	private Integer serialize;
	@ManyToOne
	private Report report;
}
