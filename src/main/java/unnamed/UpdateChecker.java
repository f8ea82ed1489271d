/*
 * Checks for a newer release and reports the result in an update window. check starts an "Updater"
 * thread whose run posts all the work to the FX thread. There the window is loaded once,
 * refreshStatus queries UpdateQuery and fills the labels, status text and release notes, and the
 * window is shown unless a silent check found no update. The object made by check only carries the
 * silent flag; the window is driven by the separate controller instance that FXMLLoader builds.
 */
package unnamed;

import com.altavan.edbot.Main;
import com.altavan.edbot.gui.HyperText;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

public class UpdateChecker extends WindowStyler implements Runnable, Initializable {
	private static Stage stage = null;
	private static UpdateChecker instance = null;
	private static final Logger logger = Logger.getLogger("appLogger");
	private static final Logger messageLog = Logger.getLogger("msgLogger");	
	
	@FXML private Label installedLabel;
	@FXML private Label latestLabel;
	@FXML private Label installedValueLabel;
	@FXML private Label latestValueLabel;
	@FXML private TextFlow statusTextFlow;
	@FXML private TextArea notesTextArea;
	@FXML private Button cancelButton;

	/**
	 * Read by run on the object made in check; refreshStatus receives it as an argument rather
	 * than reading the controller's own field.
	 */
	private boolean silent;
	private HyperText supportLink;
	private Text errorText;
	private Text newVersionText;
	private Text playStoreText;
	private Text upToDateText;
	private Text preReleaseText;
	
	VersionInfo installedVersionInfo = null;

	public UpdateChecker() { }
	
	public void initialize(URL url, ResourceBundle bundle) {
		instance = this;

		// The installed version is read from the home-directory property, falling back to the
		// working directory.
		installedVersionInfo = VersionInfo.getInstance("com.altavan.edbot", Main.environment.getProperty("edbot.home", "."));

		// Set up labels and buttons
		installedLabel.setText("Installed version:");
		latestLabel.setText("Latest version:");
		cancelButton.setText("OK");
		
		errorText = new Text("Error contacting the update server");				
		newVersionText = new Text("A new version is available. Download from ");
		playStoreText = new Text("A new version is available from the Android Play Store");
		upToDateText = new Text("You're all up to date!");
		preReleaseText = new Text("Looks like you're running a pre-release version :-)");

		errorText.setFontSmoothingType(FontSmoothingType.LCD);
		newVersionText.setFontSmoothingType(FontSmoothingType.LCD);
		playStoreText.setFontSmoothingType(FontSmoothingType.LCD);
		upToDateText.setFontSmoothingType(FontSmoothingType.LCD);
		preReleaseText.setFontSmoothingType(FontSmoothingType.LCD);
		
		supportLink = new HyperText("support.example");
		supportLink.setFontSmoothingType(FontSmoothingType.LCD);
		supportLink.setURL(2, "http://support.example/software-download.html");
		
		this.installedValueLabel.setText(installedVersionInfo.appVersion);
		
		notesTextArea.setStyle(getMonoStyle());
		
		cancelButton.setOnAction(new UpdateCloseHandler());
	}
	
	
	@Override
	public void run() {
		// This block changes JavaFX nodes, so it runs on the FX thread rather than on the Updater
		// thread.
		Platform.runLater(() -> {
			if (stage == null) {
				Scene scene;
				FXMLLoader fxml;
				try {
					fxml = new FXMLLoader(UpdateChecker.class.getResource("/resources/gui/updateWindow.fxml"));
					fxml.setController(new UpdateChecker());
					scene = new Scene(fxml.load());
					stage = new Stage();
					stage.setScene(scene);
					stage.setTitle("Check for Updates");
					stage.setWidth(750.0);
					stage.setHeight(660.0);
					stage.initOwner(MainWindow.stage);			
				} catch (IOException e) {
					logger.error("Failed to load FXML resource", e);
					// If the FXML fails to load, nothing is shown and stage stays null for the
					// next check.
					return;
				}
				instance.applyStyle(stage);
			}	
			boolean status = instance.refreshStatus(silent);
			// Example: a silent check that finds the install up to date gets false and keeps the
			// window hidden, while a non-silent check always shows it, even after an error.
			if (status || !silent)
				stage.show();
		});		
	}
	
	public static synchronized UpdateChecker check(boolean silent) {
		UpdateChecker manager = new UpdateChecker();
		manager.silent = silent;
		Thread worker = new Thread(manager);
		worker.setName("Updater");
		worker.start();
		return manager;
	}	

	public static void hide() {
		stage.hide();
	}

	private boolean refreshStatus(boolean silent) {
		boolean update = false;
		UpdateQuery checker = new UpdateQuery(this);

		try {
			int result = checker.check(silent);
			// The sign of the result chooses the message: negative means a newer release exists,
			// zero means up to date, positive means the install is newer than the latest release.
			if (result < 0)  {
				// Update needed
				update = true;
				statusTextFlow.getChildren().setAll(newVersionText, supportLink);
			}
			else if (result == 0) {
				// Up to date
				statusTextFlow.getChildren().setAll(upToDateText);
			}
			else
				// Newer than the latest release
				statusTextFlow.getChildren().setAll(preReleaseText);
		} catch (Exception e) {
			// Any failure shows the error text, logs a warning and leaves update false, so a
			// silent check stays hidden.
			statusTextFlow.getChildren().setAll(errorText);
			logger.warn("Update check failed: " + e.getMessage());
		}

		// Every status child is cast to Text, so only Text nodes may be put in the flow.
		for (Node node : statusTextFlow.getChildren()) {
			((Text) node).setStyle(this.propStyle);
		}

		// Filled from the query even after a failure, using whatever version and notes it holds at
		// that point.
		latestValueLabel.setText(checker.version);
		notesTextArea.setText(checker.releaseNotes);
		return update;
	}
}
