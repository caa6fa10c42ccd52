package de.vw.exam.client.report.service.logic.exceptions;

/**
 * This exception is thrown when an Id has an invalid format or names no Element of the expected type.
 */
public class InvalidIdException extends BaseReportServiceException {
	private static final long serialVersionUID = 1L;

	/**
	 * @see BaseReportServiceException#BaseReportServiceException(String)
	 */
	public InvalidIdException(String message) {
		super(message);
	}

	/**
	 * @see BaseReportServiceException#BaseReportServiceException(String, Throwable)
	 */
	public InvalidIdException(String message, Throwable cause) {
		super(message, cause);
	}
}
