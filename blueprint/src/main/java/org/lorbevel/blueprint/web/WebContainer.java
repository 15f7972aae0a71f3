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
 * A Web Container extends the base container to integrate with HTTP. 
 * 
 * Pages, resource and API managers are provided default renderers. 
 * 
 * Web calls are dispatched to the resource, API or page manager. 
 * Root is /webdomain - good for single page apps. 
 *
**/

public class WebContainer extends Container implements HttpHandler {

	private Service resourceManager;
	public Service apiManager;
	public Service pageManager;
    
    private String authWeb = "";
    private String authAPI = "";
    private String passcodeService = "";

	protected HttpServer server;
	
	/**
	 * Loading the managers also registers this handler on the server, so the server must exist
	 * before construction.
	 */
	public WebContainer(int a_numOperators,HttpServer a_server) {
		super(OPTYPE.WEB, a_numOperators);
		server = a_server;
		loadService();
	}	
	
	public WebContainer(String a_domain, int a_numOperators,HttpServer a_server) {
		super(OPTYPE.WEB,a_domain,a_numOperators);	
		server = a_server;
		loadService();
	}
	
	/**
	 * Each manager loads in its own block. A class that fails is logged and leaves its field null,
	 * while the others still load. Class names come from the domain's web properties, with the
	 * built-in services as defaults, and each class needs a public constructor taking a Container.
	 */
	private void loadService() {
		 
		 String pagesclass = Container.appProps.getProperty(domain +".web.pageservice","org.lorbevel.blueprint.web.WebPageMainService");

		 String resourceclass = Container.appProps.getProperty(domain +".web.resouceservice","org.lorbevel.blueprint.web.WebResourceMainService");
		 
		 String apiclass = Container.appProps.getProperty(domain +".web.apiservice","org.lorbevel.blueprint.web.WebAPIMainService");
		 
		 
		 //adds the pages service environment
		 try { 
			 
		   @SuppressWarnings("unchecked")
		   Class <Service> c = (Class<Service>) Class.forName(pagesclass);
		   
		   Constructor<Service> constructor = c.getConstructor(Container.class);
		   pageManager = constructor.newInstance(this);
		   
		   addService(pageManager);
		
		   logger.log("Page Manager service of class " + pagesclass + " added to WebContainer");
		   
		 } catch (Exception e) {
			 logger.error("Failed to instantiate service of class " + pagesclass + " as Page Manager. Exception: " + e.getMessage());
		 }
		
		 //adds the resources service manager 
		 try { 
			 
			   @SuppressWarnings("unchecked")
			   Class <Service> c = (Class<Service>) Class.forName(resourceclass);
			   
			   Constructor<Service> constructor = c.getConstructor(Container.class);
			   resourceManager = constructor.newInstance(this);
			   
			   addService(resourceManager);
			
			   logger.log("Resource Manager service of class " + resourceclass + " added to WebContainer");
			   
			 } catch (Exception e) {
				 logger.error("Failed to instantiate service of class " + resourceclass + " as Resource Manager. Exception: " + e.getMessage());
			 }

		 //add the api service manager
		 try { 
			 
			   @SuppressWarnings("unchecked")
			   Class <Service> c = (Class<Service>) Class.forName(apiclass);
			   
			   Constructor<Service> constructor = c.getConstructor(Container.class);
			   apiManager = constructor.newInstance(this);
			   
			   addService(apiManager);
			
			   logger.log("API Manager service of class " + apiclass + " added to WebContainer");
			   
			 } catch (Exception e) {
				 logger.error("Failed to instantiate service of class " + apiclass + " as API Manager. Exception: " + e.getMessage());
			 }


		 //add the passcode auth form web service if that is the auth method
		 
		 
		 //an auth method that is not set is not configured, and so refused in handle
		 authAPI = Container.getAppProperties().getProperty("auth.api." +domain, "");
		 
		 authWeb = Container.getAppProperties().getProperty("auth.web." +domain, "");
		 
		 passcodeService = Container.getAppProperties().getProperty("auth.passcode.service","");
		 
		 // The passcode service is loaded only when a class is configured and this domain's web
		 // auth is "passcode".
		 if (!passcodeService.isEmpty() && authWeb.equals("passcode")) {
			 
			 try { 
				 
				   @SuppressWarnings("unchecked")
				   Class <Service> c = (Class<Service>) Class.forName(passcodeService);
				   
				   Constructor<Service> constructor = c.getConstructor(Container.class);
				   
				   Service auth = constructor.newInstance(this);
				   
				   // From here on, passcodeService holds the service name without "App", e.g.
				   // "AppLogin" gives "Login". Used as a redirect, the page manager adds "App"
				   // back and finds this service.
				   passcodeService = auth.getSubType().replace("App", "");
				   
				   addService(auth);
				
				   logger.log("Passcode auth page service of class " + passcodeService + " added to WebContainer");
				   
				 } catch (Exception e) {
					 logger.error("Failed to instantiate service of class " + passcodeService + " as passcode auth service. Exception: " + e.getMessage());
				 }
			 
		 }

		 // Every path under /domain reaches handle, and nothing outside it does.
		 server.createContext("/" + domain ,this);
		 
	}
	
	
	//This handle is called from the Web Server listen Thread
	//so it should return as soon as possible. 
	//It dispatches the request to the queue for an operator to process
	@Override
	public void handle(HttpExchange a_exchange) throws IOException {
		
		
		WebContext c = new WebContext();
		
		c.exchange = a_exchange;
		
		String sid = c.exchange.getRequestHeaders().getFirst("Cookie");
		
		if (sid != null) {
			//the session cookie may stand among other cookies, and its value may be empty or no id
			for (String cookie : sid.split(";")) {
				// Limit 2 keeps any '=' inside the value, and quotes around the id are dropped
				// before parsing.
				String[] nv = cookie.trim().split("=", 2);
				// The first cookie that yields a session wins, and an id that is not a UUID is
				// skipped.
				if (nv[0].equals("sessionId") && nv.length == 2 && c.session == null)
					try {
						c.session = Session.getSession(UUID.fromString(nv[1].replaceAll("\"", "")));
					} catch (IllegalArgumentException e) {
					}
			}
			if (c.session == null) {
				logger.error("Cannot Establish Web Session ID" );
			}
		}
		// A request with no usable session cookie gets a new session and a Set-Cookie header
		// carrying its id.
		if (c.session == null) {
			c.session = new Session();
			
			HttpCookie cookie = new HttpCookie("sessionId", c.session.getID().toString());
			
			c.exchange.getResponseHeaders().add("Set-Cookie", cookie.toString());
		}
		
		c.response =null;
		c.responseCode = 0;
		
		Request req = null;
		
		boolean auth = false;

		System.out.println(c.getServiceString());
				
        // Routing goes by the path after the context: /resource first, then /api, and everything
        // else is treated as a page.
        if (c.getServiceString().startsWith("/resource")) {      
        	
        	req  = new Request(OPTYPE.WEB,domain,resourceManager.getSubType(),null);

        } else if (c.getServiceString().startsWith("/api")) {   
        	//call one of the apis - no page
        	switch (authAPI) {
        	  // For API calls, "none" lets every call through and "session" needs an authenticated
        	  // session. Any other value, including unset, answers 401.
        	  case "none": auth = true;
        	    break;
        	  case "session" : 
        		  if (c.session != null && c.session.getAuthentication() !=null &&c.session.getAuthentication().isAuthenticated())
        		    auth = true;      
        		  else {
        			  
        			    c.responseCode = 401;
        	            c.responseMime = "application/json";
        	            c.response = "{ \"error\" : \"Unauthorized\" }".getBytes();
        	            
        			    logger.log(" Failed to authorise API call " + c.getServiceString());
        		  }
        		break;
        	  default: 
        		  c.responseCode = 401;
 	              c.responseMime = "application/json";
 	              c.response = "{ \"error\" : \"Authorization Not configured\" }".getBytes();
 	            
 			      logger.error("Authication for web API not configured");
 			      break;
 			}
        	
        	
        	if (auth)
            	req  = new Request(OPTYPE.WEB,domain,apiManager.getSubType(),null);
        	
		} else {
			//test for authetication.... session only at the moment
			switch (authWeb) { 
			  case "passcode": 
				  // c.session is always set by this point. An unauthenticated page request is
				  // redirected to the passcode page, and source keeps the path that was asked for.
				  // getServiceString then returns the redirect.
				  if (c.session.getAuthentication() == null || !c.session.getAuthentication().isAuthenticated()) {
					  c.source = c.getServiceString();
					  c.setRedirect(passcodeService); 
				  } else {
					  //auth model matches , continue.
					  c.setRedirect(null);
				  }
			    break;
			  case "none" :
				  break;
			  default : 
				  //fail as not configured
				  c.responseCode = 401;
	              c.responseMime = "application/json";
	              c.response = "{ \"error\" : \"Authorization Not configured\" }".getBytes();
	              logger.error("Authication for web page not configured");
	              break;
			 }
			//no page when the 401 is prepared
			if (c.response == null)
				req  = new Request(OPTYPE.WEB,domain,pageManager.getSubType(),null);
		}
        
        // req is null only when a 401 body has been prepared, so response and mime are set here.
        // Its length is known, so it is sent with a fixed length.
        if (req == null) {
        	//not authorised, send the prepared error response directly
        	c.exchange.getResponseHeaders().set("Content-Type", c.responseMime);
        	c.exchange.sendResponseHeaders(c.responseCode, c.response.length);
        	c.exchange.getResponseBody().write(c.response);
        	c.exchange.close();
        	return;
        }
        
        req.addContext(c);
        
        logger.debug("WebService request for " + c.getContextString() + c.getServiceString());
        
        request(req);
        
	}
	

	public Service getResourceManager () {
		return resourceManager;
	}

}
