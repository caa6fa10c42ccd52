/*
 * Stand-in for the EXAM test runner's logging: writes a test's log entries as an HTML log file. Each log
 * category shows the entries from INFO upwards.
 */
package de.vw.exam.client.execution.testrunner.testrun.logging;

import de.vw.exam.client.execution.testrunner.api.enumeration.LogCategoryEnum;
import de.vw.exam.client.execution.testrunner.api.enumeration.LogLevelEnum;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

public class TestrunLogging {

	private final LogLevel logLevel = new LogLevel();
	private String title;
	private Date start;
	private PrintWriter out;

	/** The lowest level shown, per category. */
	public static class LogLevel {
		private final Map<LogCategoryEnum, LogLevelEnum> minimum = new EnumMap<>(LogCategoryEnum.class);

		LogLevel() {
			for (LogCategoryEnum category : LogCategoryEnum.values()) {
				minimum.put(category, LogLevelEnum.INFO);
			}
		}

		public boolean includesLogLevel(LogCategoryEnum category, LogLevelEnum level) {
			return level.compareTo(minimum.get(category)) >= 0;
		}
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}

	public void initConsole(String name, Date startTime) {
		this.title = name;
		this.start = startTime;
	}

	public void openLogfile(String path) throws IOException {
		out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8));
		out.println("<html><head><meta charset=\"UTF-8\"><title>" + escape(title) + "</title></head><body>");
	}

	public void writeOpenMessage(String name) {
		out.println("<h1>" + escape(name) + "</h1><p>Start: " + start + "</p>");
		out.println("<table><tr><th>Time</th><th>Category</th><th>Level</th><th>Source</th><th>Message</th><th>Thread</th></tr>");
	}

	public void writeLogEntry(String date, String category, String level, String source, String message, String threadId) {
		out.println("<tr><td>" + escape(date) + "</td><td>" + escape(category) + "</td><td>" + escape(level) + "</td><td>"
				+ escape(source) + "</td><td>" + escape(message) + "</td><td>" + escape(threadId) + "</td></tr>");
	}

	public void closeLogfile() {
		out.println("</table></body></html>");
		out.close();
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
