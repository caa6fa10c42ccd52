package de.vw.exam.client.report.service.common;

import java.net.URL;

/**
 * Resources shipped with this plug-in.
 */
public final class ReportServiceResources {

	private static final String WSDL_PATH = "/wsdl/ReportService.wsdl"; //$NON-NLS-1$

	private ReportServiceResources() {
		// hide implicit constructor
	}

	/**
	 * @return The ReportService contract (WSDL with its inline schemas).
	 */
	public static URL getWsdlUrl() {
		return ReportServiceResources.class.getResource(WSDL_PATH);
	}
}
