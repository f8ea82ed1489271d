/*
 * Provides one log viewer window, built lazily from an FXML layout, whose text area is registered
 * with TextAreaAppender under "viewer" to receive log output. createStage builds the stage once.
 * During that build, FXML loading runs initialize, which stores the controller in the static
 * instance that show returns and that createStage uses for styling. Choice boxes change the log
 * level, the text area's line cap and line wrapping. ensureCreated lets callers get the appender
 * registered without showing the window.
 */
package unnamed;

import com.altavan.edbot.Main;
import com.altavan.edbot.gui.LogTextArea;
import com.altavan.edbot.gui.TextAreaAppender;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MainLogWindow extends WindowStyler implements Initializable {

    private static Stage stage = null;
    /**
     * Assigned by initialize during FXML loading rather than by createStage, and refers to the
     * controller of the single stage createStage builds.
     */
    private static MainLogWindow instance = null;
    
    /**
     * appLogger supplies the initial level shown in the choice box and receives the line-cap
     * notice; msgLogger receives the level-change notice.
     */
    final static Logger logger = Logger.getLogger("appLogger");
    final static Logger messageLogger = Logger.getLogger("msgLogger");

    @FXML private Label levelLabel;
    @FXML private Label linesLabel;
    @FXML private Label wrapLabel;
    
    @FXML private ChoiceBox levelChoiceBox;
    @FXML private ChoiceBox linesChoiceBox;
    @FXML private ChoiceBox wrapChoiceBox;
    
    @FXML private Button clearButton;
    @FXML private Button cancelButton;
    
    @FXML LogTextArea logTextArea;
     
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Recorded first so createStage can call applyStyle on this controller as soon as load()
        // returns.
        instance = this;
        
        levelLabel.setText("Log level:");
        linesLabel.setText("Max lines:");
        wrapLabel.setText("Wrap lines:");
        
        clearButton.setText("Clear");
        cancelButton.setText("OK");
        
        levelChoiceBox.setItems(FXCollections.observableArrayList(
            "WARN", "INFO", "DEBUG", "TRACE")
        );
        linesChoiceBox.setItems(FXCollections.observableArrayList(
            "100", "200", "500", "1000")
        );
        wrapChoiceBox.setItems(FXCollections.observableArrayList(
            "No", "Yes")
        );
        
        // The current values are pre-selected before any listener is attached, so these initial
        // selections do not call Main.setLogLevel or setMaxLines.
        levelChoiceBox.getSelectionModel().select(logger.getLevel().toString());
        linesChoiceBox.getSelectionModel().select(String.valueOf(logTextArea.getMaxLines()));
        // Selects "No", which the wrap listener treats as index 0, wrapping off.
        wrapChoiceBox.getSelectionModel().selectFirst();
        
        logTextArea.getStyleClass().add("bordered");
        logTextArea.setStyle(getMonoStyle());
        
        // route log output to this text area
        TextAreaAppender.addTextArea("viewer", logTextArea);

        clearButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override public final void handle(ActionEvent event) {
                logTextArea.clear();
            }
        });

        cancelButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override public final void handle(ActionEvent event) {
                hide();
            }
        });
        
        levelChoiceBox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            @Override public final void changed(ObservableValue value, String oldLevel, String newLevel) {
                // Level.toLevel parses the chosen name, e.g. "DEBUG" gives Level.DEBUG; the notice
                // reads appLogger's level after the call rather than echoing the choice.
                Main.setLogLevel(Level.toLevel(newLevel));
                messageLogger.info("Log level set to " + logger.getLevel());
            }
        });
        
        linesChoiceBox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            @Override public final void changed(ObservableValue value, String oldLines, String newLines) {
                try {
                    // Every offered item is numeric, so the parse succeeds for them; on a failed
                    // parse the cap stays unchanged and the info line is still logged.
                    logTextArea.setMaxLines(Integer.parseInt(newLines));
                }
                catch (NumberFormatException nfe) {}
                logger.info("Set maximum display lines to " + newLines);
            }
        });
        
        wrapChoiceBox.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override public final void changed(ObservableValue value, Number oldIdx, Number newIdx) {
                // Index 0 is "No" and index 1 is "Yes", so any index above zero turns wrapping on.
                if (newIdx.intValue() > 0) {
                    logTextArea.setWrapText(true);
                }
                else {
                    logTextArea.setWrapText(false);
                }
            }
        });

    }

    /**
     * We keep a static copy of this window so that we can write log messages
     * to an open window by adding the text appender in initialize().
     * This call ensures that the window is created in case it has not
     * already been opened by the user.
     */
    public static void ensureCreated() {
        createStage();
    }
    
    /**
     * Display the log viewer.
     */
    public static MainLogWindow show() {
        createStage();
        // initOwner may only be called before a stage is first shown, so the main window's stage
        // becomes owner on the first show and the call is skipped afterwards.
        if (stage.getOwner() == null) {
            stage.initOwner(MainWindow.stage);
        }
        stage.show();
        return instance;
    }
    
    public static void hide() {
        // Hides rather than closes, so the static stage is kept and the next show reuses it.
        stage.hide();
    }
    
    /**
     * Synchronized, with a null guard: once a stage exists later calls return at once, while a
     * failed load leaves stage null so the next call tries again.
     */
    private static synchronized void createStage() {
        
        if (stage != null) {
            return;
        }
        
        try {
            URL fxmlResource = MainLogWindow.class.getResource("/resources/gui/logWindow.fxml");
            FXMLLoader loader = new FXMLLoader(fxmlResource);
            MainLogWindow controller = new MainLogWindow();
            // The controller is supplied in code; load() injects its @FXML fields and calls its
            // initialize.
            loader.setController(controller);
            Parent root = loader.load();
            
            Scene scene = new Scene(root);
            stage = new Stage();
            stage.setScene(scene);
            stage.setTitle("Log Viewer");
            
            stage.setWidth(750);
            stage.setHeight(660);
        }
        catch (IOException ex) {
            logger.error("Failed to load FXML resource", ex);
            return;
        }
        
        // Uses instance, which initialize set during load(); it is the same object as the local
        // controller.
        instance.applyStyle(stage);

    }
    

}
