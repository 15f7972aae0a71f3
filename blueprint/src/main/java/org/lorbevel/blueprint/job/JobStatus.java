/*
 * Mutable run record for one job, written by Job.run and StartJobService and read through the
 * status service.
 */
package org.lorbevel.blueprint.job;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;

public class JobStatus {
    public enum State {
        WAIT, RUN, COMPLETE, ERROR, DONE
    };

    public String name;
    public State currentState = State.WAIT;
    public State lastState;
    public String message = "";
    public Double pct = 0.0;
    public Date lastRun;
    public Date lastError;
    public Date nextRun;
    public int runCount = 0;
    public int errorCount;
    /**
     * Set by StartJobService when the job is scheduled, and cancelled by StopJobService.
     */
    public ScheduledFuture scheduledFuture;
}
