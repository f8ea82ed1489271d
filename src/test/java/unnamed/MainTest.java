package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.altavan.edbot.Main;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import edbot.stubs.LicenceServerStandIn;
import edbot.stubs.RobotStandIn;

/**
 * The program started as the README starts it (with -Dedbot.properties), then
 * its Server > Setup… window: a paired device, its activation and configuration.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {

	static final String ADDRESS = "00:16:53:00:00:01";

	/**
	 * Static, so one folder serves all the ordered tests and the single program started in start.
	 */
	@TempDir static Path dir;
	static Path cfg;
	/**
	 * The API port and the Scratch ports of the three models, written into the cfg files.
	 */
	static int api, mini, dream, play;
	static LicenceServerStandIn licence;
	static EdbotConfig device;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("user.home", dir.toString());
		cfg = Files.createDirectories(dir.resolve("cfg"));
		api = TestSupport.freePort(); mini = TestSupport.freePort(); dream = TestSupport.freePort(); play = TestSupport.freePort();
		// Created with port 0; the port read back by robot.port() goes into ble.properties.
		RobotStandIn robot = new RobotStandIn("mini", 0);
		robot.start();
		licence = new LicenceServerStandIn(80);
		licence.start();
		Files.writeString(cfg.resolve("server.properties"), "api.port=" + api + "\n");
		Files.writeString(cfg.resolve("scratch.properties"), "port.mini=" + mini + "\nport.dream=" + dream + "\nport.play=" + play + "\n");
		Files.writeString(cfg.resolve("ble.properties"), "device.1.name=EDBOT-MINI\ndevice.1.address=" + ADDRESS + "\ndevice.1.port=" + robot.port() + "\n");
		Files.writeString(dir.resolve("edbot.properties"), "edbot.home=" + TestSupport.HOME + "\nedbot.cfg=" + cfg + "\nedbot.log=" + dir.resolve("log")
			+ "\nedbot.coding=" + TestSupport.HOME + "/coding" + "\nedbot.eds.client.scanTime=1000\n");
		// The program finds its settings file through this property.
		System.setProperty("edbot.properties", dir.resolve("edbot.properties").toString());
		Thread main = new Thread(() -> Main.main(new String[0]));
		// A daemon thread does not keep the JVM alive once the tests finish.
		main.setDaemon(true);
		main.start();
		// Waits for the window titled Edbot Software before any test runs.
		TestSupport.window("Edbot Software");
	}

	@AfterAll
	static void stopStandIn() {
		licence.stop();
	}

	@Test
	@Order(1)
	void showsTheMainWindowAndServesThePorts() throws Exception {
		// Each Scratch port answers for its crossdomain.xml.
		for (int port : new int[] {mini, dream, play}) assertEquals(200, status(port, "/crossdomain.xml"));
		assertEquals(200, status(api, "/"));
		assertEquals(200, status(api, "/coding/javascript/monitor.html"));
		// The log-level message is read from the main window on the FX thread.
		assertTrue(TestSupport.onFxGet(() -> MainWindow.getInstance().messagesTextArea.getText()).contains("Log level set to INFO"));
	}

	@Test
	@Order(2)
	void applyRefusesAPortInUseOrOutOfRange() throws Exception {
		BluetoothSetup setup = TestSupport.onFxGet(BluetoothSetup::show);
		Button apply = (Button) BluetoothSetup.stage.getScene().lookup("#applyButton");
		// The socket is held open while Apply runs, so its port is in use; it is closed after the
		// dialog.
		try (ServerSocket used = new ServerSocket(0)) {
			TestSupport.onFx(() -> setup.portTextField.setText(String.valueOf(used.getLocalPort())));
			Platform.runLater(apply::fire);
			assertEquals("Configuration problem: The port number may be in use", TestSupport.closeDialog());
		}
		// 70000 is above 65535, the largest TCP port.
		TestSupport.onFx(() -> setup.portTextField.setText("70000"));
		Platform.runLater(apply::fire);
		assertEquals("Configuration problem: Enter a valid port number", TestSupport.closeDialog());
		// Both refusals leave the server on its first API port.
		assertEquals(api, RobotServer.getInstance().port);
	}

	@Test
	@Order(3)
	void activationOfTheDeviceIsRefused() throws Exception {
		TestSupport.onFx(BluetoothSetup::show);
		RobotPane pane = devicePane();
		device = pane.robot;
		// Fires the pane's Configure... button, found by its text among the pane's buttons.
		TestSupport.onFx(() -> ((Button) pane.getGraphic().lookupAll(".button").stream().filter(b -> "Configure...".equals(((Button) b).getText())).findFirst().get()).fire());
		Scene scene = TestSupport.window("Configure Robot (" + ADDRESS + ")").getScene();
		assertTrue(scene.lookup("#activationPane").isVisible());
		Button activate = (Button) scene.lookup("#activateButton");
		TextField key = (TextField) scene.lookup("#textField1");
		// Too short, so it is refused as an invalid key.
		TestSupport.onFx(() -> key.setText("AB"));
		Platform.runLater(activate::fire);
		assertEquals("Activation failed: Invalid product key", TestSupport.closeDialog());
		TestSupport.onFx(() -> key.setText("AAAAABBBBCCCCDDDDEEEEFFFFF"));
		Platform.runLater(activate::fire);
		assertEquals("Activation failed: Activation refused by the licence server", TestSupport.closeDialog());
		// A refused activation leaves the activation pane showing.
		assertTrue(scene.lookup("#activationPane").isVisible());
	}

	@Test
	@Order(4)
	void applySavesAndServesTheConfiguredDevice() throws Exception {
		// the device of the refused activation, given its model as an activation would
		device.model = RobotModel.forId("mini");
		// Names the device Minnie and finishes its configuration.
		TestSupport.onFx(() -> RobotConfigWindow.show(device));
		Scene scene = RobotConfigWindow.stage.getScene();
		TestSupport.onFx(() -> {
			((TextField) scene.lookup("#nameTextField")).setText("Minnie");
			((Button) scene.lookup("#finishButton")).fire();
		});
		// A fresh free port, so Apply has a real change to save and serve.
		int port = TestSupport.freePort();
		BluetoothSetup setup = BluetoothSetup.getInstance();
		TestSupport.onFx(() -> setup.portTextField.setText(String.valueOf(port)));
		Platform.runLater(((Button) BluetoothSetup.stage.getScene().lookup("#applyButton"))::fire);
		// The dialog shown after a successful Apply; closeDialog returns its text.
		assertEquals("Your server configuration has changed: Do you want to generate the Scratch sample projects now?", TestSupport.closeDialog());

		// Read back from disk to show that Apply saved the port and the named device.
		Environment saved = new Environment(cfg.resolve("server.properties").toString());
		saved.load();
		assertEquals(String.valueOf(port), saved.getProperty("api.port"));
		assertEquals("Minnie", saved.getProperty("robot.1.name"));
		assertEquals(ADDRESS, saved.getProperty("robot.1.bluetooth"));
		// The API now answers on the new port, while the Mini's Scratch port is still served.
		assertEquals(200, status(port, "/"));
		assertEquals(200, status(mini, "/crossdomain.xml"));
		assertEquals("Minnie", TestSupport.onFxGet(() -> ((RobotStatusPane) MainWindow.getInstance().robotsPane.getChildren().get(0)).robot.getName()));
	}

	@Test
	@Order(5)
	void reopeningKeepsTheSavedMotionFileAndRefusesATakenNameAtEachOk() throws Exception {
		// A new configuration with its own address and a private copy of the Mini motion file.
		EdbotConfig saved = new EdbotConfig();
		saved.model = RobotModel.forId("mini");
		saved.bluetoothAddress = "00:16:53:00:00:02";
		String mine = Files.copy(Path.of(TestSupport.HOME, "data/mini.mtnx"), dir.resolve("mine.mtnx")).toString();
		saved.motionFile = mine;
		RobotConfigWindow window = TestSupport.onFxGet(() -> RobotConfigWindow.show(saved));
		// The window shows the saved motion file and leaves it unchanged in the configuration.
		assertEquals(mine, window.motionFileTextField.getText());
		assertEquals(mine, saved.motionFile);
		TestSupport.onFx(() -> window.nameTextField.setText("Minnie"));
		// Minnie is taken by the device from test 4; pressing OK twice checks that the refusal
		// repeats.
		for (int i = 0; i < 2; i++) {
			Platform.runLater(((Button) RobotConfigWindow.stage.getScene().lookup("#finishButton"))::fire);
			assertEquals("Configuration problem: This name is in use", TestSupport.closeDialog());
		}
	}

	private static RobotPane devicePane() throws Exception {
		// Looks every 50 ms for up to 10 s, reading the pane list on the FX thread.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			RobotPane pane = TestSupport.onFxGet(() -> {
				for (Node node : BluetoothSetup.getInstance().devicesPane.getChildren()) {
					if (ADDRESS.equals(((RobotPane) node).robot.bluetoothAddress)) return (RobotPane) node;
				}
				return null;
			});
			if (pane != null) return pane;
		}
		throw new AssertionError("Timed out waiting for the device " + ADDRESS);
	}

	/** The answer's status; the web server starts its connectors one after another, in its own thread. */
	private static int status(int port, String path) throws Exception {
		// Retries only refused connections, every 50 ms, and rethrows the last one once 5 s have
		// passed. Any answer returns at once, whatever its status code.
		for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(50)) {
			try {
				return ((HttpURLConnection) new URL("http://localhost:" + port + path).openConnection()).getResponseCode();
			} catch (java.net.ConnectException e) {
				if (System.currentTimeMillis() > end) throw e;
			}
		}
	}
}
