/*
 * Stand-in for the EXAM test runner's global keys.
 */
package de.vw.exam.client.execution.testrunner.api;

public interface ITestRunnerGlobalKeys {

	/** Folder below the system's temporary folder where test runs write their log files. */
	String TEMP_DIR_NAME = "examTestrunner";
}
