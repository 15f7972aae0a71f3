package com.lorbevel.clearsky;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;

import org.junit.jupiter.api.Test;

/**
 * A start whose data.password the database refuses: the program passes that password, and serves
 * no pages without its data container
 */
public class StartWithWrongDataPasswordTest
{
	@Test
	public void databaseRefusesThePasswordAndNoPageIsServed() throws Exception
	{
		// This override stays set for any later start in the same JVM.
		ProgramHarness.overrides.setProperty("data.password", "not-the-password");
		ProgramHarness.start(ProgramHarness.PASSCODE, null);
		assertTrue(ProgramHarness.log().contains("Postgres Data Container cannot establish connection for pool"), ProgramHarness.log());
		// Without the data container nothing listens on the port, so the request fails to connect
		// instead of getting an HTTP status.
		assertThrows(ConnectException.class, () -> new ProgramHarness.Browser().get("/darksky"));
	}
}
