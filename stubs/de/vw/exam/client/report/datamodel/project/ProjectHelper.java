/*
 * Stand-in for the EXAM report bundle's project lookup (see ReportProjectRoot).
 */
package de.vw.exam.client.report.datamodel.project;

public final class ProjectHelper {

	private ProjectHelper() {
	}

	/** @return the report project of that name, or null when the workspace holds none. */
	public static IReportProject getReportProjectNamed(String name) {
		for (IReportProject project : ReportProjectRootHelper.getInstance().getRoot().getProjects()) {
			if (project.convert().getName().equals(name)) {
				return project;
			}
		}
		return null;
	}
}
