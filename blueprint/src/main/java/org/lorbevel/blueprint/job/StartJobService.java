/*
 * Schedules a job taken from the request's JobContext on the owning container's executor,
 * according to its spec. It then records the job as active. The job must be in the request context
 * under the request's job ID; otherwise a BluePrintException is thrown.
 */
package org.lorbevel.blueprint.job;

import java.util.concurrent.TimeUnit;

import org.lorbevel.blueprint.base.BluePrintException;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;

public class StartJobService extends Service {

    public StartJobService(Container a_owner) {
        super("StartJob", a_owner);
    }

    @Override
    public void doWork(Request _request) throws Exception {
        JobContext jc = (JobContext) _request.getContext(OPTYPE.JOB);
        JobRequest jr = (JobRequest) _request;
        JobContainer jctr = (JobContainer) owner;
        if (jc != null) {
            Job job = jc.jobs.get(jr.getPbid());
            if (job != null) {
                job.setContainer(jctr);
                long delay;
                // Milliseconds until the spec's start time; for example, a start time 5 s from now
                // gives about 5000.
                delay = job.spec.getFrom().getTime() - System.currentTimeMillis();
                TimeUnit timems = TimeUnit.MILLISECONDS;
                // Interval converted to milliseconds, so 2 MINUTES becomes 120000.
                long interval = timems.convert(job.spec.getInterval(), job.spec.getIntervalUnits());
                // A start time already passed gives a negative delay; it is raised to 1 ms so the
                // job starts almost at once.
                if (delay < 0) {
                    delay = 1;
                }

                if (job.spec.getType() == JobSpec.Type.SINGLE) {
                    job.status.scheduledFuture = jctr.getExecutorService().schedule(job, delay, timems);
                    // Putting a job with the same BPID again replaces the earlier entry in the
                    // active map.
                    jctr.getActiveJobs().put(job.BPID, job);

                } else if (job.spec.getType() == JobSpec.Type.DELAY) {
                    job.status.scheduledFuture = jctr.getExecutorService().scheduleWithFixedDelay(job, delay, interval,
                            timems);
                    jctr.getActiveJobs().put(job.BPID, job);

                } else if (job.spec.getType() == JobSpec.Type.RATE) {
                    job.status.scheduledFuture = jctr.getExecutorService().scheduleAtFixedRate(job, delay, interval,
                            timems);
                    jctr.getActiveJobs().put(job.BPID, job);
                }
            } else
                throw new BluePrintException(this, "No Job in Context for id " + jr.getPbid());
        } else
            throw new BluePrintException(this, "No Job Context found in request");

    }

}
