/*
 * Starts the program with the harness passcode on an empty database; that first start runs the
 * static load of the observatory CSV as a background job. One test polls the monitor job list
 * until the job shows COMPLETE, compares the table's row count, highest MPSAS and earliest date
 * with the CSV, and then stops the job through the monitor's stop link. The other test starts a
 * new job on a one-row bad CSV through the default job container and waits for it to end in ERROR
 * with the failing line in its message.
 */
package com.lorbevel.clearsky.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorbevel.clearsky.ProgramHarness;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.job.JobClient;
import org.lorbevel.blueprint.job.JobContainer;
import org.lorbevel.blueprint.job.JobSpec;
import org.lorbevel.blueprint.job.JobStatus;

/**
 * The observatory readings load, started by a first start of the program, and the monitor's job list
 */
public class StaticSQMLoadJobTest
{
	@BeforeAll
	public static void firstStartOnAnEmptyDatabase() throws Exception
	{
		ProgramHarness.start(ProgramHarness.PASSCODE, null);
	}

	@Test
	public void firstStartLoadsTheReadingsAndTheMonitorListsAndStopsTheJob() throws Exception
	{
		// The first line is the header, so the file holds csv.size() - 1 readings.
		List<String> csv = Files.readAllLines(ProgramHarness.basedir.resolve("clearsky/observatory_sqm.csv"));
		String monitor = "";
		// Polls up to 100 times at 100 ms intervals, about ten seconds, and stops once a COMPLETE
		// cell appears.
		for (int i = 0; i < 100 && !monitor.contains("<td>COMPLETE</td>"); i++) {
			Thread.sleep(100);
			monitor = new ProgramHarness.Browser().get("/monitor/Jobs").body();
		}
		// Columns are name, current state, last state and message; a CSV of one header and 500
		// readings must show "Loaded 500 readings".
		assertTrue(monitor.contains("<tr><td>Static SQM Load</td><td>DONE</td><td>COMPLETE</td><td>Loaded " + (csv.size() - 1) + " readings"), monitor);
		try (Connection c = DriverManager.getConnection(ProgramHarness.DB_URL, "clearsky", "clearsky");
				ResultSet rs = c.createStatement().executeQuery(
						"SELECT COUNT(*), MAX(mpsas), MIN(mdate) FROM clearsky.observatorysqmreading")) {
			rs.next();
			assertEquals(csv.size() - 1, rs.getInt(1));
			assertEquals(21.41, rs.getDouble(2), 1e-9);
			// This holds only while the first data row has the earliest date in the file.
			assertEquals(java.sql.Date.valueOf(csv.get(1).split(",")[0]), rs.getDate(3));
		}

		// (?s) lets .*? cross line breaks, and the lazy match takes the first stop link after this
		// job's name cell.
		Matcher stop = Pattern.compile("(?s)<td>Static SQM Load</td>.*?href=\"(Jobs\\?action=stop&id=[0-9a-f-]+)\"").matcher(monitor);
		assertTrue(stop.find(), monitor);
		// The href is relative, so it is requested under /monitor/.
		String after = new ProgramHarness.Browser().get("/monitor/" + stop.group(1)).body();
		assertFalse(after.contains("Static SQM Load"), after);
	}

	@Test
	public void badLineEndsTheJobInErrorWithTheLine() throws Exception
	{
		Path csv = ProgramHarness.work.resolve("bad.csv");
		Files.writeString(csv, "date,time,MPSAS,NELM,temp_c,enc_offset,solar_alt_deg,lunar_alt_deg,lunar_phase\n"
				+ "2025-11-20,21:00,twenty-one,6.18,1.8,0.00,-58.3,-10.1,12.9\n");
		Properties params = new Properties();
		params.setProperty("file", csv.toString());
		StaticSQMLoadJob job = new StaticSQMLoadJob(new JobSpec("Bad CSV", new Date(), params));
		// The container started by the program is looked up by the JOB type's value followed by
		// "default".
		JobContainer jobs = (JobContainer) Container.containers.get(OPTYPE.JOB.getValue() + "default");
		new JobClient(jobs.getBackgroundService()).startJob(job, null);
		// The loop waits for currentState to reach DONE; lastState then shows how the job ended.
		for (int i = 0; i < 100 && job.getStatus().currentState != JobStatus.State.DONE; i++)
			Thread.sleep(100);
		assertEquals(JobStatus.State.ERROR, job.getStatus().lastState);
		assertTrue(job.getStatus().message.contains("line 2"), job.getStatus().message);
		assertTrue(job.getStatus().message.contains("2025-11-20,21:00,twenty-one"), job.getStatus().message);
	}
}
