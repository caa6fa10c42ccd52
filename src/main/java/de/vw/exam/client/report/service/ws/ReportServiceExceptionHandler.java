package de.vw.exam.client.report.service.ws;

import com.volkswagenag.exam.report.message.Fault;
import com.volkswagenag.exam.report.service.ReportServiceFaultException;

import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.log.Logger;

import java.util.List;

/**
 * Logs an Exception that occurred while processing a ReportService request and maps it,
 * including its causes, to a {@link ReportServiceFaultException}.
 */
public class ReportServiceExceptionHandler {
	
	private static Logger logger = Log.logger(ReportServiceExceptionHandler.class);

	private ReportServiceExceptionHandler() {
		
	}
	

	/**
	 * Adds one "class;method;file;line" entry per trace element and cuts off the trailing
	 * frames that do not belong to de.vw.exam.
	 * 
	 * @param trace
	 * @param stack
	 */
	private static void addStacktrace(StackTraceElement[] trace, List<String> stack) {
		StringBuilder b = new StringBuilder(100);
		for(StackTraceElement ste:trace) {
			// Semicolons are stripped from each part so every entry keeps exactly four
			// ";"-separated fields.
			b.append(ste.getClassName().replace(";", "")).append(";");
			b.append(ste.getMethodName().replace(";", "")).append(";");
			b.append(ste.getFileName() == null ? "" : ste.getFileName().replace(";","")).append(";");
			b.append(ste.getLineNumber());
			stack.add(b.toString());
			b.setLength(0);
		}
		// Frames are trimmed only when the last entry is outside de.vw.exam. If no entry is inside
		// it, the whole list is removed and only the marker remains.
		if(stack.isEmpty() || stack.get(stack.size() - 1).startsWith("de.vw.exam.")) {
			return;
		} else {
			do {
				stack.remove(stack.size() - 1);
			} while (!stack.isEmpty() && !stack.get(stack.size() - 1).startsWith("de.vw.exam."));
			stack.add("...;...;...;0");
		}
	}
	
	/**
	 * The full exception is logged once here. The fault message is the top-level message and may
	 * be null.
	 */
	public static ReportServiceFaultException convertToFault(Throwable e) {
		logger.error("An Exception occured while processing a ReportService request.", e);
		Fault faultInfo = createFaultRecursive(e);
		return new ReportServiceFaultException(e.getMessage(), faultInfo);
	}

	/**
	 * Each cause becomes a nested Fault under causedBy, so the nesting mirrors the cause chain.
	 */
	private static Fault createFaultRecursive(Throwable e) {
		Fault faultInfo = new Fault();
		faultInfo.setMessage(e.getMessage());
		faultInfo.setClassName(e.getClass().getName());
		addStacktrace(e.getStackTrace(), faultInfo.getStack());
		Throwable cause = e.getCause();
		if(cause != null) {
			faultInfo.setCausedBy(createFaultRecursive(cause));
		}
		return faultInfo;
	}

}
