/*
 * Sends a passcode to the PasscodeAuthenticate service in a fresh AuthContext and returns that
 * context, from which the caller reads authenticated or authUrl; a fault on the request is
 * rethrown.
 */
package org.lorbevel.blueprint.security.authentication;

import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;

public class AuthPasscodeClient {
	
	private Service service;
	
	public  AuthPasscodeClient( Service a_service) {
	
		service = a_service;
	}

	public AuthContext Authenticate( String passcode)  throws Exception
	{
		AuthContext ac = new AuthContext();
		ac.password = passcode; 
		AuthRequest ar = new AuthRequest("PasscodeAuthenticate",service);		
		ar.addContext(ac);
		service.request(ar);		
		service.response(ar.getID());
		if (ar.getStatus() == Request.Status.FAULT )
			throw(ar.getFaultException());
		return ac;		
	}
	

}
