package com.lorbevel.clearsky.web;

import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;
import org.lorbevel.blueprint.file.FileClient;
import org.lorbevel.blueprint.security.authentication.AuthPasscodeClient;
import org.lorbevel.blueprint.web.WebContext;

public class PasscodeLogin extends Service {

    private String floc = "pages";
    private String page;

    /**
     * Create the service
     * @param a_owner
     */
    public PasscodeLogin(Container a_owner){
        super("AppPasscode",a_owner);
    }

    @Override
    public void doWork(Request a_request) throws Exception {

        //  Get the web context before rendering the page
        WebContext c = (WebContext) a_request.getContext(OPTYPE.WEB);
        String resp = "";

        c.responseCode = 200;

        // The cached page already holds the login form. {errmsg} is left in it so each response
        // fills in its own message.
        if (page == null) {
            try {
                //  Get the login page components
                FileClient fc = new FileClient(this);
                page = fc.readTextFile(floc, "page.html", null);
                // Place the page name and the login form
                page = page.replace("{pagename}","Login");
                page = page.replace("{pagebody}",fc.readTextFile(floc, "login.html", null));
            } catch (Exception e) {
                resp = "<html><h1>" + "Internal error page files not loaded" + "</h1></html>";
                Container.getLogger().error("Data Entry page could not load page files with exception: " + e.getMessage());
                c.responseCode = 500;
                //  Build the whole page again on the next request
                page = null;
            }

        }
        if (c.responseCode == 200) {
            try {
                //  This service will be called with an action=login indicating that the user has pressed the button
                if (c.getRequestParameters().containsKey("action")) {
                    String action = c.getRequestParameters().get("action");
                    if (action.equals("login")){
                        //  Get the passcode from the form
                        String passcode = c.getRequestParameters().get("passcode");
                        if (passcode != null){
                            //  Instantiate the authenticator
                            AuthPasscodeClient apc = new AuthPasscodeClient(this);
                            //   Add the authentication details to the session
                            c.session.setAuthentication(apc.Authenticate(passcode));
                            //  Render appropriate message if authentication passed
                            if (!c.session.getAuthentication().isAuthenticated()){
                                resp = page.replace("{errmsg}","Invalid passcode please try again");
                            } else {
                                //  We are authenticated so send the request back to what ever service
                                //  requested authentication. This is held in the web contexts source.
                                Request request = new Request(OPTYPE.WEB,owner.getDomain(),"App" + c.source.replace("/",""),this);
                                request.addContext(c);
                                //  Clear the redirect before passing the request on
                                c.setRedirect(null);
                                //  The page sees the request as a plain visit, without the login form's parameters
                                c.getRequestParameters().clear();
                                //  Send the request and wait for a response
                                request(request);
                                response(request.getID());
                                //  Now set that as the response for the login request
                                resp = new String(c.response);
                            }
                        } else {
                            resp = page.replace("{errmsg}","Please enter a Passcode");
                        }
                    }
                } else {
                    // No action parameter means a first visit, so the form is shown with no
                    // message.
                    resp = page.replace("{errmsg}","");
                }
            } catch (Exception e){
                resp = "<html><h1>Internal Error - Processing page</h1></html>";
                c.responseCode = 500;
                Container.getLogger().error("Data Entry page failure with exception: " + e.getMessage());
            }
        }
        c.response = resp.getBytes();
    }
}
