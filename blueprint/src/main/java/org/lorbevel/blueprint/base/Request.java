package org.lorbevel.blueprint.base;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Request that is sent to a container is defined by this class
 * This caries data and flow across containers and service in the system
 *
 */
public class Request {
	
	/**
	 * A request stays REQUEST until an operator finishes it. It then becomes RESPONSE, or FAULT
	 * with faultException set.
	 */
	public enum Status {
		REQUEST,
		RESPONSE,
		FAULT
	};
	
	protected Status status; // Status of the request

	protected OPTYPE type; // Type of the container for which this is targeted
	
	protected String domain; // Domain of operation for the request
	
	protected String service; // service to perform for the request
	
	private static AtomicLong nextID = new AtomicLong(); // shared by the operators of every container
	
	protected long ID; // ID of the request
	
	/**
	 * One context per OPTYPE. Adding a second context of the same type replaces the first.
	 */
	private HashMap<OPTYPE, Context> contexts = new HashMap<OPTYPE, Context>();
	
	protected Exception faultException; // Exception coming from a service as result of an execution
	
	/**
	 * When set, the operator calls its done() after processing. When null, no one is notified.
	 */
	protected Service callingService;

	/**
	 * Request for a container in a domain
	 * @param a_type - Type of the container targeted for the request
	 * @param a_domain - Domain where the service for the request lives
	 * @param a_service - Service that should be performed
	 * @param a_caller - Caller Service that has made this request
	 */
	public Request(OPTYPE a_type, String a_domain, String a_service, Service a_caller)
	{
		type = a_type;
		domain = a_domain;
		service = a_service;
		// IDs start at 1 and are unique within the JVM, because the counter is static and atomic.
		// Service.response matches on this ID.
		ID = nextID.incrementAndGet();
		status = Status.REQUEST;
		faultException = null;
		callingService = a_caller;
	}
	
	/**
	 * Request for a container in default domain
	 * @param a_type - Type of the container targeted for the request
	 * @param a_service - Service that should be performed
	 * @param a_caller - Caller Service that has made this request
	 */
	public Request(OPTYPE a_type, String a_service, Service a_caller)
	{
		type = a_type;
		// Must match the "default" domain used by Container, or routing finds no container.
		domain = "default";
		service = a_service;
		ID = nextID.incrementAndGet();
		status = Status.REQUEST;
		faultException = null;
		callingService = a_caller;
	}
	
	/**
	 * Add a context to the request
	 * @param _context - Context to be added to the request
	 */
	public void addContext(Context _context)
	{
		contexts.put(_context.getType(), _context);
	}
	
	/**
	 * Get the context based on the Type specified
	 * @param _type - Type of the context to Request for
	 * @return - Context of the type specified or null
	 */
	public Context getContext(OPTYPE _type)
	{
		return contexts.get(_type);
	}

	public OPTYPE getType() {
		return type;
	}

	public String getService() {
		return service;
	}

	public String getDomain() {
		return domain;
	}

	public long getID() {
		return ID;
	}
	
	public Status getStatus()
	{
		return status;
	}
	
	public void setStatus(Status status)
	{
		this.status = status;
	}

	public Exception getFaultException() {
		return faultException;
	}

	public void setFaultException(Exception faultException) {
		this.faultException = faultException;
	}

	public Service getCallingService() {
		return callingService;
	}

	public void setCallingService(Service callingService) {
		this.callingService = callingService;
	}

}
