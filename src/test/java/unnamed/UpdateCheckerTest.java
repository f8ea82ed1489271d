package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edbot.stubs.UpdateServerStandIn;

/** Help > Check for updates… (and the silent check at start) against the update server stand-in. */
class UpdateCheckerTest {

	@TempDir static Path dir;
	static Path answer;
	static UpdateServerStandIn server;

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.environment(dir);
		TestSupport.server();
		// Pinned so every reply is compared against 5.0.0.
		VersionInfo.getInstance("com.altavan.edbot", TestSupport.HOME).appVersion = "5.0.0";
		answer = dir.resolve("update.txt");
		server = new UpdateServerStandIn(80, answer);
		server.start();
	}

	@AfterAll
	static void tearDown() {
		server.stop();
	}

	@Test
	void showsANewerTheSameAndAnOlderVersion() throws Exception {
		// Each case holds a latest version and the status text expected for it against 5.0.0.
		String[][] cases = {
			{"5.1.0", "A new version is available. Download from support.example"},
			{"5.0.0", "You're all up to date!"},
			{"4.9.2", "Looks like you're running a pre-release version :-)"}};
		for (String[] c : cases) {
			// The answer is a status line with the version, a blank line, and then the release
			// notes.
			Files.writeString(answer, "SUCCESS " + c[0] + "\n\nNotes of " + c[0] + "\n");
			// the silent check at start shows a newer version
			UpdateChecker.check(c[0].equals("5.1.0"));
			// The expected string joins the installed version, the latest version, the status text
			// and the trimmed notes with single spaces.
			assertEquals("5.0.0 " + c[0] + " " + c[1] + " Notes of " + c[0], shown());
		}
	}

	@Test
	void showsTheErrorWhenTheServerRefuses() throws Exception {
		Files.writeString(answer, "ERROR Refused\n");
		UpdateChecker.check(false);
		// An ERROR answer shows "-" as the latest version, an error status and no notes.
		assertEquals("5.0.0 - Error contacting the update server Release notes not available", shown());
	}

	/** The window's installed and latest versions, status and notes; closed with OK. */
	private static String shown() throws Exception {
		// Waits up to 30 seconds for the window to show.
		Stage stage = TestSupport.window("Check for Updates");
		Scene scene = stage.getScene();
		String text = TestSupport.onFxGet(() -> ((Label) scene.lookup("#installedValueLabel")).getText() + " "
			+ ((Label) scene.lookup("#latestValueLabel")).getText() + " "
			+ ((TextFlow) scene.lookup("#statusTextFlow")).getChildren().stream().map(t -> ((Text) t).getText()).collect(Collectors.joining()) + " "
			+ ((TextArea) scene.lookup("#notesTextArea")).getText().trim());
		TestSupport.onFx(((Button) scene.lookup("#cancelButton"))::fire);
		// The window must be closed before the next case opens it again.
		assertFalse(stage.isShowing());
		return text;
	}
}
