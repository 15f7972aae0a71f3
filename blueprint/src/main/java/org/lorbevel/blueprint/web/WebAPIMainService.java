package org.lorbevel.blueprint.web;

import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.Headers;

import java.io.IOException;

import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;

/** 
 * Web API Manager Implementation - maps an API call and its verb onto a service. 
 *
**/

public class WebAPIMainService extends Service {

  /**
   * sroot prefixes the service names, and uroot is stripped from the request path.
   */
  protected String sroot = "API";
  
  protected String uroot = "/api/";
  

	public WebAPIMainService(Container a_owner) {
		super("MainAPI",a_owner);
	}
	

	public void doWork(Request a_request) throws Exception {
		
		WebContext c = (WebContext) a_request.getContext(OPTYPE.WEB);
		
		c.responseMime = "application/json";
		
		
		//pass everything through to the rest controller
		//get the path mapping
		//
		//api is for rest style single calls
		//data is used for data in and out requests. 
		System.out.println(c.getServiceString());
		System.out.println(c.getVerb());

		// OPTIONS preflight requests run no service and get 200 with the CORS headers set below.
		if (!c.getVerb().equals("OPTIONS")) {

		// Example: "/api/users/12" with GET gives "APIusers/12", then "APIusersGET". Only the
		// first path element after uroot names the service.
		String serviceName = sroot + c.getServiceString().replace(uroot, "");
		
		if (serviceName.indexOf('/') > -1)
		  //remove the last path elements
		  serviceName = serviceName.substring(0,serviceName.indexOf('/')) +c.getVerb();
		else 
		  serviceName = serviceName + c.getVerb();
		
		Request request;
		
		// Names starting with "APIdata" go out as WEBDATA requests, and all others as WEB.
		if (serviceName.startsWith(sroot+"data"))
		   request  = new Request(OPTYPE.WEBDATA,owner.getDomain(),serviceName,this);
		else 
		   request  = new Request(OPTYPE.WEB,owner.getDomain(),serviceName,this);

		
		System.out.println(serviceName);
		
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
            c.responseMime = "application/json";
            // Gson quotes and escapes the message so the body stays valid JSON. A null message
            // becomes "null", and HTML characters stay unescaped.
            c.response = ("{ \"Error\" : " + new GsonBuilder().disableHtmlEscaping().create().toJson(String.valueOf(e.getMessage())) + " }").getBytes();
			Container.getLogger().error("Unsuccessful execution of service " + c.getContextString() + c.getServiceString() + " with return code " +c.responseCode);
		}
		} else {
			//Must be a option response call 
			c.responseCode  = 200;
            c.responseMime = "application/x-www-form-urlencoded";
		}
		Headers responseHeaders = c.exchange.getResponseHeaders();
		responseHeaders.set("Content-Type", c.responseMime);
		responseHeaders.set("Access-Control-Allow-Origin", "*");
		responseHeaders.set("Access-Control-Allow-Methods", "POST, GET, OPTIONS");
		responseHeaders.set("Access-Control-Allow-Headers", "X-PINGOTHER, Content-Type");
		responseHeaders.set("Access-Control-Max-Age", "86400");

		
		try {
		// Length 0 sends a chunked body whose size is not declared up front.
		c.exchange.sendResponseHeaders(c.responseCode, 0);	 

		if (c.response != null)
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
