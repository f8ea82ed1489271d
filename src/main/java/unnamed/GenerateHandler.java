/*
 * Handles the Generate button. It first validates and saves each extension port, then checks or
 * creates the sample folder and reports all errors together in one warning. When there are no
 * errors it restarts the web server if a port changed, stores the folder, generates the sample
 * projects if any robot is registered, closes the window and can open the folder.
 */
package unnamed;

import com.altavan.edbot.Main;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.StringJoiner;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;

final class GenerateHandler implements EventHandler<ActionEvent> {
    private SampleWindowController owner;

    GenerateHandler(SampleWindowController owner) {
        this.owner = owner;
    }

    @Override
    public final void handle(ActionEvent event) {
        // Error lines accumulate across all panes and the folder checks; an empty joiner means
        // everything passed so far.
        StringJoiner errorMsg = new StringJoiner("\n");
        boolean restartRequired = false;

        for (Node n : owner.extensionsPane.getChildren()) {
            ExtensionPane c = (ExtensionPane) n;
            ServerSocket ss = null;
            try {
                int port = Integer.parseInt(c.portField.getText());
                // Valid ports are 1 to 65535; for example "70000" or "abc" both end up as "Enter a
                // valid port number".
                if (port <= 0 || port > 65535) {
                    throw new NumberFormatException("Out of range");
                }
                // An unchanged port is not probed. A new port is tested by briefly binding a
                // ServerSocket to it, and a bind failure is reported as "in use".
                if (port != c.extension.port) {
                    ss = new ServerSocket(port);
                    if (c.extension.port != port) {
                        c.portChanged = true;
                    }
                    // The new port is stored only after the socket opened, so a busy port leaves
                    // the settings unchanged.
                    c.extension.port = port;
                }
            } catch (NumberFormatException ex) {
                errorMsg.add("Enter a valid port number");
            } catch (Exception ex) {
                errorMsg.add("The port number may be in use");
            } finally {
                // The probe socket is closed in every case so that the port is free again for the
                // web server.
                if (ss != null) {
                    try {
                        ss.close();
                    } catch (Exception iex) {
                    }
                }
            }

            // Because errorMsg covers every pane handled so far, once one pane fails no later pane
            // is saved.
            if (errorMsg.length() <= 0) {
                restartRequired |= c.portChanged;
                ModelSettings.save(c.extension);
            }
        }

        final String sampleDir = owner.sampleDirTextField.getText();
        if (!SampleWindowController.fileExists(sampleDir)) {
            // If the user declines to create a missing folder, the handler returns silently and
            // the window stays open with no warning.
            if (!AlertDialogs.confirm(SampleWindowController.window, "Sample folder does not exist", "Do you want to create the folder?")) {
                return;
            }
            try {
                SampleWindowController.makeDirectories(sampleDir);
            } catch (IOException iex) {
                errorMsg.add("Failed to create the folder");
            }
        } else {
            if (!SampleWindowController.isDirectory(sampleDir)) {
                errorMsg.add("You must specify a folder");
            }
            if (!SampleWindowController.isWritable(sampleDir)) {
                errorMsg.add("The folder must be writeable");
            }
        }

        // All checks finish before anything is shown, so one warning lists every problem, one per
        // line.
        if (errorMsg.length() > 0) {
            // Present error and return to window
            AlertDialogs.warn(SampleWindowController.window, "Problem generating Scratch sample projects", errorMsg.toString());
            return;
        }

        // The web server is restarted only after every validation has passed.
        if (restartRequired) {
            Main.getInstance().restartWebServer();
        }

        try {
            SampleProjects.setProjectDir(sampleDir);
            SampleProjects.saveProperties();
        } catch (IOException iex) {
            SampleWindowController.appLogger.error("Error saving Scratch settings", iex);
        }

        // Generate only if at least one robot is registered
        RobotRegistry.refresh();
        // The registry is refreshed first so that the count reflects robots registered right now;
        // with zero robots no projects are written but the settings are still saved.
        if (RobotRegistry.getRobots().size() > 0) {
            try {
                boolean written = SampleProjects.generateSamples(owner.overwriteCheckBox.isSelected());
                // A false result means existing projects would be overwritten, which happens when
                // overwrite is unticked; the window stays open.
                if (!written) {
                    AlertDialogs.warn(SampleWindowController.window, "Problem generating Scratch sample projects", "Existing Scratch sample projects would be overwritten");
                    return;
                }
            } catch (IOException iex) {
                // A write failure is logged but still falls through, so the window closes.
                SampleWindowController.msgLogger.info("Problem generating Scratch sample projects");
                SampleWindowController.appLogger.error("Error writing Scratch sample projects", iex);
            }
        }

        SampleWindowController.hide();

        if (owner.openFolderCheckBox.isSelected()) {
            DesktopUtils.launch(1, SampleProjects.getProjectDir());
        }
    }
}
