/*
 * Stand-in for the EXAM report datamodel bundle: a comment on a test.
 */
package de.vw.exam.client.report.datamodel;

import javax.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class CommentSubtest extends Subtest {
	private String comment;
}
