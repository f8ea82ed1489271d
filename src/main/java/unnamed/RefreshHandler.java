/*
 * Fired by the setup window's repeating timeline; each tick starts another device scan on its own
 * background thread.
 */
package unnamed;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;

final class RefreshHandler implements EventHandler<ActionEvent> {
	private BluetoothSetup setupWindow;
	
	RefreshHandler(BluetoothSetup setupWindow) {
		this.setupWindow = setupWindow;
	}
	
	@Override
	public final void handle(ActionEvent event) {
		// Scan for devices
		this.setupWindow.scanDevices();

	}
}
