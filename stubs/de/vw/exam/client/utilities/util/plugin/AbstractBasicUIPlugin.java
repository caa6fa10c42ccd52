/*
 * Stand-in for the EXAM UI plug-in base: keeps the plug-in's preferences in a persistent jface
 * PreferenceStore in the workspace stand-in (<workspace>/.metadata/<plug-in package>.prefs), loaded on first
 * use and saved when the bundle stops, as the Eclipse UI plug-in does.
 */
package de.vw.exam.client.utilities.util.plugin;

import de.vw.exam.client.report.datamodel.project.ReportProjectRootHelper;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.osgi.framework.BundleContext;

public abstract class AbstractBasicUIPlugin {

	private PreferenceStore preferenceStore;

	public void start(BundleContext context) throws Exception {
		getPreferenceStore();
	}

	public void stop(BundleContext context) throws Exception {
		if (preferenceStore != null && preferenceStore.needsSaving()) {
			preferenceStore.save();
		}
	}

	public synchronized IPreferenceStore getPreferenceStore() {
		if (preferenceStore == null) {
			File file = new File(ReportProjectRootHelper.getInstance().getRoot().getFolder(),
					".metadata/" + getClass().getPackage().getName() + ".prefs");
			file.getParentFile().mkdirs();
			preferenceStore = new PreferenceStore(file.getPath());
			try {
				if (file.isFile()) {
					preferenceStore.load();
				}
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read preferences " + file, e);
			}
		}
		return preferenceStore;
	}
}
