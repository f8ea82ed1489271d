/*
 * Opens a folder chooser for the sample directory and copies the chosen folder's canonical path
 * into the window's path field.
 */
package unnamed;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

final class FolderBrowseHandler implements EventHandler<ActionEvent> {
    private AlertDialogs chooser;
    private SampleWindowController owner;

    FolderBrowseHandler(SampleWindowController owner, AlertDialogs chooser) {
        this.owner = owner;
        this.chooser = chooser;
    }

    @Override
    public final void handle(ActionEvent event) {
        final String samplePath = owner.sampleDirTextField.getText();
        // The chooser starts in the typed folder only if that folder exists; otherwise it keeps
        // whatever initial directory it already has.
        if (SampleWindowController.isDirectory(samplePath)) {
            File sampleFolder = new File(samplePath);
            chooser.directoryChooser.setInitialDirectory(sampleFolder);
        }

        File sampleFolder = chooser.directoryChooser.showDialog(SampleWindowController.window);

        // A cancelled dialog returns null, which leaves the text field unchanged.
        if (sampleFolder != null) {
            owner.sampleDirTextField.setText(SampleWindowController.canonicalPath(sampleFolder));
        }
    }
}
