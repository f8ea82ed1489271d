/*
 * Hides the About window when its OK button is pressed.
 */
package unnamed;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

final class CloseHandler implements EventHandler<ActionEvent> {
	public final void handle(ActionEvent event) {
		AboutController.hide();
	}
}
