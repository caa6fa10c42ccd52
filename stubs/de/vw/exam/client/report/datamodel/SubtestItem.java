/*
 * Stand-in for the EXAM report datamodel bundle: one key/value item of a free or table sub-test (an element of Subtest.getSubTestItems()).
 */
package de.vw.exam.client.report.datamodel;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Embeddable
@Getter
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class SubtestItem {
	@Column(name = "itemkey")
	private String key;
	@Column(name = "itemvalue")
	private String value;

	public SubtestItem(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
