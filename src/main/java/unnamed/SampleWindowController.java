/*
 * Controller for the modal window that generates Scratch sample projects. The window is created
 * once from FXML and reused on every later show, which rebuilds the extension panes and the folder
 * field. The button handlers reach the window through the static window field, the loggers and the
 * package-visible controls, and they depend on show() having run first.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

public class SampleWindowController extends WindowStyler implements Initializable {
    /**
     * Shared by the handlers to parent dialogs and to hide the window; it stays null until show()
     * loads the window successfully.
     */
    public static Stage window = null;

    /**
     * Assigned in initialize, which FXMLLoader calls during load; show() then styles and returns
     * this controller.
     */
    private static SampleWindowController instance = null;

    static final Logger appLogger = Logger.getLogger("appLogger");
    static final Logger msgLogger = Logger.getLogger("msgLogger");

    @FXML
    private Tab optionsTab;
    @FXML
    private Tab advancedTab;
    @FXML
    private Label sampleDirLabel;
    @FXML
    TextField sampleDirTextField;
    @FXML
    private Button sampleDirButton;
    @FXML
    CheckBox overwriteCheckBox;
    @FXML
    CheckBox openFolderCheckBox;
    @FXML
    VBox extensionsPane;
    @FXML
    private Label extensionsLabel;
    @FXML
    private Button applyButton;
    @FXML
    private Button cancelButton;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // This assignment is what lets show() use the instance right after loader.load().
        instance = this;

        // Ensure important texts are set

        optionsTab.setText("Folder");
        advancedTab.setText("Advanced");

        sampleDirLabel.setText("Path:");
        sampleDirButton.setText("Select...");
        overwriteCheckBox.setText("Overwrite existing projects");
        openFolderCheckBox.setText("View sample folder");

        extensionsLabel.setText("Scratch 2.0 Extension Settings");

        applyButton.setText("Generate");
        cancelButton.setText("Cancel");

        // Sample options tab

        final AlertDialogs dialogs = new AlertDialogs();

        File sampleDirFile = new File(SampleProjects.getProjectDir());
        sampleDirTextField.setText(canonicalPath(sampleDirFile));
        sampleDirButton.setOnAction(new FolderBrowseHandler(this, dialogs));
        // Both options start ticked each time the FXML is loaded; later shows keep the user's
        // choices because reload does not touch them.
        overwriteCheckBox.setSelected(true);
        openFolderCheckBox.setSelected(true);

        // General controls

        applyButton.setOnAction(new GenerateHandler(this));
        cancelButton.setOnAction(new CancelHandler());
    }

    /**
     * Rebuilds the extension list on every show and resets the path field, so unsaved edits from a
     * cancelled visit are discarded.
     */
    private void reload() {
        // Extensions tab

        extensionsPane.getChildren().clear();

        Map<RobotModel, ModelSettings> robotModels = ModelSettings.loadAll();

        List<ModelSettings> extensionList = new ArrayList<ModelSettings>(robotModels.values());

        // One ExtensionPane is added for each loaded ModelSettings, in the map's iteration order.
        for (ModelSettings extension : extensionList) {
            ExtensionPane extensionPane = new ExtensionPane(extension);
            extensionsPane.getChildren().add(extensionPane);
        }

        File sampleDirFile = new File(SampleProjects.getProjectDir());
        sampleDirTextField.setText(canonicalPath(sampleDirFile));

        applyButton.requestFocus();
    }

    /**
     * Synchronized so that concurrent calls cannot create two windows; the first call builds and
     * styles the stage and every call reloads and shows it.
     */
    public static synchronized SampleWindowController show() {
        if (window == null) {
            try {
                final FXMLLoader loader = new FXMLLoader(
                        SampleWindowController.class.getResource("/resources/gui/scratchSamplesWindow.fxml"));
                SampleWindowController controller = new SampleWindowController();
                // The controller must be set before load, because load injects the FXML fields and
                // calls initialize on it.
                loader.setController(controller);
                final Scene scene = new Scene(loader.load());
                window = new Stage();
                window.setScene(scene);
                window.setTitle("Generate Scratch Sample Projects");
                window.setWidth(500);
                window.setHeight(224);
                // WINDOW_MODAL blocks input to the main window while this one is open.
                window.initModality(Modality.WINDOW_MODAL);
                window.initOwner(MainWindow.stage);
            } catch (IOException e) {
                appLogger.error("Failed to load FXML resource", e);
                // On a load failure the window is not shown and window stays null.
                return instance;
            }

            instance.applyStyle(window);
        }

        // Reload on show
        instance.reload();
        window.show();
        return instance;
    }

    /**
     * Assumes show() has already created the window.
     */
    public static void hide() {
        window.hide();
    }

    /**
     * Falls back to the absolute path when canonical resolution throws, for example on an I/O
     * error.
     */
    static String canonicalPath(final File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /**
     * These checks return false for a null or empty path without touching the file system.
     */
    static boolean fileExists(final String path) {
        return path != null && path.length() > 0 && new File(path).exists();
    }

    static boolean isDirectory(final String path) {
        return path != null && path.length() > 0 && new File(path).isDirectory();
    }

    static boolean isWritable(final String path) {
        return path != null && path.length() > 0 && new File(path).canWrite();
    }

    static void makeDirectories(final String path) throws IOException {
        // mkdirs also returns false for a folder that already exists, so callers use this only
        // after fileExists is false.
        if (!new File(path).mkdirs()) throw new IOException("Failed to create " + path);
    }
}
