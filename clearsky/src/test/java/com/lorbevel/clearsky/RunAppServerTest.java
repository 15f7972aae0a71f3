/*
 * Starts the program once without a passcode while capturing standard output, then checks the
 * passcode printed on that start against its stored hash, logs in through the login form to reach
 * the portal, fetches a packaged PDF and an unknown resource, and loads the monitor home page. All
 * tests run against that one started program, and only the passcode test reads the captured text.
 */
package com.lorbevel.clearsky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.http.HttpResponse;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A first start of the program: the generated passcode, the portal, the documents and the monitor
 */
public class RunAppServerTest
{
	/**
	 * Everything written to standard output during the start, kept for the passcode test.
	 */
	private static String printed;

	@BeforeAll
	public static void firstStart() throws Exception
	{
		// The real stream is saved so the finally block can restore it even if the start throws;
		// otherwise later output would keep going into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer before it is read.
		System.setOut(new PrintStream(captured, true));
		try {
			ProgramHarness.start(null, null);
		} finally {
			System.setOut(out);
		}
		printed = captured.toString();
	}

	@Test
	public void firstStartPrintsPasscodeAndStoresItsHash() throws Exception
	{
		// \S+ takes the passcode up to the first whitespace after the label.
		Matcher m = Pattern.compile("Generated application passcode: (\\S+)").matcher(printed);
		// The whole captured output is the failure message, so a failed match shows what was
		// printed.
		assertTrue(m.find(), printed);
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(ProgramHarness.work.resolve("clearsky/blueprint.properties").toFile())) {
			props.load(in);
		}
		// The property must hold String.hashCode of the passcode in decimal; for example "ab"
		// gives 97*31+98 = 3105, stored as "3105".
		assertEquals(Integer.toString(m.group(1).hashCode()), props.getProperty("auth.passcode.value"));

		ProgramHarness.Browser b = new ProgramHarness.Browser();
		HttpResponse<String> login = b.get("/darksky");
		assertEquals(200, login.statusCode());
		assertTrue(login.body().contains("name=\"passcode\""), login.body());

		// The login form is posted with the printed passcode and action=login, and the answer must
		// be the portal with its DataEntry link.
		HttpResponse<String> portal = b.post("/darksky", "passcode", m.group(1), "action", "login");
		assertEquals(200, portal.statusCode());
		assertTrue(portal.body().contains("Portal"), portal.body());
		assertTrue(portal.body().contains("href=\"darksky/DataEntry\""), portal.body());
	}

	@Test
	public void documentsAreServedAndUnknownResourcesAreNot() throws Exception
	{
		ProgramHarness.Browser b = new ProgramHarness.Browser();
		HttpResponse<String> pdf = b.get("/darksky/resource/SQM-DataGatheringSheet-02.pdf");
		assertEquals(200, pdf.statusCode());
		// orElse("") turns a missing header into a plain mismatch instead of an exception.
		assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(""));
		assertTrue(pdf.body().startsWith("%PDF"));

		assertEquals(404, b.get("/darksky/resource/nothing-here.pdf").statusCode());
	}

	@Test
	public void monitorAnswersItsHomePage() throws Exception
	{
		HttpResponse<String> home = new ProgramHarness.Browser().get("/monitor");
		assertEquals(200, home.statusCode());
		assertTrue(home.body().contains("href=\"monitor/Jobs\""), home.body());
	}
}
