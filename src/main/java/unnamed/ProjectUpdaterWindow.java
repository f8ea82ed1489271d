package unnamed;

import com.altavan.edbot.gui.ReadOnlyTextField;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringJoiner;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class ProjectUpdaterWindow extends WindowStyler implements Initializable {

	/** Central logger */
	final static Logger logger = Logger.getLogger("appLogger");	

	static {
		Logger.getLogger("msgLogger");
	}
		
	/** Central window handle */
	public static Stage stage = null;
	private static ProjectUpdaterWindow instance = null;
	
	/** Title label, always visible */
	@FXML
	private Label titleLabel;

	/** The file selection screen */
	@FXML
	private VBox fileSelectPane;

	/** The names edit screen */
	@FXML
	private VBox nameEditPane;

	/** The summary screen */
	@FXML
	private VBox summaryPane;

	/** To hold source file path labels */
	@FXML
	private Label sourceFileLabel, targetFileLabel;

	/** UI elements on the file option */
	@FXML
	TextField sourceFileTextField, targetFileTextField;

	/** Buttons for file choosing */
	@FXML
	private Button sourceFileButton;
	@FXML
	Button targetFileButton;

	/** check box for different target */
	@FXML
	CheckBox targetCheckBox;
	
	/** Hold the name edit list */
	@FXML
	GridPane nameEditGridPane;

	/** UI elements of the name list */
	@FXML
	private Label projectNameLabel, modelBrandLabel, renameLabel;

	/** Summary of the changes */
	@FXML
	private TextArea summaryTextArea;
	
	/** Buttons of the dialog */
	@FXML
	private Button backButton, nextButton, cancelButton;

	/** Recorded name selections */
	Map<String, String> nameSelections = new HashMap<String, String>();

	/** Chosen source file */
	String sourceFilePath;

	/** Chosen target file */
	String targetFilePath;

	/** The loaded Scratch project object */
	SettingsStore project;

	/**
	 * Initialization
	 */
	public void initialize(URL fxmlFileLocation, ResourceBundle resources) {

		instance = this;

		sourceFileLabel.setText("Source project:");
		targetFileLabel.setText("Target project:");
		sourceFileButton.setText("Select...");
		targetFileButton.setText("Select...");
		targetCheckBox.setText("Different target project");
		projectNameLabel.setText("Source project");
		modelBrandLabel.setText("Model");
		renameLabel.setText("Target project");
		backButton.setText("Back");
		nextButton.setText("Next");
		cancelButton.setText("Cancel");
		
		final MotionFileChooser sourceChooser = new MotionFileChooser();
		sourceChooser.setDialogTitle("Source Project");
		sourceChooser.chooser.getExtensionFilters()
			.addAll(new ExtensionFilter("Scratch Projects", "*.sb2", "*.sb3"));

		final MotionFileChooser targetChooser = new MotionFileChooser();
		targetChooser.setDialogTitle("Target Project");
		targetChooser.chooser.getExtensionFilters()
			.addAll(new ExtensionFilter("Scratch Projects", "*.sb2", "*.sb3"));

		// Mirror the source path into the target field unless a different target is chosen
		sourceFileTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			// While the box is unchecked, every edit of the source field is copied to the target
			// field.
			if (!targetCheckBox.isSelected())
				targetFileTextField.setText(newValue);
		});

		// Set action of sourceFileButton to file chooser
		sourceFileButton.setOnAction(new EventHandler<ActionEvent>() {
			public final void handle(ActionEvent e) {
				String prevPath = sourceFileTextField.getText();
				// The chooser starts in the previous file's folder only if that path names an
				// existing readable file. Otherwise it keeps its last directory.
				if (isReadableFile(prevPath)) {
					File f = new File(prevPath);
					sourceChooser.setInitialDirectory(f.getParentFile());
				}
				File path = sourceChooser.showOpenDialog(stage);
				if (path != null) {
					sourceFileTextField.setText(canonicalPath(path));
					if (!targetCheckBox.isSelected())
						targetFileTextField.setText(canonicalPath(path));
				}
			}
		});

		//	Set action of targetFileButton to file save chooser
		targetFileButton.setOnAction(new EventHandler<ActionEvent>() {
			public final void handle(ActionEvent e) {
				String prevPath = targetFileTextField.getText();
				// Prefilling the folder and file name needs the current target to already exist as
				// a readable file.
				if (isReadableFile(prevPath)) {
					File f = new File(prevPath);
					targetChooser.setInitialDirectory(f.getParentFile());
					targetChooser.chooser.setInitialFileName(f.getName());
				}
				File path = targetChooser.chooser.showSaveDialog(stage);
				if (path != null) {
					String p = canonicalPath(path);
					targetFileTextField.setText(p);
				}
			}
		});
		
		// Detect changes on the target checkbox
		targetCheckBox.setOnAction(new EventHandler<ActionEvent>() {
			public final void handle(ActionEvent e) {
				if (targetCheckBox.isSelected()) {
					targetFileTextField.setDisable(false);
					targetFileButton.setDisable(false);
				} else {
					// Unchecking the box makes the target follow the source again and discards any
					// separately chosen target.
					targetFileTextField.setText(sourceFileTextField.getText());
					targetFileTextField.setDisable(true);
					targetFileButton.setDisable(true);
				}
			}
		});

		// Set the action of the cancel button
		cancelButton.setOnAction(new EventHandler<ActionEvent>() {
			public final void handle(ActionEvent e) {
				hideWindow();
			}
		});	
		
		// Initial setting of disabled
		targetFileTextField.setDisable(true);
		targetFileButton.setDisable(true);
	}

	/**
	 * Show method for others classes
	 */
	public static synchronized ProjectUpdaterWindow showWindow() {

		// The window is built once and then reused. Later calls only reload the settings and
		// return to the first screen.
		if (stage == null) {
			try {
				// Read window layout definition (fxml file)
				String fileName = "/resources/gui/scratchUpdaterWindow.fxml";
				FXMLLoader windowLayout = new FXMLLoader(ProjectUpdaterWindow.class.getResource(fileName));
				windowLayout.setController(new ProjectUpdaterWindow());
				Scene scene = new Scene(windowLayout.load());
				stage = new Stage();
				stage.setScene(scene);
				stage.setTitle("Scratch Project Updater");
				stage.setWidth(500);
				stage.initModality(Modality.WINDOW_MODAL);
				// The dialog is modal to the main window, which must already have its stage.
				stage.initOwner(MainWindow.stage);
			} catch (IOException fxmlLoadError) {
				logger.error("Failed to load FXML resource", fxmlLoadError);
				// The stage stays null after a failed load, so the next call tries again. The
				// returned instance is null if no load has ever succeeded.
				return instance;
			}
			// The FXML load calls initialize on the new controller, which sets instance, so at
			// this point instance is the controller bound to this stage.
			instance.applyStyle(stage);
		}
		
		// Reload the model settings
		ModelSettings.loadAll();
		
		instance.nextButton.requestFocus();
		instance.showSelectStep();
		stage.show();
		return instance;
	}
	
	public static void hideWindow() {
		// Requires showWindow to have built the stage first.
		stage.hide();
	}
	
	/**
	 * Display the file selection screen
	 */
	final void showSelectStep() {
		// Going back to file selection forgets all name choices, since a different project may be
		// loaded next.
		nameSelections.clear();
		titleLabel.setText("Select Project");
		fileSelectPane.setVisible(true);
		nameEditPane.setVisible(false);	
		summaryPane.setVisible(false);
		backButton.setVisible(false);
		backButton.setManaged(false);
		nextButton.setText("Next");
		nextButton.setOnAction(new EventHandler<ActionEvent>() {
			public final void handle(ActionEvent e) {
				StringJoiner messages = new StringJoiner("\n");
				sourceFilePath = sourceFileTextField.getText();
				if (!isReadableFile(sourceFilePath)) {
					messages.add("Cannot open the project");
				} else {
					targetFilePath = targetFileTextField.getText();
					targetFileTextField.setText(targetFilePath);
					// The target may be a file that does not exist yet. Only an existing folder is
					// rejected.
					if (isDirectoryPath(targetFilePath))
						messages.add("The target file cannot be a folder");
				}
				// Alert on errors before Next
				if (messages.length() > 0) {
					AlertDialogs.warn(stage, "Project file error",
						messages.toString());
					return;
				}
				try {
					project = SettingsStore.create(sourceFilePath);
					
					// Displays the rename screen if there are robots in the project
					if (project.getSettings().size() > 0)
						showNameEditStep();
					else
						showSummaryStep();
				} catch (IOException ex) {
					AlertDialogs.warn(stage, "Project file error",
						"Cannot read the Scratch project");
				}
			}
		});
	}

	/**
	 * Display the name modification screen
	 */
	final void showNameEditStep() {
		
		// Show and config the UI for names
		titleLabel.setText("Update Names");
		fileSelectPane.setVisible(false);	
		nameEditPane.setVisible(true);
		summaryPane.setVisible(false);
		backButton.setVisible(true);
		backButton.setManaged(true);
		nextButton.setText("Next");
		backButton.setOnAction(new EventHandler<ActionEvent>() {
			public final void handle(ActionEvent e) {
				showSelectStep();
			}
		});
		nextButton.setOnAction(new EventHandler<ActionEvent>() {
			public final void handle(ActionEvent e) {
				// Selections are rebuilt on every Next, so names chosen on an earlier pass cannot
				// trigger the uniqueness check.
				nameSelections.clear();
				Map<String, Integer> modelRemovalCount = new HashMap<String, Integer> ();
				StringJoiner messages = new StringJoiner("\n");
				
				// Process each row
				ObservableList<Node> children = nameEditGridPane.getChildren();
				// Rows are read as triples in the order they are added below: name field, model
				// field, option box. Adding any other node to this grid breaks the casts.
				for (int i = 0 ; i < children.size() ; i += 3) {
					ReadOnlyTextField rt = (ReadOnlyTextField) children.get(i);
					String currentName = rt.getText();
					rt = (ReadOnlyTextField) children.get(i + 1);
					String modelId = rt.getText();
					@SuppressWarnings("unchecked")
					ComboBox<String> cb = (ComboBox<String>) children.get(i + 2);
					String select = cb.getValue();
					if (select == null) {
						messages.add("Missing selection for " + currentName);
					} else if (select.equals("[Remove]")) {
						Integer count;
						if ((count = modelRemovalCount.get(modelId)) == null)
							modelRemovalCount.put(modelId, 1);
						else
							modelRemovalCount.put(modelId, count + 1);
						nameSelections.put(currentName, select);
					} else if (!select.equals("[Remove]") && nameSelections.values().contains(select)) {
						messages.add("Each Robot needs a unique name");
					} else {
						nameSelections.put(currentName, select);
					}
				}
				
				// Validate removal counts
				Map<RobotModel, ModelSettings> referenceSettings = ModelSettings.getInstances();
				Map<RobotModel, ModelSettings> projectSettings = project.getSettings();
				for (RobotModel robotModel : projectSettings.keySet()) {
					int removalCount = 0;
					int currentRobotCount = projectSettings.get(robotModel).robots.size();
					ModelSettings referenceSetting = referenceSettings.get(robotModel);
					if (referenceSetting != null) {
						int referenceRobotCount = referenceSetting.robots.size();
						// The excess is the number of project robots beyond the reference count.
						// For example, 4 in the project and 2 in the reference allow up to 2
						// removals. Without a reference entry the excess stays 0 and no limit is
						// checked.
						removalCount = currentRobotCount - referenceRobotCount;							
					}
					if (removalCount > 0) {
						Integer expectedRemoveCount = modelRemovalCount.get(robotModel.modelId);
						// Choosing fewer removals than the excess is accepted. Only choosing more
						// than the excess is reported.
						if (expectedRemoveCount != null && expectedRemoveCount > removalCount) {
							messages.add("You're trying to remove too many robots");
						}
					}
				}
				
				// Report error messages if needed
				if (messages.length() > 0) {
					AlertDialogs.warn(stage, "Error setting robot names", 
							messages.toString());	
					return;
				}
				showSummaryStep();
			}
		});

		// Clear previous content
		nameEditGridPane.getChildren().clear();
		
		// Add a row for each robot name to change
		Map<RobotModel, ModelSettings> referenceSettings = ModelSettings.getInstances();
		Map<RobotModel, ModelSettings> projectSettings = project.getSettings();
		int row = 0;
		for (RobotModel robotModel : projectSettings.keySet()) {
			ModelSettings currentSetting = projectSettings.get(robotModel);
			for (String robotName : currentSetting.robots) {

				// Create UI elements of each row
				ReadOnlyTextField currentNameTextField = new ReadOnlyTextField(robotName);
				ReadOnlyTextField modelTextField = new ReadOnlyTextField(robotModel.displayName);
				ComboBox<String> robotOptionBox = new ComboBox<String>();

				// If reference names exist for this model, add them to the list
				ModelSettings referenceSetting = referenceSettings.get(robotModel);
				if (referenceSetting != null) {
					robotOptionBox.getItems().addAll(referenceSetting.robots);
					// Allow deletion if this model has more instances in the project than in the reference settings
					int removalCount = currentSetting.robots.size() - referenceSetting.robots.size();
					if (removalCount > 0)
						robotOptionBox.getItems().add("[Remove]");
				} else {
					// Allow deletion if this model has no reference element
					robotOptionBox.getItems().add("[Remove]");
				}
				
				robotOptionBox.setMaxWidth(Double.MAX_VALUE);
				// Automatically select single item if only one exists
				if (robotOptionBox.getItems().size() == 1)
					robotOptionBox.getSelectionModel().selectFirst();	
				// Restore the previous selection if an entry exists in the selection map
				else if (nameSelections.get(robotName) != null)
					robotOptionBox.setValue(nameSelections.get(robotName));

				// Add UI elements to the current row of the grid pane
				GridPane.setConstraints(currentNameTextField, 0, row); // column=0
				GridPane.setConstraints(modelTextField, 1, row); // column=1
				GridPane.setConstraints(robotOptionBox, 2, row); // column=2
				nameEditGridPane.getChildren().addAll(currentNameTextField, modelTextField, robotOptionBox);
				row++;
			}
		}
	}

	/**
	 * Displays the last screen
	 */
	final void showSummaryStep() {
		StringJoiner messages = new StringJoiner("\n");
		Map<RobotModel, ModelSettings> referenceSettings = ModelSettings.getInstances();
		Map<RobotModel, ModelSettings> projectSettings = project.getSettings();
		Map<RobotModel, Object> processedExtensions = new HashMap<RobotModel, Object>();
		
		// Add messages for extensions to add/remove/update
		if (project.kind == 2) {
			for (RobotModel robotModel : referenceSettings.keySet()) {
				if (projectSettings.get(robotModel) != null) {
					messages.add("Update the " + robotModel.displayName + " extension");
				} else {
					messages.add("Add the " + robotModel.displayName + " extension");
				}
			}
			for (RobotModel robotModel : projectSettings.keySet()) {
				if (referenceSettings.get(robotModel) == null) {	
					processedExtensions.put(robotModel, true);
					messages.add("Remove the " + robotModel.displayName + " extension");
				}
			}
		}
		// Add name-by-name messages
		for (String referenceName : nameSelections.keySet()) {
			String selection = nameSelections.get(referenceName);
			if (selection.equals("[Remove]")) {
				// Skip names whose whole extension is already being removed
				RobotModel thisModel = findExtensionFor(referenceName);
				// processedExtensions is filled only for kind 2 projects, so for other kinds every
				// removal is listed by name.
				if (processedExtensions.get(thisModel) == null)
					messages.add("Removing " + referenceName + " from the " + 
							thisModel.displayName + " block menus");				
				continue;
			}
			if (!referenceName.equals(selection)) {
				messages.add("Rename " + referenceName + " to " + selection);
			}
		}
		messages.add("Save to file " + targetFilePath);
		if (project.kind == 3)
			messages.add("Reload Scratch 3.0 to get the updated extensions");

		// Shows the screen and related controls
		summaryTextArea.setText(messages.toString());
		titleLabel.setText("Summary");
		fileSelectPane.setVisible(false);	
		nameEditPane.setVisible(false);
		summaryPane.setVisible(true);
		nextButton.setText("Apply");
		backButton.setVisible(true);
		backButton.setOnAction(new EventHandler<ActionEvent>() {
			public final void handle(ActionEvent e) {
				if (project.getSettings().size() > 0)
					showNameEditStep();
				else
					showSelectStep();
			}
		});
		
		// Do read/write loop once everything is complete!
		nextButton.setOnAction(new EventHandler<ActionEvent>() {
			public final void handle(ActionEvent e) {
		
				boolean tempFileNeeded = false;
				File targetFile = null;
				try {
					// Check if working on the same file
					if (canonicalPath(new File(targetFilePath)).equals(
							canonicalPath(new File(sourceFilePath)))) {
						targetFile = File.createTempFile("esp", ".tmp");
						tempFileNeeded = true;
					} else {
						targetFile = new File(targetFilePath).getAbsoluteFile();
						// Missing parent folders are created. createNewFile leaves an existing
						// target file as it is.
						targetFile.getParentFile().mkdirs();
						targetFile.createNewFile();
					}
					
					// Apply name and settings changes
					Map<String, String> completeSelections = new HashMap<String, String>();
					// Only renames are passed to update. Rows that keep their own name are
					// included as identity mappings, and removals are left out.
					for (Map.Entry<String, String> current : nameSelections.entrySet()) {
						// Skip all removals
						if (current.getValue().equals("[Remove]"))
							continue;
						completeSelections.put(current.getKey(), current.getValue());
					}
					project.update(ModelSettings.getInstances(), completeSelections);
					project.write(targetFile);

					// Copy to source file if needed
					if (tempFileNeeded)
						FileUtils.copyFile(targetFile, new File(sourceFilePath));
					
				} catch (IOException writeError) {
					logger.warn("Failed to write Scratch project: " + writeError.getMessage());
					AlertDialogs.warn(stage, "Project file error",
						"Failed to write the project file");
					// On a write failure the window stays open on the summary so the user can
					// retry or go back.
					return;
				} finally {
					// Delete temp file if needed
					if (tempFileNeeded) {
						// The temp file is deleted whether or not the copy succeeded. A target
						// file created before a failure is not deleted.
						targetFile.delete();
					}
				}
				hideWindow();
			}			
		});		
	}

	/**
	 * Obtain the extension containing the specified Robot name
	 * 
	 * @param name of the Robot
	 * @return RobotModel
	 */
	private RobotModel findExtensionFor(String name) {
		Map<RobotModel, ModelSettings> projectSettings = project.getSettings();
		for (RobotModel robotModel : projectSettings.keySet()) {
			ModelSettings currentSetting = projectSettings.get(robotModel);
			if (currentSetting.robots.contains(name))
				return robotModel;
		}
		// Returns null when no model in the project lists the name.
		return null;
	}
	
	/**
	 * Canonical path of the specified file, with recovery
	 * @param f file to resolve
	 * @return Canonical path, or the absolute path if it cannot be resolved
	 */
	static String canonicalPath(File f) {
		try {
			return f.getCanonicalPath();
		} catch (IOException e) {
			// Falls back to the absolute path, which may still contain "." or ".." segments, so
			// the same-file comparison can miss a match.
			return f.getAbsolutePath();
		}
	}

	/** Returns true if the specified string is a path to an existing readable file */
	static boolean isReadableFile(String path) {
		// Null or empty paths count as not readable rather than resolving to the working
		// directory.
		if (path == null || path.length() <= 0)
			return false;
		File f = new File(path);
		if (f.isFile() && f.canRead())
			return true;
		return false;
	}
		
	/** Returns true if the specified string is an existing directory path */
	static boolean isDirectoryPath(String path) {
		if (path == null || path.length() <= 0)
			return false;
		File f = new File(path);
		if (f.isDirectory())
			return true;
		return false;
	}
}
