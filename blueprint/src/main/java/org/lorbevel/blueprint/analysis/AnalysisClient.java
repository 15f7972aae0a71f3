/*
 * Sends a RunAnalysis request through the given service and returns the analysis context once it
 * has been filled. The method builds an AnalysisRequest and attaches the context to it. It then
 * sends the request, collects the reply under the request's ID and rethrows any fault the request
 * reports.
 */
package org.lorbevel.blueprint.analysis;

import java.util.HashMap;

import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;

public class AnalysisClient {
    private Service service;

    public AnalysisClient(Service service) {
        this.service = service;
    }

    public AnalysisContext RunAnalysis(String name, HashMap<String,Object> inPars, AnalysisContext context) throws Exception {
        // A null context is replaced by an empty one, so callers may pass null.
        if (context == null)
            context = new AnalysisContext();
        AnalysisRequest ar = new AnalysisRequest("RunAnalysis", service);
        ar.setAnalysisName(name);
        ar.setInParameters( inPars);
        ar.addContext(context);
        service.request(ar);
        service.response(ar.getID());
        if (ar.getStatus() == Request.Status.FAULT)
            throw ar.getFaultException();

        return (AnalysisContext)ar.getContext(OPTYPE.ANALYSIS);
    }
}
