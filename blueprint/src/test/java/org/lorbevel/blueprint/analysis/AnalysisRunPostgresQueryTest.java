/*
 * Runs analyses end to end against a local Postgres test database. startContainers writes three
 * YAML definitions into a temporary directory and maps that directory as the file location
 * analysis. It also wires an AnalysisContainer holding AnalysisRunPostgresQuery to the database
 * container. Each test asks the shared client to run one definition by name and checks the
 * returned rows, the embedded HTML or the Postgres error passed back. The class-wide timeout runs
 * each test on its own thread, so a call that never returns fails after 20 seconds instead of
 * hanging.
 */
package org.lorbevel.blueprint.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;
import org.lorbevel.blueprint.data.postgres.DataContainerPostgres;
import org.lorbevel.blueprint.file.FileContainer;
import org.lorbevel.blueprint.logger.SimplePrintLogger;

/**
 * AnalysisClient on AnalysisContainer with AnalysisRunPostgresQuery, against the tests' own
 * database, on definitions written here; a call that never returns fails its test
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class AnalysisRunPostgresQueryTest
{
	private static AnalysisClient client;

	@BeforeAll
	public static void startContainers() throws Exception
	{
		Path defs = Files.createTempDirectory("analysis");
		Files.writeString(defs.resolve("stars.yaml"), definition("stars", "SELECT star FROM (VALUES ('Vega'), ('Altair'), ('Deneb')) AS stars(star) ORDER BY star"));
		Files.writeString(defs.resolve("nostar.yaml"), definition("nostar", "SELECT nosuch FROM (VALUES ('Vega')) AS stars(star)"));
		// Replacing each doubled newline removes the blank lines between sections, which gives the
		// compact layout that the second test reads.
		Files.writeString(defs.resolve("compact.yaml"), definition("compact", "SELECT star FROM (VALUES ('Rigel')) AS stars(star)").replace("\n\n", "\n"));

		Container.setLogger(new SimplePrintLogger(new Properties()));
		DataContainerPostgres dpc = new DataContainerPostgres("test", 1);
		dpc.setup("jdbc:postgresql://localhost:5432/clearsky_test", "clearsky", "clearsky", 1);
		new FileContainer(1).addFileLocMap("analysis", defs.toString());
		AnalysisContainer anc = new AnalysisContainer(2);
		anc.addService(new AnalysisRunPostgresQuery(anc, dpc));
		// The client needs a calling service; this one's doWork does nothing, because it only
		// serves as the caller.
		client = new AnalysisClient(new Service("AnalysisTest", new Container(OPTYPE.DV, 1)) {
			@Override
			public void doWork(Request a_request)
			{
			}
		});
	}

	private static String definition(String a_name, String a_sql)
	{
		// The SQL goes between double quotes, so a query passed here must not contain a double
		// quote itself.
		return "---\nname: " + a_name + "\n\nout_parameters:\n  - star\n    type: string\n\n"
				+ "dataservice:\n  type: service\n  name: RunPostgresQuery\n  sql: \"" + a_sql + "\"\n\n"
				+ "renderservice:\n  type: embedded\n  html: \"<ol>{stars}</ol>\"\n";
	}

	@Test
	public void oneLineSqlAndHtmlKeepTheirLastCharacter() throws Exception
	{
		AnalysisContext ac = client.RunAnalysis("stars", new HashMap<String, Object>(), null);
		// ORDER BY star sorts the three names, so Altair, Deneb, Vega is the only order accepted.
		assertEquals(List.of("Altair", "Deneb", "Vega"), ac.analysisData.get("star").values);
		assertEquals("<ol>{stars}</ol>", ac.renderer);
	}

	@Test
	public void sectionsWithoutBlankLinesBetweenThemAreAllRead() throws Exception
	{
		AnalysisContext ac = client.RunAnalysis("compact", new HashMap<String, Object>(), null);
		assertEquals(List.of("Rigel"), ac.analysisData.get("star").values);
		assertEquals("<ol>{stars}</ol>", ac.renderer);
	}

	@Test
	public void queryFaultReachesTheCallerWithPostgresMessage()
	{
		Exception e = assertThrows(Exception.class, () -> client.RunAnalysis("nostar", new HashMap<String, Object>(), null));
		// The assertion message is the exception text itself, so a failure shows what came back
		// instead of the Postgres wording.
		assertTrue(e.getMessage().contains("column \"nosuch\" does not exist"), e.getMessage());
	}
}
