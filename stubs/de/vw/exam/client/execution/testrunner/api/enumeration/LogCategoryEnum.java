/*
 * Stand-in for the EXAM test runner's log categories (the ReportService's LogEntryTO.category values).
 */
package de.vw.exam.client.execution.testrunner.api.enumeration;

public enum LogCategoryEnum {
	TESTRUNNER, TESTCASE, MODEL, SYSTEM
}
