/*
 * Stand-in for the EXAM client (the Eclipse host that loads this plug-in): boots the Equinox preference
 * service, applies the plug-in's preference defaults, starts the bundle as Equinox would (Activator.start,
 * which publishes the service when autostart is on) and reads typed commands in place of the workbench:
 * start / stop (the menu's commands, run through their handlers), status (the menu state, through the
 * property tester), preferences (the preference page in a dialog), quit (Activator.stop).
 */
package de.vw.exam.client.host;

import de.vw.exam.client.report.service.Activator;
import de.vw.exam.client.report.service.preferences.PreferenceInitializer;
import de.vw.exam.client.report.service.preferences.ReportServicePreferencePage;
import de.vw.exam.client.report.service.ui.WebserviceRunningPropertyTester;
import de.vw.exam.client.report.service.ui.handler.StartReportServiceHandler;
import de.vw.exam.client.report.service.ui.handler.StopReportServiceHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.launch.Framework;

public final class ExamClientHost {

	private Framework framework;
	private Activator activator;

	/** Boots the preference service and starts the plug-in's bundle. */
	public void start() throws Exception {
		File area = Files.createTempDirectory("exam-osgi").toFile();
		Map<String, String> config = new HashMap<>();
		config.put("org.osgi.framework.storage", area.getPath());
		config.put("osgi.instance.area", new File(area, "instance").toURI().toString());
		config.put("osgi.configuration.area", new File(area, "configuration").toURI().toString());
		framework = new EquinoxFactory().newFramework(config);
		framework.start();
		new org.eclipse.core.internal.preferences.Activator().start(framework.getBundleContext());

		activator = new Activator();
		new PreferenceInitializer().initializeDefaultPreferences();
		activator.start(framework.getBundleContext());
	}

	/** Stops the bundle and the framework. */
	public void stop() throws Exception {
		activator.stop(framework.getBundleContext());
		framework.stop();
		framework.waitForStop(10000);
	}

	public String command(String command) throws Exception {
		switch (command.trim()) {
		case "start":
			if (running()) {
				return "Start ReportService is disabled: " + status();
			}
			new StartReportServiceHandler().execute(new ExecutionEvent());
			return status();
		case "stop":
			if (!running()) {
				return "Stop ReportService is disabled: " + status();
			}
			new StopReportServiceHandler().execute(new ExecutionEvent());
			return status();
		case "status":
			return status();
		case "preferences":
			return openPreferences() == PreferenceDialog.OK ? "preferences saved" : "preferences cancelled";
		default:
			return "commands: start, stop, status, preferences, quit";
		}
	}

	/** The menu's enabledWhen: the property tester's isWebserviceRunning. */
	private static boolean running() {
		return new WebserviceRunningPropertyTester().test(null, "isWebserviceRunning", new Object[0], null);
	}

	private static String status() {
		return running() ? "ReportService is running" : "ReportService is not running";
	}

	/** Opens the plug-in's preference page as the workbench's preference dialog would. */
	public static int openPreferences() {
		Display display = Display.getCurrent() != null ? Display.getCurrent() : new Display();
		try {
			PreferenceManager manager = new PreferenceManager();
			ReportServicePreferencePage page = new ReportServicePreferencePage();
			page.setTitle("ReportService");
			manager.addToRoot(new PreferenceNode("reportService", page));
			PreferenceDialog dialog = new PreferenceDialog(null, manager);
			return dialog.open();
		} finally {
			display.dispose();
		}
	}

	public static void main(String[] args) throws Exception {
		ExamClientHost host = new ExamClientHost();
		host.start();
		System.out.println(status() + ". Commands: start, stop, status, preferences, quit");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !"quit".equals(line.trim())) {
			if (!line.isBlank()) {
				try {
					System.out.println(host.command(line));
				} catch (Exception e) {
					System.out.println(e.getMessage()); // reported as the workbench would; the host stays up
				}
			}
		}
		host.stop();
		System.exit(0);
	}
}
