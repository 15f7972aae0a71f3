/*
 * Serves a web page of SQM readings for one month, with a chart, a colour key, a month picker and
 * a table of results. doWork loads the page template, then runs the "sqmdatelist" analysis to get
 * the months that have data. It takes the month from the "dateselect" parameter, or else from the
 * first listed month, and builds the picker from that list. It then runs "sqmresultsmonth" for
 * that year and month and fills the template placeholders with the output of buildData, getKey and
 * the results table. Any exception along the way yields a fixed 500 error page.
 */
package com.lorbevel.clearsky.web;

import com.lorbevel.clearsky.AnalysisCommon;

import java.util.HashMap;

import org.lorbevel.blueprint.analysis.AnalysisClient;
import org.lorbevel.blueprint.analysis.AnalysisContext;
import org.lorbevel.blueprint.analysis.AnalysisData;
import org.lorbevel.blueprint.analysis.AnalysisUtils;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;
import org.lorbevel.blueprint.file.FileClient;
import org.lorbevel.blueprint.web.WebContext;

public class SQMResultsService extends Service {

    /**
     * Holds the loaded template; each doWork call reloads it and fills it in before it is sent.
     */
    private String page = null;

    /**
     * {Graph}, {key} and {data} are filled in doWork; {select} is not in this text but comes in
     * with getKey's output.
     */
    private String content =
    	"<table>" +
    		"<tr>" +
    			"<td span=2>{Graph}</td><td>{key}</td>" +
    		"</tr>" +
    		"<tr>" +
    			"<td colspan=2>{data}</td>" +
    		"</tr>"+
    	"</table>";

    //--------------------------------------------------------------------------------------------------------------------------
	// pull a list of sqm observations by month
    //--------------------------------------------------------------------------------------------------------------------------
    public SQMResultsService(Container a_owner) {
		super("AppSQMResults", a_owner);

    }

    @Override
	public void doWork(Request a_request) throws Exception {
		WebContext c = (WebContext) a_request.getContext(OPTYPE.WEB);
		
		// Starts at 200; only the catch block changes it, and the page is sent only if it is still
		// 200.
		c.responseCode = 200; 
		// the date select of this request only, as other visitors select other dates at the same time
		String select = ""; 
		
        try {
        	
        	page = new FileClient(this).readTextFile("pages","pagewithhome.html" ,null);
        	page = page.replace("{pagename}", "SQM Data Results by Bortle");

        	AnalysisClient acli = new AnalysisClient(this);
        	HashMap<String, Object> ins = new HashMap<String, Object>();
        	// Runs with an empty input map; the myear and mmonth columns list the available
        	// months, and row 0 is the default.
        	AnalysisContext ac = acli.RunAnalysis("sqmdatelist", ins , null);

            // Expected as "year:month", as written by the options from buildDateDropDown; a value
            // without a colon or with non-numbers throws and leads to the 500 page.
            String sdate = c.getRequestParameters().get("dateselect"); 
            int month = 0;
            int year = 0;
            
            // With no listed months, year and month stay 0, the picker stays empty and
            // "sqmresultsmonth" still runs with 0 and 0.
            if (ac.analysisData.get("myear").values.size() > 0 ) {

            	//did we pass in as a selected date
            	if (sdate != null ) {
                    String[] parts = sdate.split(":");
                    year = Integer.parseInt(parts[0]);
                    month = Integer.parseInt(parts[1]);
            	} else {
	            	year = (Integer)ac.analysisData.get("myear").values.get(0); 	
	            	month = (Integer)ac.analysisData.get("mmonth").values.get(0); 	
            	}

            	select = buildDateDropDown(ac,year,month);
            }
                  
            // Reuses the same map, so the second analysis gets only these two inputs.
            ins.put("year", year);
            ins.put("month", month);        	
        	ac = acli.RunAnalysis("sqmresultsmonth", ins , null);
        	
        	String body = content.replace("{Graph}",buildData(ac.analysisData)+ac.renderer);
        	// Column names and headers are paired by position, eight of each.
        	body = body.replace("{data}",AnalysisUtils.AnalysisDataToHTMLTable(ac.analysisData,"location,mdate,serial_no,mpsas_1,mpsas_2,mpsas_3,mpsas_4,mpsas_5","Location,Date,SQM,Result 1,Result 2, Result 3, Result 4,Result 5"));
        	// Must come before the {select} replacement, because the {select} placeholder only
        	// exists once the key is inserted.
        	body = body.replace("{key}", getKey());
        	body = body.replace("{select}", select);
        	page = page.replace("{pagebody}",body);
        	
        } catch (Exception e) {
    		c.response = "<html><h1>Internal error page could not be rendered</h1></html>".getBytes();
			Container.getLogger().error("SQM Summary page could not load page files with exception: " + e.getMessage());
            c.responseCode = 500;
    	}
        
        if (c.responseCode == 200 ) {
            c.response = page.getBytes();	
        }

	}
	
	/**
	 * Emits a script with three consts. For each row it adds one location label and five points,
	 * one per mpsas_1 to mpsas_5, each with x set to the location, y to the reading and r to 7.
	 * Each point also gets a colour from getBortleColor, so one row gives one label, five points
	 * and five colours. The readings must be Doubles, or the cast throws.
	 */
	private String buildData(HashMap<String,AnalysisData> a_data) {
		String ret = "<script>\n";
		String labels = "	const labels = [";
		String data = "	const data ={\n		labels: labels,\n		datasets: [{pointBackgroundColor: bgcolours, data:[";
		String colours = "	const bgcolours = [";
		boolean first = true;
		//TODO refactor to use analysis utils rather than this super ricky code
		
		// iterate over the rows, using the first column's row count
		for (int i=0; i<((AnalysisData)a_data.values().toArray()[0]).values.size(); i++ ) {
			// Puts separators between rows but not before the first row.
			if (first) {
				first = false;
			} else {
				labels += ", ";
				data += ", ";
				colours += ", ";
			}
			labels += "\"" + a_data.get("location").values.get(i) + "\"";
			data += "{x: \"" + a_data.get("location").values.get(i) + "\", y: " + a_data.get("mpsas_1").values.get(i) + ", r: 7},";
			colours += AnalysisCommon.getBortleColor((Double)a_data.get("mpsas_1").values.get(i)) + ", ";
			data += "{x: \"" + a_data.get("location").values.get(i) + "\", y: " + a_data.get("mpsas_2").values.get(i) + ", r: 7},";
			colours += AnalysisCommon.getBortleColor((Double)a_data.get("mpsas_2").values.get(i)) + ", ";
			data += "{x: \"" + a_data.get("location").values.get(i) + "\", y: " + a_data.get("mpsas_3").values.get(i) + ", r: 7},";
			colours += AnalysisCommon.getBortleColor((Double)a_data.get("mpsas_3").values.get(i)) + ", ";
			data += "{x: \"" + a_data.get("location").values.get(i) + "\", y: " + a_data.get("mpsas_4").values.get(i) + ", r: 7},";
			colours += AnalysisCommon.getBortleColor((Double)a_data.get("mpsas_4").values.get(i)) + ", ";
			data += "{x: \"" + a_data.get("location").values.get(i) + "\", y: " + a_data.get("mpsas_5").values.get(i) + ", r: 7}";
			colours += AnalysisCommon.getBortleColor((Double)a_data.get("mpsas_5").values.get(i));
		}		
		data += "\n]}]};";
		labels += "];\n";
		colours += "];\n";
		// labels and bgcolours are declared before data because data refers to both.
		ret += labels + colours + data + "</script>";
		
		return ret;
	}


	/**
	 * Indexes bortleColours and bortleTextColour with the same i as bortleText, so each needs at
	 * least as many entries.
	 */
	private String getKey() {
		String ret = "<table><tr><th>Select Date</th></tr><tr><td>{select}</td></tr><tr><td>  </td></tr></table><table><tr><th>Bortle Key</th></tr>\n";
		
		for (int i=0; i<AnalysisCommon.bortleText.length;i++) {
			ret += "	<tr><td style=\"background-color: " + AnalysisCommon.bortleColours[i] + "; color: " + AnalysisCommon.bortleTextColour[i]+"\">" + AnalysisCommon.bortleText[i] + "</td></tr>\n";
		}
		ret += "</table>\n";
		
		return ret;
	}

	
	/**
	 * Builds one option per listed month, with the value "year:month" and the label taken from
	 * months[month-1]. The row matching a_year and a_month is marked as selected. Months must be
	 * in the range 1 to 12, or the array lookup throws.
	 */
	private String buildDateDropDown(AnalysisContext a_ac, int a_year, int a_month) {
		String ret = "";
		int year = 0;
		int month = 0;

		for (int i=0; i<((AnalysisData)a_ac.analysisData.values().toArray()[0]).values.size(); i++ ) {
        	year = (Integer)a_ac.analysisData.get("myear").values.get(i);
	        month = (Integer)a_ac.analysisData.get("mmonth").values.get(i);
	        if ((year == a_year) && (month==a_month)) {
	        	ret += "	<option value=\"" + year + ":" + month + "\" selected=true >"+ AnalysisCommon.months[month-1] + " "+ year +"</option>\n";
	        } else {
	        	ret += "	<option value=\"" + year + ":" + month + "\" >"+ AnalysisCommon.months[month-1] + " "+ year +"</option>\n";
	        }
		}
		
		// The options are placed into the list analysis's renderer at its {dates} placeholder.
		return a_ac.renderer.replace("{dates}",ret);
	} 
}
