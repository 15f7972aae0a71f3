/*
 * Holds the WEBCOMP services, which setup registers during construction, and offers static helpers
 * that edit page text. addHeader puts a block into the page head, getComponentDiv finds divs whose
 * class starts with bpp_, and replaceDiv swaps one such div for new content. Tags are matched
 * case-insensitively on a lower-case copy, but text is cut from the original, so the page keeps
 * its own case.
 */
package org.lorbevel.blueprint.web.component;

import java.util.ArrayList;

import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;

public class WebComponentContainer extends Container {
  /**
   * The meta tags and Bootstrap stylesheet link that WebPlanMainService inserts into each page's
   * head.
   */
  public static final String BSHEADER =
    "\t\t<meta charset=\"utf-8\">\n"
    + "\t\t<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
    + "\t\t<link href=\"https://cdn.jsdelivr.net/npm/bootstrap@5.0.2/dist/css/bootstrap.min.css\" "
    + "rel=\"stylesheet\" "
    + "integrity=\"sha384-EVSTQN3/azprG1Anm3QDgpJLIm9Nao0Yz1ztcQTwFspd3yD65VohhpuuCOmLASjC\" "
    + "crossorigin=\"anonymous\">";
  
  public WebComponentContainer(int _numOperators) {
    super(OPTYPE.WEBCOMP, _numOperators);
    setup();
  }
  
  public WebComponentContainer(String a_domain, int _numOperators) {
    super(OPTYPE.WEBCOMP, a_domain, _numOperators);
    setup();
  }
  
  private void setup() {
    addService(new WebCompAutoForm(this));
    addService(new WebCompAutoTable(this));
    addService(new WebCompSimpleSummary(this));
  }
  
  public static String addHeader(String a_page, String a_item) {
    String ret = a_page;
    String lpage = a_page.toLowerCase();
    int start = lpage.toLowerCase().indexOf("<head>");
    
    if(start >= 0) {
      // if setup Head
      start=start+6;
      // A page that already holds the item, in any case, is left as is, so repeated calls add it
      // once.
      if(lpage.indexOf(a_item.toLowerCase())==-1) {
        ret= a_page.substring(0,start)+"\n"+a_item+"\n"+a_page.substring(start);
      }
    }
    else {
      // add Head
      start = lpage.indexOf("<body>");
      // With neither <head> nor <body>, the page is returned unchanged.
      if(start > -1) {
        ret= a_page.substring(0,start)+"<head>\n"+a_item+"</head>\n"+a_page.substring(start);
      }
    }    
    return ret;
  }
  
  public static ArrayList<String> getComponentDiv(String a_page) {
    String sub = "";
    String lpage = a_page.toLowerCase();
    int start=0;
    int end=0;
    ArrayList<String> ret = new ArrayList<String>();
    
    while(start > -1) {
      // The search resumes at the last closing tag, so each div is taken once; a slice ends at the
      // first </div> after its opening, and +6 covers that tag.
      start = lpage.indexOf("<div ",end);
      if(start > -1) {
        end = lpage.indexOf("</div>",start);
        // a div that is never closed holds no component
        if(end == -1) break;
        sub = lpage.substring(start, end+6);
        if(sub.contains("class=\"bpp_")) {
          // the div as the page has it, so that it can be replaced in the page
          ret.add(a_page.substring(start, end+6));
        }
      }
    }
    return ret;
  }

  public static String replaceDiv(String a_page, String a_compName , String a_content) {
    String ret = a_page;
    String sub = "";
    String lpage = a_page.toLowerCase();
    int start=0;
    
    while(sub.isEmpty() && start > -1) {
      start = lpage.indexOf("<div ",start);
      if(start > -1) {
        int end = lpage.indexOf("</div>",start);
        if(end == -1) break;
        sub = lpage.substring(start, end+6);
        // a_compName is compared with lower-case text, so only a lower-case name matches, and it
        // matches as a prefix: "table" also matches bpp_tables.
        if(sub.contains("class=\"bpp_"+a_compName)) {
          // A match fills sub and ends the loop after the first matching div, while replace swaps
          // every identical copy of it.
          ret=ret.replace(a_page.substring(start, end+6),a_content);
        } else {
          // not this component: look on from the end of this div
          sub = "";
          start = end;
        }
      }
    }
    return ret;
  }
}
