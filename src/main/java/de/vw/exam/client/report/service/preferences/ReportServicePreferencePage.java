/*
 * Workbench preference page that edits the ReportService host, port and auto-start values through
 * field editors bound to the bundle's preference store, the same store whose defaults
 * PreferenceInitializer sets.
 */
package de.vw.exam.client.report.service.preferences;

import de.vw.exam.client.report.service.Activator;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ReportServicePreferencePage
    extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    public ReportServicePreferencePage() {
        // GRID lays the field editors out in a grid; the store is set here so the editors read and
        // write the bundle's preference store, where the defaults from PreferenceInitializer live.
        super(GRID);
        setPreferenceStore(Activator.getDefault()
            .getPreferenceStore());
        setDescription("Preferences for the ReportService.");
    }

    @Override
    public void createFieldEditors() {
        // The ampersand in each label marks the mnemonic letter; the key given to each editor
        // decides which preference it edits, so it has to be one of the PreferenceConstants keys.
        addField(new StringFieldEditor(PreferenceConstants.HOST,
            "Binding &Host/IP:", getFieldEditorParent()));
        addField(new IntegerFieldEditor(PreferenceConstants.PORT,
            "&Port:", getFieldEditorParent()));
        addField(new BooleanFieldEditor(PreferenceConstants.AUTO_START,
            "&Start together with EXAM", getFieldEditorParent()));
    }

    @Override
    public void init(IWorkbench workbench) {
    }

}
