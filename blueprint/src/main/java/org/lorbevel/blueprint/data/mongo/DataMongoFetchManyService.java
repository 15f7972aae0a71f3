/*
 * Loads every document of one Mongo collection as data objects and stores them as a list in the
 * request's data context. The collection name comes from the request's class object, the cursor is
 * walked to the end and then closed, and each document is turned back into an object with Gson.
 * There is no domain check here, and any failure is rethrown as a BluePrintException that carries
 * the cause's message.
 */
package org.lorbevel.blueprint.data.mongo;

import com.google.gson.Gson;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import java.util.ArrayList;

import org.lorbevel.blueprint.base.BluePrintException;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;
import org.lorbevel.blueprint.data.DataContext;
import org.lorbevel.blueprint.data.DataObject;
import org.lorbevel.blueprint.data.DataRequest;
import org.bson.Document;

/**
 * Service to fetch all document representing data object in a Mongo Collection
 *
 */
public class DataMongoFetchManyService extends Service{

	private Gson gson = new Gson();
	
	public DataMongoFetchManyService(Container a_owner) {
		super("FetchMany", a_owner);
	}

	@Override
	public void doWork(Request a_request) throws Exception {
		DataRequest dr = (DataRequest) a_request;
		DataContainerMongo dcm = (DataContainerMongo) owner;
		DataContext dc = (DataContext) a_request.getContext(OPTYPE.DATA);
		ArrayList<DataObject> dobjs = new ArrayList<DataObject>();
		// The collection name is the simple name of the class object's own Java class, while the
		// list below is keyed by the class object's getName(); these are two separate keys.
		String classname = dr.getClassObj().getClass().getSimpleName();
		try {
			MongoCollection<Document> col = dcm.getDatabase()
					.getCollection(classname);
			// find() with no filter returns all documents; an empty collection still stores an
			// empty list.
			MongoCursor<Document> iterator = col.find().iterator();
			try {
				while(iterator.hasNext()) {
					Document doc = iterator.next();
					// the class object makes the instance, so no default constructor is needed
					DataObject dobj = dr.getClassObj().CreateDataObject(doc.getString("BPID"));
					// Gson builds a new instance of the created object's runtime class from the
					// document's JSON, and this instance replaces the created one.
					dobj = gson.fromJson(doc.toJson(), dobj.getClass());
					dobjs.add(dobj);
				}
			} finally {
				// The cursor is closed even when a conversion throws, before the outer catch wraps
				// the error.
				iterator.close();
			}
			// put replaces any list stored earlier under the same name.
			dc.objectLists.put(dr.getClassObj().getName(), dobjs);
			Container.getLogger().debug("Fetched "
					+ dobjs.size() + " Objects of type "
					+ classname
					+ " from Mongo Collection of same name");
		}
		catch (Exception e) {
			throw new BluePrintException(this, "Failed to Fetch Data Objects of type "
					+ classname + " from Mongo Collection of same name: " + e.getMessage());
		}
		
	}

}
