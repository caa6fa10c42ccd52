/*
 * Stand-in for the EXAM report datamodel bundle: an administrative test case (stored in the test table).
 */
package de.vw.exam.client.report.datamodel;

import javax.persistence.Entity;

@Entity
public class AdminTest extends Test {
}
