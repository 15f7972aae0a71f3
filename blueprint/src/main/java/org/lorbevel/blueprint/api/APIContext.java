/*
 * Holds per-request API state for the API type: an HTTP exchange and a response code, both public
 * and unset until a caller fills them.
 */
package org.lorbevel.blueprint.api;

import com.sun.net.httpserver.HttpExchange;

import org.lorbevel.blueprint.base.Context;
import org.lorbevel.blueprint.base.OPTYPE;

public class APIContext extends Context {
	
	public HttpExchange exchange;
	public int responseCode;

	public APIContext() {
		super(OPTYPE.API);
	}

}
