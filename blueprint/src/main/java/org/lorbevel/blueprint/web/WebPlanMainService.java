/*
 * Serves plan pages over HTTP by looking up the request's service path in page_defs.yaml, whose
 * entry gives a type and a param. A "file" page is read below the page root and cached by path. A
 * "service" page comes from running the named service against the same WebContext. The page then
 * gets the Bootstrap header, and each div whose class starts with bpp_ is looked up in
 * component_defs.yaml. For service components, that div is replaced by the markup a WEBCOMP
 * service writes into a WebComponentContext. Code and body stay in the WebContext until the end,
 * where they are written to the exchange; once a non-200 code is recorded, its error body is sent
 * instead of the page.
 */
package org.lorbevel.blueprint.web;

import com.sun.net.httpserver.Headers;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.lorbevel.blueprint.base.BluePrintException;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;
import org.lorbevel.blueprint.data.yaml.DataYamlDocument;
import org.lorbevel.blueprint.data.yaml.DocumentDataObject;
import org.lorbevel.blueprint.web.component.WebComponentContainer;
import org.lorbevel.blueprint.web.component.WebComponentContext;

public class WebPlanMainService extends Service {
  private String pageroot;
  private String comproot;
  /**
   * Keyed by the service path such as "index", not by the file name, and kept for the life of this
   * service instance.
   */
  private WebPageCache pageCache = new WebPageCache();
  // each service has the definitions of its own page roots
  private DataYamlDocument pageDefs = null;
  /**
   * Both documents stay null until loadDefs reads them; a failed read leaves them null, so the
   * next request tries again.
   */
  private DataYamlDocument compDefs = null;

  public WebPlanMainService(Container a_owner) {
    super("PlanMain", a_owner);
    
    // The property keys are the owner's domain plus a fixed suffix, so domain d reads
    // d.web.planpagehome and d.web.plancomponentshome.
    pageroot = (String)Container.getAppProperties().get(owner.getDomain()+".web.planpagehome");
    comproot = (String)Container.getAppProperties().get(owner.getDomain()+".web.plancomponentshome");

  }

  // one operator reads the definitions, the others wait until they are parsed
  private synchronized void loadDefs() throws BluePrintException {
    ArrayList<String> doc = new ArrayList<String>();
    // Each document is parsed once per instance; checking inside the synchronized method keeps
    // concurrent first requests from parsing it twice.
    if(pageDefs==null) {
      try (BufferedReader reader = new BufferedReader(new FileReader(pageroot+"/page_defs.yaml"))) {
        String line = reader.readLine();
        while (line != null) {
          doc.add(line);
          line = reader.readLine();
        }
        pageDefs = new DataYamlDocument(Container.getLogger());
        pageDefs.parseDoc(doc);
        Container.getLogger().log("page_defs.yaml from "+pageroot);
      } catch (IOException e) {
        // The IOException becomes a BluePrintException, which ends doWork before anything is
        // written to the exchange.
        throw new BluePrintException("Error reading page_defs.yaml from "+pageroot+" "+e.getMessage());          
      }
    }

    if(compDefs==null) {
      // A fresh list, since otherwise the page definition lines would be parsed again as component
      // definitions.
      doc = new ArrayList<String>();
      try (BufferedReader reader = new BufferedReader(new FileReader(comproot+"/component_defs.yaml"))) {
        String line = reader.readLine();
        while (line != null) {
          doc.add(line);
          line = reader.readLine();
        }
        compDefs = new DataYamlDocument(Container.getLogger());
        compDefs.parseDoc(doc);
        Container.getLogger().log("component_defs.yaml from "+comproot);
      } catch (IOException e) {
        throw new BluePrintException("Error reading component_defs.yaml from "+comproot+" "+e.getMessage());          
      }
    }
  }

  /**
   * Reads a page file below pageroot line by line and ends every line with a newline, so a last
   * line without one still gets it.
   */
  private String loadPage(String a_pageName) throws BluePrintException {
    StringBuilder page = new StringBuilder();

    try (BufferedReader reader = new BufferedReader(new FileReader(pageroot+"/"+a_pageName))) {
      String line = reader.readLine();
      while (line != null) {
        page.append(line).append("\n");
        line = reader.readLine();
      }
    } catch (IOException e) {
      throw new BluePrintException("Error reading page_defs.yaml from "+pageroot+" "+e.getMessage());          
    }
    return page.toString();
  } 

  @Override
  public void doWork(Request a_request) throws Exception {
    loadDefs();

    WebContext c = (WebContext)a_request.getContext(OPTYPE.WEB);
    c.responseMime = "text/html";
    c.responseCode = 200;

    String path = c.getServiceString();
    // An empty service path maps to the "index" entry.
    if(path.isEmpty()) path = path + "index";
    String pageType = "", pageParam="", page="";

    try {
      // An entry is a list whose first element holds "type" and "param"; a missing entry or other
      // shape throws here and becomes the 500 below, leaving pageType empty.
      pageType=(String)((DocumentDataObject)((ArrayList)pageDefs.getDocument().getAttribute(path)).get(0)).getAttribute("type");
      pageParam=(String)((DocumentDataObject)((ArrayList)pageDefs.getDocument().getAttribute(path)).get(0)).getAttribute("param");
    } catch(Exception e) {
      c.responseCode = 500;
      c.response = "<html><h1>500 - Server Error </h1><br><h2> Failed to get page Definition</html>".getBytes();
      Container.getLogger().error("Failed to get Page Definition for "+c.getContextString()+c.getServiceString()+" due to "+e.getMessage());
    }

    // get the page
    if(c.responseCode==200) {
      if(pageType.equals("file")) {
        // null means this path has not been cached yet.
        page=pageCache.getCachedPage(path);
        if(page==null) {
          // load page
          page=loadPage(pageParam);        
          pageCache.cachePage(path,page);
          Container.getLogger().debug("Page loaded for "+path+" from "+pageroot+"/"+pageParam);
        }
      }
      else if(pageType.equals("service")) {
        // Find Service from YAML and execute
        Request request = new Request(OPTYPE.WEB, owner.getDomain(),pageParam,this);
        // The service named by param must exist in the owning container, otherwise the page is
        // answered as 404.
        if (owner.getService(request.getService() ) != null) {
          // The same WebContext goes along, so the called service writes its code and body
          // straight into c.
          request.addContext(c);
          try {
            long rid = request(request);
            response(rid);
            if(request.getStatus() == Request.Status.RESPONSE) {
              // A code of 0 left by the called service counts as 200.
              if(c.responseCode == 0) {
                c.responseCode = 200;
              }
              // If the service set a code other than 200, its own body stays in c.response,
              // because the page replaces the body only on 200.
              page = new String(c.response);
              Container.getLogger().debug("Successful execution of service "+
                                          c.getContextString()+"/"+c.getServiceString()+
                                          " with return code "+c.responseCode);
            }
            else {
              // handle Fault
              throw request.getFaultException();
            }
          }
          catch (Exception e) {
            c.responseCode = 500;
            c.response = ("<html><h1>500 - Server Error </h1><br><h2> Message = "+e.getMessage()+"</html>").getBytes();
            Container.getLogger().error("Unsuccessful execution of service "+
                                        c.getContextString()+c.getServiceString()+
                                        " with return code "+c.responseCode);
          }
        }
        else {
          // Cant Find Service defined in YAML
          c.responseCode = 404;
          c.response = ("<html><h1>404 - Page not found</h1></html>").getBytes();
          Container.getLogger().error("Page not found for "+request.getService());
        }
      }
      else {
        // Unknown page definition
        c.responseCode = 500;
        c.response = ("<html><h1>500 - Server Error </h1><br><h2>Unknown Page Type definition "+pageType+"</h2></html>").getBytes();
        Container.getLogger().error("Unknown Page Type Definition "+pageType);
      }
    } 
    // add Headers for Bootstrap
    // add components
    ArrayList<String> divs = WebComponentContainer.getComponentDiv(page);
    
    // After an error the page is still empty, so no divs are found and addHeader returns it
    // unchanged.
    page = WebComponentContainer.addHeader(page,WebComponentContainer.BSHEADER);
    for(String div : divs) {
      String compName = "";
      // component name follows the "bpp_" class prefix
      // the div keeps the page's own case, the name is looked up in lower case
      int start = div.toLowerCase().indexOf("class=\"bpp_")+11;
      // 11 is the length of class="bpp_, so start is the first name character; for <div
      // class="bpp_Table"> the name runs to the next quote and is looked up as "table".
      int end = div.indexOf("\"",start);
      compName = div.substring(start, end).toLowerCase();
      // A missing definition gives null and is only logged, leaving the div in the page as
      // written.
      ArrayList compDef = (ArrayList)compDefs.getDocument().getAttribute(compName);
      String compType= compDef == null ? null : (String)((DocumentDataObject)compDef.get(0)).getAttribute("type");
      String compParam= compDef == null ? null : (String)((DocumentDataObject)compDef.get(0)).getAttribute("param");
      if(compType != null && compParam != null ) {
        if(compType.equals("file")) {
          // file components need no processing
        }
        else if(compType.equals("service")) {
          // setup the command and call the service
          WebComponentContext wcc = new WebComponentContext();
          // configDiv carries the div text from the page to the component service.
          wcc.configDiv = div;
          Request request = new Request(OPTYPE.WEBCOMP, owner.getDomain(),compParam,this);
          request.addContext(c);
          request.addContext(wcc);
          // add the retrieved code to the page
          try {
            long rid = request(request);
            response(rid);
            if(request.getStatus() == Request.Status.RESPONSE) {
              // String.replace swaps every copy of this exact div text, so identical divs receive
              // the same markup.
              page = page.replace(div, wcc.divReplace);
              Container.getLogger().debug("Successful execution of service "+
                                          c.getContextString()+"/"+c.getServiceString()+
                                          " with return code "+c.responseCode);
            }
            else {
              // handle Fault
              throw request.getFaultException();
            }
          }
          catch (Exception e) {
            // A failed component sets 500 with an error body; later components still run, but the
            // final step keeps this body.
            c.responseCode = 500;
            c.response = ("<html><h1>500 - Server Error </h1><br><h2> Message = "+e.getMessage()+"</html>").getBytes();
            Container.getLogger().error("Unsuccessful execution of service "+
                                        c.getContextString()+c.getServiceString()+
                                        " with return code "+c.responseCode);
          }
        }
        else {
          // Unknown component type
          Container.getLogger().error("Now compoent type "+compType+" for component "+compName);
        }
      }
      else {
        // Missing component definition
        Container.getLogger().error("Now compoent definition for "+compName);
      }
    }

    // keep the error body when a failure was recorded
    if(c.responseCode==200) {
      c.response = page.getBytes();
    }

    Headers responseHeaders = c.exchange.getResponseHeaders();
    // Content-Type comes from c.responseMime, set to text/html above unless a called service
    // changed it.
    responseHeaders.set("Content-Type", c.responseMime);
    try {
      // A length of 0 makes the JDK HTTP server send the body chunked, so its size need not be
      // known in advance.
      c.exchange.sendResponseHeaders(c.responseCode,0);
      c.exchange.getResponseBody().write(c.response);
      c.exchange.getResponseBody().flush();
      c.exchange.getResponseBody().close();
    } catch (IOException e) {
      Container.getLogger().error("Error sending Page response "+e.getLocalizedMessage());      
      // On a send failure the exchange is closed and the exception is rethrown to the caller.
      c.exchange.close();
      throw e;
    } 
  }
}
