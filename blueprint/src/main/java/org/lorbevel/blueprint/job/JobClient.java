/*
 * Client-side helpers that build job requests, send them through one service, and turn a faulted
 * request into a thrown exception.
 */
package org.lorbevel.blueprint.job;

import java.util.HashMap;

import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;

//Client for the job services
public class JobClient {

	private Service service;

	public JobClient(Service a_service) {
		service = a_service;

	}

	public void startJob(Job job, JobContext jc) throws Exception {

		// Only when no context is given is the job added automatically. A supplied context must
		// already contain the job under its BPID, or StartJobService throws.
		if (jc == null) {
			jc = new JobContext();
			jc.jobs.put(job.BPID, job);
		}
		JobRequest jr = new JobRequest("StartJob", service);
		jr.setPbid(job.BPID);
		jr.addContext(jc);
		service.request(jr);
		service.response(jr.getID());
		if (jr.getStatus() == Request.Status.FAULT)
			throw jr.getFaultException();
	}

	public void stopJob(Job job, JobContext jc) throws Exception {
		if (jc == null) {
			jc = new JobContext();
			jc.jobs.put(job.BPID, job);
		}
		JobRequest jr = new JobRequest("StopJob", service);
		jr.setPbid(job.BPID);
		jr.addContext(jc);
		service.request(jr);
		service.response(jr.getID());
		if (jr.getStatus() == Request.Status.FAULT)
			throw jr.getFaultException();
	}
	/**
	 * No job ID is set, so GetJobStatusService returns the container's whole active-job map.
	 */
	public HashMap<String, Job> getAllJobsStatus() throws Exception
	{
		JobContext jc = new JobContext();
		JobRequest jr = new JobRequest("GetJobStatus", service);
		jr.addContext(jc);
		service.request(jr);
		service.response(jr.getID());
		if (jr.getStatus() == Request.Status.FAULT)
			throw jr.getFaultException();
		return jc.jobs;
	}
}
