/*
 * Stand-in for the EXAM report bundle's report project: a folder of the workspace stand-in.
 */
package de.vw.exam.client.report.datamodel.project;

import org.eclipse.core.resources.IProject;

public interface IReportProject {

	IProject convert();
}
