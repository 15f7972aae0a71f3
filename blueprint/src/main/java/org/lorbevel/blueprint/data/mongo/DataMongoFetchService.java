/*
 * Refreshes a data object held in the request's data context from its stored Mongo document. The
 * object is found in the context by the request's id and must share the owning container's domain.
 * Its document is looked up by BPID in the collection named after its simple class name. Gson
 * decodes the document into a new instance of the same class, which takes the old object's place
 * in the context.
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
 * Service to fetch document representing data object in a Mongo Collection
 *
 */
public class DataMongoFetchService extends Service {
	
	private Gson gson = new Gson();

	public DataMongoFetchService(Container a_owner) {
		super("FetchObject", a_owner);
	}

	@Override
	public void doWork(Request a_request) throws Exception {
		DataRequest dr = (DataRequest) a_request;
		DataContainerMongo dcm = (DataContainerMongo) owner;
		DataContext dc = (DataContext) a_request.getContext(OPTYPE.DATA);
		DataObject dobj = dc.objects.get(dr.getPbid());
		
		if (dobj != null && dobj.getDomain()
				.equals(dcm.getDomain())) {
			Bson filter = Filters.eq("BPID", dobj.getBPID());
			Document doc = dcm.getDatabase()
					.getCollection(dobj.getClass().getSimpleName())
					.find(filter).first();
			// When no document matches, an exception is thrown and the context keeps the old
			// object.
			if(doc != null) {
				dobj = gson.fromJson(doc.toJson(), dobj.getClass());
				// Map.replace changes the entry only when the key is already present; the key here
				// is the decoded object's BPID, not the request id.
				dc.objects.replace(dobj.getBPID(),dobj);
					Container.getLogger().debug("Data Object of type "
							+ dobj.getClass().getSimpleName()
							+ " with ID "
							+ dobj.getBPID()
							+ " fetched from Mongo Collection of same name");
			}
			else
				throw new BluePrintException(this, "Failed to Fetch Data Object of type "
					+ dobj.getClass().getSimpleName() + " with ID " + dobj.getBPID() + "from Mongo Collection of same name" + " Object does not exist");
		} else
			throw new BluePrintException(this,
					"No object or object not of domain " + owner.getDomain());
	}

}
