/*
 * Drives a JobContainer through JobClient. A RATE job repeats every 50 ms and is listed by its
 * BPID with its status while running. Once stopped, it no longer runs and leaves the list. A
 * single job waits for its start date and then runs once.
 */
package org.lorbevel.blueprint.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.logger.SimplePrintLogger;

public class JobContainerTest
{
	@Test
	public void rateJobRunsRepeatedlyShowsItsStatusAndStops() throws Exception
	{
		Container.setLogger(new SimplePrintLogger(new Properties()));
		JobContainer container = new JobContainer(2, 2);
		JobClient client = new JobClient(container.getBackgroundService());
		AtomicInteger runs = new AtomicInteger();
		Job job = new Job(new JobSpec(JobSpec.Type.RATE, "Counter", new Date(), 50, TimeUnit.MILLISECONDS, new Properties())) {
			@Override
			public boolean doWork()
			{
				// incrementAndGet is always at least 1, so doWork counts each run and always
				// reports success.
				return runs.incrementAndGet() > 0;
			}
		};

		client.startJob(job, null);
		// Polls up to 100 times at 50 ms, about five seconds, for the third run instead of relying
		// on exact timing.
		for (int i = 0; i < 100 && runs.get() < 3; i++)
			Thread.sleep(50);
		assertTrue(runs.get() >= 3, "runs " + runs.get());

		Job listed = client.getAllJobsStatus().get(job.getBPID());
		assertSame(job, listed);
		assertEquals("Counter", listed.getStatus().name);
		assertEquals(JobStatus.State.COMPLETE, listed.getStatus().lastState);
		assertTrue(listed.getStatus().runCount >= 3);

		client.stopJob(job, null);
		int stopped = runs.get();
		// 300 ms is six periods of the rate, long enough for another run to appear if one were
		// still scheduled.
		Thread.sleep(300);
		assertEquals(stopped, runs.get());
		assertFalse(client.getAllJobsStatus().containsKey(job.getBPID()));

		Job never = new Job(new JobSpec("Never", new Date(), new Properties())) {
			@Override
			public boolean doWork()
			{
				return true;
			}
		};
		JobContext empty = new JobContext();
		// A job built with the three-argument JobSpec and started with a blank JobContext must be
		// refused with an exception.
		assertThrows(Exception.class, () -> client.startJob(never, empty));
	}

	@Test
	public void singleJobRunsAtItsStartDate() throws Exception
	{
		Container.setLogger(new SimplePrintLogger(new Properties()));
		JobClient client = new JobClient(new JobContainer(2, 2).getBackgroundService());
		AtomicInteger runs = new AtomicInteger();
		Job later = new Job(new JobSpec("Later", new Date(System.currentTimeMillis() + 3000), new Properties())) {
			@Override
			public boolean doWork()
			{
				return runs.incrementAndGet() > 0;
			}
		};
		client.startJob(later, null);
		// At 1.8 seconds the 3-second start is still ahead, so nothing may have run yet; the loop
		// then waits up to five more seconds and expects exactly one run.
		Thread.sleep(1800);
		assertEquals(0, runs.get());
		for (int i = 0; i < 100 && runs.get() == 0; i++)
			Thread.sleep(50);
		assertEquals(1, runs.get());
	}
}
