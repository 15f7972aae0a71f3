package com.lorbevel.clearsky.web;

import com.lorbevel.clearsky.data.LocationDataObject;

import java.util.ArrayList;

import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;
import org.lorbevel.blueprint.data.DataClient;
import org.lorbevel.blueprint.data.DataObject;
import org.lorbevel.blueprint.file.FileClient;
import org.lorbevel.blueprint.web.WebContext;

/**
 *
 *  This service just displays the list of known reading locations in the data base
 *
 */
public class LocationsService extends Service{

    /**
     * Constructor
     * @param a_owner
     */
    public LocationsService(Container a_owner){
        super("AppLocations",a_owner);
    }

    /**
     * Reads the page file and fetches all locations on every request. Nothing is cached here.
     */
    public void doWork(Request a_request) throws Exception {

		//  Get the web context before rendering the page
		WebContext c = (WebContext) a_request.getContext(OPTYPE.WEB);
		String page = "";

        c.responseCode = 200;
		//  Get the basic input page
		try {
			page = new FileClient(this).readTextFile("pages", "pagewithhome.html", null);
			// Place the page name
			page = page.replace("{pagename}","Locations");
		} catch (Exception e) {
			// The error body is set here, and the 200 checks below keep it from being overwritten.
			c.response =  ("<html><h1>Internal error page could not be rendered</h1></html>").getBytes();
			Container.getLogger().error("Locations page could not load page files with exception: " + e.getMessage());
            c.responseCode = 500;
        }
		if (c.responseCode == 200){
			 try {
				//  Intialise data base client
				DataClient dc = new DataClient(this);
				//  Fetch all the locations
				 ArrayList<DataObject> locs = dc.FetchManyDataObjects(new LocationDataObject(), null);
                //  Build the return table as a string
                String body = "<table class=\"table table-stripe\"><tr><th>Name</th><th>Details</th><th>What3Words</th><th>Longitude</th><th>Latitude</th></tr>";
                 //  Add a row for each location
                 for(DataObject loc : locs){
                     // Each location adds one row of five cells, in the same order as the header.
                     body += "<tr><td>" + loc.getAttribute("Name") + "</td>";
                     body += "<td>" + loc.getAttribute("Details") + "</td>";
                     body += "<td>" + loc.getAttribute("What3Words") + "</td>";
                     body += "<td>" + loc.getAttribute("Longitude") + "</td>";
                     body += "<td>" + loc.getAttribute("Latitude") + "</td>";
                 }
                 //  Replace the page body
                 page = page.replace("{pagebody}",body + "</tr></table>");
             } catch (Exception e) {
				 c.response =  ("<html><h1>Internal error page could not be rendered</h1></html>").getBytes();
				 Container.getLogger().error("Locations page could not fetch locaions: " + e.getMessage());
                 c.responseCode = 500;
             }
		}
        // The page is sent only when both the file read and the fetch succeeded.
        if (c.responseCode == 200){
            c.response = page.getBytes();
        }
    }
}
