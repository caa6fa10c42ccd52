/*
 * Preference keys under which the ReportService host, port and auto-start setting are stored and
 * read.
 */
package de.vw.exam.client.report.service.preferences;

public interface PreferenceConstants {
    String HOST =
        "de.vw.exam.client.report.service.url";
    String PORT =
        "de.vw.exam.client.report.service.port";
    String AUTO_START =
        "de.vw.exam.client.report.service.autoStart";
}
