/*
 * Stand-in for the EXAM test runner's log levels, from the most verbose to the most severe (the names
 * of the ReportService's LogLevel values).
 */
package de.vw.exam.client.execution.testrunner.api.enumeration;

public enum LogLevelEnum {
	DEBUG, INFO, WARNING, ERROR
}
