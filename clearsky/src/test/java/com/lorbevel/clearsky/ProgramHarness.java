package com.lorbevel.clearsky;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Starts the program as RunAppServer does, in the test JVM's working folder (a work folder under
 * target), with a copy of clearsky/blueprint.properties pointed at the tests' own database.
 */
public class ProgramHarness
{
	public static final String PASSCODE = "test-passcode";
	public static final String DB_URL = "jdbc:postgresql://localhost:5432/clearsky_test";

	/**
	 * Falls back to the current folder when no basedir property is set.
	 */
	public static Path basedir = Path.of(System.getProperty("basedir", ".")).toAbsolutePath();
	public static Path work = Path.of(System.getProperty("user.dir")).toAbsolutePath();
	public static int port;
	/** settings that the next start takes in place of the program's own */
	public static Properties overrides = new Properties();

	/**
	 * Writes the work copy of the settings, empties the test database and starts the program
	 * @param a_passcode - passcode whose hash is stored, or null for a first start
	 * @param a_pagesloc - folder of the pages, or null for the program's own
	 */
	public static void start(String a_passcode, Path a_pagesloc) throws Exception
	{
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(basedir.resolve("clearsky/blueprint.properties").toFile())) {
			props.load(in);
		}
		// The port is only known to be free when probed; it is released before the program binds
		// it.
		port = freePort();
		props.setProperty("data.url", DB_URL);
		props.setProperty("web.port", Integer.toString(port));
		props.setProperty("file.pagesloc", (a_pagesloc != null ? a_pagesloc : basedir.resolve("clearsky/pages")).toString());
		props.setProperty("file.bppagesloc", basedir.resolve("../blueprint/resources/pages").normalize().toString());
		// The blueprint holds this path relative to basedir, but the program runs in the work
		// folder.
		props.setProperty("job.staticsqm.file", basedir.resolve(props.getProperty("job.staticsqm.file")).toString());
		props.setProperty("logger.file.default.loc", work.resolve("clearsky/clearsky.log").toString());
		props.setProperty("logger.file.READINGS.loc", work.resolve("clearsky/readings.log").toString());
		// With no stored hash the program treats the start as a first one. The stored form is
		// String.hashCode in decimal, so "abc" would store 96354.
		props.remove("auth.passcode.value");
		if (a_passcode != null)
			props.setProperty("auth.passcode.value", Integer.toString(a_passcode.hashCode()));
		// Overrides are applied last, so they win over everything above. Nothing here clears them,
		// so a value set once holds for every later start in this JVM.
		props.putAll(overrides);
		Files.createDirectories(work.resolve("clearsky"));
		// Old logs are removed so log() and the readings log show only this start.
		Files.deleteIfExists(work.resolve("clearsky/clearsky.log"));
		Files.deleteIfExists(work.resolve("clearsky/readings.log"));
		try (FileOutputStream out = new FileOutputStream(work.resolve("clearsky/blueprint.properties").toFile())) {
			props.store(out, "test copy");
		}
		// Every start begins with an empty clearsky schema, so rows left by earlier test classes
		// are gone.
		sql("DROP SCHEMA IF EXISTS clearsky CASCADE; CREATE SCHEMA clearsky");
		// The program runs in this JVM and reads the settings copy written above.
		RunAppServer.main(new String[0]);
	}

	/**
	 * Copies the program's pages into the work folder, where a test may change them
	 */
	public static Path copyPages() throws IOException
	{
		Path from = basedir.resolve("clearsky/pages");
		Path pages = work.resolve("pages");
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk gives a folder before its contents, so folders exist before their files
			// are copied in.
			for (Path f : (Iterable<Path>) files::iterator) {
				// Uses the relative path as a string so that it resolves under the other root.
				Path to = pages.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f))
					Files.createDirectories(to);
				else
					Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return pages;
	}

	public static void sql(String a_sql) throws Exception
	{
		try (Connection c = DriverManager.getConnection(DB_URL, "clearsky", "clearsky");
				Statement s = c.createStatement()) {
			s.execute(a_sql);
		}
	}

	public static String log() throws IOException
	{
		return Files.readString(work.resolve("clearsky/clearsky.log"));
	}

	private static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * A browser: keeps the last session cookie the web container hands out
	 */
	public static class Browser
	{
		private HttpClient client = HttpClient.newHttpClient();
		String cookie = null;

		public HttpResponse<String> get(String a_path) throws Exception
		{
			return send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + a_path)).GET());
		}

		/**
		 * POST a form; a_fields are name, value pairs
		 */
		public HttpResponse<String> post(String a_path, String... a_fields) throws Exception
		{
			String body = "";
			for (int i = 0; i < a_fields.length; i += 2)
				body += (i > 0 ? "&" : "") + a_fields[i] + "=" + URLEncoder.encode(a_fields[i + 1], StandardCharsets.UTF_8);
			return send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + a_path))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(body)));
		}

		public HttpResponse<String> login() throws Exception
		{
			return post("/darksky", "passcode", PASSCODE, "action", "login");
		}

		private HttpResponse<String> send(HttpRequest.Builder a_builder) throws Exception
		{
			a_builder.timeout(Duration.ofSeconds(30));
			if (cookie != null)
				a_builder.header("Cookie", cookie);
			HttpResponse<String> resp = client.send(a_builder.build(), HttpResponse.BodyHandlers.ofString());
			// Keeps the old cookie when the response sets none. Only the first Set-Cookie header
			// is kept, and it is sent back whole.
			cookie = resp.headers().firstValue("Set-Cookie").orElse(cookie);
			return resp;
		}
	}
}
