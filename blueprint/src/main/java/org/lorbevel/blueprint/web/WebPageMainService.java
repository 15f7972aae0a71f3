package org.lorbevel.blueprint.web;

import com.sun.net.httpserver.Headers;

import java.io.IOException;

import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;

/** 
 * Web Page Manager Implementation
 * All request come to this request. They are then passed through to a second order 
 * service that handles the actual logic/controller. 
 *
*/

public class WebPageMainService extends Service {


	public WebPageMainService(Container a_owner) {
		super("MainPage",a_owner);
	}
	

	/**
	 * The path maps to a service named "App" plus the path with every '/' removed, e.g.
	 * "/about/team" gives "Appaboutteam". When a redirect is set, the redirect is used instead of
	 * the path.
	 */
	public void doWork(Request a_request) throws Exception {
		
		WebContext c = (WebContext) a_request.getContext(OPTYPE.WEB);
		
		// This is a default that the page service may overwrite before the headers are sent.
		c.responseMime = "text/html";
		
		//we need to create a new request to resolve the required page
		//to provide.
		
		Request request  = new Request(OPTYPE.WEB,owner.getDomain(),"App" + c.getServiceString().replace("/", ""),this);
		
		// An unknown name answers 404 without running any service.
		if (owner.getService(request.getService()) != null) {
		
		//stick the web context in the request just processed
		//so it can be used to produce the output. 
		request.addContext(c);
		
		
		try {
			
			long rid = request(request);		
		
			response(rid);

			if (request.getStatus() != Request.Status.RESPONSE)
				throw request.getFaultException();
			else {
				//return data in the request context 
				if (c.responseCode == 0)
				   c.responseCode = 200;
				
				Container.getLogger().debug("Successful execution of service " + c.getContextString() + "/" + c.getServiceString() + " with return code " +c.responseCode);
			}
			
		} catch (Exception e) {
			//return some type of error response 
            c.responseCode = 500;
            c.response = ("<html><h1>500 - Server Error </h1><br>" + "<h2> Message = " + e.getMessage() + "</html>").getBytes(); 
			Container.getLogger().error("Unsuccessful execution of service " + c.getContextString() + c.getServiceString() + " with return code " +c.responseCode);
		}
		} else {
			c.responseCode = 404;
			c.response = "<html><h1>404 - Page not found</h1></html>".getBytes();
			Container.getLogger().error("Page not found for " + request.getService());
		}
		
		
		Headers responseHeaders = c.exchange.getResponseHeaders();
		responseHeaders.set("Content-Type", c.responseMime);
		
		try {
		// Length 0 sends a chunked body whose size is not declared up front.
		c.exchange.sendResponseHeaders(c.responseCode, 0);	 

		c.exchange.getResponseBody().write(c.response);

		c.exchange.getResponseBody().flush();	
		c.exchange.getResponseBody().close();
		} catch (IOException e) {
			Container.getLogger().error("Error sending Page response " + e.getLocalizedMessage());
			c.exchange.close();
			throw e;
		}
	}

}
