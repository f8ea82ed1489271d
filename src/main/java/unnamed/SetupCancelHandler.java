package unnamed;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

final class SetupCancelHandler implements EventHandler<ActionEvent> {
	private BluetoothSetup setupWindow;
	
	SetupCancelHandler(BluetoothSetup setupWindow) {
		this.setupWindow = setupWindow;
	}
	
	@Override
	public final void handle(ActionEvent event) {
		// Stop the background search
		setupWindow.refreshTimeline.stop();
		
		// Hide the server settings window
		BluetoothSetup.hide();
	}
}
