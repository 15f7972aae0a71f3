/*
 * Service registered as CreateObject that inserts one data object through its owning
 * DataContainerPostgres. It takes the first value of the request's data context objects and
 * inserts it only when its domain equals the container's; an empty context or another domain
 * raises BluePrintException.
 */
package org.lorbevel.blueprint.data.postgres;

import org.lorbevel.blueprint.base.BluePrintException;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;
import org.lorbevel.blueprint.data.DataContext;
import org.lorbevel.blueprint.data.DataObject;

public class DataPostgresCreateService extends Service {

	public DataPostgresCreateService(Container a_owner) {
		super("CreateObject", a_owner);
	}

	@Override
	public void doWork(Request a_request) throws Exception {
		DataContainerPostgres dcp = ( DataContainerPostgres )  owner;
		DataContext dc = (DataContext) a_request.getContext(OPTYPE.DATA);
		DataObject dobj = dc.objects.isEmpty() ? null : (DataObject) dc.objects.values().toArray()[0];
		if(dobj != null && dobj.getDomain().equals(dcp.getDomain()))
			dcp.insertObject(dobj);
		else
			throw new BluePrintException(this  , "No object or object not of domain " + owner.getDomain());

	}


}
