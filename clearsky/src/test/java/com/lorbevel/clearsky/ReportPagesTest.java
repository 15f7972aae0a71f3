/*
 * Checks the SQMResults, SQMChange and SQMLocation report pages against five readings from October
 * and November 2025 at three sites, inserted after start. Only the first test has an Order; the
 * rest run after it in JUnit's default order. Each test that alters readings, locations or the
 * copied analysis files restores them in finally, so later tests see the same five readings. One
 * logged-in browser holds the selections SQMChange and SQMLocation keep per session, and a second
 * browser shows a new session starts from defaults.
 */
package com.lorbevel.clearsky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The three report pages and their analyses, on readings of two months at sites of two regions
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ReportPagesTest
{
	/**
	 * Five readings with five MPSAS values each: r1 and r2 in October 2025, r3 to r5 in November.
	 */
	private static final String READINGS = "INSERT INTO clearsky.mobilesqmreading (pbid, location, device, mdate, mpsas_1, mpsas_2, mpsas_3, mpsas_4, mpsas_5) VALUES "
			+ "('r1', 10, 1, '2025-10-03', 19.1, 19.2, 19.3, 19.4, 19.5),"
			+ "('r2', 23, 2, '2025-10-04', 21.1, 21.2, 21.3, 21.4, 21.5),"
			+ "('r3', 10, 1, '2025-11-02', 18.6, 18.7, 18.8, 18.9, 19.0),"
			+ "('r4', 12, 2, '2025-11-02', 20.5, 20.6, 20.7, 20.8, 21.9),"
			+ "('r5', 23, 3, '2025-11-05', 21.6, 21.7, 21.4, 21.5, 21.8)";
	/**
	 * Copied pages, so tests can edit the analysis definition files.
	 */
	private static Path pages;
	private static ProgramHarness.Browser browser = new ProgramHarness.Browser();

	@BeforeAll
	public static void startProgramWithReadings() throws Exception
	{
		pages = ProgramHarness.copyPages();
		ProgramHarness.start(ProgramHarness.PASSCODE, pages);
		// Readings go in after start, because start empties the schema.
		ProgramHarness.sql(READINGS);
		browser.login();
	}

	/** first, so that it is the results page's first visit */
	@Test
	@Order(1)
	public void resultsWithoutReadingsShowTheEmptyPage() throws Exception
	{
		// Deletes all readings so the results page has nothing to show; finally puts them back for
		// the later tests.
		ProgramHarness.sql("DELETE FROM clearsky.mobilesqmreading");
		try {
			HttpResponse<String> page = browser.get("/darksky/SQMResults");
			assertEquals(200, page.statusCode(), page.body());
			// With no readings the colour list is empty and the date cell is blank rather than the
			// page failing.
			assertTrue(page.body().contains("const bgcolours = [];"), page.body());
			assertTrue(page.body().contains("<th>Select Date</th></tr><tr><td></td>"), page.body());
		} finally {
			ProgramHarness.sql(READINGS);
		}
	}

	@Test
	public void resultsShowTheNewestMonthAndTheSelectedOne() throws Exception
	{
		String nov = browser.get("/darksky/SQMResults").body();
		// With no selection the newest month, November 2025, is shown; Avebury's row shows 20.5,
		// its reading 1.
		assertTrue(nov.contains("<td>Marlborough Area - Avebury</td><td>2025-11-02</td><td>NWD1-1C97</td><td>20.5</td>"), nov);
		// The chart point has y 21.9, the highest of Avebury's five values, so the chart plots the
		// darkest value rather than reading 1.
		assertTrue(nov.contains("{x: \"Marlborough Area - Avebury\", y: 21.9, r: 7}"), nov);
		assertTrue(nov.contains("const bgcolours = ["), nov);
		assertTrue(nov.contains("<option value=\"2025:11\" selected=true >Nov 2025</option>"), nov);
		// 19.5 occurs only in an October reading, so its absence shows October is left out.
		assertFalse(nov.contains("19.5"), nov);

		// The selection is year:month, so 2025:10 moves table and chart to October.
		String oct = browser.post("/darksky/SQMResults", "dateselect", "2025:10").body();
		assertTrue(oct.contains("<td>Newbury Area - Linkenholt</td><td>2025-10-04</td><td>NWD1-1C97</td><td>21.1</td>"), oct);
		assertTrue(oct.contains("<option value=\"2025:10\" selected=true >Oct 2025</option>"), oct);
		assertFalse(oct.contains("21.9"), oct);
	}

	@Test
	public void changeShowsTheSelectedYearRegionAndValue() throws Exception
	{
		// The year is posted first; the region posted next is added to it, since the session keeps
		// each selection.
		browser.post("/darksky/SQMChange", "yearselect", "2025");
		String darkest = browser.post("/darksky/SQMChange", "regionselect", "Marlborough Area").body();
		// For darkest per month, Town Hall has 19.5 in October and 19.0 in November, the highest
		// values of r1 and r3; Avebury has only November, 21.9. Labels drop the region prefix.
		assertTrue(darkest.contains("{ label: 'Town Hall',\n\t\t\tdata: [{x: 'Oct', y: 19.5 },{x: 'Nov', y: 19.0 }]"), darkest);
		assertTrue(darkest.contains("{ label: 'Avebury',\n\t\t\tdata: [{x: 'Nov', y: 21.9 }]"), darkest);
		assertTrue(darkest.contains("<option value=\"Newbury Area\" >Newbury Area</option>"), darkest);
		assertTrue(darkest.contains("function checkOnClick(i)"), darkest);
		// Linkenholt is in the Newbury region, so it is left out while Marlborough is selected.
		assertFalse(darkest.contains("Linkenholt"), darkest);

		String lightest = browser.post("/darksky/SQMChange", "valueselect", "lightest").body();
		// Lightest takes the lowest of the five values, so Avebury's November reading gives 20.5.
		assertTrue(lightest.contains("{ label: 'Avebury',\n\t\t\tdata: [{x: 'Nov', y: 20.5 }]"), lightest);

		String newbury = browser.post("/darksky/SQMChange", "regionselect", "Newbury Area").body();
		// Lightest stays selected: Linkenholt gives 21.1 for October and 21.4 for November, the
		// lowest values of r2 and r5.
		assertTrue(newbury.contains("{ label: 'Linkenholt',\n\t\t\tdata: [{x: 'Oct', y: 21.1 },{x: 'Nov', y: 21.4 }]"), newbury);

		ProgramHarness.Browser other = new ProgramHarness.Browser();
		other.login();
		// A new session starts from darkest with no region chosen, while the first browser still
		// keeps its Newbury selection.
		String own = other.get("/darksky/SQMChange").body();
		assertFalse(own.contains("<option value=\"Newbury Area\" selected=true>"), own);
		assertTrue(own.contains("<option value=\"darkest\" selected=true>"), own);
		assertTrue(browser.get("/darksky/SQMChange").body().contains("<option value=\"Newbury Area\" selected=true>"));
	}

	@Test
	public void changeDrawsARegionOfSixSites() throws Exception
	{
		// Adds site 15 in the Marlborough region and one March 2024 reading at each of lids 10 to
		// 15, in a year no other test uses.
		ProgramHarness.sql("INSERT INTO clearsky.location (pbid, lid, name, details, what3words, latitude, longitude) VALUES"
				+ " ('l15', 15, 'Marlborough Area - Ogbourne', 'Village hall', 'a.b.c', '51.45', '-1.72');"
				+ " INSERT INTO clearsky.mobilesqmreading (pbid, location, device, mdate, mpsas_1, mpsas_2, mpsas_3, mpsas_4, mpsas_5) VALUES"
				+ " ('s10', 10, 1, '2024-03-01', 19, 19, 19, 19, 19), ('s11', 11, 1, '2024-03-01', 19, 19, 19, 19, 19),"
				+ " ('s12', 12, 1, '2024-03-01', 19, 19, 19, 19, 19), ('s13', 13, 1, '2024-03-01', 19, 19, 19, 19, 19),"
				+ " ('s14', 14, 1, '2024-03-01', 19, 19, 19, 19, 19), ('s15', 15, 1, '2024-03-01', 20, 20, 20, 20, 20)");
		try {
			ProgramHarness.Browser six = new ProgramHarness.Browser();
			six.login();
			// Year and region are posted together in one request on a fresh session.
			HttpResponse<String> page = six.post("/darksky/SQMChange", "yearselect", "2024", "regionselect", "Marlborough Area");
			assertEquals(200, page.statusCode(), page.body());
			assertTrue(page.body().contains("{ label: 'Ogbourne',\n\t\t\tdata: [{x: 'Mar', y: 20.0 }]"), page.body());
			// the sixth site, in name order, takes the first colour again
			assertTrue(page.body().contains("{ label: 'Town Hall',\n\t\t\tdata: [{x: 'Mar', y: 19.0 }],\n\t\t\tborderColor: '#03045E'"), page.body());
		} finally {
			// pbid LIKE 's1_' matches s10 to s15, exactly one character after s1, so only the
			// readings added here are deleted.
			ProgramHarness.sql("DELETE FROM clearsky.mobilesqmreading WHERE pbid LIKE 's1_'; DELETE FROM clearsky.location WHERE lid = 15");
		}
	}

	@Test
	public void locationMapShowsTheSelectedMonthAndValue() throws Exception
	{
		// Changing the name inside the date list definition makes the page answer 500; restoring
		// the file must let it work again.
		Path dates = pages.resolve("analysis/sqmdatelist.yaml");
		String good = Files.readString(dates);
		Files.writeString(dates, good.replace("name: sqmdatelist", "name: sqmdates"));
		try {
			assertEquals(500, browser.get("/darksky/SQMLocation").statusCode());
		} finally {
			Files.writeString(dates, good);
		}

		// Year and then month are posted separately; the session keeps both.
		browser.post("/darksky/SQMLocation", "yearselect", "2025");
		String darkest = browser.post("/darksky/SQMLocation", "monthselect", "11").body();
		assertTrue(darkest.contains("L.circle([51.42884, -1.85443]"), darkest);
		// Darkest is the default, so the popup shows 21.9, Avebury's highest November value.
		assertTrue(darkest.contains("bindPopup(\"Marlborough Area - Avebury mpsas= 21.9\")"), darkest);
		assertTrue(darkest.contains("var map = L.map('map')"), darkest);
		// October is offered but not selected.
		assertTrue(darkest.contains("<option value=\"10\" >Oct</option>"), darkest);

		String lightest = browser.post("/darksky/SQMLocation", "valueselect", "lightest").body();
		assertTrue(lightest.contains("bindPopup(\"Marlborough Area - Avebury mpsas= 20.5\")"), lightest);

		// Lightest stays selected, so October shows Linkenholt's lowest value, 21.1; Avebury has
		// no October reading.
		String oct = browser.post("/darksky/SQMLocation", "monthselect", "10").body();
		assertTrue(oct.contains("bindPopup(\"Newbury Area - Linkenholt mpsas= 21.1\")"), oct);
		assertFalse(oct.contains("Avebury mpsas"), oct);

		ProgramHarness.Browser other = new ProgramHarness.Browser();
		other.login();
		// A fresh session shows darkest and no selected month, while the first browser keeps
		// October and lightest.
		String own = other.get("/darksky/SQMLocation").body();
		assertTrue(own.contains("<option value=\"darkest\" selected=true>"), own);
		assertFalse(own.contains("<option value=\"10\" selected=true>"), own);
		assertTrue(browser.get("/darksky/SQMLocation").body().contains("bindPopup(\"Newbury Area - Linkenholt mpsas= 21.1\")"));
	}

	@Test
	public void definitionNamedOtherThanItsFileFailsThePage() throws Exception
	{
		Path def = pages.resolve("analysis/sqmresultsmonth.yaml");
		String good = Files.readString(def);
		// The definition's name no longer matches its file name, sqmresultsmonth.
		Files.writeString(def, good.replace("name: sqmresultsmonth", "name: sqmresults"));
		try {
			String page = browser.get("/darksky/SQMResults").body();
			// The failure is rendered as an error page, and the log names the file the definition
			// had to match.
			assertTrue(page.contains("Internal error page could not be rendered"), page);
			assertTrue(ProgramHarness.log().contains("Def name does not equal sqmresultsmonth"), ProgramHarness.log());
		} finally {
			Files.writeString(def, good);
		}
		// With the file restored the page renders again, so the definition is read afresh rather
		// than the failed one kept.
		assertEquals(200, browser.get("/darksky/SQMResults").statusCode());
	}
}
