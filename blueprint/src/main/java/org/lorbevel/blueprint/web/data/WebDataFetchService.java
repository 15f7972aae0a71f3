/*
 * Answers web requests under a /data/ path with JSON built from data objects. One path segment
 * after /data/ lists the objects DataClient returns for that registered type, and two segments
 * fetch the single object whose id is the second segment. Templates come from the owning
 * WebDataContainer, and the result goes into the request's WebContext as a 200 JSON reply. A
 * missing web context, an unknown type name, a failed single fetch or any other segment count
 * raises BluePrintException.
 */
package org.lorbevel.blueprint.web.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

import org.lorbevel.blueprint.base.BluePrintException;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;
import org.lorbevel.blueprint.data.DataClient;
import org.lorbevel.blueprint.data.DataObject;
import org.lorbevel.blueprint.data.DataObjectAttribute;
import org.lorbevel.blueprint.web.WebContext;

public class WebDataFetchService extends Service {
	private DataClient dc = new DataClient(this);
	private Gson gson = new GsonBuilder().disableHtmlEscaping().create(); // writes the string values as JSON strings

	public WebDataFetchService(Container a_owner) {
		super("APIdataGET", a_owner);
	}

	@Override
	public void doWork(Request _request) throws Exception {
		WebContext wc = (WebContext) _request.getContext(OPTYPE.WEB);
		String response = "";
		if (wc == null)
			throw new BluePrintException("No Web Context for WebData Fetch");
		String url = wc.exchange.getRequestURI().getPath();
		// chew off the head of the URL
		url = url.substring( url.lastIndexOf("/data/") + 6 );
		// Trailing empty strings are dropped, so user/ yields one part and becomes a list request.
		String[] parts = url.split("/");
		if (parts.length == 2) { // Single Object Fetch /data/name/PBID
			DataObject template = ((WebDataContainer) owner).getDataObject(parts[0]);
			if (template == null)
				throw new BluePrintException("Unknow Data Object in url ");
			// A fresh object is made from the registered template with the URL id, then filled by
			// the fetch.
			DataObject obj = template.CreateDataObject(parts[1]);
			try {
				dc.FetchDataObject(obj, null);
			} catch (Exception e) {
				throw new BluePrintException("Could not fetch object of type " + parts[0] + " with PBID of " + parts[1]);
			}
			response = dataObjectToJson(obj);
		}
		else if (parts.length == 1) { // fetch many /data/name
			DataObject obj = ((WebDataContainer) owner).getDataObject(parts[0]);
			if (obj == null)
				throw new BluePrintException("Unknow Data Object in url ");
			ArrayList<DataObject> objs = dc.FetchManyDataObjects(obj, null);
			// The first element opens the array and later ones get a comma first; with no results
			// the check below still gives an empty array.
			for (DataObject d : objs) {
				if (response.isEmpty())
					response = "[\n";
				else
					response += ",\n";
				response += dataObjectToJson(d);
			}
			if (response.isEmpty())
				response = "[\n";
			response += "]";
		} else
			throw new BluePrintException("Malford URL " + wc.exchange.getRequestURI().getPath() + " for WebData Fetch");
		wc.responseCode = 200;
		wc.responseMime = "application/json";
		wc.response = response.getBytes();
	}

	/**
	 * INTEGER and FLOAT values are written bare, while all other types are turned into strings and
	 * quoted by Gson.
	 */
	private String dataObjectToJson(DataObject a_obj) {
		String json = "{\n";
		json += "\t\"classname\" : \"" + a_obj.getName() + "\",\n";
		json += "\t\"PBID\" : \"" + a_obj.getBPID() + "\"";
		for (DataObjectAttribute attr : a_obj.getAttributeMetaData()) {
			switch (attr.type) {
			case INTEGER:
			case FLOAT:
				json += ",\n\t\"" + attr.name + "\" : " + a_obj.getAttribute(attr.name);
				break;
			default:
				json += ",\n\t\"" + attr.name + "\" : " + gson.toJson(String.valueOf(a_obj.getAttribute(attr.name)));
				break;
			}
		}
		json += "\n}";
		return json;
	}

}
