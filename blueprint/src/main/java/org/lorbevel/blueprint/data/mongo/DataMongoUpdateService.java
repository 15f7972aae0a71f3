/*
 * Overwrites a data object's stored Mongo document with the object's current state from the
 * request's data context. The object is found by the request's id, must belong to the owning
 * container's domain, and is matched on BPID in the collection named after its simple class name.
 * Only existing documents are replaced, so this service never creates one.
 */
package org.lorbevel.blueprint.data.mongo;

import com.google.gson.Gson;
import com.mongodb.client.model.Filters;

import org.lorbevel.blueprint.base.BluePrintException;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;
import org.lorbevel.blueprint.data.DataContext;
import org.lorbevel.blueprint.data.DataObject;
import org.lorbevel.blueprint.data.DataRequest;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Update Service for Data Object in Mongo Database
 *
 */
public class DataMongoUpdateService extends Service{
	
	private Gson gson = new Gson();

	public DataMongoUpdateService(Container a_owner) {
		super("UpdateObject", a_owner);
	}

	@Override
	public void doWork(Request a_request) throws Exception {
		DataRequest dr = (DataRequest) a_request;
		DataContainerMongo dcm = (DataContainerMongo) owner;
		DataContext dc = (DataContext) a_request.getContext(OPTYPE.DATA);
		DataObject dobj = dc.objects.get(dr.getPbid());
		
		if (dobj != null && dobj.getDomain()
				.equals(dcm.getDomain())) {
			// The filter is used first to confirm that a document exists and then to pick the
			// document that is replaced.
			Bson filter = Filters.eq("BPID", dobj.getBPID());
			Document doc = dcm.getDatabase()
					.getCollection(dobj.getClass().getSimpleName())
					.find(filter).first();
			if(doc != null) {
				// The whole object is serialized again, so the new document reflects every field
				// Gson writes, not only the changed ones.
				String json = gson.toJson(dobj);
				doc = Document.parse(json);
				// replaceOne swaps the entire matched document, so fields the serialized object
				// lacks are removed, and there is no read-back.
				dcm.getDatabase().getCollection(dobj.getClass().getSimpleName())
				.replaceOne(filter, doc);
				Container.getLogger().debug("Data Object of type "
					+ dobj.getClass().getSimpleName()
					+ " with ID "
					+ dobj.getBPID()
					+ " updated in Mongo Collection of same name");
			}
			else
				throw new BluePrintException(this, "Failed to update Data Object of type "
					+ dobj.getClass().getSimpleName() + " with ID " + dobj.getBPID() + "into Mongo Collection of same name as ID already exists in the collection");
		} else
			throw new BluePrintException(this,
					"No object or object not of domain " + owner.getDomain());
	}
}
