/*
 * Stand-in for the EXAM report datamodel bundle: a valuated sub-test with a table of key/value items.
 */
package de.vw.exam.client.report.datamodel;

import javax.persistence.Entity;

@Entity
public class TableSubtest extends Subtest {
}
