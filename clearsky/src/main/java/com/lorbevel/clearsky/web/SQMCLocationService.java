/*
 * Renders a map page of SQM readings by location for a chosen year, month and value kind (darkest,
 * lightest or average). Each request takes the selection from request parameters, else the
 * visitor's session, else the field defaults, and saves it back to the session. The page template
 * and the "sqmdatelist" analysis are loaded once and kept in fields, while the "sqmlocation"
 * analysis runs on every request with the year and month. buildKey turns the date list into select
 * forms and a Bortle key, buildData turns each location row into circle script, and render puts
 * both into the template.
 */
package com.lorbevel.clearsky.web;

import com.lorbevel.clearsky.AnalysisCommon;

import java.util.HashMap;

import org.lorbevel.blueprint.analysis.AnalysisClient;
import org.lorbevel.blueprint.analysis.AnalysisContext;
import org.lorbevel.blueprint.analysis.AnalysisData;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;
import org.lorbevel.blueprint.file.FileClient;
import org.lorbevel.blueprint.web.WebContext;

public class SQMCLocationService extends Service
{ 
  private String page = null;
  /**
   * Body placed into the page's {pagebody}; render then fills {map} with the analysis renderer
   * text and {key} with the select forms.
   */
  private String content = "<table><tr><td>{map}</td><td>{key}</td></tr></table>";
  // the first selection; each visitor's own selection is kept in their session
  private int yearSelected = 2024;
  private int monthSelected = 1;
  private String valueSelected = "darkest";
  
  /**
   * Result of the "sqmdatelist" analysis, read once and reused by buildKey for the year and month
   * lists on every request.
   */
  private AnalysisContext acd = null;

  
  public SQMCLocationService(Container a_owner)
  {
    super("AppSQMLocation", a_owner);
    

  }
  
  @Override
  public void doWork(Request a_request) throws Exception
  {
    WebContext c = (WebContext) a_request.getContext(OPTYPE.WEB);
    c.responseCode = 200;    
    // Session keys carry the inherited subType as a prefix, so each service keeps its own
    // selection. These reads run outside the try, so a session value of another type is thrown out
    // of doWork instead of giving the 500 page.
    int yearSelected = (Integer) c.session.getItems().getOrDefault(subType + ".year", this.yearSelected);
    int monthSelected = (Integer) c.session.getItems().getOrDefault(subType + ".month", this.monthSelected);
    String valueSelected = (String) c.session.getItems().getOrDefault(subType + ".value", this.valueSelected);
    try
    {
      // A non-numeric yearselect or monthselect throws NumberFormatException, which the catch
      // turns into the 500 page. The session is left unchanged because the addItem calls come
      // after all parsing.
      if(c.getRequestParameters().containsKey("yearselect"))
      {
        yearSelected = Integer.parseInt(c.getRequestParameters().get("yearselect"));
      }
      if(c.getRequestParameters().containsKey("monthselect"))
      {
        monthSelected = Integer.parseInt(c.getRequestParameters().get("monthselect"));
      }
      if(c.getRequestParameters().containsKey("valueselect"))
      {
        valueSelected = c.getRequestParameters().get("valueselect");
      }
      c.session.addItem(subType + ".year", yearSelected);
      c.session.addItem(subType + ".month", monthSelected);
      c.session.addItem(subType + ".value", valueSelected);
      
      AnalysisClient acli = new AnalysisClient(this);
      // The same map goes to both analyses, so "sqmdatelist" runs with it empty and only
      // "sqmlocation" sees year and month.
      HashMap<String, Object> ins = new HashMap<String, Object>();
      //create the page template the first time, this won't change
      // until the date list has been read too
      if (page == null || acd == null)
      {
        page = new FileClient(this).readTextFile("pages","pagewithhome.html", null);
        page = page.replace("{pagename}", "SQM Value by Location");
        //we have to get the select data and create the analysis context for the renderer first
        acd = acli.RunAnalysis("sqmdatelist", ins, null);
      }
      //now we can create the real renderer and add the points to the page from that
      // set the parameters for the request
      ins.put("year",yearSelected);
      ins.put("month", monthSelected);
      //run the data context and renderer
      AnalysisContext ac = acli.RunAnalysis("sqmlocation", ins, null);   
      
      //create the rest
      String select = buildKey(acd, yearSelected, monthSelected, valueSelected);
      //create the page and output      
      c.response = render(ac, select, valueSelected).getBytes();
    }
    catch (Exception e)
    {
      c.response = "<html><h1>Internal error page could not be rendered</h1></html>".getBytes();
      Container.getLogger().error("SQM Summary page could not load page files with exception: " + e.getMessage());
      c.responseCode = 500;
    }    
  }
  
  /**
   * Builds one script fragment per result row. The row count is the length of the first column in
   * the map's iteration order, so every column read here must be at least that long. A value
   * string that matches no case leaves value at 0 for every row. Example: row 3 with lat "51.3"
   * and long "-1.7" becomes circle p3 at [51.3, -1.7] with radius 600, coloured by its Bortle
   * colour, with a popup showing the location and value.
   */
  private String buildData(AnalysisContext a_ac, String a_valueSelected)
  {
    String data = "";
    double latitude =0;
    double longitude = 0;
    double value = 0;
    
    for(int i = 0; i < ((AnalysisData) a_ac.analysisData.values().toArray()[0]).values.size();i++)
    {
      String loc =(String) a_ac.analysisData.get("location").values.get(i);
      
      switch(a_valueSelected)
      {
        case "darkest":
          value = (Double) a_ac.analysisData.get("mmax").values.get(i);
          break;
        case "lightest":
          value = (Double) a_ac.analysisData.get("mmin").values.get(i);
          break;
        case "average":
          value = (Double) a_ac.analysisData.get("mmean").values.get(i);
          break;
      }
      
      latitude = Double.parseDouble((String)a_ac.analysisData.get("lat").values.get(i));
      longitude = Double.parseDouble((String)a_ac.analysisData.get("long").values.get(i));
      
      data += "\tvar p"+i+" = L.circle(["+latitude+", "+longitude+"], {\n"+
              "\t\tcolor: "+AnalysisCommon.getBortleColor(value)+",\n"+
              "\t\tline: 1,\n"+
              "\t\tfillColor: "+AnalysisCommon.getBortleColor(value)+",\n"+
              "\t\tfillOpacity: 0.5,\n"+
              "\t\tradius: 600}).addTo(map);\n"+
              "\tp"+i+".bindPopup(\""+loc+" mpsas= "+value+"\");\n";     
    }    
    
    return data;
  }
  
  /**
   * Builds the year, month and value select forms, each submitting on change, followed by the
   * Bortle colour key. Each year is compared only with the previous row, so only runs of equal
   * years collapse. For example, rows 2023, 2023, 2024 give two options, but 2023, 2024, 2023 give
   * three.
   */
  private String buildKey(AnalysisContext a_ac, int a_yearSelected, int a_monthSelected, String a_valueSelected)
  {
    String ret = "<table><tr><th>Year</th></tr><tr><td><form action=\"#\" method=\"POST\">"; 
    ret += "<select name=\"yearselect\" id=\"yearselect\" onchange=\"this.form.submit()\"> ";
    String years = "";
    String months = "";
    
    int lastYear = 0;
    
    for(int i = 0; i < ((AnalysisData) a_ac.analysisData.values().toArray()[0]).values.size();i++)
    {
      int year = (Integer) a_ac.analysisData.get("myear").values.get(i);
      
      int month = (Integer) a_ac.analysisData.get("mmonth").values.get(i);
      
      if(year != lastYear)
      {
        if(year == a_yearSelected)
          years += "<option value=\""+year+"\" selected=true>"+year+"</option>";
        else
          years += "<option value=\""+year+"\" >"+year+"</option>";
        lastYear = year;
      }
      
      // each month once, whatever the years it has readings in
      if(!months.contains("<option value=\""+month+"\""))
      {
        // The contains test includes the closing quote, so an option for month 10 does not hide
        // month 1. The months lookup treats month as 1-based, so month 0 throws.
        if(month == a_monthSelected)
          months += "<option value=\""+month+"\" selected=true>"+AnalysisCommon.months[month-1]+"</option>";
        else
          months += "<option value=\""+month+"\" >"+AnalysisCommon.months[month-1]+"</option>";
      }
    }
    ret += years+ "</select></form></td></tr>";
    
    ret += "<tr><th>Month</th></tr><tr><td><form action=\"#\" method=\"POST\">"; 
    ret += "<select name=\"monthselect\" id=\"monthselect\" onchange=\"this.form.submit()\"> "+months+"</select></form></td></tr>";
    
    ret += "<tr><th>Value</th></tr><tr><td><form action=\"#\" method=\"POST\">"; 
    ret += "<select name=\"valueselect\" id=\"valueselect\" onchange=\"this.form.submit()\">";
    if(a_valueSelected.equals("darkest"))
      ret += "<option value=\"darkest\" selected=true>Darkest</option>";
    else
      ret += "<option value=\"darkest\" >Darkest</option>";
    
    if(a_valueSelected.equals("average"))
      ret += "<option value=\"average\" selected=true>Average</option>";
    else
      ret += "<option value=\"average\" >Average</option>";
    
    if(a_valueSelected.equals("lightest"))
      ret += "<option value=\"lightest\" selected=true>Lightest</option>";
    else
      ret += "<option value=\"lightest\" >Lightest</option>";
    
    ret += "</select>";
    ret += "</table>\n";
    
    ret += "<table><tr><th>Point Key = Bortle</th></tr>\n";

    // Adds one key row per bortleText entry, reading bortleColours and bortleTextColour at the
    // same index, so those arrays must be at least as long.
    for(int i = 0; i < AnalysisCommon.bortleText.length; i++)
    {
      ret += "\t<tr><td style=\"background-color: "+AnalysisCommon.bortleColours[i]+"; color: "+AnalysisCommon.bortleTextColour[i]+"\">"+
              AnalysisCommon.bortleText[i]+"</td></tr>\n";
    }
    ret += "</table></form></td></tr>\n";
    
    return ret;  
  }
  
  /**
   * Order matters here. {pagebody} is replaced first so the content placeholders exist, and
   * {points} is replaced after the renderer text goes in, so a {points} inside the renderer is
   * filled too.
   */
  private String render(AnalysisContext a_ac, String a_select, String a_valueSelected)
  {
    String ret = page.replace("{pagebody}", content);
    ret = ret.replace("{map}", a_ac.renderer);
    ret = ret.replace("{points}", buildData(a_ac, a_valueSelected));
    ret = ret.replace("{key}", a_select);
    return ret;
  }
}
