/*
 * Service that copies job entries from the owning JobContainer's active-job map into the request's
 * JobContext. With no job ID it returns every active job; with an ID it returns that one entry.
 */
package org.lorbevel.blueprint.job;

import org.lorbevel.blueprint.base.BluePrintException;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;

public class GetJobStatusService extends Service {

	public GetJobStatusService(Container a_owner) {
		super("GetJobStatus", a_owner);
	}

	@Override
	public void doWork(Request _request) throws Exception {
		JobContext jc = (JobContext) _request.getContext(OPTYPE.JOB);
		JobRequest jr = (JobRequest) _request;
		JobContainer jctr = (JobContainer) this.owner;
		if (jc != null) {
			if (jr.getPbid() == null) {
				// Assigns the container's own map rather than a copy, so the caller then sees
				// later additions and removals made by the start and stop services.
				jc.jobs = jctr.getActiveJobs();
			} else {
				// If the ID is not active, the entry is still added with a null value.
				jc.jobs.put(jr.getPbid(), jctr.getActiveJobs().get(jr.getPbid()));
			}
		} else
			throw new BluePrintException(this, "No Job Context found in request");
	}

}
