/*
 * Answers any action event by calling UpdateChecker.hide, ignoring the event itself.
 */
package unnamed;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

final class UpdateCloseHandler implements EventHandler<ActionEvent> {
	
	@Override
	public final void handle(ActionEvent event) {
		UpdateChecker.hide();
	}
}
