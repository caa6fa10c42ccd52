/*
 * Stand-in for the EXAM report datamodel bundle: a valuated sub-test with an actual value.
 */
package de.vw.exam.client.report.datamodel;

import javax.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class SimpleSubtest extends Subtest {
	private String actualValue;
}
