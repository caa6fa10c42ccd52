/*
 * Stand-in for the EXAM report datamodel bundle: a signal shown (enabled) or hidden in a signal system.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "signalview")
@Getter
@Setter
public class Signalview extends ReportModelEntity {
	private Boolean enable;
	@ManyToOne
	private Signal signal;
	@ManyToOne
	private Signalsystem signalsystem;
}
