/*
 * Starts the dark-sky web server in a fixed order. It reads the application properties, saving a
 * hashed passcode when none is stored, and exits if any of that fails. It then creates an unbound
 * HTTP server and builds the containers behind it: monitor, web services, a Postgres data
 * container that seeds rows only when createTable returns true, file locations, jobs, web data,
 * passcode and analysis. A static SQM load job starts only when the observatory table call returns
 * true. Binding and starting come last, so no request arrives before the containers exist.
 */
package com.lorbevel.clearsky;

import com.lorbevel.clearsky.data.LocationDataObject;
import com.lorbevel.clearsky.data.MobileSQMDataObject;
import com.lorbevel.clearsky.data.MobileSQMReadingDataObject;
import com.lorbevel.clearsky.data.ObservatorySQMReadingDataObject;
import com.lorbevel.clearsky.jobs.StaticSQMLoadJob;
import com.lorbevel.clearsky.web.DataEntryService;
import com.lorbevel.clearsky.web.LocationsService;
import com.lorbevel.clearsky.web.PortalService;
import com.lorbevel.clearsky.web.SQMCLocationService;
import com.lorbevel.clearsky.web.SQMChangeService;
import com.lorbevel.clearsky.web.SQMResultsService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.lorbevel.blueprint.analysis.AnalysisContainer;
import org.lorbevel.blueprint.analysis.AnalysisRunPostgresQuery;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.data.postgres.DataContainerPostgres;
import org.lorbevel.blueprint.file.FileContainer;
import org.lorbevel.blueprint.job.JobClient;
import org.lorbevel.blueprint.job.JobContainer;
import org.lorbevel.blueprint.job.JobSpec;
import org.lorbevel.blueprint.monitor.MonitorContainer;
import org.lorbevel.blueprint.security.authentication.AuthPasscodeContainer;
import org.lorbevel.blueprint.web.WebContainer;
import org.lorbevel.blueprint.web.WebResourceMainService;
import org.lorbevel.blueprint.web.data.WebDataContainer;

public class RunAppServer
{

	public static void main(String[] args)
	{ 
		/*
		 * Local Variable values that will come form the properties file
		 */
		String dataDomain = null;
		String dataUrl = null;	
		String dataUsrname = null;
		String dataPassword = null;
		String filePagesloc = null;
		// The numeric settings are parsed in the try below; a missing or non-numeric value throws
		// there and the process exits, so these zeros never reach the containers.
		int webPort = 0;
		int dataPoolSize = 0;
		int dataOperators = 0;
		int fileOperators = 0;
		
		/*
		 * Core properties file of the application
		 */
		String propfile = "clearsky/blueprint.properties";
		
		/*
		 * Read in the properties
		 */
		try {
			// Every getAppProperties call below reads what this load put in place, so it must run
			// first.
			Container.loadProperties(propfile);
			
			dataDomain = Container.getAppProperties().getProperty("data.domain");
			dataUrl = Container.getAppProperties().getProperty("data.url");
			dataUsrname = Container.getAppProperties().getProperty("data.usrname");
			dataPassword = Container.getAppProperties().getProperty("data.password");
			filePagesloc = Container.getAppProperties().getProperty("file.pagesloc");
			// Integer.parseInt throws NumberFormatException on a null or non-numeric value, which
			// the catch below turns into an exit.
			webPort =Integer.parseInt( Container.getAppProperties().getProperty("web.port"));	
			
			dataPoolSize =Integer.parseInt( Container.getAppProperties().getProperty("data.poolsize"));
			dataOperators =Integer.parseInt( Container.getAppProperties().getProperty("data.operators"));
			fileOperators =Integer.parseInt( Container.getAppProperties().getProperty("file.operators"));
			
			if ( !Container.getAppProperties().containsKey("auth.passcode.value")) {
				// Masking with Long.MAX_VALUE clears the sign bit, so the base-36 passcode never
				// starts with a minus sign.
				String passcode = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36);
				// Only the passcode's hashCode is stored; the plain passcode is shown once on the
				// console and cannot be recovered from the properties.
				Container.getAppProperties().setProperty("auth.passcode.value", Integer.toString(passcode.hashCode()));
				// Saving the key means later starts find auth.passcode.value and skip generating a
				// new passcode.
				Container.saveProperties();
				System.out.println("Generated application passcode: " + passcode);
			
			}
			
			
		} catch (Exception e) {
			// The logger is not set up yet, so the failure goes to stderr, and exit status 1 stops
			// startup before any container is built.
			System.err.println(e.getMessage() + " Exiting");
			System.exit(1);
		}
		
		// Logging starts only after the properties have loaded.
		Container.setLogger();
		Container.getLogger().log("Starting in Directory " + System.getProperty("user.dir"));

		// A port outside 0 to 65535 makes this constructor throw IllegalArgumentException, which
		// sits outside the try below and so ends main uncaught; a port of 0 binds to a
		// system-chosen port.
		InetSocketAddress addr = new InetSocketAddress(webPort);
		try {

			// bound to its port once every container behind the pages is set up
			HttpServer hserv = HttpServer.create();

			// A cached pool creates threads as concurrent exchanges need them and reuses idle
			// ones; the executor has to be set before start.
			hserv.setExecutor(Executors.newCachedThreadPool());
			
			
			/*
			 * Declare a Monitor Container Instance with 3 Operator Threads
			 */
			new MonitorContainer(3,hserv);

	
			/*
			 * Declare a Web Container Instance with 10 WebConnecion Operator Threads
			 */
			WebContainer wc = new WebContainer("darksky",10,hserv);
			// Each service gets the container it belongs to and is then registered with it.
			wc.addService(new DataEntryService(wc));		
			wc.addService(new PortalService(wc));
			wc.addService(new SQMChangeService(wc));
			wc.addService(new SQMResultsService(wc));
			wc.addService(new LocationsService(wc));
			wc.addService(new SQMCLocationService(wc));
			
			
			((WebResourceMainService) wc.getResourceManager()).addResourceMap("SQM-DataGatheringSheet-02.pdf", filePagesloc + "/docs/SQM-DataGatheringSheet-02.pdf");
			((WebResourceMainService) wc.getResourceManager()).addResourceMap("SQM-Project-Instructions-02.pdf", filePagesloc + "/docs/SQM-Project-Instructions-02.pdf");
			
			/*
			 * Declare a Data Container Object with the configured number of Operator threads
			 */
			DataContainerPostgres dpc = new DataContainerPostgres(dataDomain, dataOperators);
			// dpc is set up before any table call below and is later handed to the analysis query
			// service.
			dpc.setup(dataUrl, dataUsrname, dataPassword, dataPoolSize );
			
			/*
			 * Add the Location Data Objects to the Data Container class - Hard Coded
			 */
			if (dpc.createTable( new LocationDataObject()))
			{
				// Location ids are grouped in tens by area: 10s Marlborough, 20s Newbury, 30s
				// Swindon, 40s Devizes, 50s Collingbourne and 60s Lambourn.
				dpc.insertObject(new LocationDataObject(10,"Marlborough Area - Town Hall","Marlborough Town Hall","reacting.feasted.emphasis","51.42129","-1.73008"));
				dpc.insertObject(new LocationDataObject(11,"Marlborough Area - Silbury Hill","Silbury Hill car Park","proof.hill.pianists","51.41636","-1.8624"));
				dpc.insertObject(new LocationDataObject(12,"Marlborough Area - Avebury","Avebury Red Lion car park","exam.piper.lightbulb","51.42884","-1.85443"));
				dpc.insertObject(new LocationDataObject(13,"Marlborough Area - Hackpen Hill","Hackpen hill car park","ties.judge.pints","51.47153","-1.81529"));
				dpc.insertObject(new LocationDataObject(14,"Marlborough Area - Rocklet traingle","Rocklet traingle ( Og Maisey/Hackpen Rd junction)","bloodshot.absorb.partly","51.44272","-1.76002"));

				dpc.insertObject(new LocationDataObject(20,"Newbury Area - Gangbridge Lane","Gangbridge Lane,Stoke","minimum.stubborn.changes","51.26072","-1.41678"));
				dpc.insertObject(new LocationDataObject(21,"Newbury Area - East Woodhay","East Woodhay Village Hall","ratio.stack.that","51.35707","-1.40738"));
				dpc.insertObject(new LocationDataObject(22,"Newbury Area - Ashmansworth","Ashmansworth Village","subway.wreck.embellish","51.31483","-1.40590"));
				dpc.insertObject(new LocationDataObject(23,"Newbury Area - Linkenholt","Linkenholt","research.steady.highly","51.32582","-1.46709"));

				dpc.insertObject(new LocationDataObject(30,"Swindon Area - Pack Hill","Pack Hill Layby, Wanborough","moods.scores.looks","51.54152","-1.71998"));
				dpc.insertObject(new LocationDataObject(31,"Swindon Area - Horpit","Horpit Layby, Wanborough","brush.haunts.untruth","51.55346","-1.70085"));
				dpc.insertObject(new LocationDataObject(32,"Swindon Area - Ashbury Cenotaph","Cenotaph, Chapel Lane, Ashbury","munched.assist.beads","51.56389","-1.62038"));
				dpc.insertObject(new LocationDataObject(33,"Swindon Area - Ashdown House","Driveway to Ashdown House & Estate car park (NT)","enrolling.famous.divides","51.53909","-1.59099"));


				dpc.insertObject(new LocationDataObject(40,"Devizes Area - Alton Barnes","Alton Barnes" , "crowd.rationed.crouch" , "51.372911","-1.83465"));
				dpc.insertObject(new LocationDataObject(41,"Devizes Area - All Cannings","All Cannings" , "outbursts.movie.describes" , "51.356606","-1.896783"));
				dpc.insertObject(new LocationDataObject(42,"Devizes Area - Bishops Cannings","Bishops Cannings" , "vague.unwraps.blitz" , "51.376469","-1.94742"));
				dpc.insertObject(new LocationDataObject(43,"Devizes Area - NE Devizes","NE Devizes" , "compounds.recorders.december" , "51.364988"," -1.97459"));
				dpc.insertObject(new LocationDataObject(44,"Devizes Area - Buttle Farm","Buttle Farm, Compton Bassett" , "ember.flushed.lavished" , "51.445087","-1.958528"));


				dpc.insertObject(new LocationDataObject(50,"Collingbourne Area - Great Bedwyn","Canal Car Park" , "gems.employ.exposes" , "51.378221","-1.598369"));
				dpc.insertObject(new LocationDataObject(51,"Collingbourne Area - Wilton","Windmill Layby" , "clothed.cloud.tilts" , "51.353965","-1.604944"));
				dpc.insertObject(new LocationDataObject(52,"Collingbourne Area - Ludgershall","Lovell Homes Site Entrance" , "copper.logged.musically" , "51.258180","-1.632777"));
				dpc.insertObject(new LocationDataObject(53,"Collingbourne Area - Kingston","Barleycorn Inn Car Park" , "cleanest.admiringly.foggy" , "51.300385","-1.659226"));
				dpc.insertObject(new LocationDataObject(54,"Collingbourne Area - Elmwood Cottage",	"Hartley Shed Garden", "steadier.minds.installs" , "51.347469","-1.716343"	));
				
				
				// These rows are inserted only in the same call that reports the table as created,
				// so later starts add no duplicates.
				dpc.insertObject(new LocationDataObject(60,"Lambourn area - Lambourn Woodlands Industrial Estate","Orange metal post on LHS of entrance road" ,"skinny.establish.alerting","51.47713","-1.55226"));
				dpc.insertObject(new LocationDataObject(61,"Lambourn area - Baydon Motorway Bridge","Middle of road bridge - west side","woke.relocated.select","51.50575","-1.59658"));
				dpc.insertObject(new LocationDataObject(62,"Lambourn area - Sheepdrove Red Barn","Wooden 5 bar gate","blast.swoop.tasters","51.53279","-1.49894"));

			}

			/*
			 * Add the MobileSQMDataObject to the Data Container class
			 */
			if ( dpc.createTable( new MobileSQMDataObject()))
			{
				// Six devices, ids 1 to 6, are seeded, all in the "Assigned" state.
				dpc.insertObject(new MobileSQMDataObject(1,"MCBO1-0316","Assigned"));
				
				dpc.insertObject(new MobileSQMDataObject(2,"NWD1-1C97","Assigned"));
				dpc.insertObject(new MobileSQMDataObject(3,"NWD2-1d2E","Assigned"));
				dpc.insertObject(new MobileSQMDataObject(4,"NWD3-1EF9","Assigned"));
				dpc.insertObject(new MobileSQMDataObject(5,"NWD4-1F06","Assigned"));			
				dpc.insertObject(new MobileSQMDataObject(6,"NWD5-1F1C","Assigned"));				
			}

			/*
			 * Add the SQM Reading Data Objects to the Data Container class
			 */
			dpc.createTable( new MobileSQMReadingDataObject());
			// The mobile readings table is created without seeding and its result is ignored,
			// while this result is kept to decide whether the static load job runs.
			boolean newObservatory = dpc.createTable( new ObservatorySQMReadingDataObject());
			

			/*
			 * Declare a File Container Object with the configured number of Operator threads
			 */
			FileContainer fc = new FileContainer(fileOperators);
			// The "analysis" location is a subdirectory of the pages location.
			fc.addFileLocMap("pages", filePagesloc);
			fc.addFileLocMap("analysis", filePagesloc + "/analysis");
			// This location is read straight from file.bppagesloc rather than from the locals
			// loaded at the top.
			fc.addFileLocMap("BPpages",  Container.getAppProperties().getProperty("file.bppagesloc"));
			
			/*
			 * Declare a Job Container Object
			 */
			JobContainer jobc = new JobContainer( 2,2);

			/*
			 * Load the static SQM readings once, when their table has just been created
			 */
			if (newObservatory)
			{
				// The job receives its input path through the "file" parameter, taken from
				// job.staticsqm.file.
				Properties jobParams = new Properties();
				jobParams.setProperty("file", Container.getAppProperties().getProperty("job.staticsqm.file"));
				// The job is started on the background service of jobc, created just above, with
				// null as the second argument.
				new JobClient(jobc.getBackgroundService()).startJob(new StaticSQMLoadJob(new JobSpec("Static SQM Load", new Date(), jobParams)), null);
			}

			/*
			 * Declare a Web Data Container Object with 4 Threader Operator 
			 */
			WebDataContainer wdc = new WebDataContainer(wc.getDomain(), 4);

			/*
			 * Associated the Data Objects with the Web Data class
			 */
			wdc.registerDataObject( new LocationDataObject());
			// Only the location and mobile device objects are registered here; the two reading
			// tables created above are not.
			wdc.registerDataObject( new MobileSQMDataObject());
			
			/*
			 * Declare Simple Password Check Class
			 */
			new AuthPasscodeContainer(1);
			
			/*
			 * Declare Analysis Container Object with 4 Threader Operator 
			 */
			AnalysisContainer anc = new AnalysisContainer(4);
			// Queries from this service run against the same Postgres container that holds the
			// tables created above.
			anc.addService(new AnalysisRunPostgresQuery(anc, dpc));
			
			/*
			 * Serve the pages once every container behind them is set up
			 */
			hserv.bind(addr, 0);
			// Requests reach the registered services only from this point on.
			hserv.start();
			
			// Logged only when bind and start return without throwing.
			Container.getLogger().log("Dark Sky Server Started");

		} catch (Exception e) {
			// A startup failure here is only logged; unlike a properties failure, no exit status
			// is set.
			Container.getLogger().error("Error starting Server: " + e.getMessage());

		}

	}


}
