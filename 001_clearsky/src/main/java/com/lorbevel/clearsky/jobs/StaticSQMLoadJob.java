package com.lorbevel.clearsky.jobs;

import org.lorbevel.blueprint.job.Job;
import org.lorbevel.blueprint.job.JobSpec;

public class StaticSQMLoadJob extends Job
{
    public StaticSQMLoadJob(JobSpec a_spec)
    {
        super(a_spec);
    }

    public boolean doWork() 
    {
        throw new UnsupportedOperationException("Unimplemented method 'doWork'");
    }


    
}
