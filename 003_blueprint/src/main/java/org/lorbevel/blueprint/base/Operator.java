package org.lorbevel.blueprint.base;

public class Operator extends Thread {
		
	protected Container container;
	protected Request request;
	protected Service service;

	
	public Operator(Container _container) {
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

	@Override
	public void run() {
		super.run();
		while(!isInterrupted()) {
			try {
				request = container.requests.take();
				service = container.getService(request.service);
				if (service != null) {
					try {
						service.doWork(request);
						request.status = Request.Status.RESPONSE;
						Container.logger.debug("Service with id "+request.service+" sucessfully executed");
					}
					catch (Exception e) {
						request.status = Request.Status.FAULT;
						Container.logger.debug("Service with id "+request.service+" failed to execute with error"+e.getMessage());
						request.setFaultException(e);
					} 
				} else 
					Container.logger.error("No Service defined with ID "+request.service);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (request.getCallingService() != null) {
				Container.logger.debug("Notify call service "+request.getCallingService().getSubType());
				request.getCallingService().done(request);
			}
		}
	}
	
}
