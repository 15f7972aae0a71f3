/*
 * Drives the program's JSON data API over HTTP with one logged-in Browser, and calls DataClient
 * directly against the Postgres data container to create, fetch, update and delete records.
 * startProgram runs once per class through ProgramHarness.start, which drops and recreates the
 * clearsky schema, so the counts asserted here rest on the rows present after start plus what
 * these tests add and remove. The location and MobileSQM rows the tests add are deleted again, so
 * the counts other tests expect stay fixed. queryOne reads single values straight from the test
 * database to check what the program wrote.
 */
package com.lorbevel.clearsky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.Strictness;
import com.lorbevel.clearsky.data.FlagDataObject;
import com.lorbevel.clearsky.data.LocationDataObject;
import com.lorbevel.clearsky.data.MobileSQMDataObject;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;
import org.lorbevel.blueprint.data.DataClient;
import org.lorbevel.blueprint.data.DataObject;
import org.lorbevel.blueprint.data.postgres.DataContainerPostgres;
import org.lorbevel.blueprint.job.JobContainer;
import org.lorbevel.blueprint.web.WebContext;

/**
 * The data API of the running program, and DataClient on its DataContainerPostgres
 */
public class DataApiTest
{
	/**
	 * Shared by all tests in the class; it holds the session cookie from the login in
	 * startProgram, so its requests are authorised.
	 */
	private static ProgramHarness.Browser browser = new ProgramHarness.Browser();
	/**
	 * Strict Gson rejects lenient JSON such as unquoted names or single-quoted strings, so parsing
	 * with it shows the API's output is standard JSON and not just JSON that Gson tolerates.
	 */
	private static Gson strict = new GsonBuilder().setStrictness(Strictness.STRICT).create();

	/**
	 * Runs once before the tests; start stores the hash of this passcode in the settings, so
	 * logging in with the same passcode succeeds.
	 */
	@BeforeAll
	public static void startProgram() throws Exception
	{
		ProgramHarness.start(ProgramHarness.PASSCODE, null);
		browser.login();
	}

	@Test
	public void dataApiListsAndFetchesRegisteredObjects() throws Exception
	{
		HttpResponse<String> locations = browser.get("/darksky/api/data/location");
		assertEquals(200, locations.statusCode());
		assertEquals("application/json", locations.headers().firstValue("Content-Type").orElse(""));
		// Counts objects by splitting the body on the classname field as the API prints it, with a
		// space either side of the colon; n occurrences give n+1 parts, hence the minus one. The
		// full body is the failure message.
		assertEquals(26, locations.body().split("\"classname\" : \"location\"").length - 1, locations.body());
		// Six MobileSQM devices are expected; the data-client test adds a seventh and deletes it
		// again.
		assertEquals(6, browser.get("/darksky/api/data/MobileSQM").body().split("\"classname\" : \"MobileSQM\"").length - 1);

		// The PBID is read from the table because it is generated when the row is stored, so the
		// test cannot know it in advance.
		String pbid = queryOne("SELECT pbid FROM clearsky.location WHERE lid = 12");
		HttpResponse<String> one = browser.get("/darksky/api/data/location/" + pbid);
		assertEquals(200, one.statusCode());
		assertTrue(one.body().contains("\"PBID\" : \"" + pbid + "\""), one.body());
		assertTrue(one.body().contains("\"Name\" : \"Marlborough Area - Avebury\""), one.body());
		// The trailing comma pins LID as a JSON number followed by another field, not a string or
		// a prefix such as 120.
		assertTrue(one.body().contains("\"LID\" : 12,"), one.body());
	}

	@Test
	public void dataApiAnswersJsonThatParsesStrictlyWhateverTheValues() throws Exception
	{
		// Parsed before any row is added, so the size is still the 26 locations present after
		// start.
		JsonArray all = strict.fromJson(browser.get("/darksky/api/data/location").body(), JsonArray.class);
		assertEquals(26, all.size());

		// The job container is looked up by the JOB op type value joined to its name, and
		// DataClient works through its background service.
		DataClient dc = new DataClient(((JobContainer) Container.containers.get(OPTYPE.JOB.getValue() + "default")).getBackgroundService());
		// Details holds a double quote, a backslash and a newline, each of which must be escaped
		// for the fetched JSON to parse strictly and read back unchanged.
		LocationDataObject gate = new LocationDataObject(70, "Test Area - Gate", "Gate \"B\", path\\left\nby the barn", "a.b.c", "51.5", "-1.5");
		// Creating the object gives gate its BPID, used both to fetch it over the API and to
		// delete it.
		dc.CreateDataObject(gate, null);
		try {
			JsonObject one = strict.fromJson(browser.get("/darksky/api/data/location/" + gate.getBPID()).body(), JsonObject.class);
			assertEquals("Gate \"B\", path\\left\nby the barn", one.get("Details").getAsString());
			assertEquals("-1.5", one.get("Longitude").getAsString());
		} finally {
			// Deleting in finally keeps the location count at 26 even if an assertion fails; a new
			// object holding only the BPID is enough to name the row.
			dc.DeleteDataObject(new LocationDataObject(gate.getBPID()), null);
		}
	}

	@Test
	public void dataApiAnswersErrorsForUnknownNamesAndObjectsAndWithoutLogin() throws Exception
	{
		// Unknown object names, unknown PBIDs and requests without a session each give an error
		// status with a message in the body, not an empty list.
		HttpResponse<String> name = browser.get("/darksky/api/data/planet");
		assertEquals(500, name.statusCode());
		assertTrue(name.body().contains("Unknow Data Object in url"), name.body());

		HttpResponse<String> pbid = browser.get("/darksky/api/data/location/no-such-pbid");
		assertEquals(500, pbid.statusCode());
		assertTrue(pbid.body().contains("Could not fetch object of type location with PBID of no-such-pbid"), pbid.body());

		// A new Browser has no cookie, so this request carries no session.
		HttpResponse<String> anonymous = new ProgramHarness.Browser().get("/darksky/api/data/location");
		assertEquals(401, anonymous.statusCode());
		assertTrue(anonymous.body().contains("Unauthorized"), anonymous.body());
	}

	@Test
	public void apiCallIsMappedToTheServiceOfItsNameAndVerb() throws Exception
	{
		// The web container is looked up by the WEB op type value joined to its name, darksky.
		Container wc = Container.containers.get(OPTYPE.WEB.getValue() + "darksky");
		// The service name joins API, the path segment echo and the GET verb; registering it under
		// that name is what makes /darksky/api/echo answer.
		wc.addService(new Service("APIechoGET", wc) {
			@Override
			public void doWork(Request a_request) throws Exception
			{
				WebContext c = (WebContext) a_request.getContext(OPTYPE.WEB);
				// Writes the service string plus the decoded q parameter, or nothing when q is
				// absent, as the raw response bytes.
				c.response = ("{ \"echo\" : \"" + c.getServiceString() + c.getParameters().getOrDefault("q", "") + "\" }").getBytes();
			}
		});
		HttpResponse<String> echo = browser.get("/darksky/api/echo/more");
		assertEquals(200, echo.statusCode());
		// A deeper path still reaches the same service, and its service string keeps the extra
		// segment.
		assertEquals("{ \"echo\" : \"/api/echo/more\" }", echo.body());
		// q is percent-encoded as ?a&b=c, so it arrives as one parameter value; the echo shows it
		// decoded and not split into further parameters.
		assertEquals("{ \"echo\" : \"/api/echo?a&b=c\" }", browser.get("/darksky/api/echo?q=%3Fa%26b%3Dc").body());
		// A POST would map to a service named for the POST verb, which is not registered here, so
		// the request answers 500.
		assertEquals(500, browser.post("/darksky/api/echo", "a", "b").statusCode());
	}

	@Test
	public void dataClientCreatesFetchesUpdatesAndDeletesInPostgres() throws Exception
	{
		DataClient dc = new DataClient(((JobContainer) Container.containers.get(OPTYPE.JOB.getValue() + "default")).getBackgroundService());
		// Holds LID 7, serial TEST-0007 and status Spare, as the later reads of LID, Serial_no and
		// status show.
		MobileSQMDataObject meter = new MobileSQMDataObject(7, "TEST-0007", "Spare");
		dc.CreateDataObject(meter, null);
		// The status column is read directly from Postgres, independent of DataClient's own fetch.
		assertEquals("Spare", queryOne("SELECT status FROM clearsky.mobilesqm WHERE pbid = '" + meter.getBPID() + "'"));

		// Fetching with a new object holding only the BPID shows the values come from the stored
		// row, not from meter.
		DataObject fetched = dc.FetchDataObject(new MobileSQMDataObject(meter.getBPID()), null);
		assertEquals("TEST-0007", fetched.getAttribute("Serial_no"));
		// LID must come back as an Integer; a Long or a String 7 would not equal the boxed int.
		assertEquals(7, fetched.getAttribute("LID"));

		fetched.setAttribute("Status", "Assigned");
		dc.UpdateDataObject(fetched, null);
		assertEquals("Assigned", queryOne("SELECT status FROM clearsky.mobilesqm WHERE pbid = '" + meter.getBPID() + "'"));

		ArrayList<DataObject> all = dc.FetchManyDataObjects(new MobileSQMDataObject(), null);
		// Seven objects: the six MobileSQM rows present after start plus this one.
		assertEquals(7, all.size());
		assertTrue(all.stream().anyMatch(d -> meter.getBPID().equals(d.getBPID()) && "Assigned".equals(d.getAttribute("Status"))));

		dc.DeleteDataObject(new MobileSQMDataObject(meter.getBPID()), null);
		// COUNT is read through getString, so no remaining row gives the string 0.
		assertEquals("0", queryOne("SELECT COUNT(*) FROM clearsky.mobilesqm WHERE pbid = '" + meter.getBPID() + "'"));
		assertFalse(dc.FetchManyDataObjects(new MobileSQMDataObject(), null).stream().anyMatch(d -> meter.getBPID().equals(d.getBPID())));
	}

	@Test
	public void booleanAttributesAreStoredUpdatedAndFetched() throws Exception
	{
		// Creates the flag table through the Postgres data container before any flag is stored.
		DataContainerPostgres dpc = (DataContainerPostgres) Container.containers.get(OPTYPE.DATA.getValue() + "clearsky");
		dpc.createTable(new FlagDataObject(null));
		DataClient dc = new DataClient(((JobContainer) Container.containers.get(OPTYPE.JOB.getValue() + "default")).getBackgroundService());
		FlagDataObject flag = new FlagDataObject(null);
		flag.setAttribute("Code", 3);
		flag.setAttribute("Raised", true);
		dc.CreateDataObject(flag, null);
		// The Postgres JDBC driver returns a boolean column as t or f through getString, so t
		// shows Raised was stored as a boolean true.
		assertEquals("t", queryOne("SELECT raised FROM clearsky.flag WHERE pbid = '" + flag.getBPID() + "'"));

		flag.setAttribute("Raised", false);
		dc.UpdateDataObject(flag, null);
		// The fetch must give back a Boolean false, not a string or number, to equal the boxed
		// false.
		assertEquals(false, dc.FetchDataObject(new FlagDataObject(flag.getBPID()), null).getAttribute("Raised"));
		// FetchManyDataObjects is checked too, so both fetch paths are shown to turn the column
		// into a Boolean.
		assertTrue(dc.FetchManyDataObjects(new FlagDataObject(null), null).stream().anyMatch(d -> Boolean.FALSE.equals(d.getAttribute("Raised"))));
	}

	/**
	 * Opens its own connection and returns the first column of the first row as a string; it
	 * assumes at least one row, since with none rs.next() is false and getString throws.
	 */
	private static String queryOne(String a_sql) throws Exception
	{
		try (Connection c = DriverManager.getConnection(ProgramHarness.DB_URL, "clearsky", "clearsky");
				ResultSet rs = c.createStatement().executeQuery(a_sql)) {
			rs.next();
			return rs.getString(1);
		}
	}
}
