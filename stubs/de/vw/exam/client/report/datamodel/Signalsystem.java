/*
 * Stand-in for the EXAM report datamodel bundle: a signal system (axis) of a measure view and the views of its signals.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "signalsystem")
@Getter
@Setter
public class Signalsystem extends ReportModelEntity {
	private String system;
	private Double rangeMin, rangeMax;
	@ManyToOne
	private Measureview measureview;
	@OneToMany(mappedBy = "signalsystem") @OrderBy("id")
	private Set<Signalview> signalviews = new LinkedHashSet<>();
}
