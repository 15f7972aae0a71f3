/*
 * Looks up the groups of the user in the request's security context by running a configured LDAP
 * subtree search and collecting the cn of each match into the context's group list. doWork opens a
 * directory context from the owner container's environment. It fills the {USERNAME} placeholder of
 * the domain's usergroupsquery property with the escaped username and searches below the domain's
 * baseDN. Results and context are closed in finally, naming failures are rethrown as
 * BluePrintException, and a request without a security context fails at once.
 */
package org.lorbevel.blueprint.security.authentication;

import java.util.ArrayList;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.lorbevel.blueprint.base.BluePrintException;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;

/** 
 * Start the Search for all the group membership of the user on the Ldap Server. 
 *
**/

public class GetLdapUserGroupsService extends Service {

public GetLdapUserGroupsService(Container a_owner) {
		super("GetLdapUserGroups",a_owner);
	}
	

	/**
	 * Requires the owner to be an AuthLdapContainer, since its environment is cast out of it;
	 * ac.domain selects which ldap.* properties are read.
	 */
	public void doWork(Request _request) throws Exception {
		
		AuthContext ac = (AuthContext) _request.getContext(OPTYPE.SECURITY);

		if (ac != null) {
			
		DirContext adminContext = null;
		NamingEnumeration<SearchResult> searchResults = null;
		try {
			
			  //Create the initial directory context
			  adminContext = new InitialDirContext(((AuthLdapContainer)owner).environment);
			      
			  Container.getLogger().log("GetLdapUserGroups: Connected to ldap domain " + ac.domain);
			  
				      // A fresh list replaces any earlier groups, so a search that fails part way
				      // leaves only the groups found before the failure.
				      ac.groups = new ArrayList<String>();
				      
				      //specify the LDAP search filter
				      String filter = (String) Container.getAppProperties().get("ldap." + ac.domain +".usergroupsquery");
				      
				      // Escaping before substitution keeps the username a literal value, so "a*(b"
				      // enters the filter as "a\2a\28b"; a missing usergroupsquery property leaves
				      // filter null and this line throws a NullPointerException, which the naming
				      // handlers do not catch.
				      filter = filter.replace("{USERNAME}", escapeFilterValue(ac.username));
				      	      
				      //Specify the attributes to return
				      String returnedAtts[]={"cn"};
				      // Only cn is requested, so each result's attributes hold just that one
				      // attribute.
				      SearchControls searchControls = new SearchControls();
				      searchControls.setReturningAttributes(returnedAtts);
				      
				      //Specify the search scope
				      searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				  
				      //Specify the Base for the search
				      String searchBase = (String) Container.getAppProperties().get("ldap." + ac.domain +".baseDN");
				
				      
				            
				      //search for objects using the filter
				      searchResults =
				      adminContext.search(searchBase, filter, searchControls);
	
				      //Loop through the search results
				      while (searchResults.hasMore()) {
				
				       SearchResult result = searchResults.next();
				       Attributes attrs = result.getAttributes();
				       // The attribute's toString has the form "cn: value", so stripping "cn:" and
				       // trimming turns "cn: Admins" into "Admins".
				       String grp = attrs.get("cn").toString().replace("cn:", "").trim();
				       ac.groups.add(grp);
				       Container.getLogger().debug("GetLdapUserGroups: Found memberof group = " + grp);
				      }				      
					
		} catch (AuthenticationNotSupportedException exception) {
				throw new BluePrintException(this, "Failed to search to ldap domian " + ac.domain 
						+ " The authentication is not supported by the server: " + exception.getMessage());
			} catch (AuthenticationException exception) {
				 throw new BluePrintException(this, "Failed to search to ldap domian " + ac.domain 
						+ " Incorrect password or username: " + exception.getMessage());
				 
			} catch (NamingException exception) {
				 throw new BluePrintException(this, "Faild to search to ldap domain " + ac.domain 
						+ " Error when trying to create the context: " + exception.getMessage());
			} finally {
				// release the directory connection, also when the search fails
				if (searchResults != null)
					searchResults.close();
				// Closing here also runs when the search throws, so the connection is released on
				// every path that opened it.
				if (adminContext != null)
					adminContext.close();
			}
		} else {
			throw new BluePrintException(this, "No Securiy Context found in request");
		}
		
	}
	
	//escape the characters that have a special meaning in an ldap search filter value
	private static String escapeFilterValue(String a_value) {
		// Replaces each filter metacharacter with a backslash and its two hex digits and copies
		// every other character unchanged, so "j(d)" becomes "j\28d\29" and an empty value stays
		// empty.
		StringBuilder sb = new StringBuilder();
		for (char ch : a_value.toCharArray()) {
			switch (ch) {
			  case '\\': sb.append("\\5c"); break;
			  case '*': sb.append("\\2a"); break;
			  case '(': sb.append("\\28"); break;
			  case ')': sb.append("\\29"); break;
			  case '\0': sb.append("\\00"); break;
			  default: sb.append(ch);
			}
		}
		return sb.toString();
	}

}
