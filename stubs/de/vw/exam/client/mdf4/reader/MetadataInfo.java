/*
 * Stand-in for the EXAM MDF4 reader bundle: one <e> item of the MDF4 header's
 * <common_properties>, reading just the blocks the ReportService needs.
 * The category is the path of enclosing <tree> names; {""} for top-level items.
 */
package de.vw.exam.client.mdf4.reader;

import lombok.Getter;

@Getter
public class MetadataInfo {
	private final String[] category;
	private final String label;
	private final String value;

	public MetadataInfo(String[] category, String label, String value) {
		this.category = category;
		this.label = label;
		this.value = value;
	}
}
