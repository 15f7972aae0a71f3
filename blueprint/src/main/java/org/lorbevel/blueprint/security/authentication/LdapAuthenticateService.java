/*
 * Authenticates the user of the request's security context with a simple LDAP bind, then keeps the
 * password only inside an encrypted "expiry--password" token. With a token present, the owner
 * SecurityContainer decrypts it: a past expiry triggers a fresh bind with the recovered password,
 * otherwise no bind happens. Without a token the bind uses ac.password. On success the token,
 * tokenExpire and authenticated flag are set and the plain password cleared; bind failures are
 * logged in detail and rethrown as a generic BluePrintException.
 */
package org.lorbevel.blueprint.security.authentication;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.lorbevel.blueprint.base.BluePrintException;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;
import org.lorbevel.blueprint.security.SecurityContainer;

/** 
 * Authenticate a user on the Ldap Server. 
 * After a successful bind the password is kept only inside an encrypted token
 * together with its expiry time.
 *
**/

public class LdapAuthenticateService extends Service {

	public LdapAuthenticateService(Container a_owner) {
		super("LdapAuthenticate",a_owner);
	}
	

	/**
	 * The owner is cast both to AuthLdapContainer and to SecurityContainer, so it must be both.
	 */
	public void doWork(Request _request) throws Exception {
		
		AuthContext ac = (AuthContext) _request.getContext(OPTYPE.SECURITY);

		boolean doauth = false;
		
		String pw ="";
		
		if (ac != null) {
			
			Container.getLogger().log("User Authenticate: User "+ac.username+ " in LDAP domain"+((AuthLdapContainer)owner).ldapdomain);


		      //check for a valid token 
		      if (ac.token !=null) {
		    	  		    	  
		    	 //Ensure the token is still in date
		    	 String ctoken = ((SecurityContainer) owner).decrypt(ac.token,this);
		    	 
		    	 //the token is "expiry--password". An expired token re-authenticates with the stored password
		    	 int delpos = ctoken.indexOf("--");
		    	
		    	 // The part before the first "--" must be in Timestamp.valueOf form, which
		    	 // exp.toString() produces when the token is built; the timestamp holds no "--",
		    	 // so a password such as "pa--ss" survives intact after the delimiter.
		    	 Timestamp exp = Timestamp.valueOf(ctoken.substring(0,delpos)); 
		    	 
		    	 // The token counts as expired once its expiry lies before the current instant.
		    	 if (exp.before(Timestamp.from(Instant.now()))) {

		    		 pw = ctoken.substring(delpos + 2); 
		    		 
		    		 doauth = true;
		    			    		 
		    	 } else
		    		 Container.getLogger().log("User Re-Authenticated");
		    	 
		      } else {
			        // No token means a first login, so the password supplied with the request is
			        // used.
			        doauth = true;
			        pw = ac.password;
		      } 
	
		      if (doauth) {
		    	  
		    	  //a simple bind with an empty password is an unauthenticated bind that the server lets through
		    	  if (pw == null || pw.isEmpty())
		    		  throw new BluePrintException(this, "Failed to Authenticate user. Invalid Username or Password " +ac.username);
		    	  
		    	  // The bind DN template is chosen by the container's ldapdomain; a missing
		    	  // property leaves userdn null and the replace below throws.
		    	  String userdn = Container.getAppProperties().getProperty("ldap." + ((AuthLdapContainer)owner).ldapdomain +".autheticatequery");
		    	  userdn = userdn.replace("{USERNAME}", ac.username);
		    	  		    	 		    	  
		    	  Hashtable <String, String> env = new Hashtable <String, String>();
	
			      // The JDK LDAP provider with simple authentication sends the DN and password as
			      // given.
			      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			      env.put(Context.PROVIDER_URL, ((AuthLdapContainer)owner).url);
			      env.put(Context.SECURITY_AUTHENTICATION, "simple");
			      env.put(Context.SECURITY_PRINCIPAL, userdn);
			      env.put(Context.SECURITY_CREDENTIALS, pw);
		      
				try {  
			      
			      // Creating the context performs the bind, so reaching the next line means the
			      // credentials were accepted; the context is closed at once because only the bind
			      // matters.
			      DirContext context = new  InitialDirContext(env);		      
				  Container.getLogger().log("User " + ac.username + " authenticated in domain " + ((AuthLdapContainer)owner).ldapdomain);
			      context.close();
			      
			      // Expiry is now plus secrets.tokentimesec seconds, so 3600 gives now plus
			      // 3,600,000 ms; the default 0 makes the token expire immediately, so the next
			      // call binds again.
			      Timestamp exp = new Timestamp(Timestamp.from(Instant.now()).getTime() + 
			    		  Long.parseLong(Container.getAppProperties().getProperty("secrets.tokentimesec","0")) * 1000L);
			      
			      // The plain password is dropped as soon as it is no longer needed; only the
			      // encrypted token still holds it.
			      ac.password = null;
			      
			      //avoid keeping the plain password in memory; keep it encrypted with an expiry in the token
			      ac.token = ((SecurityContainer) owner).encrypt(exp.toString() + "--" + pw,this);
			      ac.tokenExpire = exp;
			      ac.authenticated = true;
			      
			      Container.getLogger().log("User Authenticated");
			      			      
				} catch (AuthenticationNotSupportedException exception) {
					// Server detail goes to the log only, while the thrown message names just the
					// user.
					Container.getLogger().error("Failed to connect to ldap domian " + ((AuthLdapContainer)owner).ldapdomain 
							+ " The authentication is not supported by the server: " + exception.getMessage());
					throw new BluePrintException(this, "Failed to Authenticate user. Ldap Error " +ac.username);
				} catch (AuthenticationException exception) {
					Container.getLogger().error("Failed to connect to ldap domian " + ((AuthLdapContainer)owner).ldapdomain 
							+ " Incorrect password or username: " + exception.getMessage());
					throw new BluePrintException(this, "Failed to Authenticate user. Invalid Username or Password " +ac.username);
				} catch (NamingException exception) {
					Container.getLogger().error("Failed to connect to ldap domian " + ((AuthLdapContainer)owner).ldapdomain 
							+ " Error when trying to create the context: " + exception.getMessage());
					throw new BluePrintException(this, "Failed to Authenticate user. Ldap Error " +ac.username);
				}
		      } //valid token check
		        
		} else {
			throw new BluePrintException(this, "No Securiy Context found in request");
		}
		
	}
	
}
