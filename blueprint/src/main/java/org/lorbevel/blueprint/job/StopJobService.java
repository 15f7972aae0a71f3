/*
 * Cancels a job's scheduled future, waits until it reports done, and drops the job from the
 * container's active map.
 */
package org.lorbevel.blueprint.job;

import org.lorbevel.blueprint.base.BluePrintException;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;

public class StopJobService extends Service{

	public StopJobService(Container a_owner) {
		super("StopJob", a_owner);
		
	}

	@Override
	public void doWork(Request _request) throws Exception {
		JobContext jc = (JobContext) _request.getContext(OPTYPE.JOB);
		JobRequest jr = (JobRequest) _request;
		JobContainer jctr = (JobContainer) owner;
		if(jc!=null)
		{
			Job job = jc.jobs.get(jr.getPbid());
			if(job!=null)
			{
				// Assumes the job was started, so scheduledFuture is set; a job never started has
				// a null future here.
				if(!job.status.scheduledFuture.isDone())
				{
					// false lets a run already in progress finish; the job will not be run again.
					job.status.scheduledFuture.cancel(false);
					// wait until the cancellation has taken effect
					while(!job.status.scheduledFuture.isDone())
					{
						
						Thread.sleep(1);
					}	
					
				}
				// Removed even when the future was already done, as with a finished one-shot job.
				jctr.getActiveJobs().remove(job.BPID);
			}else
				throw new BluePrintException(this, "No Job in Context for id " + jr.getPbid());
		}
		else
			throw new BluePrintException(this, "No Job Context found in request");
	}

}
