/*
 * Carries authentication data between a client and a security service: domain and credentials go
 * in, and token, groups, redirect URL and the authenticated flag come back.
 */
package org.lorbevel.blueprint.security.authentication;

import java.util.ArrayList;
import java.util.Date;

import org.lorbevel.blueprint.base.Context;
import org.lorbevel.blueprint.base.OPTYPE;

public class AuthContext  extends Context {
    
	
	public AuthContext() {
		super(OPTYPE.SECURITY);
	}

	
	
	public enum Type
	{ 
		BASIC, LDAP, SESSION, PASSCODE
	}
	
	public String domain = null;
	public String username = null;
	public String password = null;
	public String token =  null;
	public Date tokenExpire = null;
	public String authUrl = null;
	public String origUrl = null;
	public ArrayList<String> groups = null;
	public boolean authenticated = false;
	

	public boolean isAuthenticated() {	
		
		// Once a token is present, a passed tokenExpire clears the flag; without a token the
		// stored flag is returned unchanged.
		if(token != null && new Date().getTime() > tokenExpire.getTime())		
			authenticated = false;
			
		return authenticated;
	}
	
    
}
