/*
 * Stand-in for the EXAM report bundle's link factory: a link text naming a report by its project path,
 * name and uuid.
 */
package de.vw.exam.client.report.common.links;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class LinkFactory {

	private LinkFactory() {
	}

	/** @return e.g. {@code exam://report/ProjectA/Sub/MyReport?uuid=...} (the hidden root project is left out) */
	public static String createLink(Report report) {
		StringBuilder path = new StringBuilder();
		for (Project p = report.getProject(); p != null && p.getParent() != null; p = p.getParent()) {
			path.insert(0, encode(p.getName()) + "/");
		}
		return "exam://report/" + path + encode(report.getName()) + "?uuid=" + encode(report.getUuid());
	}

	private static String encode(String text) {
		return text == null ? "" : URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
