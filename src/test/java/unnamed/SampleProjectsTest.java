/*
 * Drives the sample project generator and the project updater through their JavaFX windows,
 * against a temporary user folder that holds one registered Mini named Minnie. Each test fills in
 * a window's fields on the FX thread and fires its button. closeDialog then presses OK on the
 * alert that follows and returns its text, and the test reads the written project's settings back
 * through SettingsStore. All tests share the static folder and the registered robot, so each one
 * uses its own file or subfolder name.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.scene.control.Button;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Scratch > Generate sample projects… and Scratch > Project updater… with a registered Mini. */
class SampleProjectsTest {

	/**
	 * The model every test checks, and the file name the generator is expected to write for the
	 * registered Mini.
	 */
	static final RobotModel MINI = RobotModel.forId("mini");
	static final String PROJECT = "Edbot Mini (Minnie).sb2";

	@TempDir static Path dir;

	@BeforeAll
	static void setUp() {
		// Must come first: register reaches the robot server through Main.environment's edbot.cfg,
		// which this sets.
		TestSupport.environment(dir);
		TestSupport.register(MINI, "Minnie", "00:16:53:00:00:01");
	}

	@Test
	void generatesTheProjectOfTheRegisteredRobot() throws Exception {
		Path folder = dir.resolve("samples");
		// generate fires Apply through runLater without waiting, so this thread is free to close
		// the alert that Apply raises.
		generate(folder, true);
		// The folder does not exist yet, so the first alert asks to create it; pressing OK agrees.
		assertEquals("Sample folder does not exist: Do you want to create the folder?", TestSupport.closeDialog());
		// The file appears only after the alert is answered, so the test polls for up to 10
		// seconds.
		TestSupport.await("the project", 10000, () -> Files.exists(folder.resolve(PROJECT)));
		ModelSettings read = SettingsStore.create(folder.resolve(PROJECT).toString()).getSettings().get(MINI);
		assertEquals(Set.of("Minnie"), read.robots);
		assertEquals(ModelSettings.loadPort(MINI), read.port);
		// The chosen folder is remembered as the project folder after a successful run.
		assertEquals(folder.toString(), SampleProjects.getProjectDir());
	}

	@Test
	void refusesToOverwriteWhenUnticked() throws Exception {
		Path folder = Files.createDirectories(dir.resolve("existing"));
		// The marker content "mine" shows later whether the file was rewritten.
		Files.writeString(folder.resolve(PROJECT), "mine");
		generate(folder, false);
		// With overwrite unticked, the existing file makes generation fail with this alert and
		// leaves the file untouched.
		assertEquals("Problem generating Scratch sample projects: Existing Scratch sample projects would be overwritten", TestSupport.closeDialog());
		assertEquals("mine", Files.readString(folder.resolve(PROJECT)));
	}

	@Test
	void renamesTheRobotOfAProjectInTheTarget() throws Exception {
		Path source = project("old.sb2");
		Path target = dir.resolve("new.sb2");
		Button next = openUpdater(source, target);
		// OldMini becomes the only Mini configured, Minnie; then Apply on the summary
		TestSupport.onFx(next::fire);
		TestSupport.onFx(next::fire);
		ModelSettings read = SettingsStore.create(target.toString()).getSettings().get(MINI);
		assertEquals(Set.of("Minnie"), read.robots);
		assertEquals(ModelSettings.loadPort(MINI), read.port);
		// The source keeps its old robot name; only the separate target is rewritten.
		assertEquals(Set.of("OldMini"), SettingsStore.create(source.toString()).getSettings().get(MINI).robots);
	}

	@Test
	void keepsTheSourceWhenUpdatingItInPlaceFails() throws Exception {
		Path source = project("same.sb2");
		// The same path for both leaves the target box unticked, so the update happens in place.
		Button next = openUpdater(source, source);
		TestSupport.onFx(next::fire);
		// the source is changed on disk before Apply, so it cannot be read again
		Files.writeString(source, "mine");
		// Apply raises an error alert, so it is fired without waiting and the alert is closed from
		// this thread.
		Platform.runLater(next::fire);
		assertEquals("Project file error: Failed to write the project file", TestSupport.closeDialog());
		// An empty FX action returns only after earlier FX work, including the rest of Apply, has
		// run, and only then is the file read.
		TestSupport.onFx(() -> {});
		// The failed update leaves the marker content in place.
		assertEquals("mine", Files.readString(source));
	}

	/** Opens the project updater on the source and target, a different target when they differ, and presses Next. */
	private static Button openUpdater(Path source, Path target) throws Exception {
		ProjectUpdaterWindow window = TestSupport.onFxGet(ProjectUpdaterWindow::showWindow);
		Button next = (Button) ProjectUpdaterWindow.stage.getScene().lookup("#nextButton");
		TestSupport.onFx(() -> {
			// The separate-target box is ticked only when the paths differ.
			window.targetCheckBox.setSelected(!source.equals(target));
			window.sourceFileTextField.setText(source.toString());
			window.targetFileTextField.setText(target.toString());
			// This first Next moves past the file page; callers press it again for the following
			// steps.
			next.fire();
		});
		return next;
	}

	/** A Scratch 2.0 project whose block names the Mini OldMini. */
	private static Path project(String name) throws Exception {
		Path source = dir.resolve(name);
		// A zip holding a single project.json entry; savedExtensions names the Mini extension on
		// port 1, and one script holds a say_wait block whose robot argument is OldMini.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(source))) {
			zip.putNextEntry(new ZipEntry("project.json"));
			zip.write(("{\"info\":{\"savedExtensions\":[{\"extensionName\":\"Edbot Mini\",\"extensionPort\":1}]},"
				+ "\"scripts\":[[0,0,[[\"Edbot Mini\\u001fsay_wait\",\"OldMini\",\"Hi\"]]]]}").getBytes(StandardCharsets.UTF_8));
		}
		return source;
	}

	/** Generate in the sample projects window, without opening the folder. */
	private static void generate(Path folder, boolean overwrite) throws Exception {
		SampleWindowController window = TestSupport.onFxGet(SampleWindowController::show);
		TestSupport.onFx(() -> {
			window.sampleDirTextField.setText(folder.toString());
			window.overwriteCheckBox.setSelected(overwrite);
			// Unticked so that generating does not also try to open the folder.
			window.openFolderCheckBox.setSelected(false);
		});
		// Not waited for, so the calling test can close the alert that Apply shows.
		Platform.runLater(((Button) SampleWindowController.window.getScene().lookup("#applyButton"))::fire);
	}
}
