package de.vw.exam.client.report.service;

import de.vw.exam.client.report.service.preferences.PreferenceConstants;
import de.vw.exam.client.report.service.ui.WebserviceRunningPropertyTester;
import de.vw.exam.client.report.service.ws.ReportSvcManager;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.log.Logger;
import de.vw.exam.client.utilities.util.plugin.AbstractBasicUIPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.services.IEvaluationService;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator of this class.
 */
public class Activator
		extends AbstractBasicUIPlugin {
	/** The plugins Id */
	public static final String PLUGIN_ID = "de.vw.exam.client.report.service"; //$NON-NLS-1$

	/** The shared instance. */
	private static Activator plugin;

	private static final Logger LOG = Log
			.logger(Activator.class);

	/**
	 * Bundle activation. If autostart is enabled, the ReportService will start as web-service.
	 * 
	 * @param context
	 *            The bundle context of this plugin.
	 * @throws Exception
	 *             if service cent be started.
	 */
	@Override
	public void start(final BundleContext context) throws Exception {
		// Runs first so the plugin is initialised before its preference store is read.
		super.start(context);

		// auto start report service?
		IPreferenceStore preferenceStore = getDefault().getPreferenceStore();
		boolean isAutoStart = preferenceStore
				.getBoolean(PreferenceConstants.AUTO_START);

		if (isAutoStart) {
			try {
				// A failed start is only logged, so bundle activation still succeeds.
				ReportSvcManager.get().startWebService();
			} catch (Exception e) {
				// if this fails, the ReportService cannot be used.
				LOG.error(
						"Autostart of local ReportService failed.", e);
			}
			try {

				// Evaluation is requested even if the start failed, so the running-property state
				// is refreshed either way. Any exception here, including a missing service, is
				// swallowed.
				IEvaluationService service = context
						.getService(context
								.getServiceReference(IEvaluationService.class));

				// request evaluation of property state
				service
						.requestEvaluation(WebserviceRunningPropertyTester.IS_RUNNING_PROPERTY_FSN);

			} catch (Exception e) {
				// ignore in case the evaluation service is not present
			}

		}

	}

	/**
	 * Bundle deactivation. Stop of the ReportService web-service.
	 * 
	 * @param context
	 *            The bundle context of this plugin.
	 * @throws Exception
	 *             if service cent be stopped.
	 */
	@Override
	public void stop(final BundleContext context) throws Exception {
		super.stop(context);
		ReportSvcManager.get().stopWebService();
	}

	/**
	 * The constructor.
	 */
	public Activator() {
		// getDefault() returns the last constructed instance and is null before construction.
		plugin = this;
	}

	/**
	 * Returns the shared instance.
	 * 
	 * @return The default instance for this plugin.
	 */
	public static Activator getDefault() {
		return plugin;
	}
}
