/*
 * Stand-in for the EXAM report datamodel bundle: one signal (label and values) of measure data or of a measurement.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import javax.persistence.*;

import org.hibernate.annotations.Type;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "signal")
@Getter
@Setter
public class Signal extends ReportModelEntity {
	private String label, groupname;
	@Lob @Type(type = "org.hibernate.type.SerializableToBlobType")
	private double[] data;
	@ManyToOne
	private Measuredata measuredata;
	@ManyToOne
	private Measurement measurement;
}
