/*
 * Opens the support mail link through the desktop helper when the About window's email hyperlink
 * is clicked, then returns focus to the tab pane.
 */
package unnamed;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

final class EmailLinkHandler implements EventHandler<ActionEvent> {
	private AboutController controller;

	EmailLinkHandler(AboutController parent) {
		controller = parent;
	}

	public final void handle(ActionEvent event) {
		DesktopUtils.launch(2, "mailto:help@acme-learning.example");
		controller.tabPane.requestFocus();
	}
}
