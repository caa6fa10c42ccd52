/*
 * Registers default values for the three ReportService preferences in the bundle's preference
 * store; a default applies whenever the user has stored no value of their own for that key.
 */
package de.vw.exam.client.report.service.preferences;

import de.vw.exam.client.report.service.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

    @Override
    public void initializeDefaultPreferences() {
        IPreferenceStore store =
            Activator.getDefault().getPreferenceStore();
        store.setDefault(PreferenceConstants.HOST, "0.0.0.0");
        store.setDefault(PreferenceConstants.PORT, 50180);
        store.setDefault(PreferenceConstants.AUTO_START, false);
    }
}
