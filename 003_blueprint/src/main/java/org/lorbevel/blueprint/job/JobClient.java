package org.lorbevel.blueprint.job;

import java.util.HashMap;

import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;

public class JobClient
{
	private Service service;
	
	/**
	 * @param a_service the service to submit the client requests to
	 */
	public JobClient (Service a_service)
	{
		this.service = a_service;
	}
	
	/** 
	 * 
	 * Start the given passed in job on the given context
	 * 
	 * @param job
	 * @param jc
	 * @throws Exception
	 */
	public void startJob (Job job, JobContext jc) throws Exception 
	{
		String ret = "";

		if (jc == null)
		{	jc = new JobContext();
			jc.jobs.put(job.BPID, job);
		}
		
		JobRequest jr = new JobRequest ("StartJob", service);
		jr.setPbid(job.BPID);
		jr.addContext(jc);
		service.request(jr);
		service.response(jr.getID());
		
		if (jr.getStatus() == Request.Status.FAULT)
		{
			throw jr.getFaultException();
		}
	}
	
		/** 
		 * 
		 * Stop the given passed in job on the given context
		 * 
		 * @param job
		 * @param jc
		 * @throws Exception
		 */
		public void stopJob (Job job, JobContext jc) throws Exception 
		{
			String ret = "";

			if (jc == null)
			{	jc = new JobContext();
				jc.jobs.put(job.BPID, job);
			}
			
			JobRequest jr = new JobRequest ("StopJob", service);
			jr.setPbid(job.BPID);
			jr.addContext(jc);
			service.request(jr);
			service.response(jr.getID());
			
			if (jr.getStatus() == Request.Status.FAULT)
			{
				throw jr.getFaultException();
			}

		}
	
		/** 
		 * 
		 * Get The Status of all the jobs
		 * 
		 * @throws Exception
		 */
		public HashMap<String, Job> getAllJobsStatus() throws Exception 
		{
			JobContext jc = new JobContext();
			JobRequest jr = new JobRequest ("GetJobStatus", service);
			jr.addContext(jc);
			service.request(jr);
			service.response(jr.getID());
			
			if (jr.getStatus() == Request.Status.FAULT)
			{
				throw jr.getFaultException();
			}
			else
			{
				return jc.jobs;
			}
		}
		
}
