/*
 * Stand-in for the EXAM report datamodel bundle's plug-in: finds the hidden root project of a report database.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.utilities.hibernate.DbSession;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class EnhancedReportDataModelPlugin {

	public static final String PLUGIN_ID = "de.vw.exam.client.report.datamodel";
	private static final EnhancedReportDataModelPlugin DEFAULT = new EnhancedReportDataModelPlugin();

	public static EnhancedReportDataModelPlugin getDefault() {
		return DEFAULT;
	}

	/** @return the hidden root project (id 1) of the project's database, loaded in the given session */
	public Project getRootProject(IProject project, DbSession session) throws CoreException {
		Project root = (Project) session.get(Project.class, 1L);
		if (root == null) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID,
					"The report database of project '" + project.getName() + "' has no root project (id 1)."));
		}
		return root;
	}
}
