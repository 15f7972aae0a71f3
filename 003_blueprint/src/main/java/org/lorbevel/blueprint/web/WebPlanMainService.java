package org.lorbevel.blueprint.web;

import com.sun.net.httpserver.Headers;

import java.io.IOException;

import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;

public class WebPlanMainService extends Service
{
	private String pageroot;
	private String comproot;
	private WebPageCache pageCache = new WebPageCache();
	
	public WebPlanMainService(Container a_owner) 
	{
		super ("PlanMain", a_owner);
		
		pageroot = (String) Container.getAppProperties().get(Container.appname + ".web.planpagehome");
		comproot = (String) Container.getAppProperties().get(Container.appname + ".web.plancomponentshome");
	}

	@Override
	public void doWork ( Request a_request) throws Exception
	{ 	WebContext c = (WebContext) a_request.getContext(OPTYPE.WEB);
		c.responseMime = "text/html";
		
		String path = c.getServiceString();
		if (path.equals("/"))
			path += "index";
		
		// look for the service based on the page name and execute it
	  
   	   Request request = new Request(OPTYPE.WEB, owner.getDomain(), "App" + c.getServiceString().replace("/", ""), this);
   	   
   	   // Call the component to serve the page
   	   if  ( owner.getService(request.getService()) != null)
   	   {
   		   request.addContext(c);
   		   
	   	   try 
	   	   { long rid = request(request);
	   		 response(rid);
	   	 	if (request.getStatus() != Request.Status.RESPONSE)
	   	 	{
	   	 		throw request.getFaultException();
	   	 	}
	   		if (c.responseCode == 0)
	   		   c.responseCode = 200;
	   	   	Container.getLogger().debug("Successful execution of service " + c.getContextString() + "/" + c.getServiceString() + " with return code " +  c.responseCode);       
	   	   }
	   	   catch (Exception e)
	   	   { c.responseCode = 500;
	   	    c.response = ( "<html><h1>500 - Server Error </h1><br><h2> Message = " + e.getMessage() + "</html>" ).getBytes();
	   	 	Container.getLogger().error("Unsuccessful execution of service " + c.getContextString() + c.getServiceString() + " with return code " + c.responseCode);
	   	   }
		}
   	   else
   	   {
   	 	c.responseCode = 404;
   	 	c.response = "<html><h1>404 - Page not found</h1></html>".getBytes();
   	 	Container.getLogger().error("Page not found for " + request.getService());
   	   }
		
   	   Headers responseHeaders = c.exchange.getResponseHeaders();
   	   responseHeaders.set("Content-Type", c.responseMime); 
   	   try
   	   {
   		   c.exchange.sendResponseHeaders(c.responseCode, 0);
   		   c.exchange.getResponseBody().write(c.response);
   		   c.exchange.getResponseBody().flush();
   		   c.exchange.getResponseBody().close();
   	   }
   	   catch (IOException e)
   	   {
   		  Container.getLogger().error("Error sending Page response " +  e.getLocalizedMessage());
   		  throw e;
   	   }
	}
}
