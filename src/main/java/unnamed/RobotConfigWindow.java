/*
 * Runs one modal window that either activates a robot with a product key or edits its settings.
 * show() builds the stage once from FXML, and loading calls initialize(), which stores the
 * controller in a static field; show() then fills the form from the given config and chooses which
 * of the two panes is visible. Activation posts the key and robot address to a licence server,
 * reads the reply as properties, applies the returned model, saves a signed activation and
 * switches to the configuration pane. OK validates the form, copies settings and speech values
 * into the config, registers it with the Bluetooth setup and hides the window. Stage and
 * controller are static, so every robot shares one window and show() must run before hide().
 */
package unnamed;

import com.altavan.edbot.Main;
import com.altavan.edbot.gui.ProductKeyControl;
import com.altavan.edbot.gui.ReadOnlyTextField;
import com.altavan.edbot.gui.TitledBorderPane;
import com.altavan.speech.Voice;
import com.altavan.speech.VoiceEventHandler;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringJoiner;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

/**
 * The robot configuration window pane, and its controller.
 */
public class RobotConfigWindow extends WindowStyler implements Initializable {
	/**
	 * Both panes share the window; show() and the activation handler each make one visible and
	 * hide the other.
	 */
	@FXML VBox activationPane;
	@FXML VBox configPane;
	@FXML ProductKeyControl productKeyControl;

	@FXML private Label nameLabel;
	@FXML TextField nameTextField;
	@FXML private Label motionFileLabel;
	@FXML TextField motionFileTextField;
	@FXML private Label modelBrandLabel;
	@FXML private Label modelTypeLabel;
	@FXML private ReadOnlyTextField modelBrandTextField;
	@FXML private ReadOnlyTextField modelTypeTextField;
	@FXML CheckBox bypassCheckBox;
	@FXML CheckBox broadcastCheckBox;
	@FXML CheckBox connectCheckBox;
	@FXML private Button motionFileButton;
	@FXML private Button activateButton;
	@FXML private Button finishButton;
	@FXML private Button cancel1Button;
	@FXML private Button cancel2Button;
	@FXML private TextFlow textFlow1;
	@FXML private TextFlow textFlow2;

	@FXML private TitledBorderPane speechTitledBorderPane;
	@FXML private Label voiceLabel;
	@FXML ChoiceBox<Voice> voiceChoiceBox;
	@FXML private Label audioDeviceLabel;
	@FXML ChoiceBox<SpeechOption> audioDeviceChoiceBox;
	@FXML private Label volumeLabel;
	@FXML Slider volumeSlider;
	@FXML private Label rateLabel;
	@FXML Slider rateSlider;
	@FXML private Label pitchLabel;
	@FXML Slider pitchSlider;
	@FXML TextField sampleTextField;
	@FXML private Button sampleButton;

	/**
	 * Created on the first show() and reused for every later robot; stays null until an FXML load
	 * succeeds.
	 */
	public static Stage stage = null;
	/**
	 * Assigned in initialize() during FXMLLoader.load(); show() reaches the controller only
	 * through this field.
	 */
	private static RobotConfigWindow instance = null;
	static final Logger logger = Logger.getLogger("appLogger");
	static final Logger messageLog = Logger.getLogger("msgLogger");
	/**
	 * The config being edited, replaced on each show() and written to by the activation and OK
	 * handlers.
	 */
	EdbotConfig robot;
	MotionFileChooser motionFileChooser = new MotionFileChooser();
	/**
	 * Supplies the activation store where successful activations are saved.
	 */
	static final RobotServer licenceStore = RobotServer.getInstance();


	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Has to happen here, because show() reads the controller through the static field as soon
		// as load() returns.
		instance = this;


		//****************** form labels and headings ******************

		nameLabel.setText("Robot name:");
		motionFileLabel.setText("Motion file:");
		motionFileChooser.setDialogTitle("Select Motion File");
		motionFileButton.setText("Select...");
		modelBrandLabel.setText("Type:");
		modelTypeLabel.setText("Model:");
		bypassCheckBox.setText("Open access");
		broadcastCheckBox.setText("Available on network");
		connectCheckBox.setText("Connect at startup");
		activateButton.setText("Activate");
		finishButton.setText("OK");
		cancel1Button.setText("Cancel");
		cancel2Button.setText("Cancel");

		Text txt, txt2, txt3, txt4;
		txt = new Text("You need to activate this robot before you can configure it. Activation will permanently link your product key to the Bluetooth address of the robot.\n\n");
		txt2 = new Text("Use the same product key with this robot if you want to set up a server on a different device.\n\n");
		txt3 = new Text("Type or paste your product key below. The key consists of the letters A-Z and numbers 2-7." +
			" We'll auto-correct if you enter 0 or 1.");
		txt4 = new Text("You must be online to complete the activation.");
		txt.setFontSmoothingType(FontSmoothingType.LCD);
		txt2.setFontSmoothingType(FontSmoothingType.LCD);
		txt3.setFontSmoothingType(FontSmoothingType.LCD);
		txt4.setFontSmoothingType(FontSmoothingType.LCD);
		textFlow1.getChildren().addAll(txt, txt2, txt3);
		textFlow2.getChildren().add(txt4);
		// The casts hold because only Text nodes were just added to both flows.
		for(Node node : textFlow1.getChildren()) {
			((Text)node).setStyle(propStyle);
		}
		for(Node node : textFlow2.getChildren()) {
			((Text)node).setStyle(propStyle);
		}

		speechTitledBorderPane.setTitle("Speech");
		voiceLabel.setText("Voice:");
		audioDeviceLabel.setText("Device:");
		volumeLabel.setText("Volume:");
		rateLabel.setText("Speed:");
		pitchLabel.setText("Pitch:");
		sampleTextField.setPromptText("Sample text");
		sampleButton.setText("Listen");


		//***************** set up speech synthesiser *******************

		SpeechEngine synthesiser;
		// This synthesiser only lists voices and outputs and is reused by the Listen button; if it
		// is not ready, the whole speech section is disabled and the choice boxes stay empty.
		if((synthesiser = MemoryMap.createSynthesiser((VoiceEventHandler) null)).isReady()) {
			voiceChoiceBox.setItems(FXCollections.observableArrayList(synthesiser.getVoices()));
			audioDeviceChoiceBox.setItems(FXCollections.observableArrayList(synthesiser.getAudioOutputs()));
		} else {
			speechTitledBorderPane.setDisable(true);
		}

		productKeyControl.setTextFieldStyle(getMonoStyle());


		//****************** event handlers and actions *****************

		activateButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public final void handle(ActionEvent event) {
				// A key that fails to parse stops the handler before any network call; a valid key
				// is stored on the config before the server replies.
				LicenceKey key;
				try {
					key = new LicenceKey(productKeyControl.getText());
					robot.key = key;
				} catch(Exception e) {
					logger.warn("Invalid product key: " + e.getMessage());
					AlertDialogs.warn(stage, "Activation failed", "Invalid product key");
					return;
				}

				// The Bluetooth address identifies the robot both in the request and in the saved
				// activation.
				String serialPort = robot.bluetoothAddress;
				VersionInfo versionInfo = VersionInfo.getInstance("com.altavan.edbot", Main.environment.getString("edbot.home", "."));
				HttpRequest request;
				String s;
				try {
					// Any exception while building or posting the request is reported as the
					// server being unreachable.
					request = new HttpRequest("http", "licensing.example", "/licence/public/activate", null);
					// Sends a single parameter "v": address, key, platform and application version
					// joined by "|".
					request.setParameter("v", MemoryMap.join("|", new String[]{serialPort, key.toString(), versionInfo.platform, versionInfo.appVersion}));
					s = request.post();
				} catch(Exception e) {
					logger.error("Cannot contact licence server", e);
					AlertDialogs.warn(stage, "Activation failed", "Unable to contact licence server");
					return;
				}

				// A null reply is reported using the status code and message the request recorded.
				if(s == null) {
					logger.warn("Licence server response: " + request.responseMessage + " (HTTP " + request.responseCode + ")");
					AlertDialogs.warn(stage, "Activation failed", "Licence server response: " + request.responseMessage + " (HTTP " + request.responseCode + ")");
					return;
				}

				// If the reply cannot be parsed, the properties stay empty and the code below
				// reports "Invalid response".
				Properties properties = new Properties();
				try {
					properties.load(new StringReader(s));
				} catch(Exception e) {}

				// Success requires a Status of exactly "OK"; a missing or different Status goes to
				// the error branch.
				String property;
				String s1;
				if(((property = properties.getProperty("Status")) != null) &&
						property.equals("OK")) {
					RobotModel model;
					// The Model property must name a known variant, otherwise the config's model
					// is left unchanged.
					if((model = RobotModel.forVariant(properties.getProperty("Model"))) == null) {
						s1 = "Unsupported model";
						logger.warn("Activation error: " + s1);
						AlertDialogs.warn(stage, "Activation failed", s1);
						return;
					}

					// The Edition value is saved as the activation's username.
					String property1 = properties.getProperty("Edition");
					robot.model = model;
					// Refreshes the model fields and motion-file controls at once, before the
					// signature is checked.
					applyModel(robot);

					String property2;
					// Without a Signature nothing is saved and the activation pane stays showing.
					if((property2 = properties.getProperty("Signature")) != null) {
						try {
							// The saved record ties the robot address to its model, edition, key
							// and server signature; a write failure stops before the panes switch.
							ActivationStore store = licenceStore.activations;
							Activation activation;
							(activation = new Activation()).productId = serialPort;
							activation.model = model;
							activation.username = property1;
							activation.key = key;
							activation.signature = property2;
							store.save(activation);
						} catch(IOException e) {
							logger.error("Failed to write activation file", e);
							AlertDialogs.warn(stage, "Activation failed", "Failed to write activation file");
							return;
						}

						// Reached only after the activation was saved.
						activationPane.setVisible(false);
						configPane.setVisible(true);
					}
				} else {
					s1 = "Invalid response";
					String property1;
					// When present, ErrorCode is parsed as an integer and its description replaces
					// the generic message.
					if((property1 = properties.getProperty("ErrorCode")) != null) {
						s1 = ErrorCodes.describe(Integer.parseInt(property1));
					}
					logger.warn("Activation error: " + s1);
					AlertDialogs.warn(stage, "Activation failed", s1);
				}
			}
		});

		// attach an action handler to the Select File button that displays the 
		// standard file selection dialogue
		motionFileButton.setOnAction(new EventHandler<ActionEvent>() {
			public final void handle(ActionEvent event) {
				// The dialog opens in the folder typed in the field, or that path's parent, or the
				// configured default; see resolveDirectory.
				File file = resolveDirectory(trimOrEmpty(motionFileTextField.getText()));
				motionFileChooser.setInitialDirectory(file);
				if((file = motionFileChooser.showOpenDialog(stage)) != null) {
					motionFileTextField.setText(file.getAbsolutePath());
				}
			}
		});

		// attach an action handler to the Sample Text button that synthesises the 
		// text in the sample text field
		sampleButton.setOnAction(new EventHandler<ActionEvent>() {
			public final void handle(ActionEvent event) {
				String text;
				// Null or empty text does nothing; otherwise the current, unsaved form values are
				// applied to the shared synthesiser before speaking.
				if((text = sampleTextField.getText()) != null && text.length() > 0) {
					synthesiser.setVoice(voiceChoiceBox.getValue());
					synthesiser.setAudioOutput(audioDeviceChoiceBox.getValue());
					synthesiser.setVolume((int)volumeSlider.getValue());
					synthesiser.setRate((int)rateSlider.getValue());
					synthesiser.setPitch((int)pitchSlider.getValue());
					synthesiser.speak(text, false);
				}
			}
		});

		// add action handlers for the Finish and Cancel buttons, to close the
		// configuration window
		finishButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public final void handle(ActionEvent event) {
				final BluetoothSetup bt = BluetoothSetup.getInstance();

				// Collects every validation message so that all problems appear together in one
				// alert.
				StringJoiner joiner = new StringJoiner("\n");

				// ensure that the pairing name is valid
				String name;
				// The name is trimmed and must not be empty, and availability is checked only when
				// it differs from the robot's current name, so keeping the same name passes.
				if((name = trimOrEmpty(nameTextField.getText())).length() <= 0) {
					joiner.add("Give your robot a name!");
				}
				else if(!name.equals(robot.name) && !bt.isNameAvailable(name)) {
					joiner.add("This name is in use");
				}
				else {
					robot.name = name;
				}

				// apply the remaining settings
				robot.bypass = bypassCheckBox.isSelected();
				// These check box values are copied before validation, so they stay on the config
				// even if the alert below stops the save.
				robot.startupConnect = connectCheckBox.isSelected();
				robot.broadcast = broadcastCheckBox.isSelected();

				// ensure that the motion file is valid
				String motionFile = trimOrEmpty(motionFileTextField.getText());
				// Checks the file by loading it into a temporary robot of this model; the path is
				// stored on the config whether or not loading succeeded.
				if(robot.model.hasMotions()) {
					Robot motionRobot = robot.model.createRobot(false);
					try {
						motionRobot.setMotionFile(motionFile);
					}
					catch(Exception e) {
						joiner.add("Not a valid motion file");
					}
					robot.motionFile = motionFile;
				}

				// alert about any parameter errors
				if(joiner.length() > 0) {
					// If any messages were collected, the window stays open and the device is not
					// registered.
					AlertDialogs.warn(stage, "Configuration problem", joiner.toString());
					return;
				}

				SpeechEngine engine;
				// A config without a synthesiser gets a new one here, so the speech settings have
				// somewhere to be stored.
				if((engine = robot.synthesiser) == null) {
					engine = MemoryMap.createSynthesiser((VoiceEventHandler) null);
					robot.synthesiser = engine;
				}
				// Slider values are cast to int, which drops the fraction, e.g. 42.7 becomes 42.
				if(engine.isReady()) {
					engine.setVoice(voiceChoiceBox.getValue());
					engine.setAudioOutput(audioDeviceChoiceBox.getValue());
					engine.setVolume((int)volumeSlider.getValue());
					engine.setRate((int)rateSlider.getValue());
					engine.setPitch((int)pitchSlider.getValue());
				}

				// complete the changes and close the window
				bt.addDevice(robot);
				// The config was just added to the Bluetooth setup; rescanning and restarting the
				// refresh come before the window closes.
				bt.scanDevices();
				bt.startRefresh();
				hide();
			}
		});
		// Each pane has its own Cancel button, and both close the window without copying form
		// values into the config.
		cancel1Button.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public final void handle(ActionEvent event) {
				final BluetoothSetup bt = BluetoothSetup.getInstance();
				bt.startRefresh();
				hide();
			}
		});
		cancel2Button.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public final void handle(ActionEvent event) {
				final BluetoothSetup bt = BluetoothSetup.getInstance();
				bt.startRefresh();
				hide();
			}
		});
	}
	
	/**
	 * Adjusts the configuration items based on the currently selected robot 
	 * model, and ensures that the displayed fields and labels are appropriate.
	 */
	final void applyModel(EdbotConfig config) {
		// The config must already have a model: show() calls this only when one is set, and the
		// activation handler only after assigning one.
		RobotModel model = config.model;
		modelBrandTextField.setText(model.displayName);
		modelTypeTextField.setText(model.variant);

		if(model.hasMotions()) {
			// A missing motion path defaults to the model's own file and is written back into the
			// config.
			if(config.motionFile == null) config.motionFile = model.getMotionFilePath();
			motionFileTextField.setText(config.motionFile);

			// The window is reused, so this removes the read-only look the else branch may have
			// added for an earlier robot.
			motionFileTextField.getStyleClass().remove("readonly-text-field");
			motionFileTextField.setEditable(true);
			
			motionFileButton.setDisable(false);
			String extension = model.getFileExtension();
			// The model's extension comes first, then all files; e.g. extension "xyz" gives "xyz
			// files" matching "*.xyz".
			motionFileChooser.chooser.getExtensionFilters().setAll(
                    new FileChooser.ExtensionFilter(extension + " files", "*." + extension), new FileChooser.ExtensionFilter("all files", "*.*"));
		}
		else {
			motionFileTextField.setText("Motions not supported");
			// Marks the field read-only and disables the chooser button for models without
			// motions.
			motionFileTextField.getStyleClass().add("readonly-text-field");
			motionFileTextField.setEditable(false);
			motionFileButton.setDisable(true);
		}
	}
	
	/**
	 * Initialises the speech synthesis controls with the defaults of a new
	 * synthesiser.
	 */
	private void resetSpeechControls() {
		SpeechEngine synthesiser;
		// A fresh synthesiser is built only to read its defaults; if it is not ready, the controls
		// keep their previous values.
		if((synthesiser = MemoryMap.createSynthesiser((VoiceEventHandler) null)).isReady()) {
			audioDeviceChoiceBox.getSelectionModel().selectFirst();
			voiceChoiceBox.setValue(synthesiser.getDefaultVoice());
			volumeSlider.setValue(synthesiser.getMaxVolume());
			rateSlider.setValue(0);
			pitchSlider.setValue(synthesiser.getDefaultRate());
			// Disables sliders the engine cannot apply; nothing in this method re-enables them.
			if(!synthesiser.supportsVolume()) volumeSlider.setDisable(true);
			if(!synthesiser.supportsRate()) rateSlider.setDisable(true);
			if(!synthesiser.supportsPitch()) pitchSlider.setDisable(true);
		}
	}
	
	/**
	 * Finds the initial directory for a file chooser dialogue, based on the 
	 * path contained in a text field. Falls back to the parent directory of
	 * the path, and then to the configured location.
	 * 
	 * @param name	path to be checked
	 */
	static File resolveDirectory(String name) {
		final char separator = File.separatorChar;

		File file;
		// A path that already names an existing directory is used as it is.
		if((file = new File(name)).exists() && file.isDirectory()) return file;

		// E.g. "/data/motions/walk.xyz" is not a directory, so the next step tries
		// "/data/motions".
		final String path = file.getAbsolutePath();
		// Cuts the absolute path at its last separator to get the parent folder.
		if((file = new File(path.substring(0, path.lastIndexOf(separator)))).exists() && file.isDirectory()) return file;

		// Last resort is the configured folder setting, or the current directory if it is unset.
		return new File(Main.environment.getString("edbot.cfg", "."));
	}

	/**
	 * Creates the stage on first use, fills the window from the given robot
	 * configuration and shows it.
	 */
	public static synchronized RobotConfigWindow show(EdbotConfig config) {
		// Runs only on the first call; load() calls initialize(), which sets instance, and the
		// stage becomes window-modal over the Bluetooth setup stage.
		if(stage == null) {
			try {
				FXMLLoader loader = new FXMLLoader(RobotConfigWindow.class.getResource("/resources/gui/deviceWindow.fxml"));
				loader.setController(new RobotConfigWindow());
				Scene scene = new Scene((Parent)loader.load());
				stage = new Stage();
				stage.setScene(scene);
				stage.setWidth(500);
				stage.initModality(Modality.WINDOW_MODAL);
				stage.initOwner(BluetoothSetup.stage);
			}
			catch(IOException e) {
				// The stage stays null, so the next call tries again; the returned instance is
				// null if no load has ever succeeded.
				logger.error("Failed to load FXML resource", e);
				return instance;
			}
			// Styling needs the stage, so it is applied only after the stage is created.
			instance.applyStyle(stage);
		}

		final RobotConfigWindow window = instance;
		window.robot = config;

		// A config with a model is already activated, so it fills the form and shows the
		// configuration pane; without a model it shows the empty activation pane.
		if(window.robot.model != null) {
			window.nameTextField.setText(window.robot.name);
			window.applyModel(window.robot);
			window.bypassCheckBox.setSelected(window.robot.bypass);
			window.broadcastCheckBox.setSelected(window.robot.broadcast);
			window.connectCheckBox.setSelected(window.robot.startupConnect);

			SpeechEngine synthesiser;
			// The controls mirror an existing synthesiser's settings; otherwise they take a new
			// synthesiser's defaults.
			if((synthesiser = window.robot.synthesiser) != null) {
				window.voiceChoiceBox.setValue(synthesiser.getVoice());
				window.audioDeviceChoiceBox.setValue(synthesiser.getAudioOutput());
				window.volumeSlider.setValue(synthesiser.getVolume());
				window.rateSlider.setValue(synthesiser.getRate());
				window.pitchSlider.setValue(synthesiser.getPitch());
				if(!synthesiser.supportsVolume()) window.volumeSlider.setDisable(true);
				if(!synthesiser.supportsRate()) window.rateSlider.setDisable(true);
				if(!synthesiser.supportsPitch()) window.pitchSlider.setDisable(true);
			}
			else {
				window.resetSpeechControls();
			}

			window.activationPane.setVisible(false);
			window.configPane.setVisible(true);
		}
		else {
			// Clears values left over from the previous robot, since the window is reused.
			window.nameTextField.clear();
			window.productKeyControl.clear();
			window.resetSpeechControls();

			window.configPane.setVisible(false);
			window.activationPane.setVisible(true);
			// Focus is deferred with runLater until after stage.show() below has displayed the
			// window.
			Platform.runLater(
				new Runnable() {
					@Override
					public final void run() {
						window.productKeyControl.focus();
					}
				}
			);
		}

		// The title includes the robot's Bluetooth address.
		stage.setTitle("Configure Robot (" + config.bluetoothAddress + ")");
		stage.show();
		return instance;
	}

	/**
	 * Hides the robot configuration window. This should only be called once the
	 * configuration window has been shown.
	 */
	public static void hide() {
		// Throws if show() has never created the stage.
		stage.hide();
	}
}
