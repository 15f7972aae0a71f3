package org.lorbevel.blueprint.base;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import org.lorbevel.blueprint.logger.SimpleFileLogger;
import org.lorbevel.blueprint.logger.SimplePrintLogger;

/**
 * Container is the main class that drives the executing of request in the system 
 * 
 */
public class Container {
	
	public static String appname; // name of the application currently running
	
	/**
	 * The key is the type value followed by the domain. A second container with the same type and
	 * domain replaces the first in this map.
	 */
	public static HashMap<String, Container> containers = new HashMap<String, Container>(); // All containers in the system indexed by Type+Domain
	
	protected OPTYPE type;	// type of container defined by OPTYPE
	
	protected String domain; // domain for this container to service for
	
	protected HashMap<String, Service> services; // services that this container services
	
	protected ArrayList<Operator> operators;  // operators that does the work for this container
	
	protected LinkedBlockingQueue<Request> requests; // incoming request for the container
	
	/**
	 * One static logger shared by all containers. setup() calls it, so it must be set before any
	 * container is created.
	 */
	protected static Logger logger; // Logger for the current application
	
	/**
	 * This create a container for a default domain
	 * @param _type - Type of Service
	 * @param _numOperators - Number of operators for this container
	 */
	public Container(OPTYPE _type, int _numOperators)
	{
		setup(_type, "default", _numOperators);

	}

	
	/**
	 * This create a container for a domain
	 * @param _type - Type of Service
	 * @param _domain - domain for the service
	 * @param _numOperators - Number of operators for this container
	 */
	public Container(OPTYPE _type, String _domain, int _numOperators)
	{
		setup(_type, _domain, _numOperators);
	}
	

	/**
	 * This does the container setup
	 * @param _type - Type of Service
	 * @param _domain - domain for the service
	 * @param _numOperators - Number of operators for this container
	 */
	private void setup(OPTYPE _type, String _domain, int _numOperators)
	{
		type = _type;
		domain = _domain;
		services = new HashMap<String, Service>();
		requests = new LinkedBlockingQueue<Request>();
		operators = new ArrayList<Operator>();
		// Operator threads start at once and block on the empty queue until requests arrive.
		for(int i = 0; i < _numOperators; i++)
		{
				Operator op = new Operator(this);
				operators.add(op);
				op.start();
		}
		
		// The container is registered only after its operators have started.
		containers.put(_type.getValue()+_domain, this);
		logger.log(_type.getValue()+"["+_domain+"] Container created");
	}
	

	public OPTYPE getType() {
		return type;
	}

	public static Logger getLogger() {
		return logger;
	}

	public static void setLogger(Logger logger) {
		Container.logger = logger;
	}
	
	/**
	 * Reads appProps, so loadProperties must run first. The file logger chains the print logger.
	 * If neither tag key is present, the logger stays null.
	 */
	public static void setLogger()
	{
		SimplePrintLogger plog = null;
		SimpleFileLogger flog = null;
		try {
			if(appProps.containsKey("logger.print.tags"))
				plog = new SimplePrintLogger(appProps);
			if(appProps.containsKey("logger.file.tags"))
				flog = new SimpleFileLogger(appProps);
			if(flog != null)
			{
				logger = flog;
				logger.setNext(plog);
			}
			else
			{
				logger = plog;
			}
		}
		catch(Exception e)
		{
			System.err.println("Cannot setup logging due to exception " + e.getMessage());
			// go on with the print logger, if it was made
			logger = plog;
		}
	}

	public String getDomain() {
		return domain;
	}

	public HashMap<String, Service> getServices() {
		return services;
	}
	
	/**
	 * This method add a service to the current container
	 * @param a_service - Service to be added to the container services
	 */
	public void addService(Service a_service)
	{
		services.put(a_service.subType, a_service);
	}
	
	/**
	 * This gets a service registered with the Container
	 * @param a_subType - Sub Type or ID of the service
	 * @return - Returns the Service of null of not found
	 */
	public Service getService(String a_subType)
	{
		return services.get(a_subType);
	}
	
	/**
	 * This method puts a request into the container
	 * @param _request - Request to be put into the queue
	 */
	public void request(Request _request)
	{
		// Request for the current container
		if((_request.type == type) && (_request.domain== domain))
			requests.add(_request);
		else
			// Requested for another container
			containers.get(_request.type.getValue()+_request.domain).requests.add(_request);
	}
	
	// All application properties in one place
	protected static Properties appProps = null;
	
	/**
	 * Kept so saveProperties writes back to the same file. It stays empty until a load succeeds.
	 */
	protected static String propFilePath = "";
	
	/**
	 * This method loads application properties
	 * @param propfile - Property file to load the data into
	 * @throws BluePrintException - Expeption hrown on failure
	 */
	public static void loadProperties( String propfile) throws BluePrintException {
		try (InputStream input = new FileInputStream(propfile)) {
			// appProps is replaced once the file has opened. If load then fails, it holds whatever
			// was read.
			appProps = new Properties();
			appProps.load(input);
			propFilePath = propfile;
		} catch (IOException e) {
			// the logger is set up from the properties, so there may be none yet
			if(logger != null)
				logger.error("Cound not load properties file from "+propfile);
			throw new BluePrintException("Cound not load properties file from "+propfile);
		}
		
	}
	
	/**
	 * This method saves application properties
	 * @throws BluePrintException - Expeption hrown on failure
	 */
	public static void saveProperties() throws BluePrintException {
		// Overwrites the file last loaded. store() adds a comment holding the epoch milliseconds.
		try (FileOutputStream fr = new FileOutputStream(propFilePath)) {
			appProps.store(fr, "Update by BluePrint "+new Date().getTime());
		} catch (Exception e) {
			logger.error("Cound not save properties file to "+propFilePath);
			throw new BluePrintException("Cound not save properties file to "+propFilePath);
		}
		
	}

	/**
	 * This method returns the application property object
	 * @return - Property object pointer
	 */
	public static Properties getAppProperties() {
		// Returns the shared object itself. Changes persist only through saveProperties.
		return appProps;
	}

}
