/*
 * A titled pane that shows one robot's configuration, with a header of title, optional Remove
 * button and Configure button above a grid of read-only detail fields. The constructor links the
 * config to this pane, fills the fields through refresh, then builds the header and grid. refresh
 * can be called again later to update the title and fields from a changed config. Named robots get
 * a collapsible pane with details, while unnamed ones show only the Bluetooth description as a
 * title that cannot be expanded.
 */
package unnamed;

import com.altavan.bluetooth.Bluetooth;
import com.altavan.bluetooth.BluetoothDevice;
import com.altavan.edbot.gui.ReadOnlyTextField;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

public final class RobotPane extends TitledPane {



	/**
	 * Field initializers run before this body, so refresh below can already use header, content
	 * and the text fields.
	 */
	public RobotPane(final EdbotConfig robot) {
		robot.pane=this;
		refresh(robot);
		
		// The configure button
		
		Button configure = new Button("Configure...");
		configure.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent evt) {
						boolean showConfig = true;

						// If the robot type is not known and the serial port
						// presents as something other than a Bluetooth module,
						// ask for confirmation
						if (robot.model == null && !Bluetooth.isRobot(robot.bluetoothAddress)) {
							showConfig = AlertDialogs.confirm(
									(Stage) ((Node) evt.getSource()).getScene().getWindow(),
									"Not a recognised Bluetooth module. ", "If you activate this device, your product key will be permanantly linked to it.");
						}

						if (showConfig) {
							BluetoothSetup.getInstance().refreshTimeline.stop();
							RobotConfigWindow.show(robot);
						}
					}
				});
		title.setPadding(new Insets(0, 5, 0, 0));
		BorderPane.setAlignment(title, Pos.CENTER);

		HBox buttonBox = new HBox(5.0);
		buttonBox.setAlignment(Pos.CENTER_LEFT);
		
		// Only named robots get a Remove button.
		if (robot.hasName()) {
			final Button remove = new Button("Remove");
			remove.setOnAction(new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent evt) {
							BluetoothSetup bs = BluetoothSetup.getInstance();
							// The device is dropped by its Bluetooth address, then a fresh device
							// scan follows.
							bs.devicesByAddress.remove(robot.bluetoothAddress);
							bs.scanDevices();
						}
					});
			buttonBox.getChildren().add(remove);
		}
		buttonBox.getChildren().add(configure);

		header.setLeft(title);
		header.setRight(buttonBox);

		GridPane gridPane = new GridPane();
		ColumnConstraints co1 = new ColumnConstraints();
		ColumnConstraints co2 = new ColumnConstraints();
		co1.setHalignment(HPos.RIGHT);
		co2.setHgrow(Priority.ALWAYS);
		gridPane.getColumnConstraints().addAll(co1, co2);
		gridPane.setHgap(8);
		gridPane.setVgap(8);
		// row is incremented after each field, so the pairs land on rows 0 to 3: Bluetooth, Model,
		// Type, Product Key.
		int row = 0;
		gridPane.add(new Label("Bluetooth: "), 0, row);
		gridPane.add(bluetoothField, 1, row++);
		gridPane.add(new Label("Model: "), 0, row);
		gridPane.add(modelField, 1, row++);
		gridPane.add(new Label("Type: "), 0, row);
		gridPane.add(typeField, 1, row++);
		gridPane.add(new Label("Product Key: "), 0, row);
		gridPane.add(productKeyField, 1, row++);
		content.setCenter(gridPane);

		// Add the header to the title pane and show the contet
		setGraphic(header);
		// GRAPHIC_ONLY lets the custom header replace the pane's own title text.
		setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		if (robot.hasName()) {
			setContent(content);
		}
		// The pane always starts collapsed and toggles without animation.
		setExpanded(false);
		setAnimated(false);
		getStyleClass().add("robot-pane");


	}

	/**
	 * Uses the Bluetooth device's description when the lookup finds one, or else the raw address.
	 * A named robot must have a non-null model and key, since both are dereferenced here.
	 */
	public final void refresh(EdbotConfig robot) {
		this.robot = robot;
		BluetoothDevice btDevice = Bluetooth.getDeviceByAddress(robot.bluetoothAddress);
		String desc = btDevice != null ? btDevice.toString() : robot.bluetoothAddress;
		if (robot.hasName()) {
			setLabelText(title, robot.name);
				setFieldText(bluetoothField, desc);
					RobotModel model = robot.model;
					setFieldText(modelField, model.displayName);
					setFieldText(typeField, model.variant);
					setFieldText(productKeyField, robot.key.toString());
				setCollapsible(true);
				setContent(content);
			
		} else {
			setLabelText(title, desc);
			setCollapsible(false);
			setContent(content);
		}
		// Calling bind again replaces the earlier binding, so repeated refreshes keep one header
		// width rule of content width minus 13.
		header.minWidthProperty().bind(content.widthProperty().subtract(13));
	}
	
	/**
	 * The config last passed to refresh.
	 */
	EdbotConfig robot;
	private BorderPane header = new BorderPane();
	private BorderPane content = new BorderPane();
	private Label title = new Label();

	
	
	private ReadOnlyTextField bluetoothField = new ReadOnlyTextField();
	private ReadOnlyTextField modelField = new ReadOnlyTextField();
	private ReadOnlyTextField typeField = new ReadOnlyTextField();
	private ReadOnlyTextField productKeyField = new ReadOnlyTextField();

	
	
	
	
	/**
	 * Set label text if the new text is not the same as the existing text.
	 */
	private static void setLabelText(Label label, String text) {
		String curText = label.getText();
		if (curText == null || !curText.equals(text)) {
			label.setText(text);
		}
	}

	
	/**
	 * Like setLabelText, but for text fields; a null current text is always replaced.
	 */
	private static void setFieldText(TextField field, String text) {
		String curText = field.getText();
		if (curText == null || !curText.equals(text)) {
			field.setText(text);
		}
	}
	

	
	
	
	
	
}
