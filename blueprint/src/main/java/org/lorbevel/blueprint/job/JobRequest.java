/*
 * Request to a job service. Besides the base request data, it carries the BPID of the job it is
 * about.
 */
package org.lorbevel.blueprint.job;

import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;

public class JobRequest extends Request {
    /**
     * Null means no particular job; GetJobStatusService then returns all active jobs.
     */
    private String pbid = null;

    /**
     * Uses the domain "default".
     */
    public JobRequest(String a_service, Service a_caller) {
        super(OPTYPE.JOB, "default", a_service, a_caller);
    }

    public JobRequest(String a_domain, String a_service, Service a_caller) {
        super(OPTYPE.JOB, a_domain, a_service, a_caller);
    }

    public String getPbid() {
        return pbid;
    }

    public void setPbid(String pbid) {
        this.pbid = pbid;
    }
}
