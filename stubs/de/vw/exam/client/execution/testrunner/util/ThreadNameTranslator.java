/*
 * Stand-in for the EXAM test runner's thread names: a numeric thread id of a log message becomes the
 * name the log shows ("1" is the test runner's own thread).
 */
package de.vw.exam.client.execution.testrunner.util;

public final class ThreadNameTranslator {

	private ThreadNameTranslator() {
	}

	public static String translate(String threadId) {
		String id = threadId.trim();
		if (!id.matches("\\d+")) {
			return id;
		}
		return "1".equals(id) ? "Testrunner" : "Thread-" + id;
	}
}
