/*
 * Stand-in for the EXAM report datamodel bundle: an update collided with another writer.
 */
package de.vw.exam.client.report.datamodel.util;

public class ConcurrentAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConcurrentAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
