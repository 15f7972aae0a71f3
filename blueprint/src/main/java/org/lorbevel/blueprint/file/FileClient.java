/*
 * Reads a text file through the file service and returns its contents to the caller. The request
 * carries the location name and file name, the service fills the FileContext, and the text is then
 * taken back out of that context.
 */
package org.lorbevel.blueprint.file;

import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;

public class FileClient {
    /**
     * Service that every request built here is sent through; it is also passed to the request as
     * its caller.
     */
    private Service service;

    public FileClient(Service a_service) {
        service = a_service;

    }

    /**
     * If the caller passes a context, it is reused, so any files it already holds stay in it. The
     * result is looked up by the same location and filename that were sent.
     */
    public String readTextFile(String location, String filename, FileContext fc) throws Exception {
        if (fc == null) {
            fc = new FileContext();
        }
        FileRequest fr = new FileRequest("ReadTextFile", service);
        fr.setLocation(location);
        fr.setFilename(filename);
        fr.addContext(fc);
        // Submit the request, then call response with its ID. The fault check and the context
        // lookup run only after response returns.
        service.request(fr);
        service.response(fr.getID());
        if (fr.getStatus() == Request.Status.FAULT) {
            throw fr.getFaultException();
        }
        return (String) fc.getFile(location, filename);
    }
}
