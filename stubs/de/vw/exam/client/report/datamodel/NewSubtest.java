/*
 * Stand-in for the EXAM report datamodel bundle: a valuation sub-test (actual against rated value).
 */
package de.vw.exam.client.report.datamodel;

import javax.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class NewSubtest extends Subtest {
	private String label, actualValue, ratedValue, dimension, comment;
}
