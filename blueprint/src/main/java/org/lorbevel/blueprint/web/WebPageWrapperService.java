package org.lorbevel.blueprint.web;

import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;
import org.lorbevel.blueprint.file.FileClient;

/**
 * Wraps a HTML file and presents it as page.
 * <p>A service for presenting Static HTML pages controlled by the configuration.
 * <p> The constructor takes a "location" and "page" that point to the location and page.
 * This will only cache the file on the first request for the file and leave it in memory.
 */
public class WebPageWrapperService extends Service {
  /**
   * Holds the page text once read; null means the file is read again on the next request.
   */
  private String fileCache = null;
  private int respCode;
  private String location;
  private String page;
  
  public WebPageWrapperService(Container a_owner, String a_name, String a_loc, String a_page) {
    super("App"+a_name, a_owner);
    location = a_loc;
    page = a_page;
  }

  // synchronized: the page and its code are read and set together
  @Override
  public synchronized void doWork(Request a_request) throws Exception {
    WebContext c = (WebContext)a_request.getContext(OPTYPE.WEB);

    // Only a request that finds no cached text reads the file; later ones answer from the cached
    // text and code.
    if(fileCache==null) {
      // try to read file
      try {
        fileCache = new FileClient(this).readTextFile(location, page, null);
        respCode = 200;
      }
      catch(Exception e) {
        Container.getLogger().error("Page file " + page + " could not be read for PAGE webService " + subType + ": " + e.getMessage());
        // The error page becomes the body, so a missing file still gets a response with code 404.
        fileCache = "<html><h1>404 - Page not found</h1></html>";
        respCode = 404;
      }
    }
    if (c!=null) {
      c.responseCode = respCode;
      c.response = fileCache.getBytes();
    }
    else {
      Container.getLogger().error("Missing Context for PAGE webService "+subType);
    }
    // a page that could not be read is tried again on the next request
    if (respCode == 404) {
      fileCache = null;
    }
  }
}
