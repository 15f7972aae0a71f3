package org.lorbevel.blueprint.base;

/**
 * Operator is the thread that does work in a container. Each container has multiple
 * operators that accept requests from its queue and performs work.
 */
public class Operator extends Thread{
	
	protected Container container;
	
	protected Request request;
	
	protected Service service;
	
	/**
	 * Create Operator for a container
	 * @param _container - Container to which the operator is bound to
	 */
	public Operator(Container _container)
	{
		container = _container;
		request = null;
	}
	
	public Container getContainer() {
		return container;
	}

	public Request getRequest() {
		return request;
	}

	public Service getService() {
		return service;
	}

	/**
	 * Thread main that performs the work unless the thread is interrupted
	 */
	public void run() {
		super.run();
		// An interrupt while blocked in take() ends the thread through the catch below. Otherwise
		// the flag is checked once per request.
		while(isInterrupted() == false)
		{
			try {
				// Take a request from the container queue - blocking call till one is found
				request = container.requests.take();
				// Get the service that has been requested
	    		service = container.getService(request.service);
	    		// A request naming an unknown service is faulted and its caller still notified, so
	    		// a waiting caller does not hang.
	    		if(service != null)
	    		{
	    			// Do the work and make changes to Request
	    			try {
	    				service.doWork(request);
	    				// RESPONSE is set only after doWork returns normally. Any exception leaves
	    				// FAULT with the exception kept.
	    				request.status = Request.Status.RESPONSE;
	    				// Inform the logger that service has successfully completed
		    			Container.logger.debug("Service with id "+request.service+" sucessfully executed");
	    			} catch(Exception e)
	    			{
	    				// Capture the error and make changes to request
	    				request.status = Request.Status.FAULT;
	    				Container.logger.debug("Service with id "+request.service+" failed to execute with error"+e.getMessage());
	    				request.setFaultException(e);
	    			}
	    		}
	    		else
	    		{
	    			// The service is not define so log a message, fault the request and continue with next request
	    			Container.logger.error("No Service defined with ID "+request.service);
	    			request.status = Request.Status.FAULT;
	    			request.setFaultException(new BluePrintException("No Service defined with ID "+request.service));
	    		}
			} catch (InterruptedException e) {
				e.printStackTrace();
				// The container stops this operator: end without touching the last request
				return;
			}
			// Check if someone is waiting for this request to be done and notify
			if(request.getCallingService() != null)
			{
				// The caller is notified for both responses and faults. Requests without a calling
				// service are dropped after processing.
				Container.logger.debug("Notify call service "+request.getCallingService().getSubType());
				request.getCallingService().done(request);
			}
		}
	}
	

}
