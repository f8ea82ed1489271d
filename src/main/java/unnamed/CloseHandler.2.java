package unnamed;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;

final class CloseHandler implements EventHandler<ActionEvent> {
	
	@Override
	public final void handle(Event event) {
		UpdateChecker.hide();
	}
}
