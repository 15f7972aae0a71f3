package com.lorbevel.clearsky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import org.lorbevel.blueprint.job.JobContainer;
import org.lorbevel.blueprint.web.WebContext;

/**
 * The data API of the running program, and DataClient on its DataContainerPostgres
 */
public class DataApiTest
{
	private static ProgramHarness.Browser browser = new ProgramHarness.Browser();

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
		assertEquals(26, locations.body().split("\"classname\" : \"location\"").length - 1, locations.body());
		assertEquals(6, browser.get("/darksky/api/data/MobileSQM").body().split("\"classname\" : \"MobileSQM\"").length - 1);

		String pbid = queryOne("SELECT pbid FROM clearsky.location WHERE lid = 12");
		HttpResponse<String> one = browser.get("/darksky/api/data/location/" + pbid);
		assertEquals(200, one.statusCode());
		assertTrue(one.body().contains("\"PBID\" : \"" + pbid + "\""), one.body());
		assertTrue(one.body().contains("\"Name\" : \"Marlborough Area - Avebury\""), one.body());
		assertTrue(one.body().contains("\"LID\" : 12,"), one.body());
	}

	@Test
	public void dataApiAnswersErrorsForUnknownNamesAndObjectsAndWithoutLogin() throws Exception
	{
		HttpResponse<String> name = browser.get("/darksky/api/data/planet");
		assertEquals(500, name.statusCode());
		assertTrue(name.body().contains("Unknow Data Object in url"), name.body());

		HttpResponse<String> pbid = browser.get("/darksky/api/data/location/no-such-pbid");
		assertEquals(500, pbid.statusCode());
		assertTrue(pbid.body().contains("Could not fetch object of type location with PBID of no-such-pbid"), pbid.body());

		HttpResponse<String> anonymous = new ProgramHarness.Browser().get("/darksky/api/data/location");
		assertEquals(401, anonymous.statusCode());
		assertTrue(anonymous.body().contains("Unauthorized"), anonymous.body());
	}

	@Test
	public void apiCallIsMappedToTheServiceOfItsNameAndVerb() throws Exception
	{
		Container wc = Container.containers.get(OPTYPE.WEB.getValue() + "darksky");
		wc.addService(new Service("APIechoGET", wc) {
			@Override
			public void doWork(Request a_request) throws Exception
			{
				WebContext c = (WebContext) a_request.getContext(OPTYPE.WEB);
				c.response = ("{ \"echo\" : \"" + c.getServiceString() + "\" }").getBytes();
			}
		});
		HttpResponse<String> echo = browser.get("/darksky/api/echo/more");
		assertEquals(200, echo.statusCode());
		assertEquals("{ \"echo\" : \"/api/echo/more\" }", echo.body());
		assertEquals(500, browser.post("/darksky/api/echo", "a", "b").statusCode());
	}

	@Test
	public void dataClientCreatesFetchesUpdatesAndDeletesInPostgres() throws Exception
	{
		DataClient dc = new DataClient(((JobContainer) Container.containers.get(OPTYPE.JOB.getValue() + "default")).getBackgroundService());
		MobileSQMDataObject meter = new MobileSQMDataObject(7, "TEST-0007", "Spare");
		dc.CreateODatabject(meter, null);
		assertEquals("Spare", queryOne("SELECT status FROM clearsky.mobilesqm WHERE pbid = '" + meter.getBPID() + "'"));

		DataObject fetched = dc.FetchDataObject(new MobileSQMDataObject(meter.getBPID()), null);
		assertEquals("TEST-0007", fetched.getAttribute("Serial_no"));
		assertEquals(7, fetched.getAttribute("LID"));

		fetched.setAttribute("Status", "Assigned");
		dc.UpdateDataObject(fetched, null);
		assertEquals("Assigned", queryOne("SELECT status FROM clearsky.mobilesqm WHERE pbid = '" + meter.getBPID() + "'"));

		ArrayList<DataObject> all = dc.FetchManyDataObjects(new MobileSQMDataObject(), null);
		assertEquals(7, all.size());
		assertTrue(all.stream().anyMatch(d -> meter.getBPID().equals(d.getBPID()) && "Assigned".equals(d.getAttribute("Status"))));

		dc.DeleteDataObject(new MobileSQMDataObject(meter.getBPID()), null);
		assertEquals("0", queryOne("SELECT COUNT(*) FROM clearsky.mobilesqm WHERE pbid = '" + meter.getBPID() + "'"));
		assertFalse(dc.FetchManyDataObjects(new MobileSQMDataObject(), null).stream().anyMatch(d -> meter.getBPID().equals(d.getBPID())));
	}

	private static String queryOne(String a_sql) throws Exception
	{
		try (Connection c = DriverManager.getConnection(ProgramHarness.DB_URL, "clearsky", "clearsky");
				ResultSet rs = c.createStatement().executeQuery(a_sql)) {
			rs.next();
			return rs.getString(1);
		}
	}
}
