package org.lorbevel.blueprint.job;

import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;

public class JobContainer extends Container
{
	private ScheduledExecutorService executorService;
	private HashMap<String, Job> activeJobs = new HashMap<String, Job> ();
	
	/**
	 * 
	 * @param a_numOperators
	 * @param a_jobPoolSize
	 */
	public JobContainer(int a_numOperators, int a_jobPoolSize)
	{
		super (OPTYPE.JOB, a_numOperators);
		
		executorService = new ScheduledThreadPoolExecutor(a_jobPoolSize);
		
		addService(new StartJobService( this));
		addService(new StopJobService(this));
		addService(new GetJobStatusService(this));
		
	}

	/**
	 * 
	 * @param a_domain
	 * @param a_numOperators
	 * @param jobPoolSize
	 */
	public JobContainer(String a_domain, int a_numOperators, int jobPoolSize)
	{
		super (OPTYPE.JOB, a_domain, a_numOperators);

		executorService = new ScheduledThreadPoolExecutor(jobPoolSize);
		
		addService(new StartJobService( this));
		addService(new StopJobService(this));
		
	}

	public HashMap<String, Job> getActiveJobs()
	{
		return activeJobs;
	}

	public ScheduledExecutorService getExecutorService()
	{
		return this.executorService;
	}
	

}
