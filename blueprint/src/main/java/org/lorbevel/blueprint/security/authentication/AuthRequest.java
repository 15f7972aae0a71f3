/*
 * Request of the security operation type addressed to a named service, with an optional domain;
 * the clients use it to carry an AuthContext.
 */
package org.lorbevel.blueprint.security.authentication;

import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;

public class AuthRequest extends Request {
	
	
	public AuthRequest(String a_service, Service a_caller) {
		
		super(OPTYPE.SECURITY, a_service, a_caller);
	}
	
	public AuthRequest(String a_domain, String a_service,Service a_caller) {
		super(OPTYPE.SECURITY, a_domain, a_service,a_caller);
	}

}
