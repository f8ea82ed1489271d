package unnamed;

import com.altavan.bluetooth.Bluetooth;
import com.altavan.edbot.Main;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import edbot.stubs.RobotStandIn;

/**
 * Sets up the program's state as Main and RobotServer do, for tests: the
 * environment, the server and robots made behind the licence check, paired
 * with robot stand-ins through the Bluetooth stand-in.
 */
final class TestSupport {

	/** The Edbot home folder of the repository. */
	static final String HOME = new File("home").getAbsolutePath();

	/**
	 * Platform.startup throws if it is called a second time, hence this flag, read under the class
	 * lock.
	 */
	private static boolean fxStarted;

	/** Starts the JavaFX toolkit once (needs a display: run under Xvfb). */
	static synchronized void startFx() {
		if (!fxStarted) {
			Platform.startup(() -> {});
			// Otherwise the toolkit would exit once its last window closes, and later tests could
			// no longer show windows.
			Platform.setImplicitExit(false);
			fxStarted = true;
		}
	}

	/** Runs the action on the FX thread and waits for it. */
	static void onFx(Runnable action) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		Platform.runLater(() -> {
			try {
				action.run();
			} finally {
				// Counted down in finally, so a throwing action doesn't leave the caller waiting
				// the full 10 s.
				done.countDown();
			}
		});
		// The result of await is ignored: after 10 s the caller goes on even if the action never
		// ran.
		done.await(10, TimeUnit.SECONDS);
	}

	/** Runs the action on the FX thread and returns its result. */
	static <T> T onFxGet(Callable<T> action) throws Exception {
		FutureTask<T> task = new FutureTask<>(action);
		Platform.runLater(task);
		// An exception from the action comes back wrapped in an ExecutionException; no answer
		// within 10 s gives a TimeoutException.
		return task.get(10, TimeUnit.SECONDS);
	}

	/** Waits until a window of the title shows, and returns it. */
	static Stage window(String title) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			try {
				Stage stage = onFxGet(() -> (Stage) Window.getWindows().stream()
					.filter(w -> w.isShowing() && title.equals(((Stage) w).getTitle())).findFirst().orElse(null));
				if (stage != null) return stage;
			} catch (IllegalStateException e) {
				// the FX toolkit is not started yet
			}
		}
		throw new AssertionError("Timed out waiting for the window " + title);
	}

	/**
	 * Waits for the alert that the program shows (AlertDialogs), presses its OK
	 * button and returns its header and text, "header: text".
	 */
	static String closeDialog() throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			String text = onFxGet(() -> {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane) {
						DialogPane pane = (DialogPane) w.getScene().getRoot();
						((Button) pane.lookupButton(ButtonType.OK)).fire();
						return pane.getHeaderText() + ": " + pane.getContentText();
					}
				}
				return null;
			});
			if (text != null) return text;
		}
		throw new AssertionError("Timed out waiting for a dialog");
	}

	/**
	 * Main.environment for a user folder under dir, with the repository's home,
	 * and the Scratch settings initialised as at start.
	 */
	static Environment environment(Path dir) {
		Environment env = new Environment(dir.resolve("edbot.properties").toString());
		env.setProperty("edbot.home", HOME);
		env.setProperty("edbot.cfg", dir.resolve("cfg").toString());
		env.setProperty("edbot.log", dir.resolve("log").toString());
		env.setProperty("edbot.coding", dir.resolve("coding").toString());
		env.setProperty("edbot.eds.client.scanTime", "1000");
		env.setProperty("edbot.user.name", "tester");
		// The folders are made here because the calls below use the cfg path.
		new File(env.getProperty("edbot.cfg")).mkdirs();
		new File(env.getProperty("edbot.log")).mkdirs();
		Main.environment = env;
		SampleProjects.initialise(env.getProperty("edbot.cfg"));
		Bluetooth.setBlePropertiesPath(env.getProperty("edbot.cfg") + File.separator + "ble.properties");
		return env;
	}

	/** The robot server of the environment's config folder, started with the FX toolkit. */
	static RobotServer server() {
		startFx();
		return RobotServer.create(Main.environment.getProperty("edbot.cfg"));
	}

	/**
	 * A robot of the model (or of the variant an activation names), made and
	 * registered as RobotServer does once its activation is checked, paired
	 * through ble.properties with a stand-in.
	 */
	static Robot robot(String modelId, String name, RobotStandIn standIn) throws IOException {
		RobotModel model = RobotModel.forId(modelId) != null ? RobotModel.forId(modelId) : RobotModel.forVariant(modelId);
		String address = String.format("00:16:53:00:%02x:%02x", standIn.port() >> 8 & 0xFF, standIn.port() & 0xFF);
		// Opened in append mode, so every robot made in a run adds its entries to the one
		// ble.properties.
		try (FileWriter ble = new FileWriter(Main.environment.getProperty("edbot.cfg") + File.separator + "ble.properties", true)) {
			ble.write("device." + name + ".name=EDBOT-" + name + "\ndevice." + name + ".address=" + address
				+ "\ndevice." + name + ".port=" + standIn.port() + "\n");
		}
		// An id that is neither a model nor a variant falls back to an EV3 model.
		return register(model != null ? model : new com.altavan.edbot.model.lego.EV3Model(), name, address);
	}

	static Robot register(RobotModel model, String name, String address) {
		RobotServer server = server();
		Robot robot = model.createRobot(false);
		robot.setName(name);
		robot.setBluetoothAddress(address);
		robot.setLink(new LicenceKey("AAAAA-BBBB-CCCC-DDDD-EEEE-FFFFF"));
		robot.setStartupConnect(false);
		robot.setBypass(false);
		robot.setBroadcast(true);
		if (model.hasMotions()) robot.setMotionFile(model.getMotionFilePath());
		SpeechEngine engine = MemoryMap.createSynthesiser(robot.getVoiceHandler());
		engine.setVoice(new com.altavan.speech.Voice(""));
		engine.setAudioOutput(new SpeechOption(""));
		engine.setVolume(100);
		robot.setVoiceSettings(engine);
		// Requests carrying the server user's token pass the active-user check; the web tests rely
		// on this.
		robot.setUser(server.user);
		server.robots.put(name, robot);
		RobotRegistry.refresh();
		ModelSettings.loadAll();
		return robot;
	}

	/** A port that nothing listens on now. */
	static int freePort() throws IOException {
		// Port 0 lets the system choose. The socket closes on return, so another process could
		// take the port before it is used.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Waits until the condition holds, or fails after the timeout. */
	static void await(String what, long millis, java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// The deadline is checked only after a failed check, so the condition is always tested
			// at least once.
			if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** Waits until the stand-in has received a frame holding the bytes (hex, as RobotStandIn.hex writes them). */
	static void awaitFrame(RobotStandIn standIn, String hex) throws InterruptedException {
		await(hex, 5000, () -> {
			// The list is read under its lock; a writer that takes the same lock can't change it
			// mid-stream.
			synchronized (standIn.frames) {
				return standIn.frames.stream().anyMatch(f -> RobotStandIn.hex(f).contains(hex));
			}
		});
	}
}
