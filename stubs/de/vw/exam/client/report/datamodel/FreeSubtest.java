/*
 * Stand-in for the EXAM report datamodel bundle: a valuated sub-test with free key/value items.
 */
package de.vw.exam.client.report.datamodel;

import javax.persistence.Entity;

@Entity
public class FreeSubtest extends Subtest {
}
