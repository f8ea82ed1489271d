/*
 * Action for the window's Cancel button: it hides the shared sample window without saving
 * anything.
 */
package unnamed;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

final class CancelHandler implements EventHandler<ActionEvent> {
    CancelHandler() {
    }

    @Override
    public final void handle(ActionEvent event) {
        SampleWindowController.hide();
    }
}
