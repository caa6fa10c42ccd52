/*
 * Reads plugin.xml from the working directory and walks its elements in document order. Any class
 * attribute must load on the test classpath, command ids are collected, every commandId must name
 * a command that appears earlier in the file, and every test element must use the property
 * tester's full property name. It then checks that the first propertyTester's namespace plus "."
 * plus properties equals that name and that exactly two commands exist. Finally it checks that
 * META-INF/MANIFEST.MF names Activator as the bundle activator and has a symbolic name that starts
 * with the plugin id followed by ";".
 */
package de.vw.exam.client.report.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.service.ui.WebserviceRunningPropertyTester;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** plugin.xml and the manifest name what the Eclipse host loads. */
class PluginRegistrationTest {

	@Test
	void pluginXmlAndManifestNameExistingClassesCommandsAndTheReevaluatedProperty() throws Exception {
		Document plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("plugin.xml"));
		List<String> commands = new ArrayList<>();
		// "*" matches every element in document order, so a commandId placed before its command's
		// definition fails the contains check below.
		NodeList elements = plugin.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			if (element.hasAttribute("class")) {
				// The loaded class is discarded; a name that is not on the classpath throws
				// ClassNotFoundException and fails the test.
				Class.forName(element.getAttribute("class"));
			}
			// The branches are exclusive, so a command element with an id is never itself checked
			// as a commandId user.
			if (element.getTagName().equals("command") && element.hasAttribute("id")) {
				commands.add(element.getAttribute("id"));
			} else if (element.hasAttribute("commandId")) {
				assertTrue(commands.contains(element.getAttribute("commandId")), element.getAttribute("commandId"));
			} else if (element.getTagName().equals("test")) {
				assertEquals(WebserviceRunningPropertyTester.IS_RUNNING_PROPERTY_FSN, element.getAttribute("property"));
			}
		}
		// With no propertyTester element, item(0) is null and the next line fails with a
		// NullPointerException.
		Element tester = (Element) plugin.getElementsByTagName("propertyTester").item(0);
		assertEquals(WebserviceRunningPropertyTester.IS_RUNNING_PROPERTY_FSN, tester.getAttribute("namespace") + "." + tester.getAttribute("properties"));
		assertEquals(2, commands.size());

		try (InputStream in = new FileInputStream("META-INF/MANIFEST.MF")) {
			Manifest manifest = new Manifest(in);
			assertEquals(Activator.class.getName(), manifest.getMainAttributes().getValue("Bundle-Activator"));
			// The ";" must follow the id directly, so a symbolic name without directives fails,
			// and a missing header gives null and a NullPointerException.
			assertTrue(manifest.getMainAttributes().getValue("Bundle-SymbolicName").startsWith(Activator.PLUGIN_ID + ";"));
		}
	}
}
