/*
 * Static helpers that build a modal alert owned by a given stage, style it with the shared inline
 * style and stylesheet, and block until the user responds. confirm() turns the answer into a
 * boolean, while warn() ignores it.
 */
package unnamed;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

public final class AlertDialogs {
	DirectoryChooser directoryChooser = new DirectoryChooser();

	public static boolean confirm(Stage parent, String header, String text) {
		Optional<ButtonType> result = buildAlert(AlertType.CONFIRMATION, parent, header, text);
		// Closing the dialog without pressing OK, or pressing Cancel, gives false.
		if (result.isPresent() && result.get() == ButtonType.OK){
			return true;
		} else {
			return false;
		}
	}

	public static void warn(Stage parent, String header, String text) {
		buildAlert(AlertType.WARNING, parent, header, text);
	}

	private static Optional<ButtonType> buildAlert(AlertType atype, Stage parent, String header, String text) {
		Alert alert = new Alert(atype);
		DialogPane dialogPane = alert.getDialogPane();
		// A new WindowStyler is created only to read its inline style string.
		WindowStyler s = new WindowStyler();
		dialogPane.setStyle(s.propStyle);
		dialogPane.getStylesheets().add("/resources/gui/edbot.css");
		dialogPane.getStyleClass().add("alert-dialog-pane");

		// The button bar exists only once the dialog pane is built. The explicit order string
		// replaces the platform's default button order.
		ButtonBar bbar = (ButtonBar)alert.getDialogPane().lookup(".button-bar");
		bbar.setButtonOrder("L_HE+U+FBIX_NCYOA_R");

		alert.initOwner(parent);
		alert.setHeaderText(header);
		alert.setContentText(text);
		return alert.showAndWait();
	}
}
