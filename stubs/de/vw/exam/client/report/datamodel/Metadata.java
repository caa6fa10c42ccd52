/*
 * Stand-in for the EXAM report datamodel bundle: a metadata category: a tree (parent, getMetadatas()) of items.
 * Every category of the tree belongs to the report, test or measurement of its top, so that their
 * getMetadatas() lists all of them.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "metadata")
@Getter
@Setter
public class Metadata extends ReportModelEntity {
	private String category;
	private Boolean export;
	@ManyToOne
	private Metadata parent;
	@ManyToOne
	private Report report;
	@ManyToOne
	private Test test;
	@ManyToOne
	private Measurement measurement;
	@OneToMany(mappedBy = "parent") @OrderBy("id")
	private Set<Metadata> metadatas = new LinkedHashSet<>();
	@OneToMany(mappedBy = "metadata") @OrderBy("id")
	private Set<Metadataitem> metadataitems = new LinkedHashSet<>();

	public void addMetadata(Metadata child) {
		child.setParent(this);
		child.setReport(report);
		child.setTest(test);
		child.setMeasurement(measurement);
		metadatas.add(child);
	}

	public void addMetadataitem(Metadataitem item) {
		item.setMetadata(this);
		metadataitems.add(item);
	}
}
