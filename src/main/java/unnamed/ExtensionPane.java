/*
 * Titled panel that shows one model's extension settings: its robots as read-only text and an
 * editable port field. GenerateHandler later reads portField, validates it, writes the port back
 * into extension and sets portChanged.
 */
package unnamed;

import com.altavan.edbot.gui.ReadOnlyTextField;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

public final class ExtensionPane extends TitledPane
{
    /**
     * The settings being edited; GenerateHandler changes its port and saves it.
     */
    ModelSettings extension;
    TextField portField;
    /**
     * Set by GenerateHandler when a new, free port has been accepted, so that the web server is
     * restarted.
     */
    boolean portChanged;
    private ReadOnlyTextField robotsField;

    public ExtensionPane(ModelSettings extension)
    {
        super();
        this.extension = extension;
        portChanged = false;

        robotsField = new ReadOnlyTextField();
        // Robot names are joined with ", ", for example two robots A and B become "A, B".
        robotsField.setText(MemoryMap.join(", ", extension.robots));

        Label portLabel = new Label("Port:");
        portField = new TextField();
        portField.setPrefWidth(60);
        portField.setText(String.valueOf(extension.port));

        GridPane extensionPane = new GridPane();
        ColumnConstraints column1 = new ColumnConstraints(); // Robots
        ColumnConstraints column2 = new ColumnConstraints(); // Port label
        ColumnConstraints column3 = new ColumnConstraints(); // Port field
        // Only the robots column grows, so extra width goes to the names and the port label and
        // field keep their natural width.
        column1.setHgrow(Priority.ALWAYS);
        extensionPane.getColumnConstraints().addAll(column1, column2, column3);
        extensionPane.setHgap(8.0);
        extensionPane.add(robotsField, 0, 0);
        extensionPane.add(portLabel, 1, 0);
        extensionPane.add(portField, 2, 0);

        setText(extension.model.displayName);
        setContent(extensionPane);
        // Settings are always shown: the pane is expanded and cannot be collapsed.
        setCollapsible(false);
        setExpanded(true);
    }
}
