/*
 * Stand-in for the EXAM utilities bundle's logger: hands on to java.util.logging.
 */
package de.vw.exam.client.utilities.util.log;

import java.util.logging.Level;

public class Logger {

	private final java.util.logging.Logger delegate;

	Logger(java.util.logging.Logger delegate) {
		this.delegate = delegate;
	}

	public void error(String message, Throwable cause) {
		delegate.log(Level.SEVERE, message, cause);
	}

	public void info(String message) {
		delegate.info(message);
	}
}
