/*
 * Request of the ANALYSIS type that carries the analysis name and three string-keyed maps: input
 * values, config parameters read from the definition (name, type and sql of the data service) and
 * render parameters. All maps start empty. setInParameters stores the caller's map itself instead
 * of a copy, so later changes on either side show up in the other.
 */
package org.lorbevel.blueprint.analysis;

import java.util.HashMap;

import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;

public class AnalysisRequest extends Request {
    private String analysisName;
    private HashMap<String, Object> inParameters;
    private HashMap<String, String> configParameters;
    private HashMap<String, String> renderParameters;
    public AnalysisRequest(String serviceName,  Service callingService) {
        super(OPTYPE.ANALYSIS,serviceName,callingService);
        analysisName = null;
        inParameters = new HashMap<String, Object>();
        configParameters = new HashMap<String, String>();
        renderParameters = new HashMap<String, String>();
    }
    public AnalysisRequest(String domain, String serviceName,  Service callingService) {
        super(OPTYPE.ANALYSIS,domain, serviceName,callingService);
        analysisName = null;
        inParameters = new HashMap<String, Object>();
        configParameters = new HashMap<String, String>();
        renderParameters = new HashMap<String, String>();

    }
    public String getAnalysisName() {
        return analysisName;
    }
    public void setAnalysisName(String analysisName) {
        this.analysisName = analysisName;
    }
    public HashMap<String, Object> getInParameters() {
        return inParameters;
    }
    public void setInParameter(String parName, Object value) {
        this.inParameters.put(parName,value);
    }
    public void setConfigParameter(String parName, String value) {
        this.configParameters.put(parName,value);
    }
    public HashMap<String, String> getConfigParameters() {
        return configParameters;
    }
    public void setRenderParameter(String parName, String value) {
        this.renderParameters.put(parName,value);
    }
    public HashMap<String, String> getRenderParameters() {
        return renderParameters;
    }

    public void setInParameters(HashMap<String, Object> params) {
        this.inParameters = params;
    }

    /**
     * Overwrites the inherited target service name, which lets the run service redirect this same
     * request to the data service named in the definition.
     */
    public void setService(String serviceName) {
        this.service = serviceName;
    }
    /**
     * Exposed so AnalysisRunService can keep the original caller before it swaps in itself.
     */
    @Override
    public Service getCallingService() {
        return callingService;
    }
}
