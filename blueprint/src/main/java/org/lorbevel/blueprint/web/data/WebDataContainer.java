/*
 * Keeps data object templates by name for a WEBDATA container and installs a fetch service that
 * looks them up by the type name taken from a request path.
 */
package org.lorbevel.blueprint.web.data;

import java.util.HashMap;

import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.data.DataObject;

public class WebDataContainer extends Container {
	private HashMap<String, DataObject> objects;

	public WebDataContainer(int _numOperators) {
		super(OPTYPE.WEBDATA, _numOperators);
		setup();
	}

	public WebDataContainer(String a_domain, int _numOperators) {
		super(OPTYPE.WEBDATA, a_domain, _numOperators);
		setup();
	}

	private void setup() {
		objects = new HashMap<String, DataObject>();
		this.addService(new WebDataFetchService(this));
	}

	public void registerDataObject(DataObject a_object) {
		// Templates are keyed by their own name, so registering a second object with the same name
		// replaces the first.
		objects.put(a_object.getName(), a_object);
	}

	public DataObject getDataObject(String a_name) {
		return objects.get(a_name);
	}
}
