/*
 * Client side of the LDAP services. Each method fills an AuthContext, sends it in an AuthRequest
 * to a named security service, collects the response and rethrows the request's fault. Results
 * come back through that same context, so a caller that passes its own context sees the domain,
 * token or groups written into it.
 */
package org.lorbevel.blueprint.security.authentication;

import java.util.ArrayList;

import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;

public class AuthLdapClient {

	private Service service;
	
	public  AuthLdapClient(Service a_service) {
		service = a_service;
	}
	
	//returns the list of LDAP groups available in the domain
	public ArrayList<String> getLdapGroups(  String ldapDomain, AuthContext ac ) throws Exception
	{		
	
		if(ac == null)
			ac = new AuthContext();
		ac.domain = ldapDomain;
		
		// The service name picks the handler; GetLdapGroups is the name used by the group lookup
		// service in the LDAP container.
		AuthRequest ar = new AuthRequest("GetLdapGroups",service);
		
		ar.addContext(ac);
		
		// request and then response on the same ID must run in this order before the status and
		// the context fields are read.
		service.request(ar);
		service.response(ar.getID());
		if (ar.getStatus() == Request.Status.FAULT )
			throw(ar.getFaultException());	
		
		return ac.groups;
		
	}
	
	
	// Authenticates the current user and returns token
	public String Authenticate( String ldapDomain, AuthContext ac) throws Exception
	{	
		if(ac == null)
			ac = new AuthContext();
		ac.domain = ldapDomain;
		
		
		AuthRequest ar = new AuthRequest("LdapAuthenticate",service);		
		ar.addContext(ac);
		service.request(ar);
		service.response(ar.getID());
		if (ar.getStatus() == Request.Status.FAULT )
			throw(ar.getFaultException());
		return ac.token;
	}
	
	//Athenticate with user name and password
	public AuthContext Authenticate(String ldapDomain, String username,String password) throws Exception
	{
		// Builds a fresh context, so the returned object is where the caller finds the token and
		// the authenticated flag.
		AuthContext ac = new AuthContext();
		ac.domain = ldapDomain;
		ac.username = username;
		ac.password = password;
		
		AuthRequest ar = new AuthRequest("LdapAuthenticate",service);		
		ar.addContext(ac);
		service.request(ar);		
		service.response(ar.getID());
		if (ar.getStatus() == Request.Status.FAULT )
			throw(ar.getFaultException());
		
		return ac;		
	}
	
	
	public ArrayList<String> getLdapUserGroups( String ldapDomain, String username, AuthContext ac ) throws Exception
	{
		
		if(ac == null)
			ac = new AuthContext();
		ac.domain = ldapDomain;
		ac.username = username;
		
		AuthRequest ar = new AuthRequest("GetLdapUserGroups",service);
		
		ar.addContext(ac);
		
		service.request(ar);
		service.response(ar.getID());
		if (ar.getStatus() == Request.Status.FAULT )
			throw(ar.getFaultException());	
		
		return ac.groups;
		
	}

}
