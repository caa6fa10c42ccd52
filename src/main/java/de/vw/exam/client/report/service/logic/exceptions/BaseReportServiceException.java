package de.vw.exam.client.report.service.logic.exceptions;

/**
 * Base class for all ReportService exceptions.
 */
public class BaseReportServiceException extends Exception {
	/**
	 * This is a checked exception, so callers must handle or declare every ReportService failure.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The Constructor.
	 * @param message The not localized message to display.
	 */
	public BaseReportServiceException(String message) {
		super(message);
	}

	/**
	 * The Constructor.
	 * @param message The not localized message to display.
	 * @param cause The origin exception.
	 */
	public BaseReportServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
