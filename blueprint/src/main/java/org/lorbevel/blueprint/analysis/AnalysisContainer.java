/*
 * Container of the ANALYSIS operation type that registers an AnalysisRunService when it is built,
 * so it can serve requests named RunAnalysis; the two constructors differ only in whether a domain
 * is passed on.
 */
package org.lorbevel.blueprint.analysis;

import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;

public class AnalysisContainer extends Container {
    public AnalysisContainer(int numOfOperators) {
        super(OPTYPE.ANALYSIS,numOfOperators);
        addService(new AnalysisRunService(this));
    }

    public AnalysisContainer(String domain, int numOfOperators) {
        super(OPTYPE.ANALYSIS,domain,numOfOperators);
        addService(new AnalysisRunService(this));
    }
}
