/*
 * Chains a SimpleFileLogger in front of a SimplePrintLogger that share one set of properties, and
 * checks that each handles only its own tags. The printer keeps INFO and READINGS. The READINGS
 * file gets its readings line but no error line.
 */
package org.lorbevel.blueprint.logger;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SimpleLoggersTest
{
	@TempDir
	Path dir;

	@Test
	public void printLoggerPrintsItsTagsAndFileLoggerWritesTheReadingsFile() throws Exception
	{
		Properties props = new Properties();
		props.setProperty("logger.print.tags", "INFO,READINGS");
		props.setProperty("logger.file.tags", "ERROR,READINGS");
		props.setProperty("logger.file.default.loc", dir.resolve("app-{TS}.log").toString());
		props.setProperty("logger.file.READINGS.loc", dir.resolve("readings.log").toString());

		SimpleFileLogger logger = new SimpleFileLogger(props);
		logger.setNext(new SimplePrintLogger(props));

		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Standard output is swapped for an autoflushing buffer and restored in finally, so a
		// throwing log call cannot leave System.out pointing at the buffer.
		System.setOut(new PrintStream(captured, true));
		try {
			logger.log("an info line");
			logger.debug("a debug line");
			logger.error("an error line");
			logger.logWithTag("READINGS", "a readings line");
		} finally {
			System.setOut(out);
		}
		String printed = captured.toString();
		// (?s) lets .* span the remaining lines, so the whole output must begin with the
		// timestamped INFO line.
		assertTrue(printed.matches("(?s)\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\]\\[INFO\\] an info line\n.*"), printed);
		assertTrue(printed.contains("[READINGS] a readings line"), printed);
		assertFalse(printed.contains("a debug line"), printed);
		assertFalse(printed.contains("an error line"), printed);

		String readings = Files.readString(dir.resolve("readings.log"));
		assertTrue(readings.contains("[READINGS] a readings line"), readings);
		assertFalse(readings.contains("an error line"), readings);
	}
}
