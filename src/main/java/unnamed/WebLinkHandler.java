package unnamed;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

final class WebLinkHandler implements EventHandler<ActionEvent> {
	private AboutController controller;

	WebLinkHandler(AboutController parent) {
		controller = parent;
	}

	public final void handle(ActionEvent event) {
		DesktopUtils.launch(2, "http://help.acme-learning.example");
		// Focus goes back to the tab pane after the browser has been asked to open the page.
		controller.tabPane.requestFocus();
	}
}
