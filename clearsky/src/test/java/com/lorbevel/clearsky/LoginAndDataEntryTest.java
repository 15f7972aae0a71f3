/*
 * Drives login, the locations list and the SQM data entry flow as a browser would, posting forms
 * and reading the HTML sent back. Each Browser keeps its own session cookie, so one test can act
 * as several users, and the concurrency tests check that one session's form state never shows in
 * another's. Data entry is a sequence of posts on one session: validate, optionally re-validate
 * with changed values, submit, then repeat or finish. reading and with build the name, value pairs
 * that Browser.post encodes.
 */
package com.lorbevel.clearsky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Passcode login, SQM data entry and the locations page, through the running program
 */
public class LoginAndDataEntryTest
{
	/**
	 * Matches a template slot left in a rendered page, such as a name in braces; finding one means
	 * a value was not filled in.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{[A-Za-z_0-9-]+\\}");

	@BeforeAll
	public static void startProgram() throws Exception
	{
		// Logging in is left to each test, since each uses its own Browser.
		ProgramHarness.start(ProgramHarness.PASSCODE, null);
	}

	@Test
	public void loginRefusesEmptyAndWrongPasscodesAndLandsOnTheLinkedPage() throws Exception
	{
		ProgramHarness.Browser b = new ProgramHarness.Browser();
		// An empty passcode gets its own message, distinct from the one for a wrong passcode.
		assertTrue(b.post("/darksky/Locations", "passcode", "", "action", "login").body().contains("Please enter a Passcode"));

		HttpResponse<String> wrong = b.post("/darksky/Locations", "passcode", "not-it", "action", "login");
		assertTrue(wrong.body().contains("Invalid passcode please try again"), wrong.body());
		// After a wrong passcode the session is still not logged in, so the protected page shows
		// the login form and none of its own content.
		HttpResponse<String> next = b.get("/darksky/Locations");
		assertTrue(next.body().contains("name=\"passcode\""), next.body());
		assertFalse(next.body().contains("What3Words"), next.body());

		// Logging in by posting to DataEntry lands on that page rather than the portal, with the
		// device list filled in.
		HttpResponse<String> landed = b.post("/darksky/DataEntry", "passcode", ProgramHarness.PASSCODE, "action", "login");
		assertEquals(200, landed.statusCode());
		assertTrue(landed.body().contains("SQM Data Entry Page"), landed.body());
		assertTrue(landed.body().contains("<option>MCBO1-0316</option>"), landed.body());
	}

	@Test
	public void cookieOfASessionTheServerNeverIssuedGetsTheLoginPageThenThePortal() throws Exception
	{
		ProgramHarness.Browser b = new ProgramHarness.Browser();
		// A random session id the server never issued; the server is expected to treat it as no
		// session and show the login page rather than fail.
		b.cookie = "sessionId=\"" + UUID.randomUUID() + "\"";
		HttpResponse<String> login = b.get("/darksky");
		assertEquals(200, login.statusCode());
		assertTrue(login.body().contains("name=\"passcode\""), login.body());
		// Logging in from that state gives the portal, recognised by its link to data entry.
		assertTrue(b.login().body().contains("href=\"darksky/DataEntry\""));

		ProgramHarness.Browser among = new ProgramHarness.Browser();
		// The session cookie comes after another cookie, so the server must find sessionId among
		// several rather than read only the first.
		among.cookie = "theme=dark; " + b.cookie;
		HttpResponse<String> portal = among.get("/darksky");
		assertEquals(200, portal.statusCode());
		assertTrue(portal.body().contains("href=\"darksky/DataEntry\""), portal.body());
		ProgramHarness.Browser empty = new ProgramHarness.Browser();
		// An empty session id is also treated as not logged in.
		empty.cookie = "sessionId=";
		assertTrue(empty.get("/darksky").body().contains("name=\"passcode\""));
	}

	@Test
	public void locationsListsTheSeededSites() throws Exception
	{
		ProgramHarness.Browser b = new ProgramHarness.Browser();
		b.login();
		String body = b.get("/darksky/Locations").body();
		// Each site is one table row starting with <tr><td>, so the split count minus one is the
		// number of rows; 26 matches the locations the data API lists.
		assertEquals(26, body.split("<tr><td>").length - 1, body);
		assertTrue(body.contains("<td>Lambourn area - Sheepdrove Red Barn</td>"), body);
	}

	@Test
	public void dataEntryValidatesScoresSubmitsAndStartsAgain() throws Exception
	{
		ProgramHarness.Browser b = new ProgramHarness.Browser();
		b.login();

		String form = b.get("/darksky/DataEntry").body();
		assertTrue(form.contains("<option>Swindon Area - Horpit</option>"), form);
		assertTrue(form.contains("<option>NWD5-1F1C</option>"), form);
		// The empty form must have every template slot filled.
		assertFalse(PLACEHOLDER.matcher(form).find(), form);

		// Only four MPSAS values are given, so reading 5 is missing.
		ArrayList<String> fields = reading("Swindon Area - Horpit", "2026-11-05", "20.1", "20.2", "20.0", "20.1");

		String missing = b.post("/darksky/DataEntry", with(fields, "action", "validate")).body();
		assertTrue(missing.contains("No value for reading 5"), missing);
		// Validation that fails offers no submit button.
		assertFalse(missing.contains("value=\"submit\""), missing);

		// Reading 5 is added as 17.5, well below the other four, which lie near 20.
		fields.addAll(Arrays.asList("MPSAS_5", "17.5"));
		String valid = b.post("/darksky/DataEntry", with(fields, "action", "validate")).body();
		// In the concurrency test the same fields with a fifth reading of 20.3 score 8/10; the
		// readings differ only in reading 5 and the date, so the outlier accounts for the lower
		// score here.
		assertTrue(valid.contains("Quality score is 7/10 Due to:"), valid);
		assertTrue(valid.contains("Weather quality is Light Haze"), valid);
		assertTrue(valid.contains("Reading 5 is possible outlier"), valid);
		// The chosen site's details are shown with the validated reading.
		assertTrue(valid.contains("Horpit Layby, Wanborough"), valid);
		// The notes are HTML-escaped on the page, so their markup shows as text.
		assertTrue(valid.contains("clear &lt;b&gt;night&lt;/b&gt; &amp; calm"), valid);
		assertTrue(valid.contains("value=\"submit\""), valid);
		assertFalse(PLACEHOLDER.matcher(valid).find(), valid);

		// Reading 5 at 25 fails a bounds check separate from the outlier check, and submit is
		// withdrawn.
		String high = b.post("/darksky/DataEntry", with(fields, "MPSAS_5", "25", "action", "re-validate")).body();
		assertTrue(high.contains("MPSAS  reading 5 is not within normal bounds"), high);
		assertFalse(high.contains("value=\"submit\""), high);
		// Re-validating the good values brings submit back, so each validate replaces what the
		// session holds.
		assertTrue(b.post("/darksky/DataEntry", with(fields, "action", "re-validate")).body().contains("value=\"submit\""));

		// Submit posts no fields; the reading stored is the one the session last validated.
		String submitted = b.post("/darksky/DataEntry", "action", "submit").body();
		assertTrue(submitted.contains("sucessfully recorded"), submitted);
		try (Connection c = DriverManager.getConnection(ProgramHarness.DB_URL, "clearsky", "clearsky");
				ResultSet rs = c.createStatement().executeQuery(
						"SELECT r.nelm_1, r.quaility_indicator, r.mpsas_5, r.tz, l.name, r.notes FROM clearsky.mobilesqmreading r"
						+ " JOIN clearsky.location l ON r.location = l.lid WHERE r.mdate = '2026-11-05'")) {
			assertTrue(rs.next());
			// NELM is derived from reading 1 by the formula in the expected value: with 20.1,
			// 4.316 - 20.1/5 = 0.296, 10^0.296 ≈ 1.977, log10(2.977) ≈ 0.474, times 5 is 2.369, so
			// about 5.56.
			assertEquals(7.93 - 5 * Math.log10(Math.pow(10, 4.316 - 20.1 / 5) + 1), rs.getDouble(1), 1e-9);
			assertEquals(7, rs.getInt(2));
			assertEquals(17.5, rs.getDouble(3), 1e-9);
			// The TZ field sent as GMT / UTC is stored as the string 0.
			assertEquals("0", rs.getString(4));
			assertEquals("Swindon Area - Horpit", rs.getString(5));
			// The database keeps the notes unescaped; escaping applies only to the page.
			assertEquals("clear <b>night</b> & calm", rs.getString(6));
			assertFalse(rs.next());
		}
		// The READINGS logger writes to the file the harness set; the insert parameters appear
		// there with location and device as numeric ids, not names.
		String readings = Files.readString(ProgramHarness.work.resolve("clearsky/readings.log"));
		assertTrue(readings.contains("[READINGS] SQM data inserted with parameters location=31,device=3,"), readings);

		// Repeat clears the values for a new reading and drops the validated site details.
		String again = b.post("/darksky/DataEntry", "action", "repeat").body();
		assertTrue(again.contains("name=\"MPSAS_1\" value=\"\""), again);
		assertFalse(again.contains("Horpit Layby"), again);
		assertFalse(PLACEHOLDER.matcher(again).find(), again);

		assertTrue(b.post("/darksky/DataEntry", "action", "finish").body().contains("Thank you for supporting"));
	}

	@Test
	public void twoUsersEnteringReadingsAtOnceStoreTheirOwn() throws Exception
	{
		// Two sessions each validate a different reading before either submits, so each submit
		// must store its own session's reading.
		ProgramHarness.Browser one = new ProgramHarness.Browser();
		ProgramHarness.Browser two = new ProgramHarness.Browser();
		one.login();
		two.login();
		one.get("/darksky/DataEntry");
		two.get("/darksky/DataEntry");
		ArrayList<String> first = reading("Swindon Area - Horpit", "2026-10-01", "20.1", "20.2", "20.0", "20.1", "20.3");
		ArrayList<String> second = reading("Marlborough Area - Avebury", "2026-10-02", "19.1", "19.2", "19.0", "19.1", "19.3");
		assertTrue(one.post("/darksky/DataEntry", with(first, "action", "validate")).body().contains("value=\"submit\""));
		assertTrue(two.post("/darksky/DataEntry", with(second, "action", "validate")).body().contains("value=\"submit\""));
		assertTrue(one.post("/darksky/DataEntry", "action", "submit").body().contains("sucessfully recorded"));
		assertTrue(two.post("/darksky/DataEntry", "action", "submit").body().contains("sucessfully recorded"));
		try (Connection c = DriverManager.getConnection(ProgramHarness.DB_URL, "clearsky", "clearsky");
				ResultSet rs = c.createStatement().executeQuery("SELECT r.mdate, l.name, r.mpsas_1 FROM clearsky.mobilesqmreading r"
						+ " JOIN clearsky.location l ON r.location = l.lid WHERE r.mdate IN ('2026-10-01', '2026-10-02') ORDER BY r.mdate")) {
			// Ordered by date, the first row must be the first user's site and value and the
			// second the other's, with no third row.
			assertTrue(rs.next());
			assertEquals("Swindon Area - Horpit", rs.getString(2));
			assertEquals(20.1, rs.getDouble(3), 1e-9);
			assertTrue(rs.next());
			assertEquals("Marlborough Area - Avebury", rs.getString(2));
			assertEquals(19.1, rs.getDouble(3), 1e-9);
			assertFalse(rs.next());
		}
	}

	@Test
	public void validatesOfUsersAtTheSameMomentShowEachTheirOwnResult() throws Exception
	{
		// Both arrays are built once and only read by the threads; the high reading's fifth value
		// of 25 is out of bounds.
		String[] valid = with(reading("Swindon Area - Horpit", "2026-09-01", "20.1", "20.2", "20.0", "20.1", "20.3"), "action", "validate");
		String[] high = with(reading("Swindon Area - Horpit", "2026-09-02", "20.1", "20.2", "20.0", "20.1", "25"), "action", "validate");
		// Six users on six threads post at once, so requests from different sessions overlap.
		ExecutorService users = Executors.newFixedThreadPool(6);
		try {
			ArrayList<Future<?>> runs = new ArrayList<>();
			for (int u = 0; u < 6; u++) {
				// Users 0, 2 and 4 send the valid reading, 1, 3 and 5 the high one.
				boolean good = u % 2 == 0;
				// Each Browser is created and logged in on the test thread before its task starts,
				// so only the validate posts run concurrently.
				ProgramHarness.Browser b = new ProgramHarness.Browser();
				b.login();
				runs.add(users.submit(() -> {
					for (int i = 0; i < 60; i++) {
						// Sixty validates per user; a response built from another session's values
						// fails one of the checks below.
						String body = b.post("/darksky/DataEntry", good ? valid : high).body();
						assertEquals(good, body.contains("value=\"submit\""), body);
						// A valid result shows submit, the 8/10 score and no bounds message; a
						// high one shows neither of the first two and does show the message.
						assertEquals(good, body.contains("Quality score is 8/10"), body);
						assertEquals(good, !body.contains("not within normal bounds"), body);
					}
					return null;
				}));
			}
			for (Future<?> run : runs)
				run.get();
		} finally {
			// shutdownNow stops the pool even when a task has failed.
			users.shutdownNow();
		}
	}

	/**
	 * The fields of a reading at a site on a date, with its MPSAS values in order
	 */
	private static ArrayList<String> reading(String a_location, String a_date, String... a_mpsas)
	{
		// Every reading has the same device, time zone, weather and notes, and five times from
		// 21:31 to 21:35 at 4 degrees; only the site, date and MPSAS values vary.
		ArrayList<String> fields = new ArrayList<>(Arrays.asList("location", a_location, "device", "NWD2-1d2E",
				"mdate", a_date, "TZ", "GMT / UTC", "weather_quality", "Light Haze", "notes", "clear <b>night</b> & calm"));
		for (int i = 1; i <= 5; i++)
			fields.addAll(Arrays.asList("mtime_" + i, "21:3" + i, "temp_c_" + i, "4"));
		// MPSAS_n is added only for the values given, so fewer than five leaves the later readings
		// missing.
		for (int i = 1; i <= a_mpsas.length; i++)
			fields.addAll(Arrays.asList("MPSAS_" + i, a_mpsas[i - 1]));
		return fields;
	}

	/**
	 * Returns a copy of a_fields with a_more appended, as the String array post takes; a_fields
	 * itself is unchanged, so a base reading can be reused with different actions.
	 */
	private static String[] with(ArrayList<String> a_fields, String... a_more)
	{
		ArrayList<String> all = new ArrayList<>(a_fields);
		all.addAll(Arrays.asList(a_more));
		return all.toArray(new String[0]);
	}
}
