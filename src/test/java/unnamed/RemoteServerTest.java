package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.altavan.edbot.Main;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import edbot.stubs.RobotStandIn;

/**
 * Two Edbot servers: this JVM runs Main pointed at the second (edbot.servers),
 * a RobotInstance process with the robot "sam" on a stand-in of this JVM.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RemoteServerTest {

	/**
	 * One client shared by all requests in the class.
	 */
	static final HttpClient http = HttpClient.newHttpClient();
	static RobotStandIn standIn;
	static Process second;
	static int port2, scratchPort;

	/** server.properties and scratch.properties with free ports; returns api.port. */
	static int ports(File cfg, int mini) throws IOException {
		cfg.mkdirs();
		int port = TestSupport.freePort();
		try (FileWriter out = new FileWriter(new File(cfg, "server.properties"))) {
			out.write("api.port=" + port + "\n");
		}
		try (FileWriter out = new FileWriter(new File(cfg, "scratch.properties"))) {
			// Only the Mini port is chosen by the caller; the other two are fresh free ports.
			out.write("port.mini=" + mini + "\nport.dream=" + TestSupport.freePort() + "\nport.play=" + TestSupport.freePort() + "\n");
		}
		return port;
	}

	static String get(String url) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("X-Edbot-Auth", "none").build();
		return http.send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		standIn = new RobotStandIn("mini", 0);
		standIn.start();
		// The child's cfg lies under its user.home, dir/second, at .edbot/cfg.
		port2 = ports(dir.resolve("second/.edbot/cfg").toFile(), TestSupport.freePort());
		second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + dir.resolve("second"),
			"-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"), "-Dnet.mdns.interface=127.0.0.1",
			"-cp", System.getProperty("java.class.path"), "unnamed.RobotInstance", "ERM161", "sam", String.valueOf(standIn.port()), "bypass")
			.directory(new File(TestSupport.HOME)).redirectErrorStream(true).redirectOutput(dir.resolve("second.log").toFile()).start();
		// Allows up to 60 s for the child's API to list sam's motions with success. Any exception,
		// such as a refused connection, counts as not ready yet.
		TestSupport.await("the second server's robot", 60000, () -> {
			try {
				return get("http://127.0.0.1:" + port2 + "/api/motions/sam").contains("\"success\":true");
			} catch (Exception e) {
				return false;
			}
		});

		// this JVM: the program started by Main with the second as a static server
		scratchPort = TestSupport.freePort();
		// This JVM's own cfg, with a Mini Scratch port the test knows.
		ports(dir.resolve("cfg").toFile(), scratchPort);
		File properties = dir.resolve("edbot.properties").toFile();
		try (FileWriter out = new FileWriter(properties)) {
			out.write("edbot.home=" + TestSupport.HOME + "\nedbot.cfg=" + dir.resolve("cfg") + "\nedbot.log=" + dir.resolve("log")
				+ "\nedbot.coding=" + dir.resolve("coding") + "\nedbot.eds.client.scanTime=1000\nedbot.servers=127.0.0.1:" + port2 + "\n");
		}
		System.setProperty("edbot.properties", properties.toString());
		TestSupport.startFx();
		// Main runs on its own thread, so start can return while the program starts.
		new Thread(() -> Main.main(new String[0])).start();
	}

	@AfterAll
	static void stop() {
		if (second != null) second.destroyForcibly();
	}

	@Test
	@Order(2)
	void remoteRobotTakesCommands() throws Exception {
		// Allows up to 30 s for the child's robot to appear here and report ready.
		TestSupport.await("the remote robot, connected", 30000, () -> RobotRegistry.getRobot("sam") != null
			&& RobotRegistry.getRobot("sam").isReady());
		Robot sam = RobotRegistry.getRobot("sam");
		assertTrue(sam.isSimulated());
		assertEquals(port2, sam.getProvider().address.getPort());
		assertEquals("walk forwards", sam.getMotionFile().nameFor(1));
		RobotStatusPane[] pane = new RobotStatusPane[1];
		// A one-element array, because a lambda cannot assign a local variable; it keeps the
		// status pane whose robot is sam.
		TestSupport.onFx(() -> MainWindow.getInstance().robotsPane.getChildren()
			.forEach(node -> pane[0] = ((RobotStatusPane) node).robot == sam ? (RobotStatusPane) node : pane[0]));
		assertTrue(pane[0] != null);

		// a Scratch block on this server: forwarded to the second, whose robot plays motion 8
		assertEquals("DONE", get("http://127.0.0.1:" + scratchPort + "/run_motion/b1/sam/8"));
		TestSupport.await("the motion frame", 10000, () -> new ArrayList<>(standIn.frames).stream()
			.anyMatch(f -> RobotStandIn.hex(f).contains("C8 07 00 03 42 00 08 00")));
		// The busy id b1 comes back from the child as motionComplete.
		TestSupport.await("the busy id back from the second", 10000, () -> sam.getAttribute("motionComplete") != null
			&& "b1".equals(sam.getAttribute("motionComplete").value.asString()));

		// the second server gone: its robot leaves this one
		second.destroyForcibly().waitFor();
		TestSupport.await("the remote robot removed", 30000, () -> RobotRegistry.getRobot("sam") == null);
		// pane[0] becomes null only once the robots pane is empty.
		TestSupport.onFx(() -> pane[0] = MainWindow.getInstance().robotsPane.getChildren().isEmpty() ? null : pane[0]);
		assertEquals(null, pane[0]);
	}

	@Test
	@Order(1)
	void forwarderCarriesARequest() throws Exception {
		// Listens on port 0 and forwards to the child's API.
		PortForwarder forwarder = new PortForwarder(new InetSocketAddress("127.0.0.1", port2), 0);
		forwarder.start();
		assertTrue(get("http://127.0.0.1:" + forwarder.serverSocket.getLocalPort() + "/api/motions/sam").contains("walk forwards"));
	}

	@Test
	@Order(3)
	void forwarderClosesWhenTheTargetIsAway() throws Exception {
		// last, with the program idle: no garbage collection closes a dropped socket before the timeout
		PortForwarder nowhere = new PortForwarder(new InetSocketAddress("127.0.0.1", TestSupport.freePort()), 0);
		nowhere.start();
		try (Socket client = new Socket("127.0.0.1", nowhere.serverSocket.getLocalPort())) {
			client.setSoTimeout(5000);
			// A read of -1 shows that the forwarder closed the client's connection; the 5 s
			// timeout stops the read from blocking forever.
			assertEquals(-1, client.getInputStream().read());
		}
	}
}
