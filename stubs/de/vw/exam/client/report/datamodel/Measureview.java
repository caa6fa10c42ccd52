/*
 * Stand-in for the EXAM report datamodel bundle: a view (signal systems, cursors) on measure data or a measurement.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "measureview")
@Getter
@Setter
public class Measureview extends ReportModelEntity {
	private String name;
	private Boolean showInReport, showLegend, showMultipleSystems, showSignalsSeparate;
	@ManyToOne
	private Measuredata measuredata;
	@ManyToOne
	private Measurement measurement;
	@OneToMany(mappedBy = "measureview") @OrderBy("id")
	private Set<Signalsystem> signalsystems = new LinkedHashSet<>();
	@OneToOne(mappedBy = "measureview")
	private Tracecursor tracecursor;

	public void addSignalsystem(Signalsystem signalsystem) {
		signalsystem.setMeasureview(this);
		signalsystems.add(signalsystem);
	}
}
