/*
 * Serves plan pages through a real HTTP server on a free localhost port. startPlanContainer writes
 * the settings for two plan domains to a properties file and loads it. It then builds web
 * containers for plan and plan2 on one server, a component container for plan, a file location
 * mapping and two page-wrapper services, and only then starts the server. Each test fetches a path
 * with get and checks the status and body: filled component markers, per-domain pages, refusal
 * when authorization settings are missing, and error codes for undefined or missing pages.
 */
package org.lorbevel.blueprint.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.file.FileContainer;
import org.lorbevel.blueprint.logger.SimplePrintLogger;
import org.lorbevel.blueprint.web.component.WebComponentContainer;

/**
 * Plan pages: a web container whose page service is WebPlanMainService, with its components in
 * a WebComponentContainer of the same domain and the pages defined in test resources
 */
public class WebPlanMainServiceTest
{
	private static HttpServer server;

	@BeforeAll
	public static void startPlanContainer() throws Exception
	{
		// The test resource directory /plan is the page home, the component home and the file
		// location; plan2 is its sibling directory.
		Path plan = Path.of(WebPlanMainServiceTest.class.getResource("/plan").toURI());
		Properties props = new Properties();
		props.setProperty("logger.print.tags", "ERROR");
		props.setProperty("plan.web.pageservice", "org.lorbevel.blueprint.web.WebPlanMainService");
		props.setProperty("plan.web.planpagehome", plan.toString());
		props.setProperty("plan.web.plancomponentshome", plan.toString());
		// Setting none for both web and api lets this domain serve without login; a domain with no
		// auth setting is refused, as the bare test shows.
		props.setProperty("auth.web.plan", "none");
		props.setProperty("auth.api.plan", "none");
		// a second plan domain with its own pages
		props.setProperty("plan2.web.pageservice", "org.lorbevel.blueprint.web.WebPlanMainService");
		props.setProperty("plan2.web.planpagehome", plan.resolveSibling("plan2").toString());
		props.setProperty("plan2.web.plancomponentshome", plan.toString());
		props.setProperty("auth.web.plan2", "none");
		// set, as in the program; no domain here logs in with a passcode
		props.setProperty("auth.passcode.service", "org.lorbevel.blueprint.web.PasscodePage");
		Path propfile = Files.createTempDirectory("plan").resolve("blueprint.properties");
		try (FileOutputStream out = new FileOutputStream(propfile.toFile())) {
			props.store(out, "test copy");
		}
		Container.setLogger(new SimplePrintLogger(props));
		// Loading happens before any container is created, so the containers built below see these
		// settings.
		Container.loadProperties(propfile.toString());

		// Port 0 picks a free port and a backlog of 0 uses the system default; get reads the port
		// back from the server address.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		WebContainer wc = new WebContainer("plan", 2, server);
		new WebContainer("plan2", 1, server);
		new WebComponentContainer("plan", 1);
		FileContainer fc = new FileContainer(1);
		fc.addFileLocMap("plan", plan.toString());
		wc.addService(new WebPageWrapperService(wc, "Wrapped", "plan", "wrapped.html"));
		wc.addService(new WebPageWrapperService(wc, "Missing", "plan", "missing.html"));
		// The server starts after every container and service here is registered; the bare test
		// later adds a container to the running server.
		server.start();
	}

	@AfterAll
	public static void stopServer()
	{
		server.stop(0);
	}

	@Test
	public void filePageGainsItsComponentAndTheBootstrapHeader() throws Exception
	{
		HttpResponse<String> index = get("/plan");
		assertEquals(200, index.statusCode());
		assertTrue(index.body().contains("<h1>Plan index</h1>\n"), index.body());
		assertTrue(index.body().contains("<div class=\"container px-4\">Simple Summary Holder</div>"), index.body());
		// No bpp_summary marker may remain once the component has been filled in.
		assertFalse(index.body().contains("bpp_summary"), index.body());
		assertTrue(index.body().contains("bootstrap@5.0.2/dist/css/bootstrap.min.css"), index.body());
	}

	@Test
	public void componentsInMixedCaseMarkupAreFilledAndUndefinedOnesLeft() throws Exception
	{
		HttpResponse<String> mixed = get("/plan/Mixed");
		assertEquals(200, mixed.statusCode());
		assertTrue(mixed.body().contains("<div class=\"container px-4\">Simple Summary Holder</div>"), mixed.body());
		assertFalse(mixed.body().contains("Sky Summary"), mixed.body());
		// A marker for an undefined component is left in place as an empty div.
		assertTrue(mixed.body().contains("<div class=\"bpp_nosuch\"></div>"), mixed.body());
	}

	@Test
	public void eachPlanDomainServesItsOwnPages() throws Exception
	{
		assertTrue(get("/plan").body().contains("<h1>Plan index</h1>"));
		HttpResponse<String> other = get("/plan2");
		assertEquals(200, other.statusCode());
		assertTrue(other.body().contains("<h1>Other plan</h1>"), other.body());
	}

	@Test
	public void domainWithoutAuthSettingsRefusesPagesAndCalls() throws Exception
	{
		// bare has no auth.web or auth.api setting, so both a page and an api path must get 401;
		// this container stays on the shared server afterwards.
		WebContainer bare = new WebContainer("bare", 1, server);
		bare.addService(new WebPageWrapperService(bare, "", "plan", "wrapped.html"));
		HttpResponse<String> page = get("/bare");
		assertEquals(401, page.statusCode());
		assertTrue(page.body().contains("Authorization Not configured"), page.body());
		assertEquals(401, get("/bare/api/anything").statusCode());
	}

	@Test
	public void servicePageShowsItsServicesPage() throws Exception
	{
		HttpResponse<String> report = get("/plan/Report");
		assertEquals(200, report.statusCode());
		assertTrue(report.body().contains("<h1>Wrapped report page</h1>"), report.body());
	}

	@Test
	public void undefinedPathsMissingFilesAndMissingServicesAreErrors() throws Exception
	{
		HttpResponse<String> undefined = get("/plan/Undefined");
		// An unknown path gives a 500 with the definition error, while Gone and Nothing both give
		// 404.
		assertEquals(500, undefined.statusCode());
		assertTrue(undefined.body().contains("Failed to get page Definition"), undefined.body());

		HttpResponse<String> gone = get("/plan/Gone");
		assertEquals(404, gone.statusCode());
		assertTrue(gone.body().contains("404 - Page not found"), gone.body());

		assertEquals(404, get("/plan/Nothing").statusCode());
	}

	private static HttpResponse<String> get(String a_path) throws Exception
	{
		// Each call builds a new client with a 30-second timeout and reads the body as a string.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + server.getAddress().getPort() + a_path))
				.timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString());
	}
}
