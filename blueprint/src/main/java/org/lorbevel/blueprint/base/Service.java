package org.lorbevel.blueprint.base;

import java.util.HashMap;

/**
 * This class defines the abstract interface between a system resource and computation behind
 * those resources. These Service are added to containers and respond to requests in the system
 */
public abstract class Service {
	
	protected String subType; // Service ID which is used to by containers and request to identifies a service within the container
	
	protected Container owner; // Container that manages instances of this resource and its service
	
	/**
	 * Finished requests keyed by request ID, waiting for response(). Guarded by this service's
	 * monitor.
	 */
	protected HashMap<Long, Request> responses; // Holds responses fro server to waiting clients
	
	public Service(String a_subType, Container a_owner)
	{
		subType = a_subType;
		owner = a_owner;
		responses = new HashMap<Long, Request>();
	}
	

	public String getSubType() {
		return subType;
	}

	public Container getOwner() {
		return owner;
	}
	
	/**
	 * This is the main method that does the work requested by the client
	 * @param request - Request for the work
	 * @throws Exception - Something went wrong thats recoverable so log and continue
	 * @throws BluePrintException - More serious error that breaks something
	 */
	public abstract void doWork(Request request) throws Exception;
	
	/**
	 * Makes a request to the system
	 * @param a_request - Request that needs to be handled
	 * @return - Returns the ID of the request
	 * @throws Exception - Something went wrong thats recoverable so log and continue
	 */
	public long request(Request a_request) throws Exception
	{
		// Returns without waiting. To block for the result, set this service as the calling
		// service and then call response(ID).
		owner.request(a_request);
		return a_request.ID;
	}
	
	/**
	 * Blocking call to wait for the return from service handling 
	 * @param _id - id of the request
	 * @return - Returns the request object for further use
	 * @throws Exception - Something went wrong. May be thrown from the service or a fault from the container
	 */
	public synchronized Request response(long _id) throws Exception
	{
		// Several threads may wait on one service, so each loops until its own ID arrives.
		while(!responses.containsKey(_id))
			try {
				wait();
			} catch (InterruptedException e) {
				// stop waiting, and keep the interrupt for the thread's own loop
				Thread.currentThread().interrupt();
				throw e;
			}
		// Removing it means each response is handed out once. A second call with the same ID
		// blocks.
		Request r = responses.remove(_id);
		return r;
	}
	
	/**
	 * This method must be called by the system services when a request is completed
	 * @param _request -  Request completed
	 */
	protected synchronized void done(Request _request)
	{
		// Called from an operator thread once the request is finished, whether it succeeded or
		// faulted.
		responses.put(_request.ID, _request);
		// Wake every waiter; each one checks for its own request ID
		notifyAll();
	}
}
