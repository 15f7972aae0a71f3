/*
 * Base class for work run by the job executor. Each instance gets a random ID and a fresh
 * JobStatus. run() wraps the subclass's doWork and records the outcome in that status. Its final
 * state depends on whether the spec is one-shot or repeating.
 */
package org.lorbevel.blueprint.job;

import java.util.Date;
import java.util.UUID;

import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.job.JobSpec.Type;
import org.lorbevel.blueprint.job.JobStatus.State;

public abstract class Job implements Runnable {
	/**
	 * Random UUID string assigned at construction; used as the key in context maps and in the
	 * container's active-job map.
	 */
	protected String BPID = null;
	protected String domain = "default";
	protected JobSpec spec;
	protected JobStatus status;
	protected Container container;

	public Job(String a_domain, JobSpec a_spec) {
		BPID = UUID.randomUUID().toString();
		this.domain = a_domain;
		this.spec = a_spec;
		status = new JobStatus();
	}

	/**
	 * Leaves domain at "default".
	 */
	public Job(JobSpec a_spec) {
		BPID = UUID.randomUUID().toString();
		spec = a_spec;
		status = new JobStatus();
	}

	/**
	 * Returns true on success. Returning false marks the run as an error, and whatever the
	 * subclass put in status.message is logged.
	 */
	abstract public boolean doWork();

	@Override
	public void run() {
		status.currentState = State.RUN;
		// Cleared at each start, so a message seen after a false result comes from this run.
		status.message = "";
		status.pct = 0.0;
		status.name = spec.getDisplayName();
		Container.getLogger().log("Job Execution " + spec.getDisplayName() + "[ID:" + BPID + "] Started");
		try {
			if (doWork()) {
				status.lastState = State.COMPLETE;
				status.pct = 100.0;
				status.lastRun = new Date();
				status.runCount += 1;
				Container.getLogger()
						.log("Job Execution " + spec.getDisplayName() + "[ID:" + BPID + "] Completed without error");
			} else {
				status.lastState = State.ERROR;
				status.pct = 100.0;
				status.lastError = new Date();
				status.errorCount += 1;

				Container.getLogger().error(
						"Job " + spec.getDisplayName() + "[ID:" + BPID + "] failed with last message" + status.message);
			}
		} catch (Exception e) {
			status.lastState = State.ERROR;
			status.pct = 100.0;
			status.lastError = new Date();
			status.errorCount += 1;
			status.message = "Job Execution Failed with error " + e.getMessage();
			Container.getLogger()
					.error("Job " + spec.getDisplayName() + "[ID:" + BPID + "] failed with error " + e.getMessage());
		}
		// One-shot jobs end in DONE; RATE and DELAY jobs go back to WAIT until the executor runs
		// them again.
		if (spec.getType() == Type.SINGLE) {
			status.currentState = State.DONE;
		} else
			status.currentState = State.WAIT;

	}

	public String getBPID() {
		return BPID;
	}

	public String getDomain() {
		return domain;
	}

	public JobStatus getStatus() {
		return status;

	}

	public JobSpec getSpec() {
		return spec;
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container container) {
		this.container = container;
	}
}
