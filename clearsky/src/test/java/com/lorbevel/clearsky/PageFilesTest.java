/*
 * Checks that the login and portal page files are read again after a failed read: each is renamed
 * away so its request answers 500, then put back, and the next request must render it. The program
 * runs on a copy of the pages so files can be moved.
 */
package com.lorbevel.clearsky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The login and portal pages when one of their files cannot be read on the first visit
 */
public class PageFilesTest
{
	private static Path pages;

	@BeforeAll
	public static void startProgramWithItsOwnPages() throws Exception
	{
		pages = ProgramHarness.copyPages();
		ProgramHarness.start(ProgramHarness.PASSCODE, pages);
	}

	@Test
	public void pageFileThatCouldNotBeReadIsReadAgain() throws Exception
	{
		ProgramHarness.Browser b = new ProgramHarness.Browser();
		// Renamed before the first visit, so the very first read fails.
		Files.move(pages.resolve("login.html"), pages.resolve("login.off"));
		try {
			assertEquals(500, b.get("/darksky").statusCode());
		} finally {
			Files.move(pages.resolve("login.off"), pages.resolve("login.html"));
		}
		assertTrue(b.get("/darksky").body().contains("name=\"passcode\""));

		Files.move(pages.resolve("portal.html"), pages.resolve("portal.off"));
		try {
			assertEquals(500, b.login().statusCode());
		} finally {
			Files.move(pages.resolve("portal.off"), pages.resolve("portal.html"));
		}
		assertTrue(b.get("/darksky").body().contains("href=\"darksky/DataEntry\""));
	}
}
