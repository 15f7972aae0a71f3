/*
 * Security container whose only service is passcode authentication.
 */
package org.lorbevel.blueprint.security.authentication;

import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;

public class AuthPasscodeContainer extends Container {

	public AuthPasscodeContainer(int a_numOfOperators) {
		super(OPTYPE.SECURITY,a_numOfOperators);
		addService(new AuthPasscodeService(this));
	}

}
