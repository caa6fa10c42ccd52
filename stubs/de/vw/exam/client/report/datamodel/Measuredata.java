/*
 * Stand-in for the EXAM report datamodel bundle: measured signals (value arrays) of a report or a test, with their measure views.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "measuredata")
@Getter
@Setter
public class Measuredata extends ReportModelEntity {
	private String name, description;
	private Date time;
	@ManyToOne
	private Report report;
	@ManyToOne
	private Test test;
	@OneToMany(mappedBy = "measuredata") @OrderBy("id")
	private Set<Signal> signals = new LinkedHashSet<>();
	@OneToMany(mappedBy = "measuredata") @OrderBy("id")
	private Set<Measureview> measureviews = new LinkedHashSet<>();

	public void setTimeLongValue(long millis) {
		time = new Date(millis);
	}

	public void addSignal(Signal signal) {
		signal.setMeasuredata(this);
		signals.add(signal);
	}
}
