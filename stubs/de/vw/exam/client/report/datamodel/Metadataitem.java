/*
 * Stand-in for the EXAM report datamodel bundle: one label/value item of a metadata category.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "metadataitem")
@Getter
@Setter
public class Metadataitem extends ReportModelEntity {
	private String label;
	@Column(name = "itemvalue")
	private String value;
	private Integer serialize;
	@ManyToOne
	private Metadata metadata;
}
