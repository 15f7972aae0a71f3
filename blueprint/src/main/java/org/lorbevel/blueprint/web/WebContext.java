package org.lorbevel.blueprint.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.Context;
import org.lorbevel.blueprint.base.OPTYPE;

/**
 * This holds per-request state shared by the container and the services. Services fill response,
 * responseCode and responseMime, which the managers then send.
 */
public class WebContext extends Context {

	public WebContext() {
		super(OPTYPE.WEB);
	}

	public HttpExchange exchange = null;
	public Session session = null;
	public byte[] response = null;
	public int responseCode;
	public String responseMime;
	public String redirect = null;
	public String source  = null;
	
	private HashMap <String,String> parameters = null;
	private HashMap <String,String> reqParameters = null;

	/**
	 * Returns the context part of the web request
	 * response always starts with a "/"
	 * hence actual path should take off the first "/" and 
	 * add it to your index or resource call. 
	 */
	public String getContextString() {
		
		return exchange.getHttpContext().getPath();
		
	}
	

	
	/**
	 * Returns the index part of the web request, or the redirect if one is set
	 */
	public String getServiceString() {
		// A redirect that is set replaces the request path; this is how the passcode page is
		// served in place of the page asked for. For example, context "/app" and path "/app/api/x"
		// give "/api/x".
		String ret ="";

		if (redirect != null)
			ret = redirect;
		else
			ret=exchange.getRequestURI().getPath().replace(getContextString(), "");
		
		return ret;
		
	}

	

	//Resource managers are passed resources below their context. i.e if 
	//no action then the resource path
	
	/*
	 * Returns the remainder of the request path below the container specified. 
	 */
	public String getResourceString(String a_container) {
		
		// Example: container "resource" with path "/app/resource/img/a.png". indexOf gives 5,
		// adding 9 gives 14, and the result is "img/a.png".
		int con_end = exchange.getRequestURI().getPath().indexOf(a_container + "/");
		con_end = con_end + a_container.length() + 1;
		return exchange.getRequestURI().getPath().substring(con_end);
	}
	
	
	public String getVerb() {
		return exchange.getRequestMethod();
	}


	public HashMap<String, String> getParameters() {
		
		// The query is parsed once and cached, so later calls return the same map.
		if (parameters == null)  {
			
			parameters  = new HashMap<String,String>();
			
			if (exchange.getRequestURI().getQuery() != null) {
				
				String pars = null;
				try {
					//split the raw query first, then decode each name and value
					pars = exchange.getRequestURI().getRawQuery();
				
				
				// Splitting the raw query before decoding keeps encoded '&' and '=' inside values.
				// Pairs without exactly one '=', such as "flag" or "a=b=c", are dropped, and a
				// repeated name keeps its last value.
				String [] pairs = pars.split("&");
				
				for (String s: pairs) { 
					String parts[] = s.split("=");
					if (parts.length == 2)
					  parameters.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
				}
				} catch (UnsupportedEncodingException e) {

				}
			}
		}
		
		return parameters;
	}
	
	
	public HashMap<String, String> getRequestParameters() {
		if (reqParameters == null)  {
			
			// The body stream can be read only once, so the map is cached. The same pair rules as
			// getParameters apply.
			reqParameters  = new HashMap<String,String>();
			
			String pars = null;
			try {
				//split the form body first, then decode each name and value
				pars = new String(exchange.getRequestBody().readAllBytes());
			
					String [] pairs = pars.split("&");
				
					for (String s: pairs) { 
						String parts[] = s.split("=");
						if (parts.length == 2)
							reqParameters.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
					}
			} catch (Exception e) {
				Container.getLogger().error("Could not read the request parameters of " + exchange.getRequestURI().getPath() + ": " + e.getMessage());
			}
		}
		
		return reqParameters;
	}
	


	public String getRedirect() {
		return redirect;
	}

	public void setRedirect(String redirect) {
		this.redirect = redirect;
	}

}
