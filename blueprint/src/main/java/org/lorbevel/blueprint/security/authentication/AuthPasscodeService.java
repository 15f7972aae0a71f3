package org.lorbevel.blueprint.security.authentication;

import org.lorbevel.blueprint.base.BluePrintException;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;

//Authenticates with a passcode
public class AuthPasscodeService extends Service {

	/**
	 * Both properties are read when the service is built; a missing or non-integer passcode value
	 * makes construction fail.
	 */
	private int passcode = Integer.parseInt(Container.getAppProperties().getProperty("auth.passcode.value"));
	
	private String loginService  = Container.getAppProperties().getProperty("auth.passcode.service");
	
	public AuthPasscodeService(Container a_owner) {
		
		super("PasscodeAuthenticate",a_owner);		
	}

	@Override
	public void doWork(Request _request) throws Exception {

		// A missing security context is a fault; an empty passcode only sets the login redirect
		// and leaves authenticated unchanged.
		AuthContext ac = (AuthContext)_request.getContext(OPTYPE.SECURITY);
		
		if(ac == null) {
			throw new BluePrintException("No AuthContext in request for passcode authentication");
		}
		
		//no passcode redirect to login srvice, but no exception
		if(ac.password.isEmpty())
			ac.authUrl = loginService;
		else
			//Create the hash from the password and compare it to the value
			ac.authenticated = ac.password.hashCode() == (passcode);

	}

}
