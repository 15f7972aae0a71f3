/*
 * Security container for one LDAP domain. It registers the group lookup, user group lookup and
 * authentication services, and builds the JNDI environment they share from the ldap.<domain>.*
 * properties. At setup it opens and closes one test connection with the bind account and logs
 * success or the kind of failure. A failure is only logged, so the container is still created.
 */
package org.lorbevel.blueprint.security.authentication;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.lorbevel.blueprint.security.SecurityContainer;

public class AuthLdapContainer extends SecurityContainer {

	protected String ldapdomain;
	/**
	 * Shared with the services, which create their directory contexts from it; it holds the bind
	 * account, not an end user's credentials.
	 */
	protected Hashtable<String, String> environment = new Hashtable<String, String>();
	protected String url;
	

	public AuthLdapContainer(String ldapdomain, int a_numOfOperators) {
		
		super(a_numOfOperators);
		setup(ldapdomain);
	}

	public AuthLdapContainer(String ldapdomain, String a_domain, int a_numOperators, Properties appProps) {
		
		super(a_domain, a_numOperators);
		setup(ldapdomain);
		
	}
	
	private void setup (String ldapdomain)
	{
		this.ldapdomain = ldapdomain;
		addService(new GetLdapGroupsService(this));
		addService(new GetLdapUserGroupsService(this));
		addService(new LdapAuthenticateService(this));
		
		
		
		// LDAP over TLS, so that the bind passwords never cross the network in the clear
		url = "ldaps://" + appProps.getProperty("ldap." + this.ldapdomain +".host") + ":" + appProps.getProperty("ldap." +  this.ldapdomain +".port");

		
		// Simple bind with the bind DN and password from properties; for a domain named corp the
		// keys are ldap.corp.bindDN and ldap.corp.password.
		environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		environment.put(Context.PROVIDER_URL, url);
		environment.put(Context.SECURITY_AUTHENTICATION, "simple");
		environment.put(Context.SECURITY_PRINCIPAL, appProps.getProperty("ldap." + this.ldapdomain +".bindDN"));
		environment.put(Context.SECURITY_CREDENTIALS, appProps.getProperty("ldap."  + this.ldapdomain +".password"));
		
		//using the domain environment check if the Bind user can connect to to Ldap domain		
		
		try {
			
			// Both authentication exceptions below are subclasses of NamingException, so they must
			// be caught before it to get their own messages.
			DirContext context = new InitialDirContext(environment);
			logger.log("Connected to ldap domain" + this.ldapdomain + " with url " + url);

			context.close();

		} catch (AuthenticationNotSupportedException exception) {
			logger.error("Faild to connect to ldap domian " + this.ldapdomain + " The authentication is not supported by the server: " + exception.getMessage() );
		
		} catch (AuthenticationException exception) {
			logger.error("Faild to connect to ldap domian " + this.ldapdomain + " Incorrect password or username: " + exception.getMessage() );
		
		} catch (NamingException exception) {
		
			logger.error("Faild to connect to ldap domian " + this.ldapdomain + " Error when trying to create the context: " + exception.getMessage() );		
		}
	}

}
