package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.altavan.edbot.Main;
import com.altavan.edbot.model.lego.EV3Model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javafx.animation.Timeline;
import javafx.scene.control.Button;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edbot.stubs.RobotStandIn;

/** Robots connected over the Bluetooth stand-in to robot stand-ins: connect, commands, recurring reads. */
class RobotsTest {

	/**
	 * Static, so one environment folder serves every test.
	 */
	@TempDir
	static Path dir;

	private RobotStandIn device;
	private Button button;
	private final Circle circle = new Circle();

	/** Connects the robot as the Connect button of its pane does; the colour its circle turns. */
	private Paint connect(Robot robot) throws Exception {
		// The robot connects first, then the handler runs on the FX thread as a button press
		// would.
		robot.connect();
		TestSupport.startFx();
		button = new Button();
		TestSupport.onFx(() -> new ConnectHandler(button, new Timeline(), robot, circle).handle(null));
		// Waits until the circle leaves black, then returns its colour; forest green marks a
		// connection.
		TestSupport.await("the connection", 5000, () -> circle.getFill() != Color.BLACK);
		return circle.getFill();
	}

	/** A robot of the model paired with a robot stand-in, connected. */
	private Robot connected(String model) throws Exception {
		device = standIn(model);
		Robot robot = TestSupport.robot(model, model, device);
		assertEquals(Color.FORESTGREEN, connect(robot));
		return robot;
	}

	private static void disconnect(Robot robot) {
		robot.disconnect();
		assertFalse(robot.isReady());
	}

	private static RobotStandIn standIn(String model) throws Exception {
		// Builds the environment only if no earlier test made it.
		if (Main.environment == null) TestSupport.environment(dir);
		RobotStandIn standIn = new RobotStandIn(model, 0);
		standIn.start();
		return standIn;
	}

	/**
	 * Builds a request by hand from its segments, the path they form (such as /motion/mini/1) and
	 * the busy id. It then hands the request to the robot with the method number.
	 */
	private static void send(Robot robot, int method, String busy, String... segments) {
		Request request = new Request();
		request.segments = new ArrayList<>(Arrays.asList(segments));
		request.path = "/" + String.join("/", segments);
		request.busy = busy;
		robot.handleRequest(method, request);
	}

	private static void awaitAttribute(Robot robot, String name, Object value) throws InterruptedException {
		// The expected object is turned into a JSON value before the comparison.
		TestSupport.await(name + " " + value, 5000, () -> robot.getAttribute(name) != null && robot.getAttribute(name).value.equals(JsonObject.of(value)));
	}

	@Test
	void miniWritesReadsAndClearsTheBusyIdOfAMotion() throws Exception {
		Robot robot = connected("mini");
		device.table(200)[0x180] = 100;
		awaitAttribute(robot, "port1", 100);

		send(robot, 13, null, "custom", "mini", "80", "1", "7");
		TestSupport.awaitFrame(device, "FF FF FD 00 C8 06 00 03 50 00 07");
		// Forty checks 15 ms apart, about 600 ms in all, show that the custom write does not
		// disturb port1.
		for (int i = 0; i < 40; i++, Thread.sleep(15)) assertEquals("100", robot.getAttribute("port1").value.toString());

		device.motionMillis = 300;
		send(robot, 8, "wave", "motion", "mini", "1");
		TestSupport.awaitFrame(device, "FF FF FD 00 C8 07 00 03 42 00 01 00");
		awaitAttribute(robot, "motionComplete", "wave");
		// Once the motion ends, its busy id leaves the busy list.
		assertEquals("[]", robot.getAttribute("busy").value.toString());
		disconnect(robot);
	}

	@Test
	void dreamWritesChangedMemoryAndReadsItsSensors() throws Exception {
		Robot robot = connected("dream");
		send(robot, 4, null, "servo_speed", "dream", "1", "100");
		TestSupport.awaitFrame(device, "FF FF FD 00 C8 07 00 03 98 00 FF 03");
		device.table(200)[86] = 3;
		awaitAttribute(robot, "clapCountLast", 3);
		disconnect(robot);
	}

	@Test
	void playPingsWritesResetsAndReadsItsSensors() throws Exception {
		Robot robot = connected("play");
		awaitAttribute(robot, "clapCountLast", 0);
		device.table(200)[86] = 5;
		awaitAttribute(robot, "clapCountLast", 5);
		// (byte) 200 is stored as -56; reading back 200 shows the value is taken as unsigned.
		device.table(200)[86] = (byte) 200;
		awaitAttribute(robot, "clapCountLast", 200);
		send(robot, 4, null, "servo_speed", "play", "1", "100");
		TestSupport.awaitFrame(device, "FF FF FD 00 C8 09 00 03 88 00 00 02 00 00");
		send(robot, 11, null, "reset", "play");
		TestSupport.await("the motors reset", 5000, () -> device.table(200)[137] == 0);
		disconnect(robot);
	}

	@Test
	void twoMinisWriteToTheirOwnServos() throws Exception {
		Robot robot = connected("mini");
		awaitAttribute(robot, "port1", 0);
		RobotStandIn other = standIn("mini");
		java.lang.reflect.Field tables = RobotStandIn.class.getDeclaredField("tables");
		tables.setAccessible(true);
		((Map<?, ?>) tables.get(other)).remove(16); // a Mini with servo 16 missing
		Robot second = TestSupport.robot("mini", "second", other);
		second.connect();
		// The second robot does not go through the Connect handler, so its poller is connected
		// here.
		second.getPoller().connect();
		awaitAttribute(second, "port1", 0);
		// Cleared so that the awaited frame can only come from the reset.
		device.frames.clear();
		send(robot, 11, null, "reset", "mini");
		// SYNC_WRITE of three bytes from 0x1B to each servo, servo 16 the last
		TestSupport.awaitFrame(device, "0F 00 00 20 10 00 00 20");
		disconnect(second);
		disconnect(robot);
	}

	@Test
	void ev3TakesOptionsRunsMotorsAndReadsItsSensor() throws Exception {
		device = standIn("ev3");
		// Appends the EV3's entry to ble.properties and keeps the entries already there.
		try (FileWriter ble = new FileWriter(Main.environment.getProperty("edbot.cfg") + "/ble.properties", true)) {
			ble.write("device.ev3.name=EDBOT-EV3\ndevice.ev3.address=00:16:53:00:00:09\ndevice.ev3.port=" + device.port() + "\n");
		}
		Robot robot = new EV3Model().createRobot(false);
		robot.setName("ev3");
		robot.setBluetoothAddress("00:16:53:00:00:09");
		robot.setUser(TestSupport.server().user);
		assertEquals(Color.FORESTGREEN, connect(robot));
		send(robot, 12, null, "options", "ev3");
		send(robot, 4, null, "servo_speed", "ev3", "A", "50");
		TestSupport.awaitFrame(device, "80 00 00 A5 00 01 81 32 A6 00 01");
		// The raw 250 comes back as port1US 25.
		device.table(0)[0] = (byte) 250;
		awaitAttribute(robot, "port1US", 25);
		disconnect(robot);
	}

	@Test
	void aSilentDeviceTimesOutAndIsDisconnected() throws Exception {
		// A listening socket that never reads or replies, so the robot connects and then times
		// out.
		try (ServerSocket silent = new ServerSocket(0)) {
			if (Main.environment == null) TestSupport.environment(dir);
			RobotStandIn device = new RobotStandIn("dream", silent.getLocalPort());
			Robot robot = TestSupport.robot("dream", "silent", device);
			assertEquals(Color.FORESTGREEN, connect(robot));
			// The timeout turns the circle red and enables the Connect button again.
			TestSupport.await("the disconnection", 5000, () -> circle.getFill() == Color.RED && !button.isDisabled());
			assertFalse(robot.isReady());
		}
	}

	@Test
	void aReplyWithABadCrcIsRefused() throws Exception {
		byte[] reply = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFD, 0, (byte) 200, 7, 0, 0x55, 0, (byte) 0x90, 1, 32, 0, 0};
		// The CRC covers all but the last two bytes and is stored low byte first.
		int crc = Crc16.compute(reply, reply.length - 2);
		reply[reply.length - 2] = (byte) crc;
		reply[reply.length - 1] = (byte) (crc >> 8);
		ReadResponse response = new ReadResponse();
		response.readFrom(new ByteArrayInputStream(reply), 0);
		// Parameter bytes 0x90 and 0x01 are read low byte first: 0x90 + 1 × 256 = 400.
		assertEquals(400, response.getShort(0));
		// Raising the CRC's high byte by one makes the frame fail its check.
		reply[reply.length - 1]++;
		assertThrows(ProtocolException.class, () -> new ReadResponse().readFrom(new ByteArrayInputStream(reply), 0));
	}

	@Test
	void aFrameWithNoParametersIsRead() throws Exception {
		// A packet with no parameters, written and read back, gives the same text.
		Packet ping = new Packet(2);
		ping.type = 200;
		ping.address = 1;
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		ping.build().writeTo(frame);
		Packet read = new Packet(2);
		read.readFrom(new ByteArrayInputStream(frame.toByteArray()), 0);
		assertEquals(ping.toString(), read.toString());
	}
}
