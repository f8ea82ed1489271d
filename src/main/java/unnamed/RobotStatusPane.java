/*
 * Builds a collapsed titled pane for one robot. Its title bar holds the name, an active-user
 * control, an enable control, a Connect button and a round connection indicator. The body shows
 * model, type, connection and live status next to a picture of the model. Real robots get editable
 * combos and a Connect button wired to ConnectHandler; simulated robots get labels bound to the
 * robot's properties. Bypass robots are handled like simulated ones for the user control only.
 */
package unnamed;

import com.altavan.edbot.gui.LabelField;
import com.altavan.edbot.gui.ReadOnlyTextField;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

import org.apache.log4j.Logger;

public final class RobotStatusPane extends TitledPane {
    public Robot robot;

    /**
     * autoConnect makes a non-simulated robot start connecting as soon as the pane is built.
     */
    public RobotStatusPane(Robot robot, boolean autoConnect) {
        this.robot = robot;

        Label labelRobot = new Label(robot.getName());
        labelRobot.setPadding(new Insets(0, 5, 0, 0));
        labelRobot.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
        BorderPane.setAlignment(labelRobot, Pos.CENTER);

        HBox controlBox = new HBox(5);
        controlBox.setAlignment(Pos.CENTER_LEFT);

        ReadOnlyTextField status = new ReadOnlyTextField("");

        // The user combo lists WebClient entries and pushes the chosen client's user into the
        // robot through UserSelectionListener.
        if (!robot.isSimulated() && !robot.isBypass()) {
            ComboBox<WebClient> comboUsers = new ComboBox<WebClient>(WebClient.getClientList());
            comboUsers.getSelectionModel().selectedItemProperty().addListener(new UserSelectionListener(robot));
            comboUsers.setTooltip(new Tooltip("Currently active user"));
            controlBox.getChildren().add(comboUsers);
            // The first client is selected on a later FX-thread pass, after the listener is
            // attached, so the robot receives that user then; with an empty list nothing is
            // selected.
            Platform.runLater(() -> comboUsers.getSelectionModel().selectFirst());
        } else {
            LabelField activeUser = new LabelField();
            // Without a user combo, the label follows the robot's status through
            // ActiveUserBinding.
            activeUser.textProperty().bind(new ActiveUserBinding(robot));
            activeUser.setTooltip(new Tooltip("Currently active user"));
            controlBox.getChildren().add(activeUser);
        }

        if (robot.isSimulated()) {
            LabelField enableStatus = new LabelField();
            enableStatus.textProperty().bind(Bindings.when(robot.enabledProperty()).then("Enabled").otherwise("Disabled"));
            enableStatus.tooltipProperty().bind(new TooltipBinding(robot.enabledProperty()));
            controlBox.getChildren().add(enableStatus);
        } else {
            ComboBox<String> comboEnable = new ComboBox<String>(FXCollections.observableArrayList("Enabled", "Disabled"));
            comboEnable.getSelectionModel().selectedIndexProperty().addListener(new EnabledSelectionListener(robot));
            comboEnable.tooltipProperty().bind(new TooltipBinding(robot.enabledProperty()));
            // Selecting after the listener is attached makes it fire once; for example, a running
            // robot gives index 0, and setRunning(true) keeps its state.
            comboEnable.getSelectionModel().select(robot.isRunning() ? 0 : 1);
            controlBox.getChildren().add(comboEnable);
        }

        // The indicator stacks a grey ring of radius 10 over a red dot of radius 7.
        StackPane connectState = new StackPane();
        Circle clearCircle = new Circle(10);
        clearCircle.setFill(Color.TRANSPARENT);
        clearCircle.setStroke(Paint.valueOf("#B5B5B5"));
        clearCircle.setStrokeWidth(1);
        connectState.getChildren().add(clearCircle);
        Circle colorCircle = new Circle(7);
        colorCircle.setFill(Color.RED);
        colorCircle.setStroke(Color.TRANSPARENT);
        colorCircle.setStrokeWidth(1);
        connectState.getChildren().add(colorCircle);

        // Every second the pulse blanks the dot at 0.5 s and turns it green at 1.0 s, and it
        // repeats until ConnectCallback stops it and sets the final colour.
        Timeline colorPulse = new Timeline(new KeyFrame[] {
                new KeyFrame(Duration.seconds(0.5), (e) -> colorCircle.setFill(Color.TRANSPARENT),
                        new KeyValue[0]),
                new KeyFrame(Duration.seconds(1.0), (e) -> colorCircle.setFill(Color.FORESTGREEN),
                        new KeyValue[0]) });
        colorPulse.setCycleCount(Timeline.INDEFINITE);

        if (!robot.isSimulated()) {
            Button connectButton = new Button("Connect");
            connectButton.setTooltip(new Tooltip("Open Bluetooth connection"));
            connectButton.setOnAction(new ConnectHandler(connectButton, colorPulse, robot, colorCircle));
            controlBox.getChildren().add(connectButton);

            if (autoConnect) {
                // Firing the button runs ConnectHandler at once, exactly as a click would.
                connectButton.fire();
            }
        } else {
            // Simulated robots have no button or pulse; their dot is bound to connectedProperty,
            // so the handler's setFill is never used on a bound fill.
            colorCircle.fillProperty().bind(Bindings.when(robot.connectedProperty()).then(Color.FORESTGREEN).otherwise(Color.RED));
        }

        controlBox.getChildren().add(connectState);

        BorderPane titleBar = new BorderPane();
        titleBar.setLeft(labelRobot);
        titleBar.setRight(controlBox);

        RobotModel model = robot.getModel();

        GridPane specsPane = new GridPane();
        specsPane.setHgap(8.0);
        specsPane.setVgap(8.0);
        specsPane.setPadding(new Insets(0, 10, 0, 0));

        specsPane.add(new Label("Model:"), 0, 0);
        specsPane.add(new ReadOnlyTextField(model.displayName), 1, 0);
        specsPane.add(new Label("Type:"), 0, 1);
        specsPane.add(new ReadOnlyTextField(model.variant), 1, 1);
        specsPane.add(new Label("Connection:"), 0, 2);

        if (robot.isSimulated()) {
            // The connection row shows a remote address from the provider for simulated robots and
            // a local Bluetooth address otherwise.
            String address = AddressFormatter.format(robot.getProvider().address);
            specsPane.add(new ReadOnlyTextField("Remote @ " + address), 1, 2);
        } else {
            String address = robot.getBluetoothAddress();
            specsPane.add(new ReadOnlyTextField("Local @ " + address), 1, 2);
        }

        specsPane.add(new Label("Status:"), 0, 3);

        // The status line updates live from two properties, for example "ENABLED, DISCONNECTED".
        status.textProperty().bind(Bindings.concat(
                Bindings.when(robot.enabledProperty()).then("Enabled".toUpperCase()).otherwise("Disabled".toUpperCase()),
                ", ",
                Bindings.when(robot.connectedProperty()).then("Connected".toUpperCase()).otherwise("Disconnected".toUpperCase())));

        specsPane.add(status, 1, 3);

        ColumnConstraints column1 = new ColumnConstraints();
        ColumnConstraints column2 = new ColumnConstraints();
        column1.setHalignment(HPos.RIGHT);
        column2.setHgrow(Priority.ALWAYS);
        specsPane.getColumnConstraints().addAll(column1, column2);

        ImageView imageView = new ImageView();
        // The picture is loaded from a path built from the model id and scaled to fit 130×108,
        // keeping its proportions with smooth filtering.
        Image image = new Image("/resources/gui/" + model.modelId + ".gif", 130, 108, true, true);
        imageView.setSmooth(true);
        imageView.setImage(image);
        BorderPane photoPane = new BorderPane();
        photoPane.setCenter(imageView);
        photoPane.getStyleClass().add("photo-box");

        BorderPane contentPane = new BorderPane();
        contentPane.setCenter(specsPane);
        contentPane.setRight(photoPane);

        setGraphic(titleBar);
        // GRAPHIC_ONLY hides the pane's own title text, so the custom title bar is the whole
        // header.
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        setContent(contentPane);
        setAnimated(false);
        setExpanded(false);

        // The title bar's minimum width follows the body width minus 13, so the controls stay
        // right-aligned across the header.
        titleBar.minWidthProperty().bind(contentPane.widthProperty().subtract(13));

        getStyleClass().add("robot-pane");
    }

    static {
        // The logger lookups are discarded; the class initialiser also calls
        // RobotServer.getInstance() before the first pane is built.
        Logger.getLogger("appLogger");
        Logger.getLogger("msgLogger");
        // Ensure that the robot server is initialised
        RobotServer.getInstance();
    }
}
