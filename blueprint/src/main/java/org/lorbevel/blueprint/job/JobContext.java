/*
 * Carries jobs, keyed by BPID, between the job clients and services.
 */
package org.lorbevel.blueprint.job;

import java.util.HashMap;

import org.lorbevel.blueprint.base.Context;
import org.lorbevel.blueprint.base.OPTYPE;

public class JobContext extends Context {
	/**
	 * Public, and may be replaced outright by GetJobStatusService.
	 */
	public HashMap<String, Job> jobs;
	
	public JobContext() {
		super(OPTYPE.JOB);
		jobs = new HashMap<String, Job>();
	}

}
