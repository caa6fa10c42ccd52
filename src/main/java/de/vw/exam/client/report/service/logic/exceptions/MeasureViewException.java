package de.vw.exam.client.report.service.logic.exceptions;

/**
 * This exception is thrown when a MeasureView fails.
 */
public class MeasureViewException extends BaseReportServiceException {
	/**
	 * Callers may catch this as BaseReportServiceException together with the other ReportService
	 * failures.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @see BaseReportServiceException#BaseReportServiceException(String)
	 */
	public MeasureViewException(String message) {
		super(message);
	}

	/**
	 * @see BaseReportServiceException#BaseReportServiceException(String, Throwable)
	 */
	public MeasureViewException(String message, Throwable cause) {
		super(message, cause);
	}
}
