/*
 * Stand-in for the EXAM workspace's report project root: a folder (system property "exam.workspace",
 * default "workspace" under the working directory) with one sub-folder per report project, each holding
 * a reportproject.properties file (URL, USER, PWD base64-encoded, optional SCHEMA).
 */
package de.vw.exam.client.report.datamodel.project;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.eclipse.core.resources.IProject;

public class ReportProjectRoot {

	public static final String PROPERTIES_FILE = "reportproject.properties";

	private final File folder;

	ReportProjectRoot(File folder) {
		this.folder = folder;
	}

	public File getFolder() {
		return folder;
	}

	public IReportProject[] getProjects() {
		List<IReportProject> projects = new ArrayList<>();
		File[] dirs = folder.listFiles(dir -> new File(dir, PROPERTIES_FILE).isFile());
		if (dirs != null) {
			Arrays.sort(dirs);
			for (File dir : dirs) {
				projects.add(new ReportProject(dir));
			}
		}
		return projects.toArray(new IReportProject[0]);
	}

	/** One report project folder; its IProject answers getName() only, as the service reads no more. */
	public static class ReportProject implements IReportProject {
		private final File dir;

		ReportProject(File dir) {
			this.dir = dir;
		}

		@Override
		public IProject convert() {
			String name = dir.getName();
			return (IProject) Proxy.newProxyInstance(IProject.class.getClassLoader(), new Class<?>[] { IProject.class },
					(proxy, method, args) -> {
						switch (method.getName()) {
						case "getName":
						case "toString":
							return name;
						case "hashCode":
							return name.hashCode();
						case "equals":
							return args[0] instanceof IProject && Objects.equals(name, ((IProject) args[0]).getName());
						default:
							throw new UnsupportedOperationException(method.getName());
						}
					});
		}

		public String getProperty(String key) throws IOException {
			Properties props = new Properties();
			try (InputStream in = new FileInputStream(new File(dir, PROPERTIES_FILE))) {
				props.load(in);
			}
			return props.getProperty(key);
		}
	}
}
