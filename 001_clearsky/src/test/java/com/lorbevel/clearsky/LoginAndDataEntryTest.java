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
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Passcode login, SQM data entry and the locations page, through the running program
 */
public class LoginAndDataEntryTest
{
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{[A-Za-z_0-9-]+\\}");

	@BeforeAll
	public static void startProgram() throws Exception
	{
		ProgramHarness.start(ProgramHarness.PASSCODE, null);
	}

	@Test
	public void loginRefusesEmptyAndWrongPasscodesAndLandsOnTheLinkedPage() throws Exception
	{
		ProgramHarness.Browser b = new ProgramHarness.Browser();
		assertTrue(b.post("/darksky/Locations", "passcode", "", "action", "login").body().contains("Please enter a Passcode"));

		HttpResponse<String> wrong = b.post("/darksky/Locations", "passcode", "not-it", "action", "login");
		assertTrue(wrong.body().contains("Invalid passcode please try again"), wrong.body());
		HttpResponse<String> next = b.get("/darksky/Locations");
		assertTrue(next.body().contains("name=\"passcode\""), next.body());
		assertFalse(next.body().contains("What3Words"), next.body());

		HttpResponse<String> landed = b.post("/darksky/DataEntry", "passcode", ProgramHarness.PASSCODE, "action", "login");
		assertEquals(200, landed.statusCode());
		assertTrue(landed.body().contains("SQM Data Entry Page"), landed.body());
		assertTrue(landed.body().contains("<option>MCBO1-0316</option>"), landed.body());
	}

	@Test
	public void cookieOfASessionTheServerNeverIssuedGetsTheLoginPageThenThePortal() throws Exception
	{
		ProgramHarness.Browser b = new ProgramHarness.Browser();
		b.cookie = "sessionId=\"" + UUID.randomUUID() + "\"";
		HttpResponse<String> login = b.get("/darksky");
		assertEquals(200, login.statusCode());
		assertTrue(login.body().contains("name=\"passcode\""), login.body());
		assertTrue(b.login().body().contains("href=\"darksky/DataEntry\""));
	}

	@Test
	public void locationsListsTheSeededSites() throws Exception
	{
		ProgramHarness.Browser b = new ProgramHarness.Browser();
		b.login();
		String body = b.get("/darksky/Locations").body();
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
		assertFalse(PLACEHOLDER.matcher(form).find(), form);

		ArrayList<String> fields = new ArrayList<>(Arrays.asList("location", "Swindon Area - Horpit", "device", "NWD2-1d2E",
				"mdate", "2026-11-05", "TZ", "GMT / UTC", "weather_quality", "Light Haze", "notes", "clear <b>night</b>"));
		String[] mpsas = { "20.1", "20.2", "20.0", "20.1", "17.5" };
		for (int i = 1; i <= 5; i++)
			fields.addAll(Arrays.asList("mtime_" + i, "21:3" + i, "temp_c_" + i, "4"));
		for (int i = 1; i <= 4; i++)
			fields.addAll(Arrays.asList("MPSAS_" + i, mpsas[i - 1]));

		String missing = b.post("/darksky/DataEntry", with(fields, "action", "validate")).body();
		assertTrue(missing.contains("No value for reading 5"), missing);
		assertFalse(missing.contains("value=\"submit\""), missing);

		fields.addAll(Arrays.asList("MPSAS_5", mpsas[4]));
		String valid = b.post("/darksky/DataEntry", with(fields, "action", "validate")).body();
		assertTrue(valid.contains("Quality score is 7/10 Due to:"), valid);
		assertTrue(valid.contains("Weather quality is Light Haze"), valid);
		assertTrue(valid.contains("Reading 5 is possible outlier"), valid);
		assertTrue(valid.contains("Horpit Layby, Wanborough"), valid);
		assertTrue(valid.contains("clear &lt;b&gt;night&lt;/b&gt;"), valid);
		assertTrue(valid.contains("value=\"submit\""), valid);
		assertFalse(PLACEHOLDER.matcher(valid).find(), valid);

		String submitted = b.post("/darksky/DataEntry", "action", "submit").body();
		assertTrue(submitted.contains("sucessfully recorded"), submitted);
		try (Connection c = DriverManager.getConnection(ProgramHarness.DB_URL, "clearsky", "clearsky");
				ResultSet rs = c.createStatement().executeQuery(
						"SELECT r.nelm_1, r.quaility_indicator, r.mpsas_5, r.tz, l.name FROM clearsky.mobilesqmreading r"
						+ " JOIN clearsky.location l ON r.location = l.lid WHERE r.mdate = '2026-11-05'")) {
			assertTrue(rs.next());
			assertEquals(7.93 - 5 * Math.log10(Math.pow(10, 4.316 - 20.1 / 5) + 1), rs.getDouble(1), 1e-9);
			assertEquals(7, rs.getInt(2));
			assertEquals(17.5, rs.getDouble(3), 1e-9);
			assertEquals("0", rs.getString(4));
			assertEquals("Swindon Area - Horpit", rs.getString(5));
			assertFalse(rs.next());
		}
		String readings = Files.readString(ProgramHarness.work.resolve("clearsky/readings.log"));
		assertTrue(readings.contains("[READINGS] SQM data inserted with parameters location=31,device=3,"), readings);

		String again = b.post("/darksky/DataEntry", "action", "repeat").body();
		assertTrue(again.contains("name=\"MPSAS_1\" value=\"\""), again);
		assertFalse(again.contains("Horpit Layby"), again);
		assertFalse(PLACEHOLDER.matcher(again).find(), again);

		assertTrue(b.post("/darksky/DataEntry", "action", "finish").body().contains("Thank you for supporting"));
	}

	private static String[] with(ArrayList<String> a_fields, String... a_more)
	{
		ArrayList<String> all = new ArrayList<>(a_fields);
		all.addAll(Arrays.asList(a_more));
		return all.toArray(new String[0]);
	}
}
