/*
 * Serves one fixed HTML page, built on the first request by reading a page template and a portal
 * body from the "pages" files and putting the page name and body into the template. The finished
 * page is cached in a field and returned for later requests. If reading fails, the request gets a
 * 500 error page and the cache is cleared, so the next request tries again.
 */
package com.lorbevel.clearsky.web;

import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;
import org.lorbevel.blueprint.file.FileClient;
import org.lorbevel.blueprint.web.WebContext;

public class PortalService extends Service
{
  private String page = null;  
  private String portal = null;  
  
  public PortalService(Container a_owner)
  {
    super("App", a_owner);
    
  }

  @Override
  public void doWork(Request a_request) throws Exception
  {
    WebContext c = (WebContext) a_request.getContext(OPTYPE.WEB);
    c.responseCode = 200;   
    if (page == null)
    {
      try
      {
        page = new FileClient(this).readTextFile("pages","page.html", null);
        portal = new FileClient(this).readTextFile("pages","portal.html", null);
        page = page.replace("{pagename}", "Portal");
        page = page.replace("{pagebody}", portal);
      }
      catch (Exception e)
      {
        c.response = "<html><h1>Internal error page files not loaded</h1></html>".getBytes();
        Container.getLogger().error("Data Entry page could not load page files with exception: " + e.getMessage());
        c.responseCode = 500;
        // build the whole page again on the next request
        page = null;
      } 
    }
    
    // After a failed load page is null, and the 500 code set in the catch keeps it from being
    // read.
    if(c.responseCode == 200)
    {
      c.response = page.getBytes();
    }
  }
}
