/*
 * Answers the isWebserviceRunning property test for Eclipse expressions by asking ReportSvcManager
 * whether the web service runs; any other property name yields false.
 */
package de.vw.exam.client.report.service.ui;

import de.vw.exam.client.report.service.ws.ReportSvcManager;

import org.eclipse.core.expressions.PropertyTester;

public class WebserviceRunningPropertyTester extends PropertyTester {

    private static final String IS_RUNNING_PROPERTY =
        "isWebserviceRunning";

    /**
     * Namespaced form of the property, passed by the start and stop handlers to requestEvaluation;
     * test itself receives only the short name compared below.
     */
    public static final String IS_RUNNING_PROPERTY_FSN =
        "de.vw.exam.client.report.service.isWebserviceRunning";

    @Override
    public boolean test(Object receiver, String property, Object[] args,
        Object expectedValue) {
        if (IS_RUNNING_PROPERTY.equals(property)) {
            return ReportSvcManager.get().isRunning();
        }
        return false;
    }
}
