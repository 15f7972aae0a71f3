/*
 * Carries an analysis through a request: the out-parameter columns keyed by name, the
 * in-parameters in the order the query binds them, and the renderer markup. Every field starts
 * empty rather than null, so services can add to them directly.
 */
package org.lorbevel.blueprint.analysis;

import java.util.ArrayList;
import java.util.HashMap;

import org.lorbevel.blueprint.base.Context;
import org.lorbevel.blueprint.base.OPTYPE;

public class AnalysisContext extends Context {
    public HashMap<String, AnalysisData> analysisData;
    public String renderer;
    public ArrayList<AnalysisData> inParameters;

    public AnalysisContext() {
        super(OPTYPE.ANALYSIS);
        analysisData = new HashMap<String, AnalysisData>();
        renderer = "";
        inParameters = new ArrayList<AnalysisData>();
    }
}
