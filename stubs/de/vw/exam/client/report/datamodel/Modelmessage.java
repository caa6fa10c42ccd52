/*
 * Stand-in for the EXAM report datamodel bundle: a message of a model (AMG) recorded during a report's run.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.util.Date;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "modelmessage")
@Getter
@Setter
public class Modelmessage extends ReportModelEntity {
	private String name, description;
	private Date time;
	@Enumerated(EnumType.STRING)
	private ValuationEnum valuation;
	@ManyToOne
	private Report report;

	public void setTimeLongValue(long millis) {
		time = new Date(millis);
	}
}
