/*
 * Wraps a JavaFX FileChooser so callers can set its title and starting folder and show a modal
 * open dialog, which returns the picked file or null.
 */
package unnamed;

import java.io.File;

import javafx.stage.FileChooser;
import javafx.stage.Stage;

public final class MotionFileChooser {
	FileChooser chooser;
	
	public MotionFileChooser() {
		chooser = new FileChooser();
	}
	
	public final void setDialogTitle(String title) {
		chooser.setTitle(title);
	}
	
	public final void setInitialDirectory(File directory) {
		chooser.setInitialDirectory(directory);
	}
	
	public final File showOpenDialog(Stage stage) {
		return chooser.showOpenDialog(stage);
	}
}
