package unnamed;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Rescans when the all-devices checkbox is toggled, so the list follows the new filter.
 */
final class AllDevicesHandler implements EventHandler<ActionEvent> {
	private BluetoothSetup setupWindow;
	
	AllDevicesHandler(BluetoothSetup setupWindow) {
		this.setupWindow = setupWindow;
	}
	
	@Override
	public final void handle(ActionEvent event) {
		// Scan for devices
		this.setupWindow.scanDevices();
	}
}
