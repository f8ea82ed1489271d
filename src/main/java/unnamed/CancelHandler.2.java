package unnamed;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;

final class CancelHandler implements EventHandler<ActionEvent> {
	private BluetoothSetup setupWindow;
	
	CancelHandler(BluetoothSetup setupWindow) {
		this.setupWindow = setupWindow;
	}
	
	@Override
	public final void handle(Event event) {
		// Stop the background search
		setupWindow.refreshTimeline.stop();
		
		// Hide the server settings window
		BluetoothSetup.hide();
	}
}
