/*
 * Builds an API container whose domain is service name, underscore, version: "orders" and "v2"
 * register under key "APIorders_v2".
 */
package org.lorbevel.blueprint.api;

import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;

public class APIContainer extends Container {

	public APIContainer(String _servicename, String _version,	int _numOperators) {
		super(OPTYPE.API, _servicename+"_"+_version, _numOperators);
	}

}
