/*
 * Builds and shows one shared About window. show() loads the FXML layout once with a new
 * controller, keeps the resulting Stage in a static field, and reuses it on later calls. During
 * loading, the FXML loader calls initialize(), which records the controller as the static
 * instance, fills in labels and tab titles, copies version details from VersionInfo, takes the
 * product row out of layout, and loads a bundled credits text. The button and hyperlink handlers
 * are small separate classes that call back through the static hide() or the package-visible
 * tabPane field.
 */
package unnamed;

import com.altavan.edbot.Main;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class AboutController extends WindowStyler implements Initializable {
	/**
	 * Assigned on the first successful show() and reused afterwards, so the window is built once.
	 */
	private static Stage stage = null;
	/**
	 * Set by initialize() during FXMLLoader.load(), so show() can return the controller the loader
	 * actually used.
	 */
	private static AboutController instance = null;
	private static final Logger appLog = Logger.getLogger("appLogger");
	private static final Logger msgLog = Logger.getLogger("msgLogger");

	static {
		// Runs once when the class is loaded, before any window is built.
		GuiSupport.init();
	}

	@FXML private Label appVersionLabel;
	@FXML private Label javaVersionLabel;
	@FXML private Label productLabel;
	@FXML private Label javaFXVersionLabel;
	@FXML private Label platformLabel;
	@FXML private Label trademarkLabel;
	@FXML private Label copyrightLabel;
	@FXML private Label appVersionValueLabel;
	@FXML private Label javaVersionValueLabel;
	@FXML private Label productValueLabel;
	@FXML private Label javaFXVersionValueLabel;
	@FXML private Label platformValueLabel;
	@FXML private Label webLabel;
	@FXML private Label emailLabel;
	@FXML private Button cancelButton;
	@FXML private Hyperlink webHyperlink;
	@FXML private Hyperlink emailHyperlink;
	/**
	 * Package-visible so the link handlers can move focus back to the tabs after opening a link.
	 */
	@FXML TabPane tabPane;
	@FXML private Tab versionTab;
	@FXML private Tab creditsTab;
	@FXML private TextArea creditsTextArea;

	public void initialize(URL url, ResourceBundle rb) {
		// Publishes this controller for show(), which reads instance right after load() returns.
		instance = this;
		
		appVersionLabel.setText("Software version:");
		javaVersionLabel.setText("Java version:");
		productLabel.setText("Product Model:");
		javaFXVersionLabel.setText("JavaFX version:");
		platformLabel.setText("Platform:");
		webLabel.setText("Web:");
		emailLabel.setText("Email:");

		webHyperlink.setText("help.acme-learning.example");
		emailHyperlink.setText("help@acme-learning.example");

		trademarkLabel.setText("Edbot is a registered trademark of Acme Learning Co.");

		copyrightLabel.setText("Copyright © 2015-2023 Acme Learning Co. All rights reserved.");

		cancelButton.setText("OK");

		versionTab.setText("Support");
		creditsTab.setText("Credits");

		// The second argument is the home directory setting, or the current directory when that
		// setting is unset.
		VersionInfo vi = VersionInfo.getInstance("com.altavan.edbot", Main.environment.getString("edbot.home", "."));

		appVersionValueLabel.setText(vi.appVersion);
		javaFXVersionValueLabel.setText(vi.javafxVersion);
		platformValueLabel.setText(vi.platform);

		// Unmanaged nodes are left out of the parent's layout calculations, so the product row
		// takes no space while the Java version row below stays managed.
		productLabel.setManaged(false);
		productValueLabel.setManaged(false);

		javaVersionLabel.setManaged(true);
		javaVersionValueLabel.setManaged(true);
		javaVersionValueLabel.setText(vi.javaVersion);

		cancelButton.setOnAction(new CloseHandler());

		webHyperlink.setOnAction(new WebLinkHandler(this));

		emailHyperlink.setOnAction(new EmailLinkHandler(this));

		// try-with-resources closes the stream. A missing resource or a read failure is only
		// logged and leaves the credits area unchanged.
		try (InputStream creditsStream = this.getClass().getResourceAsStream("/resources/CREDITS.txt")) {
			String credits = IOUtils.toString(creditsStream, "UTF-8");
			creditsTextArea.setText(credits);
		} catch (Exception e) {
			appLog.error("Failed to load CREDITS!", e);
		}
	}

	/**
	 * Synchronized so that two callers cannot both see a null stage and build two windows.
	 */
	public static synchronized AboutController show() {
		if (stage == null) {
			try {
				FXMLLoader fxmlLoader = new FXMLLoader(AboutController.class.getResource("/resources/gui/aboutWindow.fxml"));
				// The controller is set by hand, so the FXML must not name a controller class of
				// its own. load() then calls initialize() on this object.
				AboutController controller = new AboutController();
				fxmlLoader.setController(controller);
				Parent root = fxmlLoader.load();
				Scene scene = new Scene(root);
				stage = new Stage();
				stage.setScene(scene);
				stage.setTitle("About");
				stage.setWidth(550);

				// Owned by the main window, so it stays in front of that window.
				stage.initOwner(MainWindow.stage);

			} catch (IOException i) {
				appLog.error("Failed to load FXML resource", i);
				// On a load failure stage stays null, so the next call tries to build the window
				// again.
				return instance;
			}
			// Styling is applied only when the window is first built; later calls just show the
			// existing stage.
			instance.applyStyle(stage);
		}
		stage.show();

		return instance;
	}

	/**
	 * Hides rather than closes, so the next show() reuses the same window and controller.
	 */
	public static void hide() {
		stage.hide();
	}
}
