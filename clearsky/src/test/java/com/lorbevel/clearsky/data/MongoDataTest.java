/*
 * Starts an in-memory MongoDB server once, registers a Mongo data container and builds a single
 * DataClient that every test shares. Through it the tests create, fetch, update, list and delete
 * location objects, list objects of a class whose only constructor takes an id, and check that
 * duplicate creates and missing ids are refused. Because the database is shared across tests, each
 * test counts only objects of its own class or removes what it made.
 */
package com.lorbevel.clearsky.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.ArrayList;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;
import org.lorbevel.blueprint.data.DataClient;
import org.lorbevel.blueprint.data.DataObject;
import org.lorbevel.blueprint.data.mongo.DataContainerMongo;
import org.lorbevel.blueprint.logger.SimplePrintLogger;

/**
 * DataClient on DataContainerMongo, against mongo-java-server (a MongoDB server in memory) on
 * localhost:27017, where DataContainerMongo connects
 */
public class MongoDataTest
{
	/**
	 * Kept so the server can be shut down after the last test.
	 */
	private static MongoServer server;
	private static DataClient dc;

	@BeforeAll
	public static void startServerAndContainer() throws Exception
	{
		// MemoryBackend keeps nothing on disk, so each run starts with an empty database.
		server = new MongoServer(new MemoryBackend());
		// The server is bound before the container is created, so the port is already listening
		// when the container connects.
		server.bind("localhost", 27017);
		Container.setLogger(new SimplePrintLogger(new Properties()));
		new DataContainerMongo("clearsky", 2, "clearsky");
		// The anonymous service has an empty doWork and does nothing with requests; it only gives
		// the client a service inside a DV container.
		dc = new DataClient(new Service("MongoTest", new Container(OPTYPE.DV, 1)) {
			@Override
			public void doWork(Request a_request)
			{
			}
		});
	}

	@AfterAll
	public static void stopServer()
	{
		server.shutdownNow();
	}

	@Test
	public void locationsAreCreatedFetchedUpdatedListedAndDeleted() throws Exception
	{
		LocationDataObject avebury = new LocationDataObject(12, "Marlborough Area - Avebury", "Avebury Red Lion car park", "exam.piper.lightbulb", "51.42884", "-1.85443");
		LocationDataObject horpit = new LocationDataObject(31, "Swindon Area - Horpit", "Horpit Layby, Wanborough", "brush.haunts.untruth", "51.55346", "-1.70085");
		dc.CreateDataObject(avebury, null);
		dc.CreateDataObject(horpit, null);

		// A new object carrying only the BPID selects the stored object; the fetch returns its
		// stored attributes.
		DataObject fetched = dc.FetchDataObject(new LocationDataObject(avebury.getBPID()), null);
		assertEquals("Avebury Red Lion car park", fetched.getAttribute("Details"));

		fetched.setAttribute("Details", "Village car park");
		// The update is checked by fetching again, so a change made only to the local object would
		// not pass.
		dc.UpdateDataObject(fetched, null);
		assertEquals("Village car park", dc.FetchDataObject(new LocationDataObject(avebury.getBPID()), null).getAttribute("Details"));

		// An empty location object only chooses the class to list; two are expected because the
		// duplicates test deletes the location it creates.
		ArrayList<DataObject> all = dc.FetchManyDataObjects(new LocationDataObject(), null);
		assertEquals(2, all.size());
		assertTrue(all.stream().anyMatch(d -> "Swindon Area - Horpit".equals(d.getAttribute("Name"))));

		dc.DeleteDataObject(new LocationDataObject(horpit.getBPID()), null);
		assertEquals(1, dc.FetchManyDataObjects(new LocationDataObject(), null).size());
	}

	@Test
	public void objectsOfAClassWithoutADefaultConstructorAreListed() throws Exception
	{
		// A null id makes the constructor use a random UUID, so the two flags never share an id.
		FlagDataObject one = new FlagDataObject(null);
		one.setAttribute("Raised", true);
		dc.CreateDataObject(one, null);
		dc.CreateDataObject(new FlagDataObject(null), null);
		// Each listed result must be built through CreateDataObject, because this class has no
		// no-argument constructor.
		ArrayList<DataObject> all = dc.FetchManyDataObjects(new FlagDataObject(null), null);
		assertEquals(2, all.size());
		// Boolean.TRUE.equals passes only if Raised comes back as a Boolean true, not as the
		// string "true".
		assertTrue(all.stream().anyMatch(d -> one.getBPID().equals(d.getBPID()) && Boolean.TRUE.equals(d.getAttribute("Raised"))));
	}

	@Test
	public void duplicatesAndMissingObjectsAreRefused() throws Exception
	{
		LocationDataObject once = new LocationDataObject(60, "Lambourn area - Test", "Gate", "a.b.c", "51.4", "-1.5");
		dc.CreateDataObject(once, null);
		// A second create with the same BPID must fail, and its message must say the object
		// already exists.
		Exception twice = assertThrows(Exception.class, () -> dc.CreateDataObject(once, null));
		assertTrue(twice.getMessage().contains("already exists"), twice.getMessage());

		Exception fetch = assertThrows(Exception.class, () -> dc.FetchDataObject(new LocationDataObject("no-such-id"), null));
		assertTrue(fetch.getMessage().contains("does not exist"), fetch.getMessage());
		// Only the exception is checked here, not its message.
		assertThrows(Exception.class, () -> dc.DeleteDataObject(new LocationDataObject("no-such-id"), null));
		// Removing the object keeps the location count in the lifecycle test at two, in whatever
		// order the tests run.
		dc.DeleteDataObject(once, null);
	}
}
