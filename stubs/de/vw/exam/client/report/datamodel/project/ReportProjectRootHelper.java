/*
 * Stand-in for the EXAM report bundle's access to the report project root (see ReportProjectRoot).
 */
package de.vw.exam.client.report.datamodel.project;

import java.io.File;

public final class ReportProjectRootHelper {

	private static final ReportProjectRootHelper INSTANCE = new ReportProjectRootHelper();

	private ReportProjectRootHelper() {
	}

	public static ReportProjectRootHelper getInstance() {
		return INSTANCE;
	}

	public ReportProjectRoot getRoot() {
		return new ReportProjectRoot(new File(System.getProperty("exam.workspace", "workspace")).getAbsoluteFile());
	}
}
