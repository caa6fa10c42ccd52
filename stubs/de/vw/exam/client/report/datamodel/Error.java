/*
 * Stand-in for the EXAM report datamodel bundle: an error (script exception) of a test, also listed with its report.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.util.Date;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "error")
@Getter
@Setter
public class Error extends ReportModelEntity {
	private String name, description;
	private Date time;
	@ManyToOne
	private Report report;
	@ManyToOne
	private Test test;

	public void setTimeLongValue(long millis) {
		time = new Date(millis);
	}
}
