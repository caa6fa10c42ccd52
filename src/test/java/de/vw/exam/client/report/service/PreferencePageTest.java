/*
 * Drives the preference page inside a real SWT Display. It saves the stored host and port, resets
 * both to their defaults, builds the page in a shell and finds its widgets by walking the control
 * tree. It then checks the shown defaults, checks that a non-numeric port makes the page invalid,
 * and checks that valid input plus performOk writes host, port and auto-start to the plugin's
 * preference store. The finally block disposes the display, puts host and port back and resets
 * auto-start, so later tests see the store as before.
 */
package de.vw.exam.client.report.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.service.preferences.PreferenceConstants;
import de.vw.exam.client.report.service.preferences.ReportServicePreferencePage;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/** The preference page under SWT (needs a display, e.g. xvfb-run). */
class PreferencePageTest extends ReportServiceTestBase {

	@Test
	void thePageShowsTheDefaultsRefusesABadPortAndStoresWhatIsTyped() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		String host = store.getString(PreferenceConstants.HOST);
		int servicePort = store.getInt(PreferenceConstants.PORT);
		store.setToDefault(PreferenceConstants.HOST);
		store.setToDefault(PreferenceConstants.PORT);
		Display display = new Display();
		try {
			ReportServicePreferencePage page = new ReportServicePreferencePage();
			page.createControl(new Shell(display));
			List<Control> fields = new ArrayList<>();
			// collect walks depth first in getChildren order and keeps only Text and Button, so
			// indices 0, 1 and 2 assume that the page creates the host field, the port field and
			// the auto-start check box in that order. Labels are skipped.
			collect(page.getControl(), fields);
			Text hostField = (Text) fields.get(0);
			Text portField = (Text) fields.get(1);
			Button autoStart = (Button) fields.get(2);
			// Joining the three values into one string shows all of them in a failure message at
			// once.
			assertEquals("0.0.0.0 50180 false", hostField.getText() + " " + portField.getText() + " " + autoStart.getSelection());

			// "50l80" has a letter l in place of a digit, so it is not an integer and the page
			// must turn invalid.
			type(portField, "50l80");
			assertFalse(page.isValid());
			type(hostField, "127.0.0.1");
			type(portField, "50999");
			autoStart.setSelection(true);
			assertTrue(page.isValid());
			// performOk returning true means the page accepted the values; the store is read right
			// after to prove they were written.
			assertTrue(page.performOk());
			assertEquals("127.0.0.1 50999 true", store.getString(PreferenceConstants.HOST) + " " + store.getInt(PreferenceConstants.PORT)
					+ " " + store.getBoolean(PreferenceConstants.AUTO_START));
		} finally {
			display.dispose();
			store.setValue(PreferenceConstants.HOST, host);
			store.setValue(PreferenceConstants.PORT, servicePort);
			store.setToDefault(PreferenceConstants.AUTO_START);
		}
	}

	/** Sets the text as typing it would: the field editors check the value when a key is released. */
	private static void type(Text field, String text) {
		field.setText(text);
		// The empty Event is enough here; SWT fills in the event type and widget before
		// dispatching to the listeners.
		field.notifyListeners(SWT.KeyUp, new Event());
	}

	/**
	 * Text and Button are not Composites, so the recursion stops at them; any other non-Composite
	 * control is ignored.
	 */
	private static void collect(Control control, List<Control> fields) {
		if (control instanceof Text || control instanceof Button) {
			fields.add(control);
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collect(child, fields);
			}
		}
	}
}
