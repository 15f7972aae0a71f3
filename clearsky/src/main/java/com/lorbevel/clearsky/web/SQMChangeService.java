/*
 * Renders a chart page of monthly SQM values, one line per site within a chosen region and year,
 * showing the darkest, lightest or average reading. Each request takes the selection from request
 * parameters, else the session, else the field defaults, and saves it back to the session. The
 * template and the "sqmchangeselect" analysis are loaded once, while "sqmchange" runs on each
 * request. buildData fills the label and dataset fields, buildKey reads the site names from them,
 * and render reads them along with select. These calls share instance state, so they run in that
 * order inside a lock on the service.
 */
package com.lorbevel.clearsky.web;

import com.lorbevel.clearsky.AnalysisCommon;

import java.util.ArrayList;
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

public class SQMChangeService extends Service
{ 
  private String page = null;
  private String content = "<table><tr><td>{Graph}</td><td>{key}</td></tr></table>";
  
  /**
   * Key HTML from the latest buildKey call, read by render; it is set and read only inside the
   * synchronized block.
   */
  private String select;
  
  /**
   * Line colours by site index, cycled by the same modulo in buildKey and render so that key row i
   * and chart line i agree; textColour gives key text that stays readable on each background.
   */
  private String colours[] = new String[] {"#03045E","#0077B6","#00B4D8","#90E0EF","#CAF0F8"};
  private String textColour[] = new String[] {"white","white","black","black","black"};
  
  /**
   * Chart x-axis labels: quoted month names joined by ", ", in the order they first appear in the
   * rows.
   */
  private String labels = "";
  
  /**
   * These three lists are parallel: entry i holds one site's name, its comma-separated {x, y}
   * points, and the Bortle colour of each point.
   */
  private ArrayList<String> datasetName;
  private ArrayList<String> dataSetData;
  private ArrayList<String> datasetBortle;
  
  // the first selection; each visitor's own selection is kept in their session
  private int yearSelected = 2024;
  private String regionSelected = "Collingbourne Area";
  private String valueSelected = "darkest";
  
  private AnalysisContext acd = null;
  
  public SQMChangeService(Container a_owner)
  {
    super("AppSQMChange", a_owner);
    

  }
  
  @Override
  public void doWork(Request a_request) throws Exception
  {
    WebContext c = (WebContext) a_request.getContext(OPTYPE.WEB);
    c.responseCode = 200;    
    int yearSelected = (Integer) c.session.getItems().getOrDefault(subType + ".year", this.yearSelected);
    String regionSelected = (String) c.session.getItems().getOrDefault(subType + ".region", this.regionSelected);
    String valueSelected = (String) c.session.getItems().getOrDefault(subType + ".value", this.valueSelected);
    try
    {
      if(c.getRequestParameters().containsKey("yearselect"))
      {
        yearSelected = Integer.parseInt(c.getRequestParameters().get("yearselect"));
      }
      if(c.getRequestParameters().containsKey("regionselect"))
      {
        regionSelected = c.getRequestParameters().get("regionselect");        
      }
      if(c.getRequestParameters().containsKey("valueselect"))
      {
        valueSelected = c.getRequestParameters().get("valueselect");
      }
      c.session.addItem(subType + ".year", yearSelected);
      c.session.addItem(subType + ".region", regionSelected);
      c.session.addItem(subType + ".value", valueSelected);
      
      AnalysisClient acli = new AnalysisClient(this);
      // "sqmchangeselect" runs with this map still empty; year and region are added only for
      // "sqmchange".
      HashMap<String, Object> ins = new HashMap<String, Object>();
      //create the page template the first time, this won't change
      // until the select data has been read too
      if (page == null || acd == null)
      {
        page = new FileClient(this).readTextFile("pages","pagewithhome.html", null);
        page = page.replace("{pagename}", "SQM Monthly Change");
        //we have to get the select data and create the analysis context for the renderer first
        acd = acli.RunAnalysis("sqmchangeselect", ins, null);
      }
      //now we can create the real renderer and add the points to the page from that
      // set the parameters for the request
      ins.put("year",yearSelected);
      ins.put("region",regionSelected+"%");
      //run the data context and renderer
      AnalysisContext ac = acli.RunAnalysis("sqmchange", ins, null);       
      
      //create the rest, one request at a time as the data sets are fields
      synchronized (this)
      {
        buildData(ac, valueSelected);  
        select = buildKey(acd, yearSelected, regionSelected, valueSelected);
        //create the page and output      
        c.response = render(ac).getBytes();
      }
    }
    catch (Exception e)
    {
      c.response = "<html><h1>Internal error page could not be rendered</h1></html>".getBytes();
      Container.getLogger().error("SQM Summary page could not load page files with exception: " + e.getMessage());
      c.responseCode = 500;
    }   
  }
 
  /**
   * Groups rows into datasets by site, starting a new dataset whenever the site differs from the
   * previous row's, so rows must arrive grouped by site. For example, rows "R - x" for months 1
   * and 2 followed by "R - y" for month 1 give datasetName [x, y] and two point lists, the first
   * with two points. A value string matching no case leaves every value at 0.
   */
  private void buildData(AnalysisContext a_ac, String a_valueSelected)
  {
    String data = "";
    String bortle = "";
    String lastLoc = "";
    labels = "";
    datasetName = new ArrayList<>();
    dataSetData = new ArrayList<>();
    datasetBortle = new ArrayList<>();
    
    double value=0;
    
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
      
      // "mth" holds a 1-based month number, turned into its name for both the labels and the
      // points.
      String mnth = AnalysisCommon.months[(Integer) a_ac.analysisData.get("mth").values.get(i)-1];
      
      // A substring test on the label text, so each month name is added only once.
      if(!labels.contains(mnth))
      {
        if(!labels.isEmpty())
          labels += ", ";
        labels += "'"+mnth+"'";
      }
      
      // location names are "region - site", each site is its own line
      loc = loc.split("-")[1].trim();
      
      // On the first row lastLoc is empty, so only the name is added; on later site changes the
      // finished points and colours are stored first.
      if(lastLoc.isEmpty()||!loc.equals(lastLoc))
      {
        if(!lastLoc.isEmpty())
        {
          dataSetData.add(data);
          datasetBortle.add(bortle);
          data = "";
          bortle = "";
        }
        lastLoc = loc;
        datasetName.add(loc);        
      }
      if(data.isEmpty())
      {
        data +="{x: '"+mnth+"', y: "+value+" }";
        bortle += AnalysisCommon.getBortleColor(value);
      }
      else
      {
        data +=",{x: '"+mnth+"', y: "+value+" }";
        bortle += ","+AnalysisCommon.getBortleColor(value);
      }
    }
    // The last site's lists are stored after the loop. With no rows, datasetName stays empty while
    // the other two lists get one empty entry, which is never read because buildKey and render
    // loop over datasetName.
    dataSetData.add(data);
    datasetBortle.add(bortle);
  }
  
  
  /**
   * Must run after buildData, because the line key lists datasetName. Years and regions are each
   * compared only with the previous row, so rows must be ordered to avoid repeated options. The
   * region is the part of the location before the first "-".
   */
  private String buildKey(AnalysisContext a_ac, int a_yearSelected, String a_regionSelected, String a_valueSelected)
  {
    String ret = "<table><tr><th>Year</th></tr><tr><td><form action=\"#\" method=\"POST\">"; 
    ret += "<select name=\"yearselect\" id=\"yearselect\" onchange=\"this.form.submit()\"> ";
    
    String years = "";
    String regions = "";
    
    int lastYear = 0;
    String lastLoc = "";
    
    for(int i = 0; i < ((AnalysisData) a_ac.analysisData.values().toArray()[0]).values.size();i++)
    {
      int year = (Integer) a_ac.analysisData.get("myear").values.get(i);
      String loc =(String) a_ac.analysisData.get("location").values.get(i);
      
      if(year != lastYear)
      {
        if(year == a_yearSelected)
          years += "<option value=\""+year+"\" selected=true>"+year+"</option>";
        else
          years += "<option value=\""+year+"\" >"+year+"</option>";
        lastYear = year;
      }
      
      loc = loc.split("-")[0].trim();
      
      if(!loc.equals(lastLoc))
      {
        if(loc.equals(a_regionSelected))
        {
          regions += "<option value=\""+loc+"\" selected=true>"+loc+"</option>";
        }
        else
        {
          regions += "<option value=\""+loc+"\" >"+loc+"</option>";
        }
        lastLoc = loc;
      }
    }
    ret += years+ "</select></form></td></tr>";
    
    ret += "<tr><th>Region</th></tr><tr><td><form action=\"#\" method=\"POST\">"; 
    ret += "<select name=\"regionselect\" id=\"regionselect\" onchange=\"this.form.submit()\"> "+regions+"</select></form></td></tr>";
    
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
    
    ret += "<table><tr><th>Line Key = Location</th></tr>\n";

    // Checkbox dsN calls checkOnClick(N) with the same index as dataset N in the chart data.
    for(int i = 0; i < datasetName.size(); i++)
    {
      // the colours start again after the fifth site
      ret += "\t<tr><td style=\"background-color: "+colours[i % colours.length]+"; color: "+textColour[i % textColour.length]+"\">"+
              datasetName.get(i)+"</td><td><input type='checkbox' id='ds"+i+"' checked onclick=\"checkOnClick("+i+")\"></td></tr>\n";
    }
    ret += "</table>\n";
    ret += "<table><tr><th>Point Key = Bortle</th></tr>\n";

    // Adds one key row per bortleText entry, reading both colour arrays at the same index.
    for(int i = 0; i < AnalysisCommon.bortleText.length; i++)
    {
      ret += "\t<tr><td style=\"background-color: "+AnalysisCommon.bortleColours[i]+"; color: "+AnalysisCommon.bortleTextColour[i]+"\">"+
              AnalysisCommon.bortleText[i]+"</td></tr>\n";
    }
    ret += "</table></form></td></tr>\n";

    return ret;  
  }
  
  /**
   * Writes a script that defines const data with the month labels and one dataset per site, then
   * appends the analysis renderer text after it. Each dataset's borderColor uses the same modulo
   * colour as its key row, and backgroundColor lists the Bortle colour of each point.
   */
  private String render(AnalysisContext a_ac)
  {
    String graph = "<script>\n";
    
    graph += "\tconst data = {\n";
    graph += "\t\tlabels: [" + labels + "],\n";
    graph += "\t\tdatasets: [\n";
    
    for(int i = 0; i < datasetName.size(); i++)
    {
      // each line of SQM data
      if(i > 0)
      {
        // A comma separates each dataset from the one before it, so none follows the last.
        graph += ",\n";
      }
      else
      {
        graph += "\n";
      }
      graph += "\t\t\t{ label: '" + datasetName.get(i) + "',\n";
      graph += "\t\t\tdata: [" + dataSetData.get(i) + "],\n";
      graph += "\t\t\tborderColor: '" + colours[i % colours.length] + "',\n";
      graph += "\t\t\tbackgroundColor: [" + datasetBortle.get(i) + "],\n";
      graph += "\t\t\tpointRadius: 10}";
    }

    graph += "\t\t]\n\t};\n";

    graph += "</script>"+a_ac.renderer;
    
    // {Graph} and {key} exist only after {pagebody} is replaced with content.
    String ret = page.replace("{pagebody}", content);
    ret = ret.replace("{Graph}", graph);
    ret = ret.replace("{key}", select);
    return ret;
  }
}
