/*
 * Lazily creates one shared instance that publishes the SOAP report service backed by
 * ReportPortImpl and takes it down again. startWebService creates the endpoint with schema
 * validation and MTOM, attaches the WSDL from ReportServiceResources as metadata, then publishes
 * it on an HTTP address built from the host and port preferences. The endpoint field is the shared
 * state: it is null before a start, after a failed WSDL read and after a stop, and isRunning
 * reports a published endpoint only while it is set.
 */
package de.vw.exam.client.report.service.ws;

import com.sun.xml.ws.developer.SchemaValidationFeature;

import de.vw.exam.client.report.service.Activator;
import de.vw.exam.client.report.service.common.ReportServiceResources;
import de.vw.exam.client.report.service.preferences.PreferenceConstants;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Endpoint;
import javax.xml.ws.soap.MTOMFeature;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Controller for the {@link Endpoint}.
 * 
 * <p>
 * {@link ReportSvcManager#startWebService()} and {@link ReportSvcManager#stopWebService()}
 * controls the {@link Endpoint} status.
 * </p>
 * 
 *
 */
public class ReportSvcManager {
	/**
	 * Created on the first call to get and kept from then on.
	 */
	private static ReportSvcManager instance;

	private Endpoint endpoint;
	private static final Logger LOG = Log.logger(ReportSvcManager.class);

	private ReportSvcManager() {
		//Hide constructor
	}

	public static ReportSvcManager get() {
		if (instance == null) {
			instance = new ReportSvcManager();
		}
		return instance;
	}

	public void startWebService() {
		// The endpoint exists here but is not yet published, so it still accepts metadata.
		endpoint = Endpoint.create(new ReportPortImpl(), new SchemaValidationFeature(), new MTOMFeature());
		List<Source> sourceList = new ArrayList<Source>();
		try {
			URL wsdlUrl = ReportServiceResources.getWsdlUrl();
			@SuppressWarnings("resource")
			InputStream resourceStream = wsdlUrl.openStream();
			StreamSource wsdlSource = new StreamSource(resourceStream);
			// The system ID lets relative references inside the WSDL resolve against the WSDL's
			// own URL.
			wsdlSource.setSystemId(wsdlUrl.toExternalForm());
			sourceList.add(wsdlSource);
		} catch (IOException e) {
			LOG.error("Could not start ReportService, because the Schema Definition Files are not accessible",e);
			// Clearing the field keeps isRunning false and turns a later stopWebService into a
			// no-op.
			endpoint = null;
			return;
		}

		endpoint.setMetadata(sourceList);
		IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();
		
		String endpointAddress = String.format("http://%s:%d/", preferenceStore.getString(PreferenceConstants.HOST), preferenceStore.getInt(PreferenceConstants.PORT));
		endpoint.publish(endpointAddress );
		
		LOG.info("Successfully started ReportService on " + endpointAddress);
	}

	public void stopWebService() {
		if (endpoint != null) {
			endpoint.stop();
		}
		// Dropping the reference makes isRunning return false until the next start.
		endpoint = null;
	}

	public boolean isRunning() {
		if (endpoint != null) {
			return endpoint.isPublished();
		}
		return false;
	}
}
