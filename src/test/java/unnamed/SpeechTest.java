package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.altavan.speech.Voice;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edbot.stubs.RobotStandIn;

/** A robot's say command spoken by the Pico engine (stand-in) to the audio output (ALSA stand-in). */
class SpeechTest {

	@TempDir
	static Path dir;

	/** The audio files that the sound card stand-in writes, one for each line opened. */
	static List<File> audioFiles() {
		// EDBOT_AUDIO_FILE must be set and its folder must exist; every file whose name starts
		// with its name counts as output.
		File audio = new File(System.getenv("EDBOT_AUDIO_FILE"));
		return Arrays.asList(audio.getParentFile().listFiles((d, name) -> name.startsWith(audio.getName())));
	}

	static Robot connectedRobot(String model) throws Exception {
		// The environment is made once, so tests after the first reuse its folders and
		// ble.properties.
		if (com.altavan.edbot.Main.environment == null) TestSupport.environment(dir);
		RobotStandIn device = new RobotStandIn(model, 0);
		device.start();
		Robot robot = TestSupport.robot(model, model, device);
		robot.connect();
		robot.getPoller().connect();
		TestSupport.await("the connection", 5000, robot::isReady);
		return robot;
	}

	static void sayAndAwaitCompletion(Robot robot, String busy, String text) throws Exception {
		Request request = new Request();
		request.segments = new ArrayList<>(Arrays.asList("say", robot.getName(), text));
		request.busy = busy;
		robot.handleRequest(9, request);
		// busy until the speech completes: speechComplete is put before busy is cleared
		String busyNow = robot.getAttribute("busy").value.toString();
		// A short text may finish before this line; busy is then already cleared, so it is checked
		// only while speech is pending.
		if (!busy.equals(robot.getAttribute("speechComplete").value.asString())) assertEquals("[\"" + busy + "\"]", busyNow);
		TestSupport.await("the speech to complete", 10000, () -> busy.equals(robot.getAttribute("speechComplete").value.asString()));
		assertEquals("[]", robot.getAttribute("busy").value.toString());
	}

	@Test
	void aRobotSpeaksToTheAudioOutputAndReportsTheEnd() throws Exception {
		// Copied first, so that only files written during this test are counted.
		List<File> before = new ArrayList<>(audioFiles());
		Robot robot = connectedRobot("dream");
		sayAndAwaitCompletion(robot, "s1", "Hello, I am a robot");
		robot.disconnect();
		long bytes = 0;
		for (File file : audioFiles()) if (!before.contains(file)) bytes += file.length();
		// 16000 samples/s × 2 bytes × 0.5 s = 16000 bytes.
		assertTrue(bytes > 16000, "half a second of 16 kHz 16-bit speech at the output: " + bytes);
	}

	@Test
	void anUnknownVoiceStillReportsTheEnd() throws Exception {
		Robot robot = connectedRobot("play");
		robot.getVoiceSettings().setVoice(new Voice("no such voice"));
		// Even when the voice can't be used, speechComplete must be set, or the await times out.
		sayAndAwaitCompletion(robot, "s2", "Hello");
	}

	@Test
	void aVoiceSavedByItsKeyIsFoundAmongTheEngineVoices() {
		// an engine's voice (key, sort, description) and the one a robot's settings make from the key alone
		HashSet<Voice> voices = new HashSet<>(Arrays.asList(new Voice("en", "1", "English")));
		// This holds only if a Voice's equals and hashCode use the key alone.
		assertTrue(voices.contains(new Voice("en")));
	}
}
