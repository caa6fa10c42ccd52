/*
 * Stand-in for the EXAM report datamodel bundle: the main and trace cursor of a measure view.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "tracecursor")
@Getter
@Setter
public class Tracecursor extends ReportModelEntity {
	@OneToOne
	private Measureview measureview;
	private Boolean freeMode, mainCursorState, traceCursorState;
	private Double mainCursorX, mainCursorY, traceCursorX, traceCursorY;
	@ManyToOne
	private Signalview mainsignal;
	@ManyToOne
	private Signalview tracesignal;
}
