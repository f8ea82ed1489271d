/*
 * Controls the modal server setup window. It has a category list that switches between a robots
 * pane and a settings pane, pairing instructions chosen per operating system, and a device list
 * filled by background scans. show loads the FXML once. Each time show is called it rebuilds the
 * device configs from the server's robots, scans, and starts a timeline that rescans every five
 * seconds until Apply, Cancel or a window close stops it. The handler and scan classes use the
 * package-visible fields as shared working state, which ApplyHandler turns into robots.
 */
package unnamed;

import com.altavan.edbot.gui.HyperText;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class BluetoothSetup extends WindowStyler implements Initializable {
	/**
	 * Created by the first successful show and reused afterwards; hide dereferences it directly.
	 */
	public static Stage stage = null;
	/**
	 * Set by initialize when FXMLLoader builds the controller, not by the constructor.
	 */
	private static BluetoothSetup instance = null;
	final static Logger logger = Logger.getLogger("appLogger");
	final static Logger messageLog = Logger.getLogger("msgLogger");
	final static RobotServer manager = RobotServer.getInstance();
	
	@FXML private ListView categoryListView;
 
	@FXML private VBox robotsPane;
	@FXML TextFlow messageTextFlow;
	@FXML VBox devicesPane;
	
	@FXML private VBox settingsPane;
	@FXML private Label portLabel;
	@FXML TextField portTextField;
	
	 @FXML private Button applyButton;
	 @FXML private Button cancelButton;
	 
	@FXML CheckBox allDevicesCheckBox;
	/**
	 * Snapshot of "name/modelId" for the robots configured at the last refresh; ApplyHandler
	 * compares it with the new set.
	 */
	TreeSet<String> configuredNames = new TreeSet<String>();
	Timeline refreshTimeline;
	/**
	 * Working configs keyed by Bluetooth address; adding a config for an address already present
	 * replaces the old one.
	 */
	Map<String,EdbotConfig> devicesByAddress = new HashMap<String,EdbotConfig>();
	/**
	 * ScanStartedRunnable puts one of these two lists into the message flow, depending on whether
	 * Bluetooth is available.
	 */
	ObservableList readyMessages = FXCollections.observableArrayList();
	ObservableList unavailableMessages = FXCollections.observableArrayList();
	
	public void initialize(URL url, ResourceBundle bundle) {
		instance = this;
		
		// Set up labels and buttons
		portLabel.setText("Server port:");
		applyButton.setText("Apply");
		cancelButton.setText("Cancel");
		
		// Set up robots tab pane
		allDevicesCheckBox.setText("Display all paired devices");
		devicesPane.setPadding(new Insets(10,10,10,10));
		devicesPane.setSpacing(10);
		messageTextFlow.setLineSpacing(3.0);
		
		// Build dictionary of nodes to display according to category
		Map<String,Node> categoryNodes = new LinkedHashMap<String,Node>();
		categoryNodes.put("Robots", robotsPane);
		categoryNodes.put("Settings", settingsPane);
		
		// Load the category names into the list view and add listener
		categoryListView.getItems().setAll(categoryNodes.keySet());
		// The listener is added before selectFirst, so the first selection fires it and hides
		// every pane except the first.
		categoryListView.getSelectionModel().selectedItemProperty().addListener(new CategoryListener(categoryNodes));
		categoryListView.getSelectionModel().selectFirst();
		
		unavailableMessages.setAll(new Text("Bluetooth is not available."));
		
		// Windows
		if (SystemUtils.IS_OS_WINDOWS) {
			Text text1 = new Text("Open ");
			HyperText text2 = new HyperText("Bluetooth devices");
			text2.setURL(2, "ms-settings:bluetooth");			
			Text text3 = new Text(" to pair your new robot. If prompted for a PIN use code '0000'. After pairing, it will be listed below ready for configuration.");
			text1.setStyle(super.propStyle);
			text2.setStyle(super.propStyle);
			text3.setStyle(super.propStyle);
			
			text1.setFontSmoothingType(FontSmoothingType.LCD);
			text2.setFontSmoothingType(FontSmoothingType.LCD);
			text3.setFontSmoothingType(FontSmoothingType.LCD);	
			
			readyMessages.setAll(new Object[] {text1, text2, text3});
		}
		
		// OS X
		else if (SystemUtils.IS_OS_MAC) {
			Text text1 = new Text("Open ");
			HyperText text2 = new HyperText("Bluetooth preferences");
			text2.setURL(1, "/System/Library/PreferencePanes/Bluetooth.prefPane");			
			Text text3 = new Text(" to pair your new robot. If prompted for a PIN use code '0000'. After pairing, it will be listed below ready for configuration.");
			text1.setStyle(super.propStyle);
			text2.setStyle(super.propStyle);
			text3.setStyle(super.propStyle);
			
			text1.setFontSmoothingType(FontSmoothingType.LCD);
			text2.setFontSmoothingType(FontSmoothingType.LCD);
			text3.setFontSmoothingType(FontSmoothingType.LCD);	
			
			readyMessages.setAll(new Object[] {text1, text2, text3});
		}
		
		// Other operating systems
		else {
			Text text1 = new Text("You will need to Bluetooth pair your new robot. If prompted for a PIN use code '0000'. After pairing, it will be listed below ready for configuration.");
			text1.setStyle(super.propStyle);
			
			text1.setFontSmoothingType(FontSmoothingType.LCD);
			
			readyMessages.setAll(new Object[] {text1});
		}
		
		// Set up event handlers
		applyButton.setOnAction(new ApplyHandler(this));
		cancelButton.setOnAction(new SetupCancelHandler(this));		
		allDevicesCheckBox.setOnAction(new AllDevicesHandler(this));
	}
	
	public final synchronized void startRefresh() {
		if (refreshTimeline == null) {
			// A single five-second key frame repeated indefinitely, so RefreshHandler starts a
			// scan every five seconds while the timeline plays; it is built once and replayed on
			// later shows.
			refreshTimeline = new Timeline(new KeyFrame(Duration.seconds(5), new RefreshHandler(this)));			
			refreshTimeline.setCycleCount(Animation.INDEFINITE);
		}
		refreshTimeline.play();
	}
	
	public final void addDevice(EdbotConfig device) {
		devicesByAddress.put(device.bluetoothAddress, device);
	}
	
	/**
	 * Returns false when any working config already has exactly this name, compared
	 * case-sensitively, whichever device that config belongs to.
	 */
	public final boolean isNameAvailable(String newName) {
		for (EdbotConfig device : devicesByAddress.values()) {
			if (device.name.equals(newName)) return false;
		}
		return true;
	}

	private void refreshDevices() {		
		// Build map containing configured robots
		configuredNames.clear();
		// Clearing first drops the previous show's configs and panes. Each server robot then
		// becomes a config again, with a motion file only when its model has motions.
		devicesByAddress.clear();
		devicesPane.getChildren().clear();
		
		for (Robot robot : manager.robots.values()) {
			configuredNames.add(robot.getName() + "/" + robot.getModel().modelId);
			EdbotConfig config = new EdbotConfig();
			config.name = robot.getName();
			config.bypass = robot.isBypass();
			config.broadcast = robot.isBroadcast();
			config.startupConnect = robot.isStartupConnect();
			config.model = robot.getModel();
			config.bluetoothAddress = robot.getBluetoothAddress();
			if (robot.getModel().hasMotions()) {
				config.motionFile = robot.getMotionFile().getFileName();
			}
			config.key = robot.getLink();
			config.synthesiser = robot.getVoiceSettings();			
			addDevice(config);
		}

		// Device discovery
		scanDevices();
		
		// Settings
		portTextField.setText(String.valueOf(manager.port));
		applyButton.requestFocus();
	}
	
	// Search for external Bluetooth devices in background thread
	public final void scanDevices() {
		// Bluetooth Discovery running in background
		DeviceScanTask task = new DeviceScanTask(this);
		Thread thread = new Thread(task);
		// Daemon thread, so a scan still running does not keep the JVM alive at exit.
		thread.setDaemon(true);
		thread.start();		
	}
	
	public synchronized static BluetoothSetup show() {
		if (stage == null) {
			// Not yet loaded - do it now
			Scene scene;
			FXMLLoader fxml;
			try {
				fxml = new FXMLLoader(BluetoothSetup.class.getResource("/resources/gui/serverWindow.fxml"));
				// The controller is set explicitly; load calls its initialize, which sets
				// instance, so instance can be used right after load.
				fxml.setController(new BluetoothSetup());
				scene = new Scene(fxml.load());
				stage = new Stage();
				stage.setScene(scene);
				stage.setTitle("Edbot Server Setup");
				stage.setWidth(600);
				stage.setHeight(400);
				// Window-modal to the main window; JavaFX requires modality and owner to be set
				// before the stage is first shown.
				stage.initModality(Modality.WINDOW_MODAL); 
				stage.initOwner(MainWindow.stage);
			} catch (IOException e) {
				logger.error("Failed to load FXML resource", e);
				// After a load failure stage stays null, so the next call tries again.
				return instance;
			}
			instance.applyStyle(stage);
		}
		// Runs on every call, so reopening the window rebuilds the configs and restarts the
		// timeline.
		instance.refreshDevices();
		instance.startRefresh();
		// Closing from the title bar stops the rescans, just as Apply and Cancel do.
		stage.setOnCloseRequest(event -> {
			instance.refreshTimeline.stop();
		});
		stage.show();
		return instance;
	}
	

	public static void hide() {
		stage.hide();
	}

	public static BluetoothSetup getInstance() {
		return instance;
	}
}
