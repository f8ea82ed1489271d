package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edbot.stubs.RobotStandIn;

/** The Scratch 2 helpers, one port a model, on the program's web server, with connected robots. */
class ScratchTest {

	@TempDir
	static Path dir;

	/**
	 * Keyed by model id, which is also the robot's name, because each robot is made as
	 * robot(model, model, device).
	 */
	static final Map<String, RobotStandIn> devices = new HashMap<>();

	@BeforeAll
	static void start() throws Exception {
		TestSupport.environment(dir);
		int api = TestSupport.freePort();
		// The API port is set on the server before the services below are built with it.
		TestSupport.server().port = api;
		for (String model : new String[] {"mini", "dream", "play"}) {
			// get() and the extensionPort check read these same properties, so they must be set
			// before the plugins are made.
			SampleProjects.properties.setProperty("port." + model, String.valueOf(TestSupport.freePort()));
			RobotStandIn device = new RobotStandIn(model, 0);
			device.start();
			devices.put(model, device);
			Robot robot = TestSupport.robot(model, model, device);
			robot.connect();
			robot.getPoller().connect();
		}
		// as Main.startWebServer builds it
		WebServer web = new WebServer(api);
		web.addService(new ReporterSocketServlet(api));
		web.addService(new DefaultApiPlugin(api));
		for (RobotModel model : RobotModel.getAll()) web.addService(ScratchPlugin.forModel(model));
		web.start();
		TestSupport.await("the robots", 10000, () -> RobotRegistry.getRobot("mini").getAttribute("port1") != null
			&& RobotRegistry.getRobot("play").getAttribute("clapCountLast") != null);
	}

	static String get(String model, String path) throws Exception {
		URLConnection connection = new URL("http://localhost:" + SampleProjects.properties.getProperty("port." + model) + path).openConnection();
		// The read timeout turns a reply that never comes into a failure after 10 seconds instead
		// of a hung test.
		connection.setReadTimeout(10000);
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void eachPortDescribesItsModelAndPassesBlocksToTheRobot() throws Exception {
		for (String model : devices.keySet()) {
			JsonObject specs = JsonObject.parse(get(model, "/get_specs"));
			assertEquals(RobotModel.forId(model).displayName, specs.get("extensionName").asString());
			assertEquals(SampleProjects.properties.getProperty("port." + model), specs.get("extensionPort").asString());
			// Each model's specs carry at least one block.
			assertTrue(specs.get("blockSpecs").elements().size() > 0);
		}
		assertEquals("DONE", get("mini", "/set_motion_leds/mini/off"));
		TestSupport.await("the motion leds off", 5000, () -> devices.get("mini").table(200)[0x52] == 0);
		assertEquals("DONE", get("mini", "/reset/mini"));
		TestSupport.await("the motion leds on after the reset", 5000, () -> devices.get("mini").table(200)[0x52] == 1);
		// %20 is a URL-encoded space, so the path segment is "port 4".
		assertEquals("DONE", get("dream", "/set_led_module/dream/port%204/2"));
		TestSupport.awaitFrame(devices.get("dream"), "FF FF FD 00 C8 06 00 03 D5 00 02");
		assertEquals("DONE", get("play", "/set_controller_led/play/blue"));
		TestSupport.awaitFrame(devices.get("play"), "FF FF FD 00 C8 07 00 03 4F 00 00 01");
	}

	@Test
	void aWaitBlockIsBusyUntilTheMotionCompletes() throws Exception {
		// A 500 ms motion keeps the block busy long enough for the poll right after the command to
		// see it.
		devices.get("mini").motionMillis = 500;
		assertEquals("DONE", get("mini", "/run_motion/w7/mini/1"));
		// The poll reply lists the busy id on its own line.
		assertTrue(get("mini", "/poll").contains("_busy w7\n"));
		TestSupport.await("the busy id to clear", 5000, () -> {
			try {
				return !get("mini", "/poll").contains("_busy");
			} catch (Exception e) {
				// BooleanSupplier cannot throw checked exceptions, so a failed poll is rethrown as
				// an AssertionError.
				throw new AssertionError(e);
			}
		});
		// the communicator clears the busy id, then reports the motion complete
		TestSupport.await("the motion reported complete", 5000, () -> "w7".equals(RobotRegistry.getRobot("mini").getAttribute("motionComplete").value.asString()));
	}

	@Test
	void anUnknownRobotIsAProblem() throws Exception {
		// An unknown robot gets a _problem line in the reply body, naming the path, and not an
		// HTTP error.
		assertEquals("_problem Unknown robot /reset/nobody\n", get("play", "/reset/nobody"));
	}
}
