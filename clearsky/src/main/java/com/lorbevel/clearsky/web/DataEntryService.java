package com.lorbevel.clearsky.web;

import com.lorbevel.clearsky.data.LocationDataObject;
import com.lorbevel.clearsky.data.MobileSQMDataObject;
import com.lorbevel.clearsky.data.MobileSQMReadingDataObject;

import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;
import org.lorbevel.blueprint.data.DataClient;
import org.lorbevel.blueprint.data.DataObject;
import org.lorbevel.blueprint.data.DataObjectAttribute;
import org.lorbevel.blueprint.file.FileClient;
import org.lorbevel.blueprint.web.WebContext;

/**
 *
 * The class is the main handler for data entry processing
 *
 * It handles entry of readings from an SQM including the location, the device used and the quality of the weather,
 * validates them and then submits them to the database.
 *
 */
public class DataEntryService extends Service {

    //  This is a simple page cache to save reading the file repeatedly
    private String floc = "pages";
    private String page;
    private String dataentry;
    private ArrayList<DataObject> locations;
    private ArrayList<DataObject> devices;
	private String slocations = "<option></option>";
	private String sdevices = "<option></option>";
    private HashMap<String,String> valids;
    private HashMap<String,String> values;
    private String locDetails="";
    private String readingsMesg = "";
    private String qualityMesg = "";
    private String TZ = "";
    private String notes = "";
    private String[] wquality={"Perfectly Clear","Light Haze","Horizon Haze","Partly Cloudy"};
    private String swquality = "<option></option>";
    private String buttons;


    DataClient dc = null;

    /**
     * Class constructor
     * @param a_owner
     */
    public DataEntryService(Container a_owner) {
        // PasscodeLogin forwards to "App" plus the request source without slashes, so this name is
        // what that must produce to come back here.
        super("AppDataEntry", a_owner);
    }

    /**
     * Web request handler
     * The form is built in shared fields, so one request at a time (waiting for a data or file client lets the next in)
     * @param a_request
     * @throws Exception
     */
    public synchronized void doWork(Request a_request) throws Exception {

        //  Get the web context before rendering the page
        WebContext c = (WebContext) a_request.getContext(OPTYPE.WEB);
        String resp = "";

		c.responseCode = 200;

		// The base page and the template are read once and reused. After a load failure page is
		// reset, so the next request tries again.
		if (page == null) {
            try {
                //  Get the base page and the data entry template
 			    page = new FileClient(this).readTextFile(floc, "pagewithhome.html", null);
				dataentry = new FileClient(this).readTextFile(floc, "dataentry.html", null);
				// Place the page name
				page = page.replace("{pagename}","SQM Data Entry Page");
				//  Setup the hash maps
				valids = new HashMap<>();
                values = new HashMap<>();
 			} catch (Exception e) {
				resp = "<html><h1>" + "Internal error page files not loaded" + "</h1></html>";
				Container.getLogger().error("Data Entry page could not load page files with exception: " + e.getMessage());
                c.responseCode = 500;
				//  Load both again on the next request
				page = null;
			}

		}
        // Only a loaded page is processed. Otherwise the error body set above is sent.
        if (c.responseCode == 200) {
			try {
				// Figure out what action is required
				String action = c.getRequestParameters().get("action");

				//  A submit with no validated reading in the session (a second submit) starts a new form
				if (action == null || action.equals("repeat") || (action.equals("submit") && c.session.getItem(READING) == null)) {
					//  Intialise data base client
					if (dc == null) {
						dc = new DataClient(this);
						//  Load the locations and devices for the select lists
						locations = dc.FetchManyDataObjects(new LocationDataObject(), null);
						devices = dc.FetchManyDataObjects(new MobileSQMDataObject(), null);
					}
					// These are the lists of valid values for a select input
					sdevices = "<option></option>";
					for (DataObject dobj : devices) {
						sdevices += "<option>" + dobj.getAttribute("Serial_no") + "</option>";
					}
					slocations = "<option></option>";
                    for(DataObject dobj : locations){
                        slocations += "<option>" + dobj.getAttribute("Name") + "</option>";
                    }
                    swquality = "<option></option>";
                    for(String s : wquality){
                        swquality += "<option>" + s + "</option>";
                    }
					//  Put the action submit button on the page
					buttons = "<input type=\"submit\" class=\"btn btn-primary\" value=\"validate\" name=\"action\">";
					qualityMesg = "";
                    readingsMesg = "";
                    TZ="<option>GMT / UTC</option><option>BST</option>";
                    notes = "";
                    //  Setup the valids and values hashmap use the fields in the meta data
                    for (DataObjectAttribute attr : new MobileSQMReadingDataObject().getAttributeMetaData()){
                        valids.put(attr.name,"");
                        values.put(attr.name,"");
                    }
                    //  Do the replacements for the base page
					resp = page.replace("{pagebody}",dataentry);
					//  Start replacing the form variables
					resp = resp.replace("{locs}",slocations);
					resp = resp.replace("{devs}",sdevices);
					resp = resp.replace("{locDetails}","");
					resp = resp.replace("{weather}",swquality);
					resp = resp.replace("{buttons}",buttons);
					resp = applyValids(resp);
					resp = applyValues(resp);
					resp = resp.replace("{error_msg}",readingsMesg);
					resp = resp.replace("{quality_msg}",qualityMesg);
                    resp = resp.replace("{TZ}",TZ);
                    resp = resp.replace("{notes}",notes);
				} else if (action.equals("validate") || action.equals("re-validate")) {
					//  Create a new reading object to be filled in and provided to the database in one insert
					//  Each user's reading is kept in their own session
					if (c.session.getItem(READING) == null) {
						c.session.addItem(READING, new MobileSQMReadingDataObject());
					}
					MobileSQMReadingDataObject reading = (MobileSQMReadingDataObject) c.session.getItem(READING);
					//  Get the data entry template for the body of the page
                    resp = page.replace("{pagebody}",dataentry);
					//  Load up the readings details and validate
					validate(reading, c);
					//  Replace form variables with updated values from validation or initial form creation
					resp = resp.replace("{locs}",slocations);
					resp = resp.replace("{devs}",sdevices);
					resp = resp.replace("{locDetails}",locDetails);
					resp = resp.replace("{weather}", swquality);
                    resp = resp.replace("{buttons}",buttons);
                    resp = applyValids(resp);
                    resp = applyValues(resp);
					resp = resp.replace("{error_msg}",readingsMesg);
					resp = resp.replace("{quality_msg}",qualityMesg);
                    resp = resp.replace("{TZ}",TZ);
                    resp = resp.replace("{notes}",notes);
				} else if (action.equals("submit")){
				    //  Data reading has passed validation and the user has clicked submit button
					String msg = "<form action=\"darksky/DataEntry\" method=\"post\">" +
							     "  <h2>{msg}</h2>"+
							     "  <h3>Please select Repeat to enter another set of readings or Finish to exit</h3>" +
							     "  <input type=\"submit\" class=\"btn btn-primary\" value=\"repeat\" name=\"action\">" +
							     "  <input type=\"submit\" class=\"btn btn-primary\" value=\"finish\" name=\"action\">" +
							     "</form>";
				    //  Create a log string
					MobileSQMReadingDataObject reading = (MobileSQMReadingDataObject) c.session.getItem(READING);
					String logstring = "";
                    // One name=value entry per attribute, each followed by a comma, for the log on
                    // success and on failure.
                    for(DataObjectAttribute attr : reading.getAttributeMetaData()){
                        logstring += attr.name + "=" + reading.getAttribute(attr.name) + ",";
                    }
                    try {
                        //  Pass the request to the database and log result
						dc.CreateDataObject(reading, null);
						Container.getLogger().logWithTag("READINGS","SQM data inserted with parameters " + logstring);
						msg = msg.replace("{msg}","Your readings have been sucessfully recorded to the database");
					} catch (Exception e){
						Container.getLogger().error("SQM insert failed with parameters " + logstring);
						Container.getLogger().error("SQM insert failed with message " + e.getMessage());
						msg = msg.replace("{msg}","There was a problem recoding your readings to the database." +
													"However, all details have been logged and will be looked at by our team. " +
													"There is no need to re-enter results currently, but please keep a physical copy of the readings");
					}
                    //  Replace the original page body
					resp = page;
					resp = resp.replace("{pagebody}",msg);
                    //  Remove the reading from the session
					c.session.removeItem(READING);
				} else if (action.equals("finish")){
					//  The user has finished entering readings
					String finishMsg = "<h2>Thank you for supporting the Northvale dark skies project!";
					//  Get page rendered
					resp = page.replace("{pagebody}",finishMsg);
				}
            } catch (Exception e){
                resp = "<html><h1>Internal Error - Processing page</h1></html>";
                c.responseCode = 500;
                Container.getLogger().error("Data Entry page failure with exception: " + e.getMessage());
            }
        }
        c.response = resp.getBytes();

    }

    private String applyValids(String a_doc){
        String ret = a_doc;
        for (DataObjectAttribute attr : new MobileSQMReadingDataObject().getAttributeMetaData()){
            // For example "temp_c_1" fills "{temp_c_1-valid}" with "is-valid", "is-invalid" or "".
            ret = ret.replace("{" + attr.name + "-valid" + "}", valids.get(attr.name));
        }
        return ret;
    }

    private String applyValues(String a_doc){
        String ret = a_doc;
        for (DataObjectAttribute attr : new MobileSQMReadingDataObject().getAttributeMetaData()){
            ret = ret.replace("{" + attr.name + "-value" + "}", values.get(attr.name));
        }
        return ret;
    }

    //  Escape user entered text before it is written back into the page
    private static String escapeHtml(String a_text){
        // The & goes first so the entities added by the later replacements are not escaped again:
        // "<" becomes "&lt;", not "&amp;lt;".
        return a_text.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;")
                     .replace("\"","&quot;").replace("'","&#39;");
    }

    //  The session item that holds the reading being entered
    private static final String READING = "SQMReading";

    /**
     * Reads every reading attribute from the request, sets the accepted ones on the session
     * reading, marks each form field is-valid or is-invalid and builds the quality score and
     * messages. A date or time in the wrong format throws out of here and ends in the 500 page of
     * doWork.
     */
    private boolean validate(MobileSQMReadingDataObject a_reading, WebContext a_context){
        boolean ret = true;
        //  Set the quality number base from which some deductions may be applied
        int qualitynum = 10;
        //  Set up arrays to hold the readings
        double[] readings = new double [5];
        double[] mreadings = new double[5];
        //  Is valid flag
        boolean valid = true;
        //  Reset outputs
        readingsMesg = "";
        qualityMesg = "";
        //  Iterate over all the parameters
        for (DataObjectAttribute attr : a_reading.getAttributeMetaData()){
            //  Then get the result from the request
            String val = a_context.getRequestParameters().get(attr.name);
            //  Save the entered value so it can be shown again on the form
            if (val != null) {
                // A parameter absent from the request leaves the last value shown for that field.
                values.put(attr.name, escapeHtml(val));
            }
            switch(attr.name){
				//  Device serial no
				case "device":{
					if (val == null){
						valids.put(attr.name,"is-invalid");
						valid = false;
						//  Rebuild the select list with nothing selected

						sdevices = "<option></option>";
						for(DataObject dev : devices){
							sdevices += "<option>" + dev.getAttribute("Serial_no");
						}
					} else {
                        sdevices = "<option></option>";
                        for(DataObject dev : devices){
                            if (val.equals(dev.getAttribute("Serial_no"))){
                                // The reading stores the device's LID, not the serial number the
                                // user chose.
                                a_reading.setAttribute("device",dev.getAttribute("LID"));
                                sdevices += "<option selected=\"selected\">" + dev.getAttribute("Serial_no");
                            } else {
                                sdevices += "<option>" + dev.getAttribute("Serial_no");
                            }
                        }
						valids.put(attr.name,"is-valid");
					}
                    break;
				}
                //  Location name
                case "location":{
                    if (val == null){
                        slocations = "<option></option>";
                        valids.put(attr.name,"is-invalid");
                        valid = false;
                        //  Rebuild the select list with nothing selected

                        for(DataObject loc : locations){
                            slocations += "<option>" + loc.getAttribute("Name");
                        }
                    } else {
                        slocations = "<option></option>";
                        for(DataObject loc : locations){
                            if (val.equals(loc.getAttribute("Name"))){
                                //  Set the internal database LID for the location
                                a_reading.setAttribute("location",loc.getAttribute("LID"));
                                //  Build the location details for display
                                locDetails = loc.getAttribute("Details") + "<br>What3words: " + loc.getAttribute("What3Words") +
								 " Long: " + loc.getAttribute("Longitude") + " Lat: " + loc.getAttribute("Latitude");
                                slocations += "<option selected=\"selected\">" + loc.getAttribute("Name");
                            } else {
                                slocations += "<option>" + loc.getAttribute("Name");
                            }
                        }
                        valids.put(attr.name,"is-valid");
                    }
                    break;
                }
                case "mdate":{
                    //  String should come in as yyyy-mm-dd
                    if (val == null) {
                        valids.put(attr.name,"is-invalid");
                        valid = false;
                    } else {
                        valids.put(attr.name,"is-valid");
                        // Date.valueOf throws on anything not in the yyyy-mm-dd form.
                        a_reading.setAttribute("mdate",Date.valueOf(val));
                    }
                    break;
                }
                case "TZ":{
                    //  BST is stored as 1, GMT / UTC as 0
                    if (val.equals("BST")) {
                        TZ="<option>GMT / UTC</option><option selected=\"selected\">BST</option>";
                        a_reading.setAttribute(attr.name,"1");
                    } else {
                        TZ="<option selected=\"selected\">GMT / UTC</option><option >BST</option>";
                        a_reading.setAttribute(attr.name,"0");
                    }
                    break;
                }
                case "notes":{
                    if (val != null) {
                        // Notes are shown escaped on the form but stored as entered.
                        notes = escapeHtml(val);
                        a_reading.setAttribute(attr.name,val);
                    }
                    break;
                }
                case "weather_quality":{
					//   Set the weather quality
					if (val == null) {
						valids.put(attr.name,"is-invalid");
						valid = false;
					} else {
						valids.put(attr.name,"is-valid");
						a_reading.setAttribute(attr.name,val);
						swquality = "<option></option>";
						for(String s : wquality){
							if (s.equals(val)){
								swquality += "<option selected=\"selected\">" + s + "</option>";
							} else {
								swquality += "<option>" + s + "</option>";
							}
						}
						//  Apply some quality correction rules
                        switch(val){
                            // Deductions are Light Haze 2, Horizon Haze 1, Partly Cloudy 3 and
                            // Perfectly Clear none. Light Haze with one outlier scores 10 - 2 - 1
                            // = 7. Nothing bounds the score below.
                            case "Light Haze": {qualitynum -= 2; qualityMesg += "<p>Weather quality is " + val + "</p>"; break;}
							case "Horizon Haze": {qualitynum--; qualityMesg += "<p>Weather quality is " + val + "</p>"; break;}
							case "Partly Cloudy": {qualitynum -= 3; qualityMesg += "<p>Weather quality is " + val + "</p>"; break;}
						}
					}
					break;
				}
                case "temp_c_1":case "temp_c_2":case "temp_c_3":case "temp_c_4":case "temp_c_5":{
                    //  Temperature should be a number between  -20 to 30 deg
                    if (val == null){
                        valids.put(attr.name,"is-invalid");
                        readingsMesg += "<p>No temperature for " + attr.name.replace("temp_c_","") + "</p>";
                        valid = false;
                    } else {
                        int temp = 0;
                        try {
                            // Whole degrees only, so "12.5" fails here and is reported as not a
                            // number. A value outside -20 to 30 is still accepted but costs one
                            // quality point.
                            temp = Integer.parseInt(val);
                            if ((temp < -20) || (temp > 30)) {
                                qualitynum--;
                                qualityMesg += "<p>Temp for reading " + attr.name.replace("temp_c_","") + " appears to be out normal ranges (-20 to 30 deg C)<p>";
                            }
                            valids.put(attr.name,"is-valid");
                            a_reading.setAttribute(attr.name,temp);
                        }  catch (Exception e){
                            readingsMesg += "<p>Tempatture for reading " + attr.name.replace("temp_c_","") + " is not a valid number</p>";
                            valid = false;
                        }
                    }
                    break;
                }
                case "mtime_1":case "mtime_2":case "mtime_3":case "mtime_4":case "mtime_5":{
                    //  Time comes in as hh:mm and seconds are added before conversion
                    if (val == null) {
                        valids.put(attr.name,"is-invalid");
                        readingsMesg += "<p>No time for " + attr.name.replace("mtime_","") + "</p>";
                        valid = false;
                    } else {
                        valids.put(attr.name,"is-valid");
                         // Time.valueOf needs hh:mm:ss, so "21:30" becomes "21:30:00". Any other
                         // shape throws.
                         a_reading.setAttribute(attr.name,Time.valueOf(val+":00"));
                    }
                    break;
                }
                case "MPSAS_1":case "MPSAS_2":case "MPSAS_3":case "MPSAS_4":case "MPSAS_5":{
                    //   Check the value is a number and that it is within the normal bounds for an SQM measurement
                    if (val == null) {
                        valids.put(attr.name,"is-invalid");
                        readingsMesg += "<p>No value for reading " + attr.name.replace("MPSAS_","") + "</p>";
                        valid = false;
                    } else {
                        double mpsas = 0;
                        try {
                            mpsas = Double.parseDouble(val);
                            //  Check the value is within bounds for a typical reading
                            if ((mpsas < 10) || (mpsas > 22)){
                                readingsMesg += "<p>MPSAS  reading " + attr.name.replace("MPSAS_","") + " is not within normal bounds (10.0 to 22.0)</p>";
                                valids.put(attr.name,"is-invalid");
                                valid = false;
                            } else {
                                valids.put(attr.name,"is-valid");
                                a_reading.setAttribute(attr.name,mpsas);
                                // "MPSAS_3" goes to index 2, so the attribute suffixes must stay 1
                                // to 5 to fit the five-slot arrays.
                                readings[Integer.parseInt(attr.name.replace("MPSAS_",""))-1] = mpsas;
                                mreadings[Integer.parseInt(attr.name.replace("MPSAS_",""))-1] = mpsas;
                                //  Also save the NELM corresponding to this reading
                                double nelm = 7.93 - (5*(Math.log10(Math.pow(10,(4.316-mpsas/5))+1)));
                                // NELM from the MPSAS value: 21.0 gives 4.316 - 4.2 = 0.116,
                                // 10^0.116 ≈ 1.306, 5 × log10(2.306) ≈ 1.814, so NELM ≈ 7.93 -
                                // 1.814 ≈ 6.12. It is stored under the matching name, "MPSAS_3" to
                                // "NELM_3".
                                a_reading.setAttribute(attr.name.replace("MPSAS","NELM"), nelm);
                            }
                        }  catch (Exception e){
                            readingsMesg += "<p>Value for reading " + attr.name.replace("MPSAS_","") + " is not a valid number</p>";
                            valid = false;
                        }
                    }
                    break;
                }
            }
        }
        //  Check if the set of reading are too far from the median
        Arrays.sort(mreadings);
        // mreadings is a sorted copy, so index 2 of the five is the median, while readings keeps
        // entry order for the reading numbers in the messages. A reading that was not accepted
        // stays 0.0 in both arrays and takes part in the sort and the check.
        double  median = mreadings[2];
        int readingNo = 1;
        for(double value : readings){
            // The outlier band is 10% either side of the median: a median of 20.0 allows 18.0 to
            // 22.0, so 17.5 costs one point.
            if ((value > median * 1.1) || (value < ( median * 0.9))){
				qualitynum --;
                qualityMesg += "<p>Reading " + readingNo + " is possible outlier check value is correct</p>";
            }
			readingNo++;
        }
        //  Display final results if validation was successful
        if (valid){
            // Submit is offered only after a validation with no invalid field. It relies on the
            // reading left in the session.
            buttons = "<input type=\"submit\" class=\"btn btn-primary\" value=\"re-validate\" name=\"action\">\n" +
                      "<input type=\"submit\" class=\"btn btn-primary\" value=\"submit\" name=\"action\">";
			//  Add Quality rating information to the reading
			a_reading.setAttribute("quaility_indicator",qualitynum);
			// The stored message lists only the deductions. The score line is added after it, for
			// display only.
			a_reading.setAttribute("quaility_msg",qualityMesg);
			//  Add the quality rating to the quality alerts and display
			if (qualitynum == 10) {
				qualityMesg = "<p>Quality score is " + "10/10</p>";
			} else {
				qualityMesg = "<p>Quality score is " + qualitynum + "/10 Due to:</p>" + qualityMesg;
			}
        } else {
            //  No submit for a reading that is not valid (any more)
            buttons = "<input type=\"submit\" class=\"btn btn-primary\" value=\"validate\" name=\"action\">";
            qualityMesg = "";
        }

        return ret;
    }

}
