/*
 * Starts an UnboundID in-memory LDAP directory on the loopback address behind LDAPS and fills it
 * with two users and two groups. It then points an AuthLdapContainer for the domain survey at that
 * directory through a properties file written to disk. The tests use AuthLdapClient to log users
 * in, renew an expired token and list groups, and they call the container's encrypt and decrypt.
 * All tests share the directory, container and calling service made in startDirectory; the
 * directory is shut down after the last test.
 */
package org.lorbevel.blueprint.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import java.io.FileInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lorbevel.blueprint.base.Container;
import org.lorbevel.blueprint.base.OPTYPE;
import org.lorbevel.blueprint.base.Request;
import org.lorbevel.blueprint.base.Service;
import org.lorbevel.blueprint.logger.SimplePrintLogger;
import org.lorbevel.blueprint.security.authentication.AuthContext;
import org.lorbevel.blueprint.security.authentication.AuthLdapClient;
import org.lorbevel.blueprint.security.authentication.AuthLdapContainer;

/**
 * AuthLdapClient on AuthLdapContainer against UnboundID's in-memory directory server on localhost,
 * over LDAPS with a self-signed certificate that this JVM trusts
 */
public class LdapAuthenticationTest
{
	private static final String BASE = "dc=clearsky,dc=test";
	private static InMemoryDirectoryServer directory;
	private static Path propfile;
	private static AuthLdapContainer container;
	private static Service client;

	@BeforeAll
	public static void startDirectory() throws Exception
	{
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		// This bind identity exists only in the server config, not as an entry; the properties
		// below give it as the bind DN.
		config.addAdditionalBindCredentials("cn=admin", "admin-secret");
		// like many directories, let an unauthenticated bind (a name with an empty password) through as anonymous
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest a_request)
			{
				// A bind with a name and an empty password is rewritten into an anonymous bind, so
				// the server accepts it; the first test still expects that login to be refused.
				if (a_request.getRequest().getPassword().getValueLength() == 0)
					a_request.setRequest(new SimpleBindRequest());
			}
		});
		File keystore = Files.createTempDirectory("ldaps").resolve("localhost.p12").toFile();
		// keytool writes a self-signed RSA key pair for localhost, valid for two days, with a DNS
		// subject alternative name for hostname checks; waitFor blocks until keytool has finished,
		// so the keystore exists before it is read below.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", "test-store").inheritIO().start().waitFor();
		// The same file becomes this JVM's trust store, so TLS connections using the default
		// settings accept the self-signed certificate; these settings apply to the whole process.
		System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "test-store");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		SSLUtil server = new SSLUtil(new KeyStoreKeyManager(keystore, "test-store".toCharArray(), "PKCS12", null), null);
		// Port 0 lets the system choose a free port, which getListenPort reads back once the
		// directory is listening.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getLoopbackAddress(), 0, server.createSSLServerSocketFactory(), null));
		directory = new InMemoryDirectoryServer(config);
		directory.add("dn: " + BASE, "objectClass: domain", "dc: clearsky");
		directory.add("dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people");
		directory.add("dn: ou=groups," + BASE, "objectClass: organizationalUnit", "ou: groups");
		for (String user : new String[] { "alice", "bob" })
			directory.add("dn: uid=" + user + ",ou=people," + BASE, "objectClass: inetOrgPerson", "uid: " + user,
					"cn: " + user, "sn: " + user, "userPassword: " + user + "-pw");
		// observers holds both users and admins only bob, which is what the group test checks.
		directory.add("dn: cn=observers,ou=groups," + BASE, "objectClass: groupOfNames", "cn: observers",
				"member: uid=alice,ou=people," + BASE, "member: uid=bob,ou=people," + BASE);
		directory.add("dn: cn=admins,ou=groups," + BASE, "objectClass: groupOfNames", "cn: admins",
				"member: uid=bob,ou=people," + BASE);
		directory.startListening();

		Properties props = new Properties();
		props.setProperty("logger.print.tags", "ERROR");
		props.setProperty("ldap.survey.host", "localhost");
		props.setProperty("ldap.survey.port", Integer.toString(directory.getListenPort()));
		props.setProperty("ldap.survey.bindDN", "cn=admin");
		props.setProperty("ldap.survey.password", "admin-secret");
		props.setProperty("ldap.survey.baseDN", BASE);
		props.setProperty("ldap.survey.groupsquery", "(objectClass=groupOfNames)");
		// {USERNAME} marks where the user name goes, both in the member filter and in the DN used
		// to authenticate.
		props.setProperty("ldap.survey.usergroupsquery", "(&(objectClass=groupOfNames)(member=uid={USERNAME},ou=people," + BASE + "))");
		props.setProperty("ldap.survey.autheticatequery", "uid={USERNAME},ou=people," + BASE);
		props.setProperty("secrets.tokentimesec", "600");
		// The settings go through a real file because loadProperties reads from a path, and the
		// encryption test reads that file back to find the saved key.
		propfile = Files.createTempDirectory("ldap").resolve("blueprint.properties");
		try (FileOutputStream out = new FileOutputStream(propfile.toFile())) {
			props.store(out, "test copy");
		}
		Container.setLogger(new SimplePrintLogger(props));
		Container.loadProperties(propfile.toString());
		container = new AuthLdapContainer("survey", 2);
		client = new Service("LdapTest", new Container(OPTYPE.DV, 1)) {
			@Override
			public void doWork(Request a_request)
			{
			}
		};
	}

	@AfterAll
	public static void stopDirectory()
	{
		directory.shutDown(true);
	}

	@Test
	public void userAuthenticatesIntoAUsableContextAndTokensReauthenticate() throws Exception
	{
		AuthLdapClient ldap = new AuthLdapClient(client);
		AuthContext ac = ldap.Authenticate("survey", "alice", "alice-pw");
		assertTrue(ac.isAuthenticated());
		// 500000 ms is 500 seconds, leaving 100 seconds of margin below the 600-second token time.
		assertTrue(ac.tokenExpire.after(new Timestamp(System.currentTimeMillis() + 500000L)));
		String token = ac.token;

		// Authenticating with the context gives back a still-valid token unchanged.
		assertEquals(token, ldap.Authenticate("survey", ac));
		assertTrue(ac.isAuthenticated());

		AuthContext expired = new AuthContext();
		expired.username = "alice";
		// Builds a token whose text is a timestamp one second in the past, two dashes and the
		// password; the renewed token must decrypt to text ending with the same suffix.
		String old = container.encrypt(new Timestamp(System.currentTimeMillis() - 1000L) + "--alice-pw", client);
		expired.token = old;
		String renewed = ldap.Authenticate("survey", expired);
		assertNotEquals(old, renewed);
		assertTrue(expired.isAuthenticated());
		assertTrue(container.decrypt(renewed, client).endsWith("--alice-pw"));

		Exception wrong = assertThrows(Exception.class, () -> ldap.Authenticate("survey", "bob", "not-bobs"));
		assertTrue(wrong.getMessage().contains("Invalid Username or Password bob"), wrong.getMessage());
		// An empty password, which the server itself accepts as anonymous, must fail with the same
		// message as a wrong one.
		Exception empty = assertThrows(Exception.class, () -> ldap.Authenticate("survey", "bob", ""));
		assertTrue(empty.getMessage().contains("Invalid Username or Password bob"), empty.getMessage());
	}

	@Test
	public void groupsOfTheDirectoryAndOfOneUser() throws Exception
	{
		AuthLdapClient ldap = new AuthLdapClient(client);
		// Sets compare without order, because nothing here fixes the order in which groups come
		// back.
		assertEquals(Set.of("observers", "admins"), new HashSet<>(ldap.getLdapGroups("survey", null)));
		assertEquals(List.of("observers"), ldap.getLdapUserGroups("survey", "alice", null));
		assertEquals(Set.of("observers", "admins"), new HashSet<>(ldap.getLdapUserGroups("survey", "bob", null)));
	}

	@Test
	public void encryptedTextDecryptsAndTheGeneratedKeyIsSaved() throws Exception
	{
		String secret = container.encrypt("dark skies", client);
		assertNotEquals("dark skies", secret);
		assertEquals("dark skies", container.decrypt(secret, client));
		// Encrypting the same text twice must give different output.
		assertNotEquals(secret, container.encrypt("dark skies", client));
		byte[] changed = Base64.getDecoder().decode(container.encrypt("dark skies over the downs tonight", client));
		// Flipping the low bit of byte 14 of the decoded ciphertext must make decrypt throw
		// instead of returning altered text.
		changed[14] ^= 1;
		assertThrows(Exception.class, () -> container.decrypt(Base64.getEncoder().encodeToString(changed), client));
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(propfile.toFile())) {
			saved.load(in);
		}
		// The key must have been written back to the properties file and must match the value held
		// in memory.
		assertEquals(Container.getAppProperties().getProperty("secrets.key"), saved.getProperty("secrets.key"));
		assertTrue(saved.getProperty("secrets.key").length() > 40);
	}
}
