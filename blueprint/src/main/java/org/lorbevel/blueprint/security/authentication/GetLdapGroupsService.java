/*
 * Lists the groups of an LDAP domain into the request's AuthContext. It connects with the owning
 * container's bind environment and runs the ldap.<domain>.groupsquery filter under
 * ldap.<domain>.baseDN over the whole subtree. It adds each result's cn to ac.groups, and any
 * directory error becomes a BluePrintException.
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

//retrun all of the Ldap groups for a domain
public class GetLdapGroupsService extends Service  {

	public GetLdapGroupsService (Container a_owner) {
		
		super("GetLdapGroups",a_owner);		
	}

	@Override
	public void doWork(Request _request) throws Exception {
		
		AuthContext ac = (AuthContext)_request.getContext(OPTYPE.SECURITY);
		
		if(ac != null)		{
		
			DirContext adminContext = null;
			NamingEnumeration<SearchResult> searchResults = null;
			try {
			
				// Requires the owner to be an AuthLdapContainer, because this service reads its
				// environment field directly.
				adminContext = new InitialDirContext( ((AuthLdapContainer) owner).environment);
				
				Container.getLogger().log("GetLdapGroups: Connected to ldap domain " + ac.domain);				
				// The list is replaced, not appended to, so groups from an earlier call on the
				// same context are dropped; it stays empty when nothing matches.
				ac.groups = new ArrayList<String>();	
		
			    String filter = (String) Container.getAppProperties().get("ldap." + ac.domain +".groupsquery");
			    // Only cn is returned for each entry, which is all the loop below reads.
			    String[] attrIDs = {"cn"};
			   
			    SearchControls searchControls = new SearchControls();
			    searchControls.setReturningAttributes(attrIDs);	    
			    searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			    //First input parameter is search bas, it can be "CN=Users,DC=YourDomain,DC=com"
			    //Second Attribute can be uid=username
			    searchResults = adminContext.search( (String) Container.getAppProperties().get("ldap." + ac.domain +".baseDN") , filter, searchControls);
		
			    while (searchResults.hasMore()) {
		
			        SearchResult result = searchResults.next();
			        Attributes attrs = result.getAttributes();			       
			        // The attribute prints as "cn: Sales", so removing the prefix and trimming
			        // leaves "Sales".
			        String grp =  attrs.get("cn").toString().replace("cn:", "").trim();
			        ac.groups.add(grp);
			        Container.getLogger().debug("GetLdapGroups: Found group = " + grp);
			   
			    }
	
			} catch (AuthenticationNotSupportedException exception) {
				// The two authentication exceptions extend NamingException, so they are caught
				// first to keep their specific messages.
				throw new BluePrintException(this, "Faild to search to ldap domian " + ac.domain + " The authentication is not supported by the server: " + exception.getMessage() );
				
			} catch (AuthenticationException exception) {
				throw new BluePrintException(this, "Faild to search to ldap domian " + ac.domain + " Incorrect password or username: " + exception.getMessage() );
				
			} catch (NamingException exception) {
				throw new BluePrintException(this, "Faild to search to ldap domain " + ac.domain + " Error when trying to create the context: " + exception.getMessage() );
			
			} finally {
				// release the directory connection, also when the search fails
				if (searchResults != null)
					searchResults.close();
				if (adminContext != null)
					adminContext.close();
			}
		
		}		
		else
		{
			// A request without a security context is a fault here, not a no-op.
			throw new BluePrintException(this, "No Securiy Context found in request");
		}		
	}
	
}
