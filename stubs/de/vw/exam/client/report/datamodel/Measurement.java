/*
 * Stand-in for the EXAM report datamodel bundle: a measurement file (e.g. MDF4) of a report or a test: the file's bytes, its signal names, metadata and measure views.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.enumeration.MeasurementType;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.sql.Blob;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "measurement")
@Getter
@Setter
public class Measurement extends ReportModelEntity {
	private String name, description;
	private Date time;
	@Enumerated(EnumType.STRING)
	private MeasurementType measurementType;
	@Lob
	private Blob data;
	@ManyToOne
	private Report report;
	@ManyToOne
	private Test test;
	@OneToMany(mappedBy = "measurement") @OrderBy("id")
	private Set<Signal> signals = new LinkedHashSet<>();
	@OneToMany(mappedBy = "measurement") @OrderBy("id")
	private Set<Measureview> measureviews = new LinkedHashSet<>();
	@OneToMany(mappedBy = "measurement") @OrderBy("id")
	private Set<Metadata> metadatas = new LinkedHashSet<>();

	public void setTimeLongValue(long millis) {
		time = new Date(millis);
	}

	public void addSignal(Signal signal) {
		signal.setMeasurement(this);
		signals.add(signal);
	}

	public void addMetadata(Metadata metadata) {
		metadata.setMeasurement(this);
		metadatas.add(metadata);
	}
}
