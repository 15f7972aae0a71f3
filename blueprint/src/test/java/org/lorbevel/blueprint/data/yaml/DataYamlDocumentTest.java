/*
 * Parses a small YAML document given as lines and checks what it becomes: lists of maps turn into
 * lists of DocumentDataObject, lists of scalars into lists of strings, and scalars into typed
 * values. An unterminated quote must fail.
 */
package org.lorbevel.blueprint.data.yaml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.lorbevel.blueprint.base.BluePrintException;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.logger.SimplePrintLogger;

public class DataYamlDocumentTest
{
	@Test
	public void mapsOfItemListsStringListsAndTypedValues() throws Exception
	{
		Properties props = new Properties();
		props.setProperty("logger.print.tags", "ERROR");
		Container.setLogger(new SimplePrintLogger(props));
		DataYamlDocument yaml = new DataYamlDocument(Container.getLogger());
		yaml.parseDoc(new ArrayList<>(List.of(
				"---",
				"# pages of the site",
				"report:",
				"  - type: service",
				"    count: 3",
				"    ratio: 0.5",
				"    enabled: true",
				"    title: \"Sky: dark\"",
				"    star: \"Messier #31\" # a quoted # is no comment",
				"  - type: file",
				"names:",
				"  - alpha",
				"  - beta")));
		DocumentDataObject doc = yaml.getDocument();
		ArrayList<?> report = (ArrayList<?>) doc.getAttribute("report");
		DocumentDataObject first = (DocumentDataObject) report.get(0);
		assertEquals("service", first.getAttribute("type"));
		// assertEquals compares objects here, so the values must come back boxed as Integer 3,
		// Double 0.5 and Boolean true, not as strings.
		assertEquals(3, first.getAttribute("count"));
		assertEquals(0.5, first.getAttribute("ratio"));
		assertEquals(true, first.getAttribute("enabled"));
		assertEquals("Sky: dark", first.getAttribute("title"));
		// The colon and the hash inside the quotes stay in the value, while the comment after the
		// closing quote is dropped.
		assertEquals("Messier #31", first.getAttribute("star"));
		assertEquals("file", ((DocumentDataObject) report.get(1)).getAttribute("type"));
		assertEquals(List.of("alpha", "beta"), doc.getAttribute("names"));

		// The same parser instance is reused for the failing document, and the message must name
		// the missing terminator.
		Exception open = assertThrows(BluePrintException.class, () -> yaml.parseDoc(new ArrayList<>(List.of("---", "title: \"not closed"))));
		assertTrue(open.getMessage().contains("Expecting string terminator"), open.getMessage());
	}
}
