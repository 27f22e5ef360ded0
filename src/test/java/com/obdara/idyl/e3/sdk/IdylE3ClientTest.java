/*
 * Runs the client against the stub extraction server, which is started once as a separate JVM on a
 * free port and shared by all tests together with its single batch counter. Expected strings
 * follow the stub's rule: each capitalised word is an entity with confidence 90, or 50 at the very
 * start of the text. Tests that read the counter either empty it first or compare it with a
 * reading taken just before, so they hold in any test order. Socket counts come from
 * /proc/self/fd, so those checks need Linux.
 */
package com.obdara.idyl.e3.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdara.idyl.e3.sdk.model.Entity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class IdylE3ClientTest {

	private static Process server;
	private static String endpoint;
	private static IdylE3Client client;

	@BeforeClass
	public static void startServer() throws Exception {

		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ExtractionServerStub.java", "0", "user", "secret")
			.redirectErrorStream(true).start();

		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		// The stub's first output line ends in its address, and with port 0 the system picks the
		// port, so the port is read from after the last colon.
		endpoint = "http://127.0.0.1:" + line.substring(line.lastIndexOf(':') + 1);
		client = new IdylE3Client(endpoint, "user", "secret");
		// The JVM keeps a socket of its own from its first socket close on.
		client.getBatchSizes();

	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	private static String describe(List<Entity> entities) {
		return entities.stream().map(entity -> entity.getText() + ":" + entity.getConfidence()).collect(Collectors.joining(" "));
	}

	private static long openSockets() throws Exception {
		return Files.list(Path.of("/proc/self/fd")).filter(fd -> {
			try {
				// Socket descriptors link to "socket:" plus an inode; a descriptor that closes
				// during the listing throws and is counted as not a socket.
				return Files.readSymbolicLink(fd).toString().startsWith("socket:");
			} catch(Exception e) {
				return false;
			}
		}).count();
	}

	@Test
	public void extractsWithTheDefaults() throws Exception {
		assertEquals("Alice:50 Bob:90 Paris:90", describe(client.extractEntities("Alice met Bob in Paris.")));
	}

	@Test
	public void extractsAboveTheThresholdWithoutIntegrations() throws Exception {

		Map<String, Integer> before = client.getBatchSizes();

		assertEquals("Bob:90", describe(client.extractEntities("Alice met Bob.", 60, true)));
		assertEquals(before, client.getBatchSizes());

	}

	@Test
	public void batchSizesGrowWithExtractionAndEmptyOnFlush() throws Exception {

		long sockets = openSockets();

		// Earlier tests may already have raised the counter, so it is emptied first; Alice and Bob
		// then make the count 2.
		client.flush();
		client.extractEntities("Alice met Bob.");
		assertEquals(Map.of("entities", 2), client.getBatchSizes());

		client.flush();
		assertEquals(Map.of("entities", 0), client.getBatchSizes());
		assertEquals(sockets, openSockets());

	}

	@Test
	public void wrongPasswordFailsQuietly() throws Exception {

		IdylE3Client refused = new IdylE3Client(endpoint, "user", "wrong");
		long sockets = openSockets();

		// The stub's authenticator refuses this password, and the client then returns null and an
		// empty map, and flush does not throw.
		assertNull(refused.extractEntities("Alice met Bob."));
		assertTrue(refused.getBatchSizes().isEmpty());
		refused.flush();
		assertEquals(sockets, openSockets());

	}

	@Test
	public void textWithQuerySeparatorsReachesTheServerWhole() throws Exception {
		// The stub splits the raw query on & and = before decoding it, so unencoded text would
		// arrive cut short; Tom is the first word, so it gets 50.
		assertEquals("Tom:50 Jerry:90 Friends:90", describe(client.extractEntities("Tom & Jerry = Friends", 0, true)));
	}

}
