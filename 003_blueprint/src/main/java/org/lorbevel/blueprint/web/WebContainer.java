package org.lorbevel.blueprint.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.HttpCookie;
import java.util.UUID;

import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;

/**
 * A HTTP Server Container 
 * 
 */
public class WebContainer extends Container implements HttpHandler 
{
	private Service resourceManager;
	public Service apiManager;  // External Rest API manager
	public Service pageManager;

	private String authWeb = "";
	private String authAPI = "";
	private String passcodeService = "";
	
	protected HttpServer server;
	
	public WebContainer (int a_numOperators, HttpServer a_server)
	{
		super (OPTYPE.WEB, a_numOperators);
		server = a_server;
		loadService();
	}

	public WebContainer (String a_domian, int a_numOperators, HttpServer a_server)
	{
		super (OPTYPE.WEB, a_domian, a_numOperators);
		server = a_server;
		loadService();
	}


	private void loadService()
	{
		
		String pagesclass = Container.appProps.getProperty(appname + ".web.pageservice", "org.lorbevel.blueprint.web.WebPageMainService"); 
		String resourceclass = Container.appProps.getProperty(appname + ".web.resouceservice", "org.lorbevel.blueprint.web.WebResourceMainService"); 
		String apiclass = Container.appProps.getProperty(appname + ".web.apiservice", "org.lorbevel.blueprint.web.WebAPIMainService"); 
		
		try
		{
			Class<?> c = Class.forName(pagesclass);
			Constructor<?> constructor = c.getConstructor(new Class[]{ Container.class});
			pageManager = (Service)constructor.newInstance(this);
			addService(pageManager);
			logger.log("Page Manager service of class " + pagesclass + " added to WebContainer");
		}
		catch (Exception e)
		{
			logger.error("Failed to instantiate service of class " + pagesclass + " as Page Manager. Exception: " + e.getMessage()); 
		} 
		
		try
		{
			Class<?> c = Class.forName(resourceclass);
			Constructor<?> constructor = c.getConstructor(new Class[]{ Container.class});
			resourceManager = (Service)constructor.newInstance(this);
			addService(resourceManager);
			logger.log("Resource Manager service of class " + resourceclass + " added to WebContainer");
		}
		catch (Exception e)
		{
			logger.error("Failed to instantiate service of class " + resourceclass + " as Resource Manager. Exception: " + e.getMessage()); 
		} 
		
		try
		{
			Class<?> c = Class.forName(apiclass);
			Constructor<?> constructor = c.getConstructor(new Class[]{ Container.class});
			apiManager = (Service)constructor.newInstance(this);
			addService(apiManager);
			logger.log("API Manager service of class " + apiclass + " added to WebContainer");
		}
		catch (Exception e)
		{
			logger.error("Failed to instantiate service of class " + apiclass + " as API Manager. Exception: " + e.getMessage()); 
		} 
		
		authAPI = Container.getAppProperties().getProperty("auth.api." + domain, "");
		authWeb = Container.getAppProperties().getProperty("auth.web." + domain, "");

		// add any auth services
			
		passcodeService = Container.getAppProperties().getProperty("auth.passcode.service", "");
		if (passcodeService != "" && authWeb.equals("passcode") )
		{
			try
			{
				Class<?> c = Class.forName(passcodeService);
				Constructor<?> constructor = c.getConstructor(new Class[]{ Container.class});
				Service auth = (Service)constructor.newInstance(this);
				passcodeService =  auth.getSubType().replace("App", ""); // Chop off the App
				addService(auth);
				logger.log("Passcode auth page service of class " + passcodeService + " added to WebContainer");
			}		
			catch (Exception e)
			{
				logger.error("Failed to instantiate service of class " + passcodeService + " as passcode auth service. Exception: " + e.getMessage()); 
			} 
		}
		
		server.createContext ( "/" + domain, this );  
	}
	
	@Override
	public void handle(HttpExchange a_exchange)  throws IOException
	{
		WebContext c = new WebContext();
		c.exchange = a_exchange; 
		
		String sid = c.exchange.getRequestHeaders().getFirst("Cookie");
	
		if (sid != null)
		{
			c.session = Session.getSession(UUID.fromString(sid.split("=")[1].replaceAll("\"", "")));
			if (c.session == null)
			{
				logger.error("Cannot Establish Web Session ID");
			}
		}
		else
		{		
			c.session = new Session();
			HttpCookie cookie = new HttpCookie("sessionId", c.session.getID().toString());
			c.exchange.getResponseHeaders().add("Set-Cookie", cookie.toString());
		}
			
		c.response = null;
		c.responseCode = 0;
		Request req = null;
		boolean auth = false;
		System.out.println(c.getServiceString());
		// find out what part of system was requested
		if (c.getServiceString().startsWith("/resource"))
		{
			req = new Request (OPTYPE.WEB, domain, resourceManager.getSubType(), null);
		}
		else if (c.getServiceString().startsWith("/api"))
		{
			switch (authAPI)
			{
				case "none" :
					auth = true;
					break;
					
				case "session" :
					if (c.session != null && c.session.getAuthentication() != null && c.session.getAuthentication().isAuthenticated())
						auth = true;
					else
					{
						c.responseCode = 401;
						c.responseMime = "application/json";
						c.response = "{ \"error\" : \"Unauthorized\" }".getBytes();  // TODO Need to Put messages in resources and look them up
						logger.log (" Failed to authorise API call " + c.getServiceString());
					}
					
					break;
	
				default :
					c.responseCode = 401;
					c.responseMime = "application/json";
					c.response = "{ \"error\" : \"Authorization Not configured\" }".getBytes();  // TODO Need to Put messages in resources and look them up
					logger.error("Authication for web API not configured");
					break;
			}
			
			if (auth)		
			req = new Request (OPTYPE.WEB, domain, apiManager.getSubType(), null);
		}
		else
		{
			switch (authWeb)
			{
				case "passcode" :
					if (c.session.getAuthentication() != null) // user is logged in
						c.setRedirect(null);
					else
					{	c.source = c.getServiceString();
						c.setRedirect(passcodeService);
					}
					break;
					
				case "none" :
					break;
	
				default :
					c.responseCode = 401;
					c.responseMime = "application/json";
					c.response = "{ \"error\" : \"Authorization Not configured\" }".getBytes();  // TODO Need to Put messages in resources and look them up
					logger.error("Authication for web page not configured");
					break;
			}
			
			
			req = new Request (OPTYPE.WEB, domain, pageManager.getSubType(), null);	
		}
		 
		req.addContext(c);	

		logger.debug("WebService request for " + c.getContextString() + c.getServiceString());	
		request(req);	
		
	}

	public Service getResourceManager()
	{
		return resourceManager;
	}
}
