/*
 * Container for the job services. It owns the scheduled thread pool that runs every job started
 * here, and the map of jobs currently scheduled. StartJobService adds to that map, StopJobService
 * removes from it, and GetJobStatusService reads it. Both constructors register the same four
 * services.
 */
package org.lorbevel.blueprint.job;

import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Service;

public class JobContainer extends Container {
    /**
     * Shared by all jobs in this container; its core pool size is jobPoolSize.
     */
    private ScheduledExecutorService executorService;
    private Service backGroundService;
    /**
     * Keyed by job BPID. It is a plain HashMap, read and written by the start, stop and status
     * services.
     */
    private HashMap<String, Job> activeJobs = new HashMap<String, Job>();

    public JobContainer(int numOfOperators, int jobPoolSize) {
        super(OPTYPE.JOB, numOfOperators);
        executorService = new ScheduledThreadPoolExecutor(jobPoolSize);
        backGroundService = new JobBackgroundService(this);
        addService(new StartJobService(this));
        addService(new StopJobService(this));
        addService(new GetJobStatusService(this));
        addService(backGroundService);
    }

    public JobContainer(String domain, int numOfOperators, int jobPoolSize) {
        super(OPTYPE.JOB, domain, numOfOperators);
        executorService = new ScheduledThreadPoolExecutor(jobPoolSize);
        backGroundService = new JobBackgroundService(this);
        addService(new StartJobService(this));
        addService(new StopJobService(this));
        addService(new GetJobStatusService(this));
        addService(backGroundService);

    }

    public HashMap<String, Job> getActiveJobs() {
        return activeJobs;
    }

    public ScheduledExecutorService getExecutorService() {
        return executorService;
    }

    public Service getBackgroundService() {
        return backGroundService;
    }

}
