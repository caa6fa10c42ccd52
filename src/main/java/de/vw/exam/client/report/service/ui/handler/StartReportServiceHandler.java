/*
 * Command handler that starts the report web service through ReportSvcManager and then asks the
 * workbench evaluation service to re-evaluate the running-state property, so that UI elements
 * depending on it reflect the new state.
 */
package de.vw.exam.client.report.service.ui.handler;

import de.vw.exam.client.report.service.ui.WebserviceRunningPropertyTester;
import de.vw.exam.client.report.service.ws.ReportSvcManager;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.services.IEvaluationService;

public class StartReportServiceHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // Starting comes before the re-evaluation request so that the property tester already sees
        // the running service; if this call throws, the try block is never reached.
        ReportSvcManager.get().startWebService();
        try {
            final IEvaluationService evalService = HandlerUtil
                .getActiveSiteChecked(event).getService(
                    IEvaluationService.class);
            evalService
                .requestEvaluation(WebserviceRunningPropertyTester.IS_RUNNING_PROPERTY_FSN);
        } catch (Exception ex) {
            // without an active site there is nothing to re-evaluate
        }
        return null;
    }

}
