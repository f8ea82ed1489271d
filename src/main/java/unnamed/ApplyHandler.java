/*
 * Applies the setup window's edits. It checks the port and test-binds it, stops both servers,
 * disconnects the robots, rebuilds the robot map from the window's device configs and saves it,
 * then updates the menus and reconnects each robot with a new synthesiser before restarting the
 * servers. Both servers are stopped before any robot is disconnected and started only after every
 * robot is re-added, so neither runs against a half-built map. If the set of name/model pairs
 * changed, it offers to generate sample projects.
 */
package unnamed;

import com.altavan.edbot.Main;
import com.altavan.speech.VoiceEventHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;

final class ApplyHandler implements EventHandler<ActionEvent> {
	private BluetoothSetup setupWindow;
	
	ApplyHandler(BluetoothSetup setupWindow) {
		this.setupWindow = setupWindow;
	}

	@Override
	public final void handle(ActionEvent event) {
		ServerSocket socket = null;
		MainWindow mw;
		Map newRobots;

		try {
			// Port number
			int port = Integer.parseInt(BluetoothSetup.trimOrEmpty(setupWindow.portTextField.getText()));
			// Valid ports are 1 to 65535; text that is not a number fails parsing and gets the
			// same "valid port" warning.
			if (port <= 0 || port > 65535) throw new NumberFormatException("Out of range");

			// Test by opening server
			if (port != BluetoothSetup.manager.port) {
				// A changed port is tested by binding it, and the new value is stored before the
				// socket is closed in the finally block; any exception here gets the "may be in
				// use" warning.
				socket = new ServerSocket(port);
				BluetoothSetup.manager.port = port;
			}
		} catch (NumberFormatException e) {
			AlertDialogs.warn(BluetoothSetup.stage, "Configuration problem", "Enter a valid port number");
			return;
		} 
		catch (Exception e) {
			AlertDialogs.warn(BluetoothSetup.stage, "Configuration problem", "The port number may be in use");			
			return;
		} finally {
			if (socket != null)
				try { socket.close(); } catch (Exception e) { }
		}

		// Stop and restart servers
		Main main = Main.getInstance();
		main.stopEdsServer();
		main.stopWebServer();
		
		// Remove robots from menu
		mw = MainWindow.getInstance();
		mw.removeRobots(true);

		// Close active connections and record ready addresses
		List readyList = new ArrayList();
		// Records which addresses were ready before the rebuild, so addRobot can be told this for
		// each robot that comes back with the same address.
		for (Robot robot : BluetoothSetup.manager.robots.values()) {
			if (robot.isReady())
				readyList.add(robot.getBluetoothAddress());
			robot.disconnect();
		}

		// Rebuild robots list
		newRobots = new LinkedHashMap();
		// Keyed by robot name, in the device map's iteration order; a later config with the same
		// name replaces an earlier one, and configs whose toRobot returns null are skipped.
		for (EdbotConfig device : setupWindow.devicesByAddress.values()) {
			Robot robot = device.toRobot();
			if (robot != null) newRobots.put(robot.getName(), robot);
		}
		BluetoothSetup.manager.robots = newRobots;

		// Save settings
		try {
			BluetoothSetup.manager.save();
		} catch (IOException e) {
			BluetoothSetup.messageLog.info("Failed to save server configuration");
			BluetoothSetup.logger.error("Error writing server properties", e);
		}		
		
		// Refresh registry and model settings
		RobotRegistry.refresh();
		ModelSettings.loadAll();
		
		mw.rebuildMonitorMenu();
		if (RobotRegistry.getRobots().size() > 0) {
			// Enable menus
			mw.setScratchMenusDisabled(false);				
		}
		else
			// Disable menus
			mw.setScratchMenusDisabled(true);
		
		// Activate and connect
		for (Robot robot : BluetoothSetup.manager.robots.values()) {

			// Connect
			robot.connect();
			
			SpeechEngine settings = robot.getVoiceSettings();
			VoiceEventHandler vh = robot.getVoiceHandler();
			// Each robot gets a new synthesiser bound to its voice handler; voice and audio output
			// are copied only when set, while volume, rate and pitch are always copied.
			SpeechEngine tts = MemoryMap.createSynthesiser(vh);
			if (settings.getVoice() != null)
				tts.setVoice(settings.getVoice());
			if (settings.getAudioOutput() != null)
				tts.setAudioOutput(settings.getAudioOutput());
			tts.setVolume(settings.getVolume());
			tts.setRate(settings.getRate());
			tts.setPitch(settings.getPitch());			
			
			robot.setVoiceSettings(tts);				
			
			// Add to menu ready for activation
			mw.addRobot(robot, readyList.contains(robot.getBluetoothAddress()));
		}

		// Restart servers
		main.startWebServer();
		main.startEdsServer();
		
		// Stop the background search
		setupWindow.refreshTimeline.stop();
		
		// Hide the server settings window
		BluetoothSetup.hide();
		
		// Generate project samples
		if (BluetoothSetup.manager.robots.size() > 0) {
			
			TreeSet newNames = new TreeSet();
			for (Robot robot : BluetoothSetup.manager.robots.values()) {
				newNames.add(robot.getName() + "/" + robot.getModel().modelId);
			}
			
			// TreeSet equality ignores order, so the prompt appears only when a pair was added,
			// removed or changed, e.g. renaming "A/m1" to "B/m1".
			if (!setupWindow.configuredNames.equals(newNames)) {

				boolean confirm = AlertDialogs.confirm(BluetoothSetup.stage, "Your server configuration has changed", "Do you want to generate the Scratch sample projects now?");
				if (confirm) {
					SampleWindowController.show();
				}
				
			}
		}					
	}
}
